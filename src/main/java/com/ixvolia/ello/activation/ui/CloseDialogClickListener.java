package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * OnClickListener implementation to close a dialog.
 */
final class CloseDialogClickListener implements View.OnClickListener {
    /**
     * The handler managing the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    CloseDialogClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * Only closes the dialog. No retry, failure report or cleanup follows.
     */
    @Override
    public final void onClick(final View v) {
        eventHandler.activity.retryDialog.dismiss();
    }
}
