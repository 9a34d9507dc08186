/*
 * On click, calls the static HOSettingsScreen.defaultAppSelected; the stored screen is not used by
 * this handler.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class HOSettingsAccessClickListener implements View.OnClickListener {
    final HOSettingsScreen screen;
    
	HOSettingsAccessClickListener(HOSettingsScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(View v) {
		HOSettingsScreen.defaultAppSelected();
	}
}
