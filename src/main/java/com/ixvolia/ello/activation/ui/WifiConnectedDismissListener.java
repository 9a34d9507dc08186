/*
 * OK handler for the dialog that CellularActivationHandler shows when Wi-Fi is connected: it
 * dismisses the start activity's dialog and restarts activation through ConfigPullOnVersion,
 * without checking network state itself.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class WifiConnectedDismissListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;
	
	WifiConnectedDismissListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(final View v) {
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
