/*
 * Dialog item handler that applies one of four log levels through
 * ScreenEngMenu.applyLogLevelSettings and then calls reset() on the settings and dismisses the
 * dialog. The first three choices cancel the registration notification. The Verbose choice instead
 * checks the active network and refreshes the RSSI notification only when Wi-Fi is connected.
 */
package com.ixvolia.ello.Screens;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class LogLevelNetworkDialogListener implements DialogInterface.OnClickListener {
  final ScreenEngMenu menu;
  final NgnSettings config;

  LogLevelNetworkDialogListener(ScreenEngMenu aScreenEngMenu, NgnSettings aConfig) {
    menu = aScreenEngMenu;
    config = aConfig;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    DebugLog.logDebug("SmartChat:ScreenEngMenu", "item : " + which);
    // An index outside 0 to 3 skips every case but still reaches reset() and dismiss() below.
    switch (which) {
      case 0:
        DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : Release");
        // The second argument is 2 for Release and 4 for the other three levels.
        ScreenEngMenu.applyLogLevelSettings(DebugLog.warnLevel, 2);
        RegistrationRulesUtil.cancelNotification();
        break;
      case 1:
        DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : Info");
        ScreenEngMenu.applyLogLevelSettings(DebugLog.infoLevel, 4);
        RegistrationRulesUtil.cancelNotification();
        break;
      case 2:
        DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : Debug");
        ScreenEngMenu.applyLogLevelSettings(DebugLog.debugLevel, 4);
        RegistrationRulesUtil.cancelNotification();
        break;
      case 3:
        DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : Verbose");
        ScreenEngMenu.applyLogLevelSettings(DebugLog.verboseLevel, 4);
        // getActiveNetworkInfo can return null when no network is active, so the next line checks
        // for null before calling getType.
        final NetworkInfo info = ((ConnectivityManager) NgnAppInfo.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if ( info != null && info.getType() == ConnectivityManager.TYPE_WIFI ) {
          final DetailedState state = info.getDetailedState();
          DebugLog.logDebug("SmartChat:ScreenEngMenu", "onClick : detailedState : " + state);
          // Only a fully CONNECTED Wi-Fi state updates the notification; intermediate states such
          // as connecting leave it unchanged.
          if ( state == DetailedState.CONNECTED ) {
            DebugLog.logInfo("SmartChat:ScreenEngMenu", "Log Level set : Verbose  CreateNotification");
            NgnAppInfo.getContext();
            RegistrationRulesUtil.updateNotificationRssi();
          }
        }
        break;
    }

    // Runs for every choice, so the new level reaches the settings before the dialog closes.
    config.reset();

    dialog.dismiss();
  }
}
