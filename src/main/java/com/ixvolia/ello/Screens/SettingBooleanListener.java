package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * IR92_3WC holds the string "true" or "false", never a boolean, so readers must compare
 * text. The value is committed on every click.
 */
final class SettingBooleanListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    final CheckBoxPreference checkbox;
    
    SettingBooleanListener(final ScreenEngMenu menu, final CheckBoxPreference checkbox)
    {
        this.menu = menu;
        this.checkbox = checkbox;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // this setting is stored as text
        if (this.checkbox.isChecked())
        {
            this.menu.settings.putString(
                    ConfigKeys.IR92_3WC, "true");
        } else
        {
            this.menu.settings.putString(
                    ConfigKeys.IR92_3WC, "false");
        }
        this.menu.settings.commit();
        return true;
    }
}
