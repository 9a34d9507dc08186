/*
 * Closes the settings screen's display-options dialog on click, and does nothing when that dialog
 * was never created.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class PopupDismissClickListener implements View.OnClickListener{

	final SettingsScreen settingsScreen;

	PopupDismissClickListener(final SettingsScreen sscreen)
	{
		this.settingsScreen = sscreen;
	}

	@Override
	public void onClick(View v) {
        if ((settingsScreen.displayOptionsDialog != null)) {
            settingsScreen.displayOptionsDialog.dismiss();
        }
	}
}
