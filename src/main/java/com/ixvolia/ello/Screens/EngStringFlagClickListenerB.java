/*
 * Check box click handler for the engineering menu that keeps a text setting in step with the box.
 */
package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Writes PS_TO_PS_HO_SUPPORTED as the string "true" or "false" to match the check box, then calls
 * reset().
 */
final class EngStringFlagClickListenerB implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  final CheckBoxPreference checkBox;
  
  EngStringFlagClickListenerB(final ScreenEngMenu screenEngMenu, final CheckBoxPreference cb) {
    menu = screenEngMenu;
    checkBox = cb;
  }
  
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    // The flag is kept as text, so code that reads this key must compare strings rather than read
    // a boolean.
    if (checkBox.isChecked() == true) {
      menu.settings.putString(ConfigKeys.PS_TO_PS_HO_SUPPORTED, "true");
    }
    else {
      menu.settings.putString(ConfigKeys.PS_TO_PS_HO_SUPPORTED, "false");
    }
    
    menu.settings.reset();
    
    // Returning true tells the preference framework the click was handled.
    return true;
  }
}
