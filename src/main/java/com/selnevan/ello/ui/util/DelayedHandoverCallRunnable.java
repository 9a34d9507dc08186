/*
 * Posted 100 ms after performHandoverCall has checked that both stored values are set. It places
 * the handover call with HandoverUtil's remote party and STN number.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;

final class DelayedHandoverCallRunnable implements Runnable {

	@Override
	public void run() {
		DebugLog.logInfo("HandoverUtil",
				"making handoverCall after a delay of 0.1 seconds");
		// The remote tester hears "HO Success" only when the call was placed and a remote test is
		// running.
		if (AppLibRegistry.appLib.makeHandoverCall(HandoverUtil.remoteParty, HandoverUtil.stnNumber)
				&& RemoteTestUtil.isRemoteTestInProgress()) {
			TestResponseSender.notifyHandoutStatus("HO Success");
		}
		// Both fields are cleared whether or not the call succeeded, so another handout needs
		// startHandout to set them again.
		HandoverUtil.remoteParty = null;
		HandoverUtil.stnNumber = null;
	}
}
