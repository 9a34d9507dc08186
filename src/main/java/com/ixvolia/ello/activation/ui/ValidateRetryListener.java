package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Starts the activation activity over on button click.
 */
final class ValidateRetryListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    ValidateRetryListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
        // ValidateDismissListener is detached first so that dismiss() does not resume the
        // verification flow; it is restarted from ServiceActivationStart here.
        handler.activity.unavailableDialog.setOnDismissListener(null);
        handler.activity.unavailableDialog.dismiss();
        ServiceActivationNumberVerification.clearTask(handler.activity);
        final Intent intent = new Intent(handler.activity, ServiceActivationStart.class);
        handler.activity.startActivity(intent);

    }
}
