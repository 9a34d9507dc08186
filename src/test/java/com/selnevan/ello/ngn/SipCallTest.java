package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.android.incallui.AudioModeController;
import com.ixvolia.android.incallui.CallActionHelper;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.ello.Screens.ScreenHandover;
import com.ixvolia.ello.incallui.InCallUiVideoFragment;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.ui.AppInterfaceImpl;
import com.ixvolia.ello.ui.AppUtils;
import com.ixvolia.ello.ui.SCTransparentActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.config.ConfigKeys;

import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.CallState;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ussd.GsmMmiCodeParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Wi-Fi calls through the IMS core stand-in: answered, held, resumed, DTMF, placed. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private static final String OWN_NUMBER = "+" + ImsTestHarness.MSISDN;
    private static final String CALLER = "+15557654321";
    private final ImsTestHarness harness = new ImsTestHarness();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        harness.startAndRegister();
        // The UI layer the application registers.
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        // The engine's service, which the engine started.
        runServices();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        InCallPresenter.getInstance().tearDown();
        // The next test's screen starts with no calls, nor a video call a test left connected.
        CallList.getInstance().onUpdate(new java.util.ArrayList<com.ixvolia.android.services.telephony.common.Call>());
        InCallActivity.sIsVideoCallConnected = false;
        harness.stop();
    }

    /** The caller's call answered, then a second call from the dialer, which holds it. */
    private void answerTheCallerThenDialASecondCall() {
        assertTrue(harness.ims.call(OWN_NUMBER, CALLER));
        ImsTestHarness.waitFor("ringing", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        CallActionHelper.getInstance().answer(String.valueOf(CallList.getInstance().getIncomingCall().getCallId()));
        ImsTestHarness.waitFor("answered and connected", () -> runServices() && connectedOnTheScreen());
        AppUtils.routeCallOverWifi("+15559876543");
        ImsTestHarness.waitFor("second call active, first held", () -> runServices()
                && CallList.getInstance().getActiveCall() != null && CallList.getInstance().getBackgroundCall() != null);
    }

    /**
     * The answered call is connected on the screen: the screen shows it active once the app's 200
     * is sent, and sets its connect time once the caller's ACK has confirmed it to the engine.
     */
    private static boolean connectedOnTheScreen() {
        com.ixvolia.android.services.telephony.common.Call call = CallList.getInstance().getActiveCall();
        return call != null && call.getConnectTime() != 0;
    }

    /** The core got a re-INVITE of the caller's call after the app's BYE. */
    private boolean reInvitedAfterBye() {
        List<String> log = harness.imsLog();
        int bye = log.indexOf(log.stream().filter(line -> line.startsWith("<- BYE")).findFirst().orElse(null));
        return bye >= 0 && log.subList(bye, log.size()).stream().anyMatch(line -> line.startsWith("<- INVITE sip:" + CALLER));
    }

    /**
     * Runs the engine's and the call screen's services the app started, as the system does, and
     * lets the main looper's short delays pass; true, for use in a wait.
     */
    private boolean runServices() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> type = name.equals(NativeService.class.getName()) ? NativeService.class
                    : name.equals(TelephoneService.class.getName()) ? TelephoneService.class : null;
            if (type != null) {
                services.computeIfAbsent(name, n -> Robolectric.buildService(type).create()).get()
                        .onStartCommand(intent, 0, services.size());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private boolean imsReceived(String first, String callIdPart) {
        for (String line : harness.imsLog()) {
            if (line.startsWith(first) && line.contains(callIdPart)) {
                return true;
            }
        }
        return false;
    }

    /** The next screen of this class the app started, passing over the others; null if none. */
    private static Intent started(Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !intent.getComponent().getClassName().equals(screen.getName())) {
            // another screen
        }
        return intent;
    }

    /** Dials as the phone's dialer does (the ordered outgoing-call broadcast): the number left for a cellular call, null if cancelled. */
    private String dial(String number) {
        String[] result = {"pending"};
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, 0, number, null);
        ImsTestHarness.waitFor("the dial's result", () -> runServices() && !"pending".equals(result[0]));
        return result[0];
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
        // The call's analytics record, which its hold and end are written to, has started.
        assertNotEquals(0, session.wifiCallEventId);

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
    public void callFromTheDialerIsConnectedThenEndedOnTheInCallScreen() {
        AppUtils.routeCallOverWifi(CALLER);
        ImsTestHarness.waitFor("active on the screen", () -> runServices() && CallList.getInstance().getActiveCall() != null);
        assertTrue(harness.imsReceived("<- INVITE"));

        // The far end hangs up: the screen ends the call and the session is released.
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended on the screen", () -> runServices() && CallList.getInstance().getActiveCall() == null
                && AvSession.getSessionCount() == 0);
    }

    @Test
    public void theRemoteTestersCommandsPlaceAndEndACall() {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTestUtil.toggleRemoteTest();
        }
        try {
            Context app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_MAKE_CALL").setPackage(app.getPackageName()).putExtra("E164", "5551234"));
            ImsTestHarness.waitFor("INVITE and active", () -> runServices() && harness.imsReceived("<- INVITE sip:5551234")
                    && harness.broadcasts("com.ixvolia.ello.NOTIFY_CALL_STATE").stream()
                            .anyMatch(state -> "active".equals(state.getStringExtra("CallState"))));
            app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_TERMINATE_CALL").setPackage(app.getPackageName()).putExtra("E164", "5551234"));
            ImsTestHarness.waitFor("BYE and terminated", () -> runServices() && harness.imsReceived("<- BYE")
                    && harness.broadcasts("com.ixvolia.ello.NOTIFY_CALL_TERMINATED").stream()
                            .anyMatch(end -> "terminated".equals(end.getStringExtra("Reason"))));
        } finally {
            RemoteTestUtil.toggleRemoteTest();
        }
    }

    private boolean testerToldOf(String e164, String callState) {
        return harness.broadcasts("com.ixvolia.ello.NOTIFY_CALL_STATE").stream()
                .anyMatch(state -> e164.equals(state.getStringExtra("E164")) && callState.equals(state.getStringExtra("CallState")));
    }

    @Test
    public void callsTheFarEndEndsLeaveTheRemoteTesterRoomForItsOwnCall() {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTestUtil.toggleRemoteTest();
        }
        RemoteTestUtil.callCount = 0;
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Two answered calls, each ended by the far end: neither stays counted towards the tester's two.
            for (String caller : new String[] {CALLER, "+15552220009"}) {
                assertTrue(harness.ims.call(OWN_NUMBER, caller));
                ImsTestHarness.waitFor("alerting", () -> runServices() && testerToldOf(caller, "alerting"));
                app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_ANSWER_CALL").setPackage(app.getPackageName())
                        .putExtra("E164", caller).putExtra("Command", "accept"));
                ImsTestHarness.waitFor("answered", () -> runServices() && testerToldOf(caller, "active"));
                harness.ims.hangupAll();
                ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
            }
            app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_MAKE_CALL").setPackage(app.getPackageName()).putExtra("E164", "5551234"));
            ImsTestHarness.waitFor("INVITE", () -> runServices() && harness.imsReceived("<- INVITE sip:5551234"));
        } finally {
            RemoteTestUtil.toggleRemoteTest();
        }
    }

    @Test
    public void aSignalBelowTheCarriersHandoutThresholdDuringACallWarnsOfTheHandout() {
        handOutACall();
        // The core releases the Wi-Fi leg; once the cellular call ends, the app clears the handout
        // trigger and stops its stack (de-REGISTER) before it registers again.
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ImsTestHarness.waitFor("trigger cleared, deregistered", () -> runServices() && !HandoverUtil.isHOTriggered()
                && harness.imsUsers().isEmpty());
    }

    @Test
    public void aCellularCallEndedBeforeTheCoreReleasesTheWifiLegEndsTheHandedOutCall() {
        handOutACall();
        // The cellular call ends first: the stack's stop ends the Wi-Fi call (BYE) and the screen closes it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ImsTestHarness.waitFor("call ended by the stack's stop", () -> runServices() && harness.imsReceived("<- BYE")
                && AvSession.getSessionCount() == 0 && CallList.getInstance().getActiveCall() == null
                && CallList.getInstance().getBackgroundCall() == null);
    }

    /** A Wi-Fi call handed out to the session transfer number as the signal falls twice. */
    private void handOutACall() {
        AppUtils.routeCallOverWifi(CALLER);
        ImsTestHarness.waitFor("active on the screen", () -> runServices() && CallList.getInstance().getActiveCall() != null);
        // The polled signal averages below the carrier's HandoutToCSWiFiRSSI (-80 dBm), above its
        // rove-out level (-85 dBm): the first automatic handout trigger warns with a tone and a toast.
        String warning = RuntimeEnvironment.getApplication().getString(com.ixvolia.ello.R.string.wifi_rove_out_call);
        ImsTestHarness.waitFor("handout warning", () -> {
            RegistrationRulesUtil.updateRssi(-82);
            return runServices() && warning.equals(ShadowToast.getTextOfLatestToast());
        });
        // Back above the threshold, then below it again: the app hands the call out, a cellular
        // call through the dialer to the session transfer number the core named in Feature-Caps.
        int[] samples = {0};
        Intent[] handout = {null};
        ImsTestHarness.waitFor("handout call", () -> {
            RegistrationRulesUtil.updateRssi(samples[0]++ < 5 ? -60 : -82);
            for (Intent i; runServices() && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                handout[0] = Intent.ACTION_CALL.equals(i.getAction()) ? i : handout[0];
            }
            return handout[0] != null;
        });
        assertEquals("tel:" + harness.ims.settings.getProperty("stn"), handout[0].getStringExtra("com.android.phone.extra.GATEWAY_URI"));
        // It saves how long the call had been connected, which it adds to the call log's row once the phone is idle.
        long saved = Engine.initMediaStack().getSettings().getLong(ConfigKeys.PREF_HANDOUT_CALL_DURATION, -1);
        assertTrue("saved duration " + saved, saved >= 0 && saved < 600000);
    }

    @Test
    public void theCoreNamesTheStnOnlyWhileTheHandoverIsOn() {
        // The carrier's HandoutToCS is automatic: the call's INVITE advertises the dynamic STN, so
        // the core's 200 names the session transfer number, which the app keeps for the call.
        AppUtils.routeCallOverWifi(CALLER);
        ImsTestHarness.waitFor("connected", () -> runServices() && lastInviteEvent(InviteEventType.CONNECTED) != null);
        long first = lastInviteEvent(InviteEventType.CONNECTED).getSessionId();
        assertEquals(harness.ims.settings.getProperty("stn"), AvSession.stnSessionUris.get(first));
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
        // Disabled on the handover screen: the next call advertises none, and the core names none.
        ScreenHandover screen = Robolectric.buildActivity(ScreenHandover.class).setup().get();
        ((Spinner) screen.findViewById(com.ixvolia.ello.R.id.tSpinnerMode)).setSelection(0);
        ImsTestHarness.waitFor("disabled, registered", () -> runServices() && !harness.imsUsers().isEmpty()
                && Engine.initMediaStack().getSettings().getInt(ConfigKeys.HANDOVER_STATUS, 1) == 0);
        AppUtils.routeCallOverWifi(CALLER);
        ImsTestHarness.waitFor("connected again", () -> runServices() && lastInviteEvent(InviteEventType.CONNECTED).getSessionId() != first);
        assertNull(AvSession.stnSessionUris.get(lastInviteEvent(InviteEventType.CONNECTED).getSessionId()));
    }

    @Test
    public void incomingCallsRingOnTheScreenAndAreAnsweredOrDeclined() {
        assertTrue(harness.ims.call(OWN_NUMBER, CALLER));
        ImsTestHarness.waitFor("ringing on the screen", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        CallActionHelper.getInstance().answer(String.valueOf(CallList.getInstance().getIncomingCall().getCallId()));
        ImsTestHarness.waitFor("answered", () -> runServices() && CallList.getInstance().getActiveCall() != null);
        // The screen shows the call active once the 200 is sent; the core reads it on its own thread.
        ImsTestHarness.waitFor("200 at the IMS core", () -> imsReceived("<- SIP/2.0 200", "@ims)"));
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);

        assertTrue(harness.ims.call(OWN_NUMBER, CALLER));
        ImsTestHarness.waitFor("ringing again", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        CallActionHelper.getInstance().reject(String.valueOf(CallList.getInstance().getIncomingCall().getCallId()), false, null);
        ImsTestHarness.waitFor("declined with busy", () -> runServices() && imsReceived("<- SIP/2.0 486", "@ims)"));
        ImsTestHarness.waitFor("released", () -> runServices() && AvSession.getSessionCount() == 0);
    }

    @Test
    public void aSecondIncomingCallWaitsOnTheScreenAndIsDeclined() {
        assertTrue(harness.ims.call(OWN_NUMBER, CALLER));
        ImsTestHarness.waitFor("ringing", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        CallActionHelper.getInstance().answer(String.valueOf(CallList.getInstance().getIncomingCall().getCallId()));
        ImsTestHarness.waitFor("answered and connected", () -> runServices() && connectedOnTheScreen());

        assertTrue(harness.ims.call(OWN_NUMBER, "+15553334444"));
        ImsTestHarness.waitFor("waiting call on the screen", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        CallActionHelper.getInstance().reject(String.valueOf(CallList.getInstance().getIncomingCall().getCallId()), false, null);
        ImsTestHarness.waitFor("declined with busy, the first call goes on", () -> runServices()
                && imsReceived("<- SIP/2.0 486", "@ims)") && AvSession.getSessionCount() == 1
                && CallList.getInstance().getActiveCall() != null);
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
    }

    @Test
    public void aDialWhileACallRingsIsCancelled() {
        assertTrue(harness.ims.call(OWN_NUMBER, CALLER));
        ImsTestHarness.waitFor("ringing", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        assertNull(dial("5557777"));
        CallActionHelper.getInstance().reject(String.valueOf(CallList.getInstance().getIncomingCall().getCallId()), false, null);
        ImsTestHarness.waitFor("released", () -> runServices() && AvSession.getSessionCount() == 0);
    }

    @Test
    public void aCallTheCallerCancelsWhileItRingsIsAMissedWifiCall() {
        String caller = "+15550101999";
        assertTrue(harness.ims.call(OWN_NUMBER, caller));
        ImsTestHarness.waitFor("ringing", () -> runServices() && CallList.getInstance().getIncomingCall() != null);
        // The caller gives up: the core cancels the call, the app answers 200 and 487.
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("cancelled, the ringing screen closed", () -> runServices() && imsReceived("<- SIP/2.0 487", "@ims)")
                && CallList.getInstance().getIncomingCall() == null && AvSession.getSessionCount() == 0);
        ImsTestHarness.waitFor("a missed Wi-Fi call recorded", () -> {
            android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    com.selnevan.ello.provider.SmartChatContract.CallContract.uri, null,
                    "call_type = 3 AND call_path = 2 AND call_duration = 0 AND number LIKE ?", new String[] {"%5550101999"}, null);
            try {
                return c != null && c.getCount() == 1;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        });
    }

    @Test
    public void theHeldCallIsResumedWhenTheOtherCallEnds() {
        answerTheCallerThenDialASecondCall();

        CallActionHelper.getInstance().hangUp(String.valueOf(CallList.getInstance().getActiveCall().getCallId()));
        // The BYE, then the held call's re-INVITE resumes it.
        ImsTestHarness.waitFor("the held call resumed at the core", () -> runServices() && AvSession.getSessionCount() == 1
                && AvSession.getSessionAt(0).getState() == CallState.INCALL && reInvitedAfterBye());
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
    }

    @Test
    public void anAnsweredIncomingCallIsReferredToTheFocus() {
        answerTheCallerThenDialASecondCall();

        AudioModeController.getInstance().mergeCall(CallList.getInstance().getActiveCall().getCallId());
        // The focus takes the caller's call by its Call-ID and tags and ends it and the other leg; the app hangs up none.
        ImsTestHarness.waitFor("both calls moved to the focus", () -> runServices()
                && harness.imsReceived("Refer-To <sip:" + CALLER + "@") && AvSession.getSessionCount() == 1
                && AvSession.getConferenceSession() != null && !harness.imsReceived("<- BYE"));
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
    }

    @Test
    public void twoCallsOfferNoMergeWithoutAConferenceUri() {
        // A configuration without conf-fcty-uri.
        Engine.initMediaStack().getSettings().putString(ConfigKeys.CONFERENCE_FACTORY_URI, null);
        answerTheCallerThenDialASecondCall();
        assertFalse(CallList.getInstance().getActiveCall().canMerge());
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("ended", () -> runServices() && AvSession.getSessionCount() == 0);
    }

    @Test
    public void twoCallsAreMergedAtTheConferenceFocus() {
        AppUtils.routeCallOverWifi(CALLER);
        ImsTestHarness.waitFor("first call active", () -> runServices() && CallList.getInstance().getActiveCall() != null);
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class, started(InCallActivity.class)).setup();
        // A second call from the dialer holds the first.
        AppUtils.routeCallOverWifi("+15559876543");
        ImsTestHarness.waitFor("second call active, first held", () -> runServices()
                && CallList.getInstance().getActiveCall() != null && CallList.getInstance().getBackgroundCall() != null);

        AudioModeController.getInstance().mergeCall(CallList.getInstance().getActiveCall().getCallId());
        // The merge calls the conference URI of the configuration (conf-fcty-uri) and refers both calls to the focus; their own sessions end.
        // The screen then shows the conference call alone, until the focus ends it.
        ImsTestHarness.waitFor("conference at the focus", () -> runServices()
                && harness.imsReceived("<- INVITE sip:conference@ims.example.net") && harness.imsReceived("<- REFER")
                && AvSession.getSessionCount() == 1 && CallList.getInstance().getActiveCall() != null
                && CallList.getInstance().getActiveCall().isConferenceCall() && CallList.getInstance().getBackgroundCall() == null);
        assertFalse(screen.get().isFinishing());
        harness.ims.hangupAll();
        ImsTestHarness.waitFor("conference ended on the screen", () -> runServices()
                && CallList.getInstance().getActiveCall() == null && AvSession.getSessionCount() == 0);
        // The focus's BYE of the first leg left the other one held: no re-INVITE of it after the REFERs.
        List<String> log = harness.imsLog();
        assertFalse(log.subList(log.indexOf(log.stream().filter(line -> line.startsWith("<- REFER")).findFirst().get()), log.size())
                .stream().anyMatch(line -> line.startsWith("<- INVITE sip:+15559876543@")));
        screen.pause().stop().destroy();
    }

    @Test
    public void videoOfferedByTheOtherSideIsAcceptedAndRefusesOtherCalls() {
        AppUtils.routeCallOverWifi(CALLER);
        // The call is active and its ACK has reached the core, which confirms the dialog.
        ImsTestHarness.waitFor("call active", () -> runServices() && CallList.getInstance().getActiveCall() != null
                && harness.imsReceived("<- ACK"));
        Intent started = started(InCallActivity.class);
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class, started).setup();

        // The other side offers video (a re-INVITE with audio and video): the card offers the upgrade.
        harness.ims.offerVideo();
        ImsTestHarness.waitFor("upgrade offered", () -> runServices() && screen.get().findViewById(R.id.firstAction).isShown());
        screen.get().findViewById(R.id.firstAction).performClick();
        ImsTestHarness.waitFor("video answered, video screen open", () -> runServices() && harness.imsReceived("<- SIP/2.0 200")
                && started(InCallUiVideoFragment.class) != null);
        // During the video call a dial is cancelled with its toast, and an incoming call is refused.
        assertNull(dial("5553330000"));
        assertEquals(RuntimeEnvironment.getApplication().getString(
                com.ixvolia.ello.R.string.dialog_make_call_video_call_until_current_video_call_end), ShadowToast.getTextOfLatestToast());
        assertTrue(harness.ims.call(OWN_NUMBER, "+15552220009"));
        ImsTestHarness.waitFor("the incoming call refused", () -> runServices() && harness.imsReceived("<- SIP/2.0 488"));
        screen.pause().stop().destroy();
    }

    @Test
    public void ussdCodeOverWifiGetsTheServicesReply() {
        // The configuration routes USSD over IP.
        AppUtils.routeMmiCommand(RuntimeEnvironment.getApplication(), "*123#", GsmMmiCodeParser.fromDialString("*123#"));
        // The phone opens the progress screen the app started; its dialog shows the reply.
        Robolectric.buildActivity(SCTransparentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ImsTestHarness.waitFor("USSD reply", () -> runServices()
                && ShadowDialog.getLatestDialog().findViewById(com.ixvolia.ello.R.id.messagetxt) != null);
        TextView reply = ShadowDialog.getLatestDialog().findViewById(com.ixvolia.ello.R.id.messagetxt);
        assertEquals("Code *123# received", reply.getText().toString());
    }
}
