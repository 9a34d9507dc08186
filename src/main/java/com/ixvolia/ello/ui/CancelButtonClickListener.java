/*
 * Stops any ringtone preview the picker adapter is playing, then closes the ringtone dialog.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Click listener for Cancel button in ringtone dialog.
 */
final class CancelButtonClickListener implements View.OnClickListener {

    final SettingsScreen settingsScreen;

    CancelButtonClickListener(SettingsScreen sscreen) {
        this.settingsScreen = sscreen;
    }

    @Override
    public void onClick(View v) {
        DebugLog.logDebug("SmartChat:SettingsScreen", "cancelButton");
        // Playback is stopped before the dialog goes so the preview does not outlast the picker.
        settingsScreen.ringtoneAdapter.stopRingtone();
        settingsScreen.ringtoneDialog.dismiss();
    }
}
