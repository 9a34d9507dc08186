/*
 * On click, closes the sensitivity dialog of the HOSettingsScreen it was built with.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class HOSettingsRefreshClickListener implements View.OnClickListener {
    final HOSettingsScreen screen;
    
	HOSettingsRefreshClickListener(HOSettingsScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(View v) {
		screen.dismissSensitivityDialog();
	}
}
