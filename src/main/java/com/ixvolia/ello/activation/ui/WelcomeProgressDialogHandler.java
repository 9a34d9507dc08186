/*
 * Shows or dismisses the welcome screen's progress dialog on the screen's thread. Message 100
 * shows it, and 101 dismisses it when one exists. Other codes go to Handler's default handling.
 */
package com.ixvolia.ello.activation.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class WelcomeProgressDialogHandler extends Handler {
	final ServiceActivationWelcomeScreen activity;
	
	WelcomeProgressDialogHandler(ServiceActivationWelcomeScreen activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "progressDialogHandler called : msg.what : " + msg.what);

		int msgWhat = msg.what;

		switch (msgWhat) {
		case 100:
			DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "handleMessage : SHOW_PROGRESS_DIALOG");
			activity.showProgressDialog();
			break;
		case 101:
			DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "handleMessage : DISMISS_PROGRESS_DIALOG");
			// Message 101 is safe to send before any dialog has been shown.
			if (activity.progressDialog != null)
				activity.progressDialog.dismiss();
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
