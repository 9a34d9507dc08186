/*
 * On click, opens the system dial screen with an add_call_mode extra set to true. If no activity
 * handles the dial action, it logs an error instead of letting the exception escape.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class DialPhoneClickListener
    implements android.view.View.OnClickListener
{

    final WiFiCallingSettingsScreen screen;

    DialPhoneClickListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final void onClick(View v)
    {
        Intent intent = new Intent("android.intent.action.DIAL");
        // NEW_TASK lets the dialer start in its own task rather than in the settings screen's
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("add_call_mode", true);
        try {
            screen.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:WiFiCallingSettingsScreen", "Activity for adding calls isn't found.");
        }
    }
}
