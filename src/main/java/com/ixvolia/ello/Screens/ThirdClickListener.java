/*
 * Opens the engineering menu's showSuppServRoutingDialog when its preference is clicked, returning
 * true so the click counts as handled.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class ThirdClickListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;

    ThirdClickListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.showSuppServRoutingDialog();
        return true;
    }
}
