/*
 * Watches key events on the view it is attached to. When Enter is seen, it sets the input
 * controller's activity flag for the host if the flag is not already set.
 */
package com.ixvolia.ello.activation.ui;

import android.view.KeyEvent;
import android.view.View;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.selnevan.ello.debug.DebugLog;

final class EnterKeyListener implements View.OnKeyListener {

    final ServiceActivationNumberVerification activity;

    final ConversationUiProvider inputController;

    EnterKeyListener(final ServiceActivationNumberVerification host, final ConversationUiProvider inputController) {
        activity = host;
        this.inputController = inputController;
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "typeMessage OnKey");
        // Matches on key code only, so both the down and the up event of Enter reach this check.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "KeyEvent.KEYCODE_ENTER");
            if (!inputController.isActivityEnabled(activity)) {
                inputController.setActivityFlag(activity, true);
            }
        }

        // Returning false leaves the event unconsumed, so the view still handles Enter as usual.
        return false;
    }
}
