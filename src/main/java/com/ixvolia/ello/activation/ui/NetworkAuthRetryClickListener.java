package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Listener to handle the user choosing to retry the activation process after the network
 * responded with an authentication error.
 */
final class NetworkAuthRetryClickListener implements View.OnClickListener {
    /**
     * The handler responsible for the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    NetworkAuthRetryClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    /**
     * Leads back to ServiceActivationStart after clearTask. The current activity is not finished
     * here.
     */
    @Override
    public final void onClick(final View v) {
        DebugLog.logDebug("SmartChat:ServiceActivationActivate", "onClick");
        eventHandler.activity.retryDialog.dismiss();
        // Cleanup comes before the launch, matching the other restart listeners.
        ServiceActivationActivate.clearTask(eventHandler.activity);
        Intent intent = new Intent(eventHandler.activity, ServiceActivationStart.class);
        eventHandler.activity.startActivity(intent);
    }
}
