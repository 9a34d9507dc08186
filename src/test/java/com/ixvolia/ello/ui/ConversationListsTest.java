package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Typeface;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.ui.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The conversation list: default-SMS banner, unread rows, mark all read, delete by multi-select. */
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

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        lists.getSupportActionBar().getCustomView().findViewById(R.id.deleteImage).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete_dialog_ok).performClick();
        MessagingTestSupport.idle();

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
