package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Registration over Wi-Fi to the IMS core stand-in, and the reg-event subscription after it. */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {
    private final ImsTestHarness harness = new ImsTestHarness();

    @Before
    public void setUp() throws Exception {
        harness.startAndRegister();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private RegistrationEventType lastEvent() {
        List<Intent> events = harness.broadcasts(NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED);
        if (events.isEmpty()) {
            return null;
        }
        NgnRegistrationEventArgs args = events.get(events.size() - 1)
                .getParcelableExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED);
        return args.getEventType();
    }

    @Test
    public void registersOverWifiAndSubscribesToItsRegistrationState() {
        assertTrue(harness.imsReceived("<- REGISTER"));
        // The state is broadcast from the stack's thread right after the flag is set.
        ImsTestHarness.waitFor("registration reported",
                () -> lastEvent() == RegistrationEventType.REGISTRATION_OK);
        assertFalse(harness.broadcasts("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED").isEmpty());

        // The reg-event SUBSCRIBE is answered and its NOTIFY keeps both dialogs connected.
        ImsTestHarness.waitFor("reg-event dialog", FeatureFlags::isConnected);
        assertTrue(harness.imsReceived("<- SUBSCRIBE"));
    }

    @Test
    public void theStartedStacksRegisterFindingItRegisteredKeepsTheStatusAndTheRoveGate() {
        ImsTestHarness.waitFor("status registered", () -> RegistrationRulesUtil.getCurrentRegStatus()
                == RegistrationRulesUtil.RegStatus.STATUS_REGISTERED);
        // The stack-started event's register, when another register got there first.
        RegistrationRulesUtil.onSipStackStarted();
        assertFalse(RegistrationRulesUtil.isSocTimerRunning());
        assertEquals(RegistrationRulesUtil.RegStatus.STATUS_REGISTERED, RegistrationRulesUtil.getCurrentRegStatus());
    }

    @Test
    public void deregistersAndReportsIt() {
        com.selnevan.ello.Engine.initMediaStack().getRegistrationService().isStarted();
        ImsTestHarness.waitFor("deregistered", () -> !FeatureFlags.registered);
        ImsTestHarness.waitFor("deregistration reported",
                () -> lastEvent() == RegistrationEventType.UNREGISTRATION_OK);
        assertFalse(FeatureFlags.isConnected());
    }
}
