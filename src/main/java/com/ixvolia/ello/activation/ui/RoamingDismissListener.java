/*
 * OK handler for the roaming error dialog: it dismisses the dialog held by the start activity,
 * then restarts activation through the ConfigPullOnVersion singleton.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class RoamingDismissListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;
	
	RoamingDismissListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(final View v) {
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
