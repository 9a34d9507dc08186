/*
 * Each time a finger lifts from the number field, it clears the input controller's activity flag
 * for the host; EnterKeyListener and ImeBackListener set the flag again. onTouch returns false, so
 * the field still handles the touch itself.
 */
package com.ixvolia.ello.activation.ui;

import android.view.MotionEvent;
import android.view.View;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.selnevan.ello.debug.DebugLog;

final class PhoneNumberTouchListener implements View.OnTouchListener {

    final ServiceActivationNumberVerification activity;

    final ConversationUiProvider inputController;

    PhoneNumberTouchListener(final ServiceActivationNumberVerification host, final ConversationUiProvider inputController) {
        activity = host;
        this.inputController = inputController;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "mEditTextPhoneNumber OnTouch");
        if (event.getAction() == MotionEvent.ACTION_UP) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "KeyEvent.ACTION_UP");
            inputController.setActivityFlag(activity, false);
        }

        return false;
    }
}
