/*
 * Click handler that opens the ScreenDeviceConfiguration activity from the engineering menu and
 * returns true so the click counts as handled.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class OpenDeviceConfigScreenListener implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  
  OpenDeviceConfigScreenListener(final ScreenEngMenu aScreenEngMenu) {
    menu = aScreenEngMenu;
  }
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    final Intent intent = new Intent(menu, ScreenDeviceConfiguration.class);
    menu.startActivity(intent);
    return true;
  }
}
