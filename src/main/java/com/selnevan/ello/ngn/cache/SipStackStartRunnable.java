package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ngn.sip.AvSession;

final class SipStackStartRunnable implements Runnable {
    final FeatureFlags.Owner owner;
    SipStackStartRunnable(FeatureFlags.Owner _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        AvSession session = AvSession.getConferenceSession();
        if(session != null) {
            FeatureFlags.hangupConfCallLegs(session.getConfCallLegs());
            AvSession.hangupConfCallLegsOnConfFail();
        }
    }
}
