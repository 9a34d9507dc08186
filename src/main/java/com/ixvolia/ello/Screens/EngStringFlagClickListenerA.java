package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Mirrors the check box into SONUS_SBC as the text "true" or "false", not as a boolean,
 * then calls reset().
 */
final class EngStringFlagClickListenerA implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  final CheckBoxPreference checkBox;
  
  EngStringFlagClickListenerA(final ScreenEngMenu screenEngMenu, final CheckBoxPreference cb) {
    menu = screenEngMenu;
    checkBox = cb;
  }
  
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    // When checkBox is the clicked preference, isChecked() already shows the state after the
    // click.
    if (checkBox.isChecked() == true) {
      menu.settings.putString(ConfigKeys.SONUS_SBC, "true");
    }
    else {
      menu.settings.putString(ConfigKeys.SONUS_SBC, "false");
    }
    
    menu.settings.reset();
    
    return true;
  }
}
