package com.ixvolia.ello.Screens;

import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

/**
 * Saves the text entered in the DB pull field as DB_PULL_PATH and copies the database there.
 */
final class DbPullListener implements Preference.OnPreferenceChangeListener
{
    final ScreenEngMenu menu;
    
    DbPullListener(final ScreenEngMenu menu)
    {
        this.menu = menu;
    }
    
    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        this.menu.settings.putString(ConfigKeys.DB_PULL_PATH, (String) newValue);
        DebugLog.logInfo("SmartChat:ScreenEngMenu",
                "onPreferenceChange for SMARTCHAT_DB_PULL_PREF");
        ScreenEngMenu.startBackgroundTask(this.menu, (String) newValue);
        return true;
    }
}
