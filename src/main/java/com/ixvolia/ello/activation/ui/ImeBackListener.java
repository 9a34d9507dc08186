/*
 * Callback whose onComplete sets the input controller's activity flag for the host back to true
 * when it is off, as EnterKeyListener does. It undoes the false that PhoneNumberTouchListener sets
 * when the number field is touched.
 */
package com.ixvolia.ello.activation.ui;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.SimpleCallback;
import com.selnevan.ello.debug.DebugLog;

final class ImeBackListener implements SimpleCallback {

    final ServiceActivationNumberVerification activity;

    final ConversationUiProvider inputController;

    ImeBackListener(final ServiceActivationNumberVerification host, final ConversationUiProvider inputController) {
        activity = host;
        this.inputController = inputController;
    }

    @Override
    public void onComplete() {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "onImeBack");
        if (!inputController.isActivityEnabled(activity)) {
            inputController.setActivityFlag(activity, true);
        }
    }
}
