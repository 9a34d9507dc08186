/*
 * When run, ends any Wi-Fi call in progress through AvSession. It then roves out through
 * RegistrationRulesUtil if the status given at construction is one of the two registered states.
 */
package com.selnevan.ello;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class RegistrationRunnable implements Runnable {

	RegistrationRunnable(GlobalBroadcastReceiver globalBroadcastReceiver,
			RegistrationRulesUtil.RegStatus status) {
		receiver = globalBroadcastReceiver;
		this.status = status;
	}

	@Override
	public final void run() {
		if (AvCallManager.isActiveSession2()) {
			DebugLog.logDebug(
					"SmartChat:GlobalBroadcastReceiver",
					"Wi-Fi Call is in progress. Hanging up the call");
			AvSession.hangupCalls();
		}
		// Other statuses get only the hangup above. The status is fixed when the runnable is
		// built, not read again at run time.
		if (status == RegistrationRulesUtil.RegStatus.STATUS_REGISTERED
				|| status == RegistrationRulesUtil.RegStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
			RegistrationRulesUtil.roveOut();
		}
	}

	final RegistrationRulesUtil.RegStatus status;
	final GlobalBroadcastReceiver receiver;

}
