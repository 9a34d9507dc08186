/*
 * Starts the ScreenSecurity activity with the engineering menu as the Intent's context when its
 * preference is clicked, and returns true to mark the click handled.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class OpenSecurityListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    OpenSecurityListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.startActivity(new Intent(this.menu, ScreenSecurity.class));
        return true;
    }
}
