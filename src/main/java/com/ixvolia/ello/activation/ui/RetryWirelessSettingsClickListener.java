package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * OnClickListener implementation that opens the wireless settings page. The user is
 * presented this choice when the ICT check fails.
 */
final class RetryWirelessSettingsClickListener implements View.OnClickListener {
    /**
     * The handler that is responsible for the activation process.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The handler managing the activation.
     */
    RetryWirelessSettingsClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    @Override
    public final void onClick(final View v) {
        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Request code 100 identifies this launch in the activity's result callback. Failure is
        // reported right away and does not wait for a result.
        eventHandler.activity.startActivityForResult(i, 100);
        eventHandler.activity.retryDialog.dismiss();
        ServiceActivationActivate.displayRetry(eventHandler.activity);
    }
}
