/*
 * Confirms the ringtone choice in the settings dialog. It takes the adapter's selected entry,
 * shows its title in the notification tone text, and saves its URI under RINGTONE_URI. It then
 * stops playback and dismisses the dialog.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class SettingsOkClickListener
    implements android.view.View.OnClickListener
{

    final SettingsScreen settingsScreen;

    SettingsOkClickListener(SettingsScreen settingsscreen)
    {
        settingsScreen = settingsscreen;
    }

    @Override
    public final void onClick(View view)
    {
        DebugLog.logDebug("SmartChat:SettingsScreen", "okButton");
        TextView tones_textview = (TextView)settingsScreen.findViewById(R.id.notification_tone_text);
        // The selected position must index a RingtoneEntry in the adapter for this lookup and cast
        // to succeed.
        SettingsScreen.RingtoneEntry ringtoneEntry = (SettingsScreen.RingtoneEntry)settingsScreen.ringtoneAdapter.getItem(settingsScreen.ringtoneAdapter.getSelectedPosition());
        tones_textview.setText(ringtoneEntry.title);
        settingsScreen.prefs.putString(ConfigKeys.RINGTONE_URI, ringtoneEntry.uri);
        // The URI is written before reset, following the put-then-reset order used for settings
        // elsewhere.
        settingsScreen.prefs.reset();
        settingsScreen.ringtoneAdapter.stopRingtone();
        settingsScreen.ringtoneDialog.dismiss();
    }
}
