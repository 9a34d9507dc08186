package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.UnreadMessageInfo;
import com.selnevan.ello.ui.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The conversation list: default-SMS banner, unread rows (a group chat's too), mark all read, delete by multi-select. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListsTest {
    private Application app;

    @Before
    public void setUp() {
        app = MessagingTestSupport.start();
    }

    @Test
    public void withoutTheSmsRoleTheBannerShowsAndAsksForIt() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        AppUtils.lastDefaultSmsState = false;
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        View banner = lists.findViewById(R.id.clv_default_sms_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.performClick();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT,
                shadowOf(lists).getNextStartedActivity().getAction());
    }

    @Test
    public void theNewMessageNotificationCountsTheUnreadAndOpensTheList() {
        MessagingTestSupport.insertSms(app, "+15551230001", "Hello one", 1, 0);
        MessagingTestSupport.insertSms(app, "+15551230002", "Hello two", 1, 0);
        com.selnevan.ello.ui.util.AppLibRegistry.appLib.setModes(app, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.app.Notification posted = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(Notifications.UNREAD_ID);
        assertEquals("2 new messages", String.valueOf(posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertEquals(ConversationLists.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageArrivingWhileTheListIsOpenShows() throws Exception {
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.idle();

        MessagingTestSupport.insertSms(app, "+15550100", "just arrived", 1, 0);
        MessagingTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aConversationWithAnUnreadMessageIsBold() throws Exception {
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.idle();
        MessagingTestSupport.insertSms(app, "+15550100", "are you there", 1, 0);
        MessagingTestSupport.waitFor(() -> bold(list, "+15550100"));

        assertTrue(bold(list, "+15550100"));
    }

    @Test
    public void aMembersMmsMarksTheGroupChatUnreadUntilTheChatIsOpened() throws Exception {
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.idle();
        // The MMS +15550133 sent to the group, as the phone stores it once downloaded (the phone's
        // own number, which the app leaves out of the members, aside).
        ContentValues values = new ContentValues();
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList("+15550133", "+15550144"))));
        values.put("m_type", 132);
        values.put("read", 0);
        values.put("date", System.currentTimeMillis() / 1000);
        String id = app.getContentResolver().insert(Uri.parse("content://mms/inbox"), values).getLastPathSegment();
        String[][] addresses = {{"+15550133", "137"}, {"+15550144", "151"}};
        for (String[] address : addresses) {
            values = new ContentValues();
            values.put("address", address[0]);
            values.put("type", Integer.parseInt(address[1]));
            app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
        }
        values = new ContentValues();
        values.put("ct", "text/plain");
        values.put("text", "all of us");
        app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        // The app reads the phone's store a second after it last changed: the phone's clock goes on.
        for (int i = 0; i < 100 && !bold(list, "+15550133 & 1 more"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(bold(list, "+15550133 & 1 more"));
        // The new-message notification counts the chat's MMS, as a group message.
        UnreadMessageInfo unread = Engine.initMediaStack().getMessagingService().getUnreadMessages().get(0);
        assertEquals(1, unread.unreadCount);
        assertTrue(unread.groupId > 0);

        list.getAdapter().getView(0, null, list).performClick();
        Robolectric.buildActivity(GroupConversationDetailFragment.class, shadowOf(lists).getNextStartedActivity()).setup();
        MessagingTestSupport.waitFor(() -> !bold(list, "+15550133 & 1 more"));
        assertFalse(bold(list, "+15550133 & 1 more"));
        assertTrue(Engine.initMediaStack().getMessagingService().getUnreadMessages().isEmpty());
    }

    /** Whether the list has a row for this number that shows it in bold, the list's unread mark. */
    static boolean bold(ListView list, String number) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView header = list.getAdapter().getView(i, null, list).findViewById(R.id.conversation_header_tv);
            if (number.contentEquals(header.getText())) {
                return header.getTypeface() != null && header.getTypeface().getStyle() == Typeface.BOLD;
            }
        }
        return false;
    }

    @Test
    public void markAllReadMarksTheStoredMessagesRead() {
        MessagingTestSupport.insertSms(app, "+15550100", "unread one", 1, 0);
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();

        shadowOf(lists).clickMenuItem(R.id.action_mark_all_read);
        MessagingTestSupport.idle();

        assertEquals(lists.getString(R.string.mark_all_read), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MessagingTestSupport.count(app, "read = 0"));
    }

    @Test
    public void multiSelectDeleteRemovesTheConversation() throws Exception {
        MessagingTestSupport.insertSms(app, "+15550100", "to be deleted", 1, 1);
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        MessagingTestSupport.idle();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());

        // The row's long press as the touch gives it: down on the row, held past the long-press timeout.
        MessagingTestSupport.waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        lists.getSupportActionBar().getCustomView().findViewById(R.id.deleteImage).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete_dialog_ok).performClick();
        MessagingTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(0, MessagingTestSupport.count(app, "body = ?", "to be deleted"));
        assertEquals(lists.getString(R.string.message_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTickedCheckboxSelectsItsConversationForDelete() throws Exception {
        MessagingTestSupport.insertSms(app, "+15550100", "ticked off", 1, 1);
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        MessagingTestSupport.idle();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        shadowOf(lists).clickMenuItem(R.id.action_delete);
        list.getAdapter().getView(0, null, list).findViewById(R.id.conversation_checkbox).performClick();
        lists.getSupportActionBar().getCustomView().findViewById(R.id.deleteImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_ok).performClick();
        MessagingTestSupport.idle();

        assertEquals(0, MessagingTestSupport.count(app, "body = ?", "ticked off"));
    }
}
