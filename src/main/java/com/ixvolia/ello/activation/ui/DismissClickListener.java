package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * OnClickListener implementation that simply dismisses the dialog.
 */
final class DismissClickListener implements View.OnClickListener {
    /**
     * The handler processing the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    DismissClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * Only closes the dialog. Activation state is left as it is, and no retry or failure is
     * reported.
     */
    @Override
    public final void onClick(final View v) {
        eventHandler.activity.retryDialog.dismiss();
    }
}
