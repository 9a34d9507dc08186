/*
 * OK handler shared by the dialogs for codes 1102, 1007, 1011 and 1103 in
 * CellularActivationHandler. It dismisses the dialog held in activity.dialog, leaving the field
 * set, and restarts activation through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;

final class NotFoundDismissListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;
	
	NotFoundDismissListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}
	@Override
	public final void onClick(final View v) {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
