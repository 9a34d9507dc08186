package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Mirrors the check box into ENG_STRING_FLAG_A as the text "true" or "false", not as a boolean,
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
      menu.settings.putString(ConfigKeys.ENG_STRING_FLAG_A, "true");
    }
    else {
      menu.settings.putString(ConfigKeys.ENG_STRING_FLAG_A, "false");
    }
    
    menu.settings.reset();
    
    return true;
  }
}
