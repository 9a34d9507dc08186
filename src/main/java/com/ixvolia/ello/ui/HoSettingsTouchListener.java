/*
 * Opens HOSettingsScreen from the Wi-Fi calling settings screen when the linked view is touched.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class HoSettingsTouchListener
    implements android.view.View.OnTouchListener
{

    final WiFiCallingSettingsScreen screen;

    HoSettingsTouchListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // The touch action is not checked, so every touch event that reaches this method starts
        // the screen. Returning false leaves the event unconsumed.
        DebugLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "ho_settings_ll clicked");
        Intent intent = new Intent(screen, HOSettingsScreen.class);
        screen.startActivity(intent);
        return false;
    }
}
