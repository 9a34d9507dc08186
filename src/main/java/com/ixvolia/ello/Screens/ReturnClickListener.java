/*
 * Shows the engineering menu's showMmiRoutingDialog dialog when its preference is clicked and
 * returns true so the click counts as handled.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class ReturnClickListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;

    ReturnClickListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.showMmiRoutingDialog();
        return true;
    }
}
