/*
 * First button of the wifi error dialog. It opens the system wireless settings with request code
 * 100, closes the host's unavailableDialog and restarts phase two at once, without waiting for a
 * result.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class OpenWirelessSettingsListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    OpenWirelessSettingsListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        handler.activity.startActivityForResult(intent, 100);
        handler.activity.unavailableDialog.dismiss();
        ServiceActivationNumberVerification.startPhase2Engine(handler.activity);
    }
}
