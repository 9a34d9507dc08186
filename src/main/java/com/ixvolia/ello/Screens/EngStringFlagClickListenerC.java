/*
 * Check box click handler for the engineering menu that keeps a text flag equal to the box state.
 */
package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Stores the check box state under VIDEO_ECALL_ENABLED as "true"/"false" text, followed by reset().
 */
final class EngStringFlagClickListenerC implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  final CheckBoxPreference checkBox;
  
  EngStringFlagClickListenerC(final ScreenEngMenu screenEngMenu, final CheckBoxPreference cb) {
    menu = screenEngMenu;
    checkBox = cb;
  }
  
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    if (checkBox.isChecked() == true) {
      menu.settings.putString(ConfigKeys.VIDEO_ECALL_ENABLED, "true");
    }
    else {
      menu.settings.putString(ConfigKeys.VIDEO_ECALL_ENABLED, "false");
    }
    
    // reset() runs after putString, so it acts on the value just written.
    menu.settings.reset();
    
    // Returning true marks the click as handled for the preference framework.
    return true;
  }
}
