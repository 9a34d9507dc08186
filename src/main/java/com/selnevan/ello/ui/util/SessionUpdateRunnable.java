/*
 * Runnable that hangs up calls through AvSession.hangupCalls when run.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.ngn.sip.AvSession;

final class SessionUpdateRunnable implements Runnable {
	@Override
	public void run() {
		AvSession.hangupCalls();
	}
}
