/*
 * Runs each time the validate-error dialog is dismissed, however it is closed. It clears the
 * host's dialogsShowing flag, set when message 1010 arrived, and re-enables retry.
 * ValidateRetryListener detaches it before its own dismiss.
 */
package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class ValidateDismissListener implements DialogInterface.OnDismissListener {

    final VerificationMessageHandler handler;

    ValidateDismissListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
        handler.activity.dialogsShowing = false;
        ServiceActivationNumberVerification.enableRetry(handler.activity);
    }
}
