/*
 * Implements a two-step backspace that removes an attachment on the ad-hoc message screen. On each
 * key-down of the delete key, it checks whether the fragment's attachment text field is empty or
 * has its cursor at position 0. If so, the first press highlights the attachment's remove icon and
 * the second press removes the attachment and moves the message field's cursor to the start. The
 * press count is kept in this listener, so it carries over between key events for as long as the
 * same instance stays installed.
 */
package com.ixvolia.ello.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class AdHocBackspaceKeyListener implements View.OnKeyListener {
    final AdHocMessageFragment fragment;
    /**
     * Counts delete presses made while the attachment field is at its start: 0 means nothing is
     * highlighted yet and 1 means the remove icon is highlighted. In the shown code it goes back
     * to 0 only after removal.
     */
    int deletePressed = 0;
    /**
     * Selection start of the attachment field, read fresh on each delete press and used here only
     * for the check and the log.
     */
    int cursorPosition = 0;

    AdHocBackspaceKeyListener(AdHocMessageFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled, so one physical press counts once instead of once for down and
        // once for up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL: {
                    DebugLog.logDebug("SmartChat:AdHocMessageFragment",
                            "KEYCODE_DEL : deletePressed : " + deletePressed);
                    cursorPosition = fragment.textMessageAttachment.getSelectionStart();
                    DebugLog.logDebug("SmartChat:AdHocMessageFragment",
                            "Cursor Position :: " + cursorPosition);
                    // Trace: with text "ab" and the cursor at 2 the press is left to the field,
                    // while with the cursor at 0 it counts toward removal.
                    if (null != fragment.textMessageAttachment
                            && (fragment.textMessageAttachment.getText().toString().isEmpty() || (0 == cursorPosition))) {
                        if (deletePressed == 0) {
                            DebugLog.logInfo("SmartChat:AdHocMessageFragment",
                                    "Highlight image");
                            deletePressed++;
                            ImageView imageContentRemoveView = (ImageView) fragment
                                    .findViewById(R.id.chatImageAttachmentRemove);
                            imageContentRemoveView
                                    .setBackgroundResource(R.drawable.delete_attachment_highlight);
                        } else if (deletePressed == 1) {
                            DebugLog.logInfo("SmartChat:AdHocMessageFragment",
                                    "Remove attachment");
                            // Resetting before removal lets the next attachment start the two-step
                            // sequence from the beginning.
                            deletePressed = 0; // reset flag
                            fragment.removeAttachment();
                            if (null != fragment.messageEditText) {
                                DebugLog.logInfo("SmartChat:AdHocMessageFragment",
                                        "Set selection at start");
                                fragment.messageEditText.setSelection(0);
                            }
                        } else {
                            DebugLog.logInfo("SmartChat:AdHocMessageFragment",
                                    "KEYCODE_DEL : Do nothing");
                        }
                    } else {
                        DebugLog.logInfo("SmartChat:AdHocMessageFragment",
                                "KEYCODE_DEL : textMessageAttachment is not empty");
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own delete handling still
        // runs.
        return false;
    }
}
