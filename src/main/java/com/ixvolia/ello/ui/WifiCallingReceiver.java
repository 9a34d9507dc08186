/*
 * Watches the Wi-Fi calling state broadcast for SettingsScreen and logs the outcome of a
 * successful unregistration. Only the INTENT_WIFI_CALLING_STATE_CHANGED action is read. Its
 * NgnRegistrationEventArgs extra is checked for UNREGISTRATION_OK, and the response code picks one
 * of three log lines. No branch changes state on the settings screen.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.debug.DebugLog;

/**
 * Wifi Calling receiver for listening to broadcast.
 */
final class WifiCallingReceiver extends BroadcastReceiver{

	final SettingsScreen settingsScreen;

	WifiCallingReceiver(final SettingsScreen sscreen)
	{
		this.settingsScreen = sscreen;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
        /* Get Intent Action */
        String action = intent.getAction();
        DebugLog.logDebug("SmartChat:SettingsScreen", "mEventReceiver onReceive : action : "
                + action);

        // Other actions fall through without effect beyond the log line above.
        if (action.equals("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED")) {
            /* if Registration State : Un-Registration */
            NgnRegistrationEventArgs args = intent
                    .getParcelableExtra(NgnEventArgs.EXTRA_KEY);
            // A missing extra or any other event type is ignored.
            if (args != null
                    && args.getEventType() == RegistrationEventType.UNREGISTRATION_OK) {
                short responseCode = args.getResponseCode();
                // Codes 403 and 408 each get their own log line; any other code, for example 500,
                // logs "inactive".
                if (responseCode == 403) {
                    DebugLog.logDebug("SmartChat:SettingsScreen", "403 error");
                } else if (responseCode == 408) {
                    DebugLog.logDebug("SmartChat:SettingsScreen", "408 error");
                } else {
                    DebugLog.logDebug("SmartChat:SettingsScreen", "inactive");
                }
            }
        }
    }
}
