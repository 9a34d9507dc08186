/*
 * Button handler for the authorization-failure dialog that CellularActivationHandler builds: it
 * dismisses and clears the activity's current dialog, then restarts activation through the
 * ConfigPullOnVersion singleton.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;

final class AuthFailedDismissListener implements android.view.View.OnClickListener {
	private final CellularActivationHandler handler;

	AuthFailedDismissListener(
			final CellularActivationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(final View v) {
		DebugLog
				.logInfo("SmartChat:ServiceActivationStart", "ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 :AlertDialog.dismiss");
		// Because of the null check and reset, a second click after the field is cleared skips the
		// dismiss and only restarts activation.
		if (this.handler.activity.dialog != null) {
			this.handler.activity.dialog.dismiss();
			this.handler.activity.dialog = null;
		}
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
