/*
 * Runnable that demotes the video call on the session it was given; SipReceiver starts it on a
 * separate thread.
 */
package com.ixvolia.ello.incallui;

import com.selnevan.ello.ngn.sip.AvSession;

final class SessionTask implements Runnable {
	final SipReceiver receiver;
	final AvSession session;

	SessionTask(SipReceiver receiver, AvSession session) {
		this.receiver = receiver;
		this.session = session;	}

	@Override
	public final void run() {
		session.demoteVideoCall();
	}
}
