/*
 * Handler that drives the progress dialog of the number verification screen from messages: code 1
 * shows it, code 2 dismisses it and clears the screen's reference through clearProgressDialog, and
 * other codes go to the base Handler.
 */
package com.ixvolia.ello.activation.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class NumberVerificationHandler extends Handler {
		/*
		 * Main Handler for this activity
		 */
	private final ServiceActivationNumberVerification verification;
	
	NumberVerificationHandler(
			final ServiceActivationNumberVerification verification) {
		this.verification = verification;
	}

	@Override
	public final void handleMessage(final Message msg) {	
		switch (msg.what) {
		case 1:
			DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : SHOW_PROGRESS_DIALOG");
			this.verification.showProgressDialog();
			break;
		case 2:
			DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : DISMISS_PROGRESS_DIALOG mProgressDialog: " + this.verification.progressDialog);
			// Once clearProgressDialog has nulled the reference, a repeated code 2 only logs and
			// does nothing else.
			if (this.verification.progressDialog != null) {
				this.verification.progressDialog.dismiss();
				ServiceActivationNumberVerification.clearProgressDialog(this.verification);
			}
			break;
		default:
			super.handleMessage(msg);
		}					
	}
}
