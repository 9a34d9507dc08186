/*
 * OK handler for the cellular timeout dialog, which appears once the header list is used up: it
 * dismisses activity.dialog and restarts activation through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class TimeoutRestartListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;

	TimeoutRestartListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(final View v) {
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
