package com.ixvolia.ello.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallActionHelper;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.activation.ActivationTestSupport;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.SecureSipStack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-call jobs, driven the way the engine drives them: TelephoneService intents and SIP
 * event broadcasts into CallModeler, the screens clicked as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {
    private static final String PREFIX = "com.ixvolia.ello.incallui.TelephoneService.";
    private static final String NUMBER = "5551234";
    private static final String SECOND_NUMBER = "5559876";

    private Application app;
    private TelephoneService service;
    private RecordingCommands commands;

    /** The screens a test opened; closed after it so the presenter shows the next test's call. */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        app = ActivationTestSupport.prepareDevice();
        service = Robolectric.setupService(TelephoneService.class);
        commands = new RecordingCommands(new CallCommandService(service, service.callService));
        CallActionHelper.setCommands(commands);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        CallList.getInstance().onUpdate(new ArrayList<Call>());
        InCallPresenter.getInstance().tearDown();
        AvSession.releaseAllSessions();
        CallButtonFragment.isMuted = false;
        InCallUiVideoFragment.audioSwitchRequested = false;
    }

    private void send(String action, String number, long sessionId) {
        Intent intent = new Intent(app, TelephoneService.class).setAction(PREFIX + action);
        intent.putExtra(PREFIX + "EXTRA_NUMBER", number);
        intent.putExtra(PREFIX + "EXTRA_SESSIONID", sessionId);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private <T extends android.app.Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long newSession() {
        SecureSipStack stack = new SecureSipStack(null, "ims.example", "alice@ims.example",
                "sip:alice@ims.example");
        AvSession session = AvSession.createOutgoing(stack, MediaType.Audio);
        session.setRemotePartyUri("sip:" + NUMBER + "@ims.example");
        return session.getId();
    }

    private InCallActivity openStartedInCallScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        InCallActivity activity = open(Robolectric.buildActivity(InCallActivity.class, started).setup());
        idle();
        return activity;
    }

    /** An outgoing call the other side has picked up. */
    private InCallActivity activeCall(long sessionId) {
        send("ACTION_PLACE_MO_CALL", NUMBER, sessionId);
        InCallActivity activity = openStartedInCallScreen();
        send("ACTION_CONNECTED_CALL", NUMBER, sessionId);
        return activity;
    }

    /** An incoming call, shown as its notification's full-screen intent shows it. */
    private InCallActivity ringingCall(long sessionId) {
        send("ACTION_MT_CALL", NUMBER, sessionId);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1002);
        assertNotNull(notification);
        Intent intent = shadowOf(notification.fullScreenIntent).getSavedIntent();
        InCallActivity activity = open(Robolectric.buildActivity(InCallActivity.class, intent).setup());
        idle();
        return activity;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static String text(InCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallGoesFromDialingToActive() {
        long sessionId = newSession();
        send("ACTION_PLACE_MO_CALL", NUMBER, sessionId);
        InCallActivity activity = openStartedInCallScreen();
        assertEquals(Call.State.DIALING, CallList.getInstance().getOutgoingCall().getState());
        assertEquals("Dialing", text(activity, R.id.callStateLabel));
        assertEquals(NUMBER, text(activity, R.id.number));

        send("ACTION_CONNECTED_CALL", NUMBER, sessionId);
        Call call = CallList.getInstance().getActiveCall();
        assertEquals(sessionId, call.getSessionId());
        // An active call shows no state label, only the caller.
        assertEquals(View.GONE, activity.findViewById(R.id.callStateLabel).getVisibility());
        assertTrue(activity.findViewById(R.id.endCallButton).isEnabled());
    }

    @Test
    public void incomingCallIsAnsweredFromTheAnswerScreen() {
        InCallActivity activity = ringingCall(71L);
        assertEquals("Incoming call", text(activity, R.id.callStateLabel));
        View answerScreen = activity.findViewById(R.id.answer_handle);
        assertTrue(answerScreen.isShown());

        tap(answerScreen);
        Call call = CallList.getInstance().getActiveCall();
        assertEquals(71L, call.getSessionId());
        assertTrue(commands.sent.contains("answer " + call.getCallId()));
        assertFalse(answerScreen.isShown());
    }

    @Test
    public void incomingCallIsDeclinedAndTheScreenCloses() {
        InCallActivity activity = ringingCall(72L);
        int callId = CallList.getInstance().getIncomingCall().getCallId();

        tap(activity.findViewById(R.id.answer_target));
        assertTrue(commands.sent.contains("reject " + callId + " false null"));
        assertNull(CallList.getInstance().getIncomingCall());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingCallIsDeclinedWithAQuickReply() {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.RESPOND_VIA_SMS, true);
        InCallActivity activity = ringingCall(73L);
        int callId = CallList.getInstance().getIncomingCall().getCallId();
        ListView replies = (ListView) activity.findViewById(R.id.message_list);
        // Row 0 is the "write your own" header; row 1 is the first canned reply.
        View row = replies.getAdapter().getView(1, null, replies);
        String reply = ((TextView) row.findViewById(R.id.message_text)).getText().toString();

        row.findViewById(R.id.message_send).performClick();
        idle();
        assertTrue(commands.sent.contains("reject " + callId + " true " + reply));
        assertNull(CallList.getInstance().getIncomingCall());
    }

    @Test
    public void theRingingCallsNotificationOpensItsScreenOnce() {
        ringingCall(74L);
        // Each state change posts the ringing call's notification again; the phone opens the
        // full-screen intent of an update only when the update alerts.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(1002);
        assertNotNull(posted.fullScreenIntent);
        assertTrue((posted.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void holdResumeAndMute() {
        long sessionId = newSession();
        InCallActivity activity = activeCall(sessionId);
        int callId = CallList.getInstance().getActiveCall().getCallId();
        View hold = activity.findViewById(R.id.holdButton);

        // The screen unmutes an unmuted call (as when it restores the mute it had): it stays unmuted.
        CallButtonPresenter.setMute(false);
        idle();
        assertFalse(AvSession.getSessionById(sessionId).isMuteOn());
        View mute = activity.findViewById(R.id.muteButton);
        mute.performClick();
        idle();
        assertTrue(commands.sent.contains("mute true"));
        assertTrue(AvSession.getSessionById(sessionId).isMuteOn());
        assertTrue(mute.isSelected());

        // Muted, the first tap on hold holds.
        hold.performClick();
        idle();
        assertTrue(commands.sent.contains("hold " + callId + " true"));
        assertEquals(Call.State.ONHOLD, CallList.getInstance().getBackgroundCall().getState());
        assertEquals("On hold", text(activity, R.id.callStateLabel));
        assertTrue(hold.isSelected());

        hold.performClick();
        idle();
        assertTrue(commands.sent.contains("hold " + callId + " false"));
        assertEquals(Call.State.ACTIVE, CallList.getInstance().getActiveCall().getState());
        assertFalse(hold.isSelected());

        // The next tap on mute unmutes.
        mute.performClick();
        idle();
        assertFalse(AvSession.getSessionById(sessionId).isMuteOn());
        assertFalse(mute.isSelected());
    }

    @Test
    public void speakerAndTheAudioRouteMenu() {
        InCallActivity activity = activeCall(newSession());
        // No headset: the speaker button switches between speaker and earpiece.
        AudioModeProvider.getInstance().setSupportedModes(AudioMode.SPEAKER | AudioMode.EARPIECE);
        activity.findViewById(R.id.speakerButton).performClick();
        idle();
        assertTrue(commands.sent.contains("audioMode " + AudioMode.SPEAKER));
        assertEquals(AudioMode.SPEAKER, AudioModeProvider.getInstance().getAudioMode());

        // With a Bluetooth headset the audio button offers the routes in a menu.
        AudioModeProvider.getInstance().setSupportedModes(
                AudioMode.SPEAKER | AudioMode.EARPIECE | AudioMode.BLUETOOTH);
        activity.findViewById(R.id.audioButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        ((PopupMenu.OnMenuItemClickListener) InCallActivity.callButtonFragment)
                .onMenuItemClick(menu.getMenu().findItem(R.id.audioModeEarpiece));
        idle();
        assertTrue(commands.sent.contains("audioMode " + AudioMode.WIRED_OR_EARPIECE));
        assertEquals(AudioMode.EARPIECE, AudioModeProvider.getInstance().getAudioMode());
    }

    @Test
    public void dialpadSendsDtmf() {
        InCallActivity activity = activeCall(newSession());
        activity.findViewById(R.id.dialpadButton).performClick();
        idle();
        assertTrue(activity.isDialpadShowing());
        // The keys' local tone is the app's tone asset, which the phone's media player plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        activity.findViewById(R.id.dialpad_key_five).performClick();
        activity.findViewById(R.id.dialpad_key_pound).performClick();
        idle();
        assertTrue(commands.sent.contains("dtmf 5"));
        assertTrue(commands.sent.contains("dtmf #"));
        assertEquals("5#", text(activity, R.id.digits));
    }

    @Test
    public void addCallSwapAndMerge() {
        long first = newSession();
        InCallActivity activity = activeCall(first);
        activity.findViewById(R.id.addCallButton).performClick();
        idle();
        assertTrue(commands.sent.contains("addCall"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        long second = newSession();
        send("ACTION_PLACE_MO_CALL", SECOND_NUMBER, second);
        send("ACTION_CONNECTED_CALL", SECOND_NUMBER, second);
        assertEquals(second, CallList.getInstance().getActiveCall().getSessionId());
        assertEquals(first, CallList.getInstance().getBackgroundCall().getSessionId());
        assertEquals(NUMBER, text(activity, R.id.secondaryCallName));

        activity.findViewById(R.id.secondaryCallInfo).performClick();
        idle();
        assertTrue(commands.sent.contains("swap"));
        assertEquals(first, CallList.getInstance().getActiveCall().getSessionId());

        activity.findViewById(R.id.mergeButton).performClick();
        idle();
        assertTrue(commands.sent.contains("merge"));
    }

    @Test
    public void aCallRingingRightAfterTheLastOneEndedKeepsItsCapabilities() {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.RESPOND_VIA_SMS, true);
        long sessionId = newSession();
        activeCall(sessionId);
        send("ACTION_DISCONNECT_CALL", NUMBER, sessionId);
        send("ACTION_MT_CALL", NUMBER, 75L);
        int ringing = CallList.getInstance().getIncomingCall().getCapabilities();
        // The ended call would have left the list 2 s after its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ringing, CallList.getInstance().getIncomingCall().getCapabilities());
    }

    @Test
    public void endingTheCallClosesTheScreen() {
        long sessionId = newSession();
        InCallActivity activity = activeCall(sessionId);
        int callId = CallList.getInstance().getActiveCall().getCallId();

        activity.findViewById(R.id.endCallButton).performClick();
        idle();
        assertTrue(commands.sent.contains("hangup " + callId));
        assertEquals("Hanging up", text(activity, R.id.callStateLabel));

        // The network ends the session.
        send("ACTION_DISCONNECT_CALL", NUMBER, sessionId);
        assertEquals("Call ended", text(activity, R.id.callStateLabel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, CallList.getInstance().getNumberOfCalls());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOngoingCallsNotificationReturnsToTheCallUntilItEnds() {
        long sessionId = newSession();
        activeCall(sessionId);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals(InCallActivity.class.getName(), tapped.getComponent().getClassName());

        send("ACTION_DISCONNECT_CALL", NUMBER, sessionId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(nm).getNotification(1001));
    }

    @Test
    public void handoverToCellularFromTheCallCard() {
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.HANDOVER_STATUS, 2);
        long sessionId = newSession();
        send("ACTION_PLACE_MO_CALL", NUMBER, sessionId);
        InCallActivity activity = openStartedInCallScreen();
        CallList.getInstance().getOutgoingCall().setWifiCallingOverCellular(false);
        send("ACTION_CONNECTED_CALL", NUMBER, sessionId);
        int callId = CallList.getInstance().getActiveCall().getCallId();
        View handover = activity.findViewById(R.id.handoverButton);
        assertTrue(handover.isShown());

        handover.performClick();
        idle();
        assertTrue(commands.sent.contains("handout " + callId));
        assertFalse(handover.isEnabled());
        assertEquals("Moving call…", text(activity, R.id.handoverLabel));

        // The engine reports that the handover can't go ahead.
        Intent status = new Intent(app, TelephoneService.class).setAction(PREFIX + "ACTION_HANDOVER_STAUS")
                .putExtra(PREFIX + "EXTRA_HO_STATUS", 1);
        service.onStartCommand(status, 0, 2);
        idle();
        assertTrue(handover.isEnabled());
        assertEquals("Handover not allowed", text(activity, R.id.handoverLabel));
    }

    @Test
    public void videoCallScreen() {
        long sessionId = newSession();
        InCallActivity activity = activeCall(sessionId);
        int callId = CallList.getInstance().getActiveCall().getCallId();

        // The other side asks for video; the card offers to accept it.
        service.showIncomingVideoCall(sessionId);
        idle();
        assertTrue(activity.findViewById(R.id.incomingVideoLayout).isShown());
        activity.findViewById(R.id.firstAction).performClick();
        idle();
        assertTrue(commands.sent.contains("acceptVideo " + callId));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallUiVideoFragment.class.getName(), started.getComponent().getClassName());
        assertEquals(sessionId, started.getLongExtra("sessionId", 0));
        InCallUiVideoFragment video =
                open(Robolectric.buildActivity(InCallUiVideoFragment.class, started).create());
        assertEquals(NUMBER, ((TextView) video.findViewById(R.id.contactNameText)).getText().toString());

        boolean camera = InCallPresenter.getInstance().getCameraHelper().isEnabled();
        video.findViewById(R.id.changeCameraButton).performClick();
        assertEquals(!camera, InCallPresenter.getInstance().getCameraHelper().isEnabled());

        video.findViewById(R.id.videoMuteButton).performClick();
        assertTrue(InCallUiVideoFragment.videoMuteRequested);
        video.findViewById(R.id.switchVideoToAudioCall).performClick();
        video.findViewById(R.id.videoEndButton).performClick();
        assertFalse(InCallUiVideoFragment.videoMuteRequested);
        assertTrue(video.isFinishing());
    }

    @Test
    public void theVideoScreensAudioButtonTurnsTheSpeakerOnOverAWiredHeadset() {
        long sessionId = newSession();
        activeCall(sessionId);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        InCallUiVideoFragment video = open(Robolectric.buildActivity(InCallUiVideoFragment.class,
                new Intent(app, InCallUiVideoFragment.class).putExtra("sessionId", sessionId)).create());
        video.findViewById(R.id.audioRoute).performClick();
        idle();
        assertEquals(AudioMode.SPEAKER, AudioModeProvider.getInstance().getAudioMode());
    }

    @Test
    public void audioGoesToAWiredHeadsetWhenOnePlugsIn() {
        activeCall(newSession());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(AudioMode.WIRED_HEADSET, AudioModeProvider.getInstance().getAudioMode());
        assertEquals(AudioMode.WIRED_HEADSET,
                AudioModeProvider.getInstance().getSupportedModes() & AudioMode.WIRED_HEADSET);

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(AudioMode.EARPIECE, AudioModeProvider.getInstance().getAudioMode());
    }
}
