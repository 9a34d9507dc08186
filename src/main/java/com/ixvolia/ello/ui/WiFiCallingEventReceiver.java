/*
 * Keeps the Wi-Fi calling settings screen in step with broadcasts. An access point list change
 * refreshes the list, and a Wi-Fi calling state change starts a new DbUpdateTask. A terminated
 * voice chat refreshes the list and, once the toggle exists, the Wi-Fi settings and checkbox as
 * well.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class WiFiCallingEventReceiver extends BroadcastReceiver {
    final WiFiCallingSettingsScreen screen;

    WiFiCallingEventReceiver(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

	@Override
	public final void onReceive(Context context, Intent intent) 
	{
        String s = intent.getAction();
        DebugLog.logDebug("SmartChat:WiFiCallingSettingsScreen", (new StringBuilder("mEventReceiver onReceive : action : ")).append(s).toString());
        if(s.equals("com.selnevan.ello.INTENT_AP_LIST_CHANGED"))
            screen.updateApList();
        else
        if(s.equals("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED"))
        {
            // A new task is created each time because an AsyncTask instance can execute only once;
            // the field then holds the latest one.
            screen.dbTask = screen.new DbUpdateTask();
            screen.dbTask.execute(new Void[0]);
        } else
        if(s.equals("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED"))
        {
            DebugLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "mEventReceiver onReceive : INTENT_VOICE_CHAT_TERMINATED");
            screen.updateApList();
            // The checkbox refresh runs only after the screen has set up the toggle.
            if(screen.wifiCallingToggle != null)
            {
                screen.updateWifiSettings();
                screen.updateWifiCallingCheckBox();
            }
        }
	}
}
