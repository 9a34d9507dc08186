/*
 * UI handler for the activation start screen. Code 1 shows the progress dialog through the
 * activity's showProgressDialog, code 2 dismisses it if the activity holds one, and other codes go
 * to the base Handler.
 */
package com.ixvolia.ello.activation.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class ProgressDialogHandler extends Handler {

	private final ServiceActivationStart activity;
	
	ProgressDialogHandler(
			final ServiceActivationStart activity) {
		super();
		this.activity = activity;
	}
	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : SHOW_PROGRESS_DIALOG");
			this.activity.showProgressDialog();
			break;
		case 2:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : DISMISS_PROGRESS_DIALOG");
			// Unlike NumberVerificationHandler, this handler does not clear the reference after
			// dismissing, so every later code 2 calls dismiss again on the same dialog.
			if (activity.progressDialog != null) {
				DebugLog.logDebug("SmartChat:ServiceActivationStart", "Dismissing progDialog");
				this.activity.progressDialog.dismiss();
			} else
				DebugLog.logDebug("SmartChat:ServiceActivationStart", "Not dismissing progDialog as it is null");
			break;

		default:
			super.handleMessage(msg);
			break;
		}
	}
}
