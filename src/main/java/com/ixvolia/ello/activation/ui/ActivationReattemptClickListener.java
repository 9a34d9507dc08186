package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * OnClickListener implementation to re-try activation after an error.
 */
final class ActivationReattemptClickListener implements View.OnClickListener {
    /**
     * The handler managing the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    ActivationReattemptClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * The dialog is dismissed before retrying, because a later error dialog replaces retryDialog.
     */
    @Override
    public final void onClick(final View v) {
        eventHandler.activity.retryDialog.dismiss();
        ServiceActivationActivate.onActivationButtonClick(eventHandler.activity);
    }
}
