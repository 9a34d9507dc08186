package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Writes the check box state to USE_3G as a boolean. Unlike the string flags, no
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
    menu.settings.putBoolean(ConfigKeys.USE_3G, checkBox.isChecked());
    return true;
  }
}
