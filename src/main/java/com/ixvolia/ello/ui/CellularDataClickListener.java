/*
 * On click, opens CallingOverCellularDataActivity from the Wi-Fi calling settings screen, using
 * the screen as the context for the explicit intent.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.view.View;

final class CellularDataClickListener
    implements android.view.View.OnClickListener
{

    final WiFiCallingSettingsScreen screen;

    CellularDataClickListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final void onClick(View v)
    {

        Intent intent = new Intent(screen, CallingOverCellularDataActivity.class);
        screen.startActivity(intent);
    }
}
