package com.selnevan.ello.services.messaging.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.services.messaging.common.MessagingActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The messaging broadcasts carry the action and extras their receivers read: the conversation
 * screens (message_status, MMS), the conversation list (reason) and NgnWorkerService (playTone,
 * displayTicker, messageReceived).
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadResolverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        shadowOf(app).clearBroadcastIntents();
    }

    @Test
    public void statusUpdateReachesConversationScreensAndList() {
        ThreadResolver.updateMessageStatus("+15550100", "sent", "SMS");
        ThreadResolver.recordThread("+15550100", "received", "SMS");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(4, sent.size());
        Intent status = sent.get(0);
        assertEquals(MessagingActions.ACTION_MESSAGE_STATUS, status.getAction());
        assertEquals(MessagingActions.ACTION_MESSAGE_UPDATED, status.getAction());
        assertEquals("sent", status.getStringExtra("message_status"));
        assertEquals("SMS", status.getStringExtra("MMS"));
        assertEquals(MessagingActions.ACTION_CONVERSATION_LIST_REFRESH, sent.get(1).getAction());
        assertEquals(ThreadResolver.STATUS_UPDATE,
                sent.get(1).getIntExtra(ThreadResolver.REASON, ThreadResolver.DEFAULT));
        assertEquals(ThreadResolver.RECEIVED,
                sent.get(3).getIntExtra(ThreadResolver.REASON, ThreadResolver.DEFAULT));
    }

    @Test
    public void notificationUpdateGoesToTheWorkerServiceRoute() {
        ThreadResolver.sendNotificationUpdate(true, false, true);

        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MessagingActions.messagingAction, intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertTrue(intent.getBooleanExtra("playTone", false));
        assertEquals(false, intent.getBooleanExtra("displayTicker", true));
        assertTrue(intent.getBooleanExtra("messageReceived", false));
    }
}
