/*
 * When the dialog it is attached to is cancelled, stops the ringtone adapter's playback. If the
 * adapter has not been created yet, it only logs.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class SettingsCancelListener implements android.content.DialogInterface.OnCancelListener {
    final SettingsScreen settingsScreen;

    SettingsCancelListener(SettingsScreen settingsscreen)
    {
        settingsScreen = settingsscreen;
    }

	@Override
	public final void onCancel(DialogInterface dialog) 
	{
        DebugLog.logInfo("SmartChat:SettingsScreen", "onCancel");
        if(settingsScreen.ringtoneAdapter != null)
            settingsScreen.ringtoneAdapter.stopRingtone();
	}
}
