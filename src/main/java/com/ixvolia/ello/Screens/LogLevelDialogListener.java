/*
 * Dialog item handler that maps the chosen log level entry to a number passed to
 * ScreenEngMenu.setMmfrLogLevel.
 */
package com.ixvolia.ello.Screens;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class LogLevelDialogListener implements DialogInterface.OnClickListener {
  final ScreenEngMenu menu;
  
  LogLevelDialogListener(final ScreenEngMenu aScreenEngMenu) {
    menu = aScreenEngMenu;
  }
  

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    DebugLog.logDebug("SmartChat:ScreenEngMenu", "item : " + which);
    
    // Items 0, 1 and 2 map to levels 1, 2 and 9 as written. Any other index is only logged, and no
    // level changes.
    switch (which) {
    case 0:
      DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : LogTrace");
      ScreenEngMenu.setMmfrLogLevel(1);
      break;
    case 1:
      DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : LogDebug");
      ScreenEngMenu.setMmfrLogLevel(2);
      break;
    case 2:
      DebugLog.logWarn("SmartChat:ScreenEngMenu", "Log Level set : LogError");
      ScreenEngMenu.setMmfrLogLevel(9);
      break;
    }
  }
}
