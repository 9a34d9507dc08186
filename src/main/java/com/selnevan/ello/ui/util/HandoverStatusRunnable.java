/*
 * notifyPStoPSHOStatus posts this to the main looper; it sets handover status 0 when appLib
 * exists, otherwise it only logs.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.debug.DebugLog;

final class HandoverStatusRunnable implements Runnable {

	@Override
	public void run() {
		if (AppLibRegistry.appLib != null) {
			AppLibRegistry.appLib.setHandoverStatus(0);
		} else {
			DebugLog.logInfo("HandoverUtil", "AppLibIntf.mAppInstance == null");
		}
	}
}
