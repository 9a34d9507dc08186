/*
 * Handles clicks on the engineering menu's airplane-mode checkbox by storing its state through the
 * menu's shared settings.
 */
package com.ixvolia.ello.Screens;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Copies the checkbox state into IGNORE_AIRPLANE_MODE as a boolean.
 */
final class SettingCheckListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    final CheckBoxPreference checkbox;
    
    SettingCheckListener(final ScreenEngMenu menu, final CheckBoxPreference checkBoxPreference)
    {
        this.menu = menu;
        this.checkbox = checkBoxPreference;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // isChecked() already holds the new state, because a checkbox preference toggles itself
        // before calling its click listener.
        this.menu.settings.putBoolean(ConfigKeys.IGNORE_AIRPLANE_MODE,
                this.checkbox.isChecked());
        // Every click commits, so the stored flag follows each toggle right away.
        this.menu.settings.commit();
        return true;
    }
}
