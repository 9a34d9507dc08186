package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Stores the check box state as a boolean under IMS_SECURITY, with no reset() afterwards.
 */
final class EngBooleanFlagClickListenerJ implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  final CheckBoxPreference checkBox;
  
  EngBooleanFlagClickListenerJ(final ScreenEngMenu aScreenEngMenu, final CheckBoxPreference cb) {
    menu = aScreenEngMenu;
    checkBox = cb;
  }
  
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    menu.settings.putBoolean(ConfigKeys.IMS_SECURITY, checkBox.isChecked());
    return true;
  }
}
