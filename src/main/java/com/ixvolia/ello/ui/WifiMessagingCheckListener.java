/*
 * Persists the Wi-Fi messaging checkbox into the engine's configuration and tells
 * RegistrationRulesUtil about the change. Checking stores true, saves, and calls onWifiSmsSelected
 * with the settings screen; unchecking stores false, saves, and calls onWifiSmsDeselected.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.debug.DebugLog;

/**
 * CheckedChange listener for WiFi messaging checkbox.
 */
final class WifiMessagingCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsScreen settingsScreen;

    WifiMessagingCheckListener(SettingsScreen sscreen) {
        this.settingsScreen = sscreen;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs on every change of the box, including changes made in code through setChecked, so
        // those also store the value and trigger the registration call.
        if (isChecked) {
            DebugLog.logInfo("SmartChat:SettingsScreen", "Wifi Messaging : checked : Receive SMS over Wi-Fi");
            NgnEngine.getInstance().getConfigurationService().putBoolean(
                    ConfigKeys.wifiMessaging, true);
            // Each branch saves before calling RegistrationRulesUtil, so the stored setting
            // already matches the box when that call runs.
            NgnEngine.getInstance().getConfigurationService().save();
            RegistrationRulesUtil.onWifiSmsSelected(settingsScreen);
        } else {
            DebugLog.logInfo("SmartChat:SettingsScreen", "Wifi Messaging : Unchecked : stop RSSI Polling");
            NgnEngine.getInstance().getConfigurationService().putBoolean(
                    ConfigKeys.wifiMessaging, false);
            NgnEngine.getInstance().getConfigurationService().save();
            DebugLog.logInfo("SmartChat:SettingsScreen",
                    "Wifi calling : Unchecked : sending deregister");

            // Unlike the select path, this call receives no screen reference.
            RegistrationRulesUtil.onWifiSmsDeselected();
        }
    }
}
