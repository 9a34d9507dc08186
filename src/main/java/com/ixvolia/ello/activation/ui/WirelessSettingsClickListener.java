/*
 * OK handler for the airplane-mode dialog: it opens the system wireless settings, dismisses the
 * dialog and restarts activation through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class WirelessSettingsClickListener implements View.OnClickListener {
	private final CellularActivationHandler handler;
	
	WirelessSettingsClickListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}
	@Override
	public final void onClick(final View v) {
		final Intent airplaneIntent = new Intent(
				Settings.ACTION_WIRELESS_SETTINGS);
		// The settings screen starts in a new task under the activity's requestCode.
		// restartActivation is called right after the launch, without waiting for any result from
		// that screen.
		airplaneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.handler.activity.startActivityForResult(airplaneIntent,
				ServiceActivationStart.requestCode);
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
