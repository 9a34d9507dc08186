/*
 * OK handler for the error dialog that TrustedApEventHandler shows when retries run out. It
 * reaches the start activity through the handler's field, dismisses its dialog and restarts
 * activation through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;

final class TrustedApErrorRestartListener implements android.view.View.OnClickListener {	
	private final TrustedApEventHandler handler;
	
	TrustedApErrorRestartListener(
			final TrustedApEventHandler handler) {
		this.handler = handler;
	}
	@Override
	public final void onClick(final View v) {
		DebugLog.logInfo("SmartChat:ServiceActivationStart", "ERROR_HTTP_ERRORS:dismiss");
		this.handler.activity.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
