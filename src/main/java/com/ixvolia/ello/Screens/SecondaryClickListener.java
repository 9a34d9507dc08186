/*
 * Opens the engineering menu's log-trace dialog through showLogTraceDialog on a preference click
 * and returns true to mark the click handled.
 */
package com.ixvolia.ello.Screens;

import android.preference.Preference;

final class SecondaryClickListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;

    SecondaryClickListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.showLogTraceDialog();
        return true;
    }
}
