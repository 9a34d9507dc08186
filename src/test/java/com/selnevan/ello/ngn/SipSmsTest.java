package com.selnevan.ello.ngn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.utils.UriUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** SMS over SIP (RP-DATA in a MESSAGE) through the IMS core stand-in, both ways. */
@RunWith(RobolectricTestRunner.class)
public class SipSmsTest {
    private static final String PEER = "+15557654321";
    private final ImsTestHarness harness = new ImsTestHarness();

    @Before
    public void setUp() throws Exception {
        harness.startAndRegister();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void sentSmsIsSubmittedAndItsRpAckConsumesTheReference() {
        NgnMessagingSession session = NgnMessagingSession.createOutgoing(
                Engine.initMediaStack().getSipService().getStack(), UriUtils.toSipUri(PEER));
        String smsc = Engine.initMediaStack().getSettings().getString(ConfigKeys.SMSC_URI, "");
        assertTrue(session.sendBinaryMessage("hello over wifi", smsc, 42, false, false, (byte) -1, (byte) -1, (byte) -1));
        int reference = NgnMessagingSession.smsReference;
        assertTrue(NgnMessagingSession.msgIdByMr.containsKey(reference));

        ImsTestHarness.waitFor("SMS at the core", () -> harness.imsReceived("hello over wifi"));
        ImsTestHarness.waitFor("RP-ACK handled", () -> !NgnMessagingSession.msgIdByMr.containsKey(reference));
        assertFalse(NgnMessagingSession.recipientByMr.containsKey(reference));
    }

    @Test
    public void receivedSmsIsStoredAndAcknowledged() {
        assertTrue(harness.ims.sendSms("+" + ImsTestHarness.MSISDN, PEER, "hi from the network"));
        ShadowContentResolver resolver = shadowOf(harness.context.getContentResolver());
        ImsTestHarness.waitFor("SMS stored", () -> {
            for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
                ContentValues values = insert.getContentValues();
                if (insert.getUri().toString().startsWith("content://sms")
                        && "hi from the network".equals(values.getAsString("body"))) {
                    return PEER.equals(values.getAsString("address"));
                }
            }
            return false;
        });
        // The app answers the RP-DATA with an RP-ACK in a MESSAGE of its own.
        ImsTestHarness.waitFor("RP-ACK at the core", () -> harness.imsReceived("RP twrap_sms_type_ack"));
    }
}
