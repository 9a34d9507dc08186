/*
 * Main-thread step of a failed handover, posted by handleHOTimer: sets handover status 1 and shows
 * toast 118 with the given context.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;

import com.selnevan.ello.debug.DebugLog;

final class HandoverToastRunnable implements Runnable {

	final Context context;

	HandoverToastRunnable(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		if (AppLibRegistry.appLib != null) {
			AppLibRegistry.appLib.setHandoverStatus(1);
			AppLibRegistry.appLib.displayToast(118, context);
		} else {
			DebugLog.logInfo("HandoverUtil",
					"AppLibIntf.mAppInstance == null, cannot display toast");
		}
	}
}
