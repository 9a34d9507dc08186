/*
 * Starts the ScreenCodecs activity when its preference is clicked, using the engineering menu as
 * the Intent's context; returning true marks the click as handled.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class OpenCodecsListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    OpenCodecsListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.startActivity(new Intent(this.menu, ScreenCodecs.class));
        return true;
    }
}
