package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Listener for the dialog shown after an invalid access code error.
 */
final class AccessCodeRetryClickListener implements View.OnClickListener {
    /**
     * The event handler managing the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    AccessCodeRetryClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * Dismisses the dialog held in retryDialog, which is the latest one shown. Then activation is
     * reported as failed, with no new attempt.
     */
    @Override
    public final void onClick(final View v) {
        eventHandler.activity.retryDialog.dismiss();
        ServiceActivationActivate.displayRetry(eventHandler.activity);
    }
}
