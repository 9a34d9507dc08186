/*
 * Calls the engineering menu's showUssdRoutingDialog when its preference is clicked, returning
 * true so the click is treated as handled.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class SecondClickListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;

    SecondClickListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.showUssdRoutingDialog();
        return true;
    }
}
