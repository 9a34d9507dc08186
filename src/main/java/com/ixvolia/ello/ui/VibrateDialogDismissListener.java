/*
 * Closes the settings screen's vibrate dialog on click; if that field is null, the click does
 * nothing.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class VibrateDialogDismissListener implements View.OnClickListener{

	final SettingsScreen settingsScreen;

	VibrateDialogDismissListener(final SettingsScreen sscreen)
	{
		this.settingsScreen = sscreen;
	}

	@Override
	public void onClick(View v) {
		if (settingsScreen.vibrateDialog != null) {
            settingsScreen.vibrateDialog.dismiss();
        }
	}
}
