package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Writes the check box state to ENG_BOOLEAN_FLAG_B as a boolean. Unlike the string flags, no
 * reset() follows.
 */
final class EngBooleanFlagClickListenerK implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  final CheckBoxPreference checkBox;
  
  EngBooleanFlagClickListenerK(final ScreenEngMenu aScreenEngMenu, final CheckBoxPreference cb) {
    menu = aScreenEngMenu;
    checkBox = cb;
  }
  
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    menu.settings.putBoolean(ConfigKeys.ENG_BOOLEAN_FLAG_B, checkBox.isChecked());
    return true;
  }
}
