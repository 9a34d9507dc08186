package com.ixvolia.ello.ui;

import android.view.View;

/**
 * Opens the menu dialog on click. The view is ignored.
 */
final class SettingsClickListener implements View.OnClickListener{

	final SettingsScreen settingsScreen;

	SettingsClickListener(final SettingsScreen sscreen) {
		this.settingsScreen = sscreen;
	}

	@Override
	public void onClick(View v) {
		settingsScreen.showMenuItemDialog();
	}
}
