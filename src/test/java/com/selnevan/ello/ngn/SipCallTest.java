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
        // Each state is broadcast from the stack's thread right after it is set.
        ImsTestHarness.waitFor("connected reported", () -> lastInviteEvent(InviteEventType.CONNECTED) != null);

        assertTrue(session.hold());
        ImsTestHarness.waitFor("held", () -> session.getState() == CallState.HOLD);
        assertTrue(session.resume());
        ImsTestHarness.waitFor("resumed", () -> session.getState() == CallState.INCALL);

        assertTrue(session.sendDtmf(5));
        ImsTestHarness.waitFor("DTMF at the core", () -> harness.imsReceived("Signal=5"));

        // The engine reports the end; the in-call screen then releases the session.
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("end reported", () -> lastInviteEvent(InviteEventType.TERMINATED) != null);
    }

    @Test
    public void placesACallThatTheFarEndAnswers() {
        AvSession session = AvSession.createOutgoing(Engine.initMediaStack().getSipService().getStack(), MediaType.Audio);
        // The dialler hands on the number, as AvCallManager does.
        assertTrue(session.makeCall(CALLER, 2));
        ImsTestHarness.waitFor("call connected", () -> session.getState() == CallState.INCALL);
        assertTrue(harness.imsReceived("<- INVITE"));

        assertTrue(session.hangup());
        ImsTestHarness.waitFor("end reported", () -> lastInviteEvent(InviteEventType.TERMINATED) != null);
        assertTrue(harness.imsReceived("<- BYE"));
        assertEquals(0L, AvSession.getConnectedSessionId());
    }
}
