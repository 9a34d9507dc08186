/*
 * Second button of the wifi error dialog in VerificationMessageHandler; it only closes the host's
 * unavailableDialog and restarts nothing.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class DismissDialogListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    DismissDialogListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        handler.activity.unavailableDialog.dismiss();
    }
}
