/*
 * OK handler for the MMS connection failure dialog from CellularActivationHandler: it dismisses
 * activity.dialog, leaving the field set, then restarts activation through the ConfigPullOnVersion
 * singleton.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;

final class MmsFailureDismissListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;

	MmsFailureDismissListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(final View v) {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "MMS_CONNECTION_FAILURE");
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
