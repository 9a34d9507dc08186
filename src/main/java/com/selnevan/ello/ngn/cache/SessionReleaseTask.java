/*
 * Runnable that, when a conference session exists, clears that call on conference failure by its
 * id and then hangs up the conference call legs. With no conference session it does nothing.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ngn.sip.AvSession;

final class SessionReleaseTask implements Runnable {
    final FeatureFlags.AlarmHandler state;

    SessionReleaseTask(FeatureFlags.AlarmHandler s) {
        this.state = s;
    }

    @Override
    public final void run() {
        final AvSession conferenceCall = AvSession.getConferenceSession();
        if (conferenceCall != null) {
            FeatureFlags.clearCallOnConferenceFail(conferenceCall.getId());
            AvSession.hangupConfCallLegsOnConfFail();
        }
    }
}
