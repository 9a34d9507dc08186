/*
 * On click, calls the static WiFiCallingSettingsScreen.defaultAppSelected. Neither the stored
 * screen nor the clicked view is used.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class WiFiCallingClickListener
    implements android.view.View.OnClickListener
{

    final WiFiCallingSettingsScreen screen;

    WiFiCallingClickListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final void onClick(View view)
    {
        WiFiCallingSettingsScreen.defaultAppSelected();
    }
}
