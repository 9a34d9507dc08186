/*
 * Button of the request-timeout dialog for message 1005; closing the dialog is its only effect, so
 * no retry follows.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Dismisses the currently shown dialog on button click.
 */
final class TimeoutDismissListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    TimeoutDismissListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        handler.activity.unavailableDialog.dismiss();
    }
}
