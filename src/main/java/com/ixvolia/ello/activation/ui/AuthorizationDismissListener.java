/*
 * Reaches the host activity through the handler and closes its unavailableDialog when the button
 * of the authorization-failure dialog from VerificationMessageHandler is clicked.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Dismisses the currently shown dialog on button click.
 */
final class AuthorizationDismissListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    AuthorizationDismissListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        handler.activity.unavailableDialog.dismiss();
    }
}
