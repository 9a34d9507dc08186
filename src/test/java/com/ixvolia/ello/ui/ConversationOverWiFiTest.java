package com.ixvolia.ello.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.bubble.BubbleEditText;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.ImsTestHarness;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The conversation screen with the engine activated and registered over Wi-Fi to the IMS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneSmsManager.class})
public class ConversationOverWiFiTest {
    private static final String NUMBER = "+15550100";
    private final ImsTestHarness harness = new ImsTestHarness();
    private Application app;

    @Before
    public void setUp() throws Exception {
        harness.startAndRegister();
        app = MessagingTestSupport.start();
        // The harness hands the engine a bare host; the app's own is the one the screens use.
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private ConversationDetailFragment open() {
        Intent intent = new Intent(app, ConversationDetailFragment.class)
                .putExtra("contact_number", NUMBER).putExtra("contact_id", -1)
                .putExtra("thread_id", (int) Telephony.Threads.getOrCreateThreadId(app, NUMBER))
                .putExtra("type", "conversation");
        ConversationDetailFragment screen = Robolectric.buildActivity(ConversationDetailFragment.class, intent).setup().get();
        MessagingTestSupport.idle();
        return screen;
    }

    @Test
    public void aTextGoesOverSip() {
        ConversationDetailFragment screen = open();
        ((EditText) screen.findViewById(R.id.cdv_type_message)).setText("over wi-fi");
        screen.findViewById(R.id.cdv_send_button1).performClick();
        ImsTestHarness.waitFor("MESSAGE at the IMS core", () -> harness.imsReceived("<- MESSAGE"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // The conversation list's row shows the text sent.
        ImsTestHarness.waitFor("the text in the conversation list", () -> Engine.initMediaStack().getMessagingService()
                .getRecentConversations().stream().anyMatch(row -> "over wi-fi".equals(row.displayName)));
    }

    @Test
    public void aGroupTextGoesOverSipIntoTheGroupChat() {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        BubbleEditText to = compose.findViewById(R.id.adhoc_recipients);
        for (String number : new String[] {"+15550111", "+15550122"}) {
            to.append(number);
            to.append(",");
            MessagingTestSupport.idle();
        }
        ((EditText) compose.findViewById(R.id.adhoc_type_message)).setText("to both");
        compose.findViewById(R.id.send).performClick();
        ImsTestHarness.waitFor("MESSAGE at the IMS core", () -> harness.imsReceived("<- MESSAGE"));
        // The group chat's row in the conversation list shows the text sent.
        ImsTestHarness.waitFor("the text in the group's row", () -> Engine.initMediaStack().getMessagingService()
                .getRecentConversations().stream().anyMatch(row -> "to both".equals(row.displayName) && row.groupId > 0));
    }

    @Test
    public void callPlacesAWiFiCallToTheNumber() {
        ConversationDetailFragment screen = open();
        shadowOf(screen).clickMenuItem(R.id.cdv_menu_call);
        // The call goes out after the short delay AvCallManager gives it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ImsTestHarness.waitFor("INVITE at the IMS core", () -> harness.imsReceived("<- INVITE"));
        AvSession session = AvSession.getSessionById(screen.sessionId);
        assertNotNull(session);
        assertTrue(session.getRemotePartyUri().contains("5550100"));
    }
}
