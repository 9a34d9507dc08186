/*
 * Launches the ScreenEnhancedCalling activity from the engineering menu on a preference click,
 * with the menu as the Intent's context, and returns true so no further click handling runs.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class OpenEnhancedCallingListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    OpenEnhancedCallingListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.startActivity(new Intent(this.menu,
                ScreenEnhancedCalling.class));
        return true;
    }
}
