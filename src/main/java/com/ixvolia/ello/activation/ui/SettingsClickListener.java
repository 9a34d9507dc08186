/*
 * Click handler for the settings control of ServiceActivationProtectedScreen. It logs the click
 * and passes the screen instance to a static helper on that class, and it keeps no state of its
 * own.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class SettingsClickListener implements android.view.View.OnClickListener {

	private final ServiceActivationProtectedScreen screen;
	
	SettingsClickListener(
			final ServiceActivationProtectedScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(final View v) {
		DebugLog.logInfo("SmartChat:ServiceActivationProtectedScreen", "onClick() mSettings");
		
		ServiceActivationProtectedScreen.openHuaweiProtectedApps(this.screen);
	}
}
