/*
 * OK handler for the MSISDN failure dialog. It logs the same message as the MMS connection failure
 * listener, dismisses activity.dialog and restarts activation through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;

final class MmsMsisdnDismissListener implements android.view.View.OnClickListener {

	private final CellularActivationHandler handler;
	
	MmsMsisdnDismissListener(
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
