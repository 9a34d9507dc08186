/*
 * Shows the settings screen's SD card error on any click of the view it is attached to.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class SettingsActionClickListener implements View.OnClickListener{

	final SettingsScreen settingsScreen;

	SettingsActionClickListener(final SettingsScreen sscreen) {
		this.settingsScreen = sscreen;
	}

	@Override
	public void onClick(View v) {
		settingsScreen.showSdCardError();
	}
}
