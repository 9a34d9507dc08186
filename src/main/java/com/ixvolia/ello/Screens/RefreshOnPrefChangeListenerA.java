/*
 * Change listener that flags the engineering menu's settings as changed and returns true, so every
 * new value is accepted and stored.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class RefreshOnPrefChangeListenerA implements Preference.OnPreferenceChangeListener {
  final ScreenEngMenu menu;
  
  RefreshOnPrefChangeListenerA(final ScreenEngMenu aScreenEngMenu) {
    menu = aScreenEngMenu;
  }
  

  @Override
  public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
    ScreenEngMenu.markSettingsChanged(menu);
    return true;
  }
}
