package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Listener to handle the user choosing to retry an activation process after the service
 * was reported to be unavailable.
 */
final class ServiceUnavailableClickListener implements View.OnClickListener {
    /**
     * The event handler managing the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    ServiceUnavailableClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * The dialog is dismissed and state is cleaned up before ServiceActivationStart is launched.
     * This activity is not finished here.
     */
    @Override
    public final void onClick(final View v) {
        DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE ");
        eventHandler.activity.retryDialog.dismiss();
        // clearTask runs before the new activity starts, so the restart begins after this attempt's
        // cleanup.
        ServiceActivationActivate.clearTask(eventHandler.activity);
        Intent intent = new Intent(eventHandler.activity, com.ixvolia.ello.activation.ui.ServiceActivationStart.class);
        eventHandler.activity.startActivity(intent);
    }
}
