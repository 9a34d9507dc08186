package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Listener to handle the user choosing to retry an attempt at activation after an (undetailed)
 * error encountered during validation.
 */
final class ValidateErrorRetryClickListener implements View.OnClickListener {
    /**
     * The handler for the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    ValidateErrorRetryClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * Restarts from ServiceActivationStart after cleanup. This activity is not finished here.
     */
    @Override
    public final void onClick(final View v) {
        DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
        eventHandler.activity.retryDialog.dismiss();
        // Cleanup runs before the start screen is launched, so the restart follows this attempt's
        // cleanup.
        ServiceActivationActivate.clearTask(eventHandler.activity);
        Intent intent = new Intent(eventHandler.activity, ServiceActivationStart.class);
        eventHandler.activity.startActivity(intent);
    }
}
