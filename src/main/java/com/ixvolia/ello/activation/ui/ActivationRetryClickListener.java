package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Listener to handle the user choosing to re-try the activation process after an
 * authorization failure error.
 */
final class ActivationRetryClickListener implements View.OnClickListener {
    /**
     * The handler managing the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    ActivationRetryClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    @Override
    public final void onClick(final View v) {
        // The dialog is dismissed before retrying, because retryDialog is the shared field that
        // any later error dialog replaces.
        eventHandler.activity.retryDialog.dismiss();
        ServiceActivationActivate.onActivationButtonClick(eventHandler.activity);
    }
}
