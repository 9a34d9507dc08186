package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi calls through the IMS core stand-in: answered, held, resumed, DTMF, placed. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private static final String OWN_NUMBER = "+" + ImsTestHarness.MSISDN;
    private static final String CALLER = "+15557654321";
    private final ImsTestHarness harness = new ImsTestHarness();

    @Before
    public void setUp() throws Exception {
        harness.startAndRegister();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private NgnInviteEventArgs lastInviteEvent(InviteEventType type) {
        NgnInviteEventArgs found = null;
        for (Intent intent : harness.broadcasts(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
            NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
            if (args != null && args.getEventType() == type) {
                found = args;
            }
        }
        return found;
    }

    @Test
    public void answersAnIncomingCallThenHoldsResumesAndSendsDtmf() {
        assertTrue(harness.ims.call(OWN_NUMBER, CALLER));
        ImsTestHarness.waitFor("incoming call", () -> lastInviteEvent(InviteEventType.INCOMING) != null);
        AvSession session = AvSession.getSessionById(lastInviteEvent(InviteEventType.INCOMING).getSessionId());
        assertNotNull(session);
        assertTrue(session.getRemotePartyUri().contains(CALLER));

        assertTrue(session.acceptCall());
        ImsTestHarness.waitFor("call connected", () -> session.getState() == CallState.INCALL);
        assertNotNull(lastInviteEvent(InviteEventType.CONNECTED));

        assertTrue(session.hold());
        ImsTestHarness.waitFor("held", () -> session.getState() == CallState.HOLD);
        assertTrue(session.resume());
        ImsTestHarness.waitFor("resumed", () -> session.getState() == CallState.INCALL);

        assertTrue(session.sendDtmf(5));
        ImsTestHarness.waitFor("DTMF at the core", () -> harness.imsReceived("Signal=5"));

        harness.ims.hangupAll();
        ImsTestHarness.waitFor("call ended", () -> AvSession.getSessionCount() == 0);
        assertNotNull(lastInviteEvent(InviteEventType.TERMINATED));
    }

    @Test
    public void placesACallThatTheFarEndAnswers() {
        AvSession session = AvSession.createOutgoing(Engine.initMediaStack().getSipService().getStack(), MediaType.Audio);
        assertTrue(session.makeCall("sip:" + CALLER + "@ims.example.net", 2));
        ImsTestHarness.waitFor("call connected", () -> session.getState() == CallState.INCALL);
        assertTrue(harness.imsReceived("<- INVITE"));

        assertTrue(session.hangup());
        ImsTestHarness.waitFor("call ended", () -> AvSession.getSessionCount() == 0);
        assertEquals(0L, AvSession.getConnectedSessionId());
    }
}
