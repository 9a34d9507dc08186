/*
 * Used by VerificationMessageHandler for the access-code error dialog. The click dismisses the
 * host's unavailableDialog, then passes the host to the static startPhase2Engine.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Common button listener, dismisses currently shown dialog and restarts verification.
 */
final class DismissAndRetryListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    DismissAndRetryListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        handler.activity.unavailableDialog.dismiss();
        ServiceActivationNumberVerification.startPhase2Engine(handler.activity);
    }
}
