/*
 * Marks the attachment text field as selected and gives it focus through updateViewFocus when a
 * touch on it ends. Only ACTION_UP counts, so nothing is set until the finger is released.
 * Returning false lets the field still handle the touch itself.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class GroupAttachmentTouchListener implements View.OnTouchListener {
    final GroupConversationDetailFragment fragment;

    GroupAttachmentTouchListener(GroupConversationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "textMessageAttachment onTouch");
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.textSelected = true;
            fragment.updateViewFocus(fragment.textMessageAttachment, true);
        }
        return false;
    }
}
