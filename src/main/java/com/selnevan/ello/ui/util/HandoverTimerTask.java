/*
 * Task that startHOTimer schedules on the main looper; when it fires it hands off to
 * HandoverUtil.handleHOTimer.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.debug.DebugLog;

final class HandoverTimerTask implements Runnable {

	HandoverTimerTask() {
	}

	@Override
	public void run() {
		DebugLog.logInfo("HandoverUtil", "HO Timer fired!!!!");
		HandoverUtil.handleHOTimer();
	}
}
