/*
 * Attached by VerificationMessageHandler to the connection-error dialog shown for codes 1006 and
 * 1007; the click only closes the host's unavailableDialog.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Button click listener dismissing dialog on button click.
 */
final class HttpErrorDismissListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    HttpErrorDismissListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        handler.activity.unavailableDialog.dismiss();
    }
}
