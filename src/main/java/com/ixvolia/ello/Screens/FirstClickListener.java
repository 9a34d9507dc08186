/*
 * Opens the engineering menu's log-level dialog through showLogLevelDialog when its preference is
 * clicked, returning true so the click counts as handled.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class FirstClickListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;

    FirstClickListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.showLogLevelDialog();
        return true;
    }
}
