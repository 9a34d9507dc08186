/*
 * Lets the delete key remove a pending attachment in two steps when there is no text to delete
 * before the cursor. The first press highlights the thumbnail. The second press calls
 * removeAttachment and moves the typeMessage cursor to the start. The press count lives in this
 * listener, so it carries across key events until the second press resets it.
 */
package com.ixvolia.ello.ui;

import android.view.KeyEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class DeleteKeyListener implements View.OnKeyListener {
    final GroupConversationDetailFragment fragment;

    /**
     * Only 0 and 1 are set here: 0 means the next press highlights, and 1 means the next press
     * removes the attachment.
     */
    int deletePressCount;

    int cursorPosition;

    DeleteKeyListener(GroupConversationDetailFragment fragment) {
        this.fragment = fragment;
        deletePressCount = 0;
        cursorPosition = 0;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_DEL) {
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                    "KEYCODE_DEL : deletePressed:: " + deletePressCount);
            cursorPosition = fragment.textMessageAttachment.getSelectionStart();
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Cursor Position :: "
                    + cursorPosition);

            // Reads as null OR (text non-empty AND cursor not at 0). With text "hi" and the cursor
            // at 2, the key only deletes text. With the cursor at 0, or with the field empty, the
            // press counts toward removing the attachment.
            if (fragment.textMessageAttachment == null
                    || !(fragment.textMessageAttachment.getText().toString().isEmpty())
                    && !(cursorPosition == 0)) {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                        "KEYCODE_DEL : textMessageAttachment is not empty");
            } else {
                // First delete highlights the attachment, the second removes it
                if (deletePressCount == 0) {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Highlight image");
                    deletePressCount++;
                    fragment.thumbnailView.setBackgroundResource(2130837580);
                } else if (deletePressCount == 1) {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Remove attachment");
                    deletePressCount = 0;
                    fragment.removeAttachment();
                    if (fragment.typeMessage != null) {
                        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                                "Set selection at start");
                        fragment.typeMessage.setSelection(0);
                    }
                } else {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                            "KEYCODE_DEL : Do nothing");
                }
            }

        }
        // Returning false leaves the key to the view's own handling, so normal text deletion still
        // happens.
        return false;
    }
}
