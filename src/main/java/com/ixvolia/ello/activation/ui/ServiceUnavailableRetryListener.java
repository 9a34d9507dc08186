/*
 * Retry button of the service-unavailable dialog for message 1011. It dismisses the host's
 * unavailableDialog, clears the host's task through clearTask, then starts the
 * ServiceActivationStart activity.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class ServiceUnavailableRetryListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    ServiceUnavailableRetryListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE ");
        handler.activity.unavailableDialog.dismiss();
        ServiceActivationNumberVerification.clearTask(handler.activity);
        final Intent intent = new Intent(handler.activity, ServiceActivationStart.class);
        handler.activity.startActivity(intent);
    }
}
