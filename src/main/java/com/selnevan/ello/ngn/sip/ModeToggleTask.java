/*
 * Runnable that, per the shared appDeactivated flag, calls onNotifyRejected when it is set and
 * onNotifyDeactivated otherwise.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class ModeToggleTask implements Runnable {
	@Override
	public final void run() {
		if (RegistrationRulesUtil.appDeactivated) {
			RegistrationRulesUtil.onNotifyRejected();
		} else {
			RegistrationRulesUtil.onNotifyDeactivated();
		}
	}
}
