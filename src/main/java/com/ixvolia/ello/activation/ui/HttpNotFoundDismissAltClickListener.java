/*
 * Handles dismissal of the not-found error in phase one. It logs the event, closes the no-service
 * dialog, restarts activation through ConfigPullOnVersion and finally finishes the holder's
 * screen.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;

final class HttpNotFoundDismissAltClickListener implements View.OnClickListener {
	final AltNoHolder holder;
	
	HttpNotFoundDismissAltClickListener(AltNoHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		DebugLog.logInfo("SmartChat:ServiceActivationAltNo", "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
		holder.screen.noServiceDialog.dismiss();
		ConfigPullOnVersion.getInstance();
		ConfigPullOnVersion.restartActivation();
		holder.screen.finish();
	}
	
}
