package com.ixvolia.ello.Screens;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

/**
 * Saves the current text of the DB pull field as DB_PULL_PATH and refreshes the import title with
 * that same text.
 */
final class DbPullListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    final EditTextPreference dbPullPref;
    
    DbPullListener(final ScreenEngMenu menu, final EditTextPreference dbPullPref)
    {
        this.menu = menu;
        this.dbPullPref = dbPullPref;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        this.menu.settings.putString(ConfigKeys.DB_PULL_PATH,
                this.dbPullPref.getText());
        DebugLog.logInfo("SmartChat:ScreenEngMenu",
                "onPreferenceClick for SMARTCHAT_DB_PULL_PREF");
        // The copy goes to the path in the field rather than the stored setting, so the two
        // always match after a click.
        ScreenEngMenu.startBackgroundTask(this.menu,
                this.dbPullPref.getText());
        return true;
    }
}
