/*
 * Shows the toast with the given message id through appLib, or logs instead when appLib is null.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;

import com.selnevan.ello.debug.DebugLog;

final class RegistrationToastRunnable implements Runnable {

	final int messageId;
	final Context context;

	RegistrationToastRunnable(int messageId, Context context) {
		this.messageId = messageId;
		this.context = context;
	}

	@Override
	public void run() {
		// appLib is checked when the runnable runs, not when it is built, so a null appLib at that
		// moment only logs.
		if (AppLibRegistry.appLib != null) {
			AppLibRegistry.appLib.displayToast(messageId, context);
		} else {
			DebugLog.logInfo("SmartChat:RegistrationRulesUtil",
					"AppLibIntf.mAppInstance == null, cannot display toast");
		}
	}
}
