/*
 * OK handler for the missing-SIM dialog: it dismisses the start activity's current dialog and
 * restarts activation through ConfigPullOnVersion, without checking the SIM itself.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class SimCardDismissListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;
	
	SimCardDismissListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}

		
	@Override
	public final void onClick(final View v) {
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
