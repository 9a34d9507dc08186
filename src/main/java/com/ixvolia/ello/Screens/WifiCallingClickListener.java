/*
 * Handles clicks on the Wi-Fi calling preference in the enhanced calling fragment: it refreshes
 * the dependent options, stores WIFI_CALLING_ENABLED to match the checkbox, tells the registration
 * rules about the selection or deselection, and then re-registers.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class WifiCallingClickListener implements Preference.OnPreferenceClickListener {
    final ScreenEnhancedCalling.EnhancedCallingFragment owner;

    WifiCallingClickListener(ScreenEnhancedCalling.EnhancedCallingFragment fragment) {
        this.owner = fragment;
    }

    public final boolean onPreferenceClick(Preference preference) {
        // The log records the checkbox state as read at click time, and that same state picks the
        // branch below.
        DebugLog.logInfo("SmartChat:ScreenEnhancedCalling", "wifiCalling setOnPreferenceClickListener : wifiCalling.isChecked() : " + this.owner.wifiCallingCheck.isChecked());
        this.owner.updateWifiCallingOptions();
        if (this.owner.wifiCallingCheck.isChecked()) {
            // The flag is written and committed before the registration rules are told of the
            // change.
            this.owner.settings.putBoolean(ConfigKeys.WIFI_CALLING_ENABLED, true);
            this.owner.settings.commit();
            DebugLog.logInfo("SmartChat:ScreenEnhancedCalling", "wifiCalling is checked from engmenu so starting the RSSI Polling");
            RegistrationRulesUtil.onWifiCallingSelected2();

        } else {
            this.owner.settings.putBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
            this.owner.settings.commit();
            DebugLog.logInfo("SmartChat:ScreenEnhancedCalling", "wifiCalling is unchecked from engmennu so stopping the RSSI Polling");
            RegistrationRulesUtil.onWifiCallingDeselected2();
        }

        // Both branches end here so the registration carries what was just stored.
        ScreenEnhancedCalling.EnhancedCallingFragment.sendReRegister();
        // Returning true marks the click as handled, whichever branch ran.
        return true;
    }
}
