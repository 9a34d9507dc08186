/*
 * When run, it looks up the conference AvSession. If one exists, it clears that call through
 * FeatureFlags by session id and hangs up the conference legs; with no session it does nothing.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ngn.sip.AvSession;

final class SipStackStartRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;
    SipStackStartRunnable(FeatureFlags.AlarmHandler _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        AvSession session = AvSession.getConferenceSession();
        if(session != null) {
            FeatureFlags.clearCallOnConferenceFail(session.getId());
            AvSession.hangupConfCallLegsOnConfFail();
        }
    }
}
