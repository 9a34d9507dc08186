/*
 * Runnable whose only action is calling RegistrationRulesUtil.roveOut().
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class ReleaseTask implements Runnable {
	@Override
	public final void run() {
		RegistrationRulesUtil.roveOut();
	}
}
