/*
 * Touch handler for the attachment text field that either moves focus to the field or swallows the
 * touch while ConversationActivity.keyboardVisible is set.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class AttachmentTouchListener implements View.OnTouchListener {

    final ConversationDetailFragment fragment;

    AttachmentTouchListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DebugLog.logInfo("SmartChat:ConversationDetailFragment","textMessageAttachment onTouch");
        boolean result = false;
        // Returning false on this path lets the view's own touch handling still run.
        if (!ConversationActivity.keyboardVisible) {
            if (event.getAction() ==  MotionEvent.ACTION_UP) {
                DebugLog.logInfo("SmartChat:ConversationDetailFragment","textMessageAttachment onTouch ACTION_UP ");
                // Marks the soft keyboard as shown before updateViewFocus runs, so the fragment
                // already holds the new state.
                fragment.isSoftKbVisible = true;
                fragment.updateViewFocus(fragment.textMessageAttachment, true);
            }
        } else {
            DebugLog.logInfo("SmartChat:ConversationDetailFragment","DTMF keypad visible... Do not handle this touch");
            // Consuming the touch stops the field from reacting to it at all.
            result =  true;
        }
        return result;
    }
}
