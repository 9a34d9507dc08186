package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Stores the Wi-Fi SMS check box state, calls reset(), then re-registers.
 * The re-register therefore runs only after the new value is in settings.
 */
final class WifiSmsFlagClickListener implements Preference.OnPreferenceClickListener {
  final ScreenEnhancedCalling.EnhancedCallingFragment enhancedCalling;
  
  WifiSmsFlagClickListener(final ScreenEnhancedCalling.EnhancedCallingFragment aEnhancedCalling) {
    enhancedCalling = aEnhancedCalling;
  }
  

  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    DebugLog.logInfo("SmartChat:ScreenEnhancedCalling", "wifiSMS setOnPreferenceClickListener : wifiSMS.isChecked() : " + enhancedCalling.wifiSmsCheck.isChecked());
    enhancedCalling.settings.putBoolean(ConfigKeys.WIFI_SMS_ENABLED, enhancedCalling.wifiSmsCheck.isChecked());
    enhancedCalling.settings.reset();
    ScreenEnhancedCalling.EnhancedCallingFragment.sendReRegister();
    return true;
  }
}
