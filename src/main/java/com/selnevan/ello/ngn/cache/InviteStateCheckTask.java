/*
 * Walks every AvSession in the shared session list, logs each session's INVITE state, and hangs up
 * each one still in PRECONDITION. Sessions in any other state are left alone.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;

final class InviteStateCheckTask implements Runnable {
    @Override
    public final void run() {
        for (AvSession session : AvSession.getSessions().getList()) {
            DebugLog.logDebug("SmartChat:NgnSipService", "INVITE State for the session " + session.getState());
            if (session.getState() == NgnInviteSession.CallState.PRECONDITION) {
                session.hangup();
            }
        }
    }
}
