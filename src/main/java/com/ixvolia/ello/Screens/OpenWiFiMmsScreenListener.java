/*
 * Click handler that starts the ScreenWiFiMMS activity from the engineering menu and returns true
 * to mark the click handled.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class OpenWiFiMmsScreenListener implements Preference.OnPreferenceClickListener {
  final ScreenEngMenu menu;
  
  OpenWiFiMmsScreenListener(final ScreenEngMenu aScreenEngMenu) {
    menu = aScreenEngMenu;
  }
  
  
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    final Intent intent = new Intent(menu, ScreenWiFiMMS.class);
    menu.startActivity(intent);
    return true;
  }
}
