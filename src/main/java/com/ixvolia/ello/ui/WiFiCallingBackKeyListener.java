/*
 * Key listener for a dialog on the Wi-Fi calling settings screen. Key code 4 finishes the screen
 * and dismisses the dialog.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class WiFiCallingBackKeyListener
    implements android.content.DialogInterface.OnKeyListener
{

    final WiFiCallingSettingsScreen screen;

    WiFiCallingBackKeyListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
    {
        if(i == 4)
        {
            screen.finish();
            dialoginterface.dismiss();
        }
        // Returns true for every key, so no key event is passed on to the dialog's default
        // handling.
        return true;
    }
}
