/*
 * Change listener that marks the engineering menu's settings as changed and accepts every new
 * value by returning true.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class RefreshOnPrefChangeListenerD implements Preference.OnPreferenceChangeListener {
  final ScreenEngMenu menu;
  
  RefreshOnPrefChangeListenerD(final ScreenEngMenu aScreenEngMenu) {
    menu = aScreenEngMenu;
  }
  

  @Override
  public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
    ScreenEngMenu.markSettingsChanged(menu);
    return true;
  }
}
