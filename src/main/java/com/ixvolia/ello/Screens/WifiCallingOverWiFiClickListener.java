/*
 * Saves the Wi-Fi preference's checkbox state as WIFI_CALLING_OVER_WIFI on each click and requests
 * a re-registration; when both this option and Wi-Fi calling are checked, it also applies the
 * Wi-Fi calling defaults and logs the preferences to analytics.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.FeaturesUtil;

final class WifiCallingOverWiFiClickListener implements Preference.OnPreferenceClickListener {

    final ScreenEnhancedCalling.EnhancedCallingFragment owner;

    WifiCallingOverWiFiClickListener(ScreenEnhancedCalling.EnhancedCallingFragment fragment) {
        this.owner = fragment;
    }

    public final boolean onPreferenceClick(Preference preference) {
        DebugLog.logInfo("SmartChat:ScreenEnhancedCalling", "wifiCallingOverWiFi setOnPreferenceClickListener : wifiCallingOverWiFi.isChecked() : " + this.owner.wifiCallingOverWifi.isChecked());
        this.owner.settings.putBoolean(ConfigKeys.WIFI_CALLING_OVER_WIFI, this.owner.wifiCallingOverWifi.isChecked());
        this.owner.settings.commit();
        ScreenEnhancedCalling.EnhancedCallingFragment.sendReRegister();
        // Defaults and analytics run after re-registration has been requested, and only when both
        // boxes are checked.
        if(this.owner.wifiCallingOverWifi.isChecked()
                && this.owner.wifiCallingCheck.isChecked()) {
            DebugLog.logInfo("SmartChat:ScreenEnhancedCalling", "wifiCalling.isChecked()");
            FeaturesUtil.setDefaultValuesForWifiCalling();
            FeaturesUtil.logWiFiCallingPrefsToAnalytics();
        }
        return true;
    }
}
