package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.bubble.BubbleEditText;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;

/** Search, composing a new message or group with bubbles, and a group chat's recipients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsManager.class)
public class MessagingJourneysTest {
    private Application app;

    @Before
    public void setUp() {
        app = MessagingTestSupport.start();
        RegistrationRulesUtil.RegFeatureTags.wifiSms = false;
    }

    @Test
    public void aSearchResultOpensTheConversationAtItsRow() {
        long row = MessagingTestSupport.insertSms(app, "+15550100", "see you at noon", 1, 1);
        Intent search = new Intent(app, SmsSearchResultsActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "noon");
        SmsSearchResultsActivity screen = Robolectric.buildActivity(SmsSearchResultsActivity.class, search).setup().get();
        MessagingTestSupport.idle();

        ListView list = screen.getListView();
        int last = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(last, null, list).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationDetailFragment.class.getName(), open.getComponent().getClassName());
        assertEquals("noon", open.getStringExtra("highlight_str"));
        assertEquals(row, open.getLongExtra("scroll_to_row_id", 0));
    }

    @Test
    public void aSecondSearchShowsOnlyItsOwnMatches() throws Exception {
        MessagingTestSupport.insertSms(app, "+15550100", "see you at noon", 1, 1);
        MessagingTestSupport.insertSms(app, "+15550100", "lunch is late", 1, 1);
        Intent search = new Intent(app, SmsSearchResultsActivity.class).setAction(Intent.ACTION_SEARCH);
        ActivityController<SmsSearchResultsActivity> controller =
                Robolectric.buildActivity(SmsSearchResultsActivity.class, search.putExtra(SearchManager.QUERY, "noon")).setup();
        ListView list = controller.get().getListView();
        MessagingTestSupport.waitFor(() -> list.getAdapter() != null);
        android.widget.ListAdapter first = list.getAdapter();
        controller.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "lunch"));
        MessagingTestSupport.waitFor(() -> list.getAdapter() != first);

        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("lunch", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("highlight_str"));
    }

    @Test
    public void aNewMessageGoesToTheNumberTypedAsABubble() {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        BubbleEditText to = compose.findViewById(R.id.adhoc_recipients);
        to.append("+15550111");
        to.append(",");
        MessagingTestSupport.idle();
        assertEquals(1, to.getRecipientsCount());

        ((EditText) compose.findViewById(R.id.adhoc_type_message)).setText("first words");
        compose.findViewById(R.id.send).performClick();
        MessagingTestSupport.idle();

        assertEquals("+15550111", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        Intent open = shadowOf(compose).getNextStartedActivity();
        assertEquals(ConversationDetailFragment.class.getName(), open.getComponent().getClassName());
        // The new conversation opens on its thread and stays open.
        ConversationDetailFragment conversation = Robolectric.buildActivity(ConversationDetailFragment.class, open)
                .setup().get();
        assertFalse(conversation.isFinishing());
        assertEquals("+15550111", conversation.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anotherAppsNumberOpensTheComposerUntilItsConversationHoldsAMessage() {
        // The app activated on this phone's SIM.
        ShellTestSupport.grantRequirements(app);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId("001010123456789");
        Engine.initMediaStack().getSettings().putString(ConfigKeys.ACTIVATION_VERSION, "1");
        Engine.initMediaStack().getSettings().putString(ConfigKeys.STORED_IMSI, "001010123456789");
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:555-123-0081"));
        assertEquals(AdHocMessageFragment.class.getName(), screenOpenedFor(sendTo));
        MessagingTestSupport.insertSms(app, "+15551230081", "Hi", 2, 1);
        assertEquals(ConversationDetailFragment.class.getName(), screenOpenedFor(sendTo));
    }

    /** The last screen the launcher opens for another app's intent. */
    private String screenOpenedFor(Intent intent) {
        Robolectric.buildActivity(MessagesLauncher.class, intent).create();
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened under it
        }
        return last.getComponent().getClassName();
    }

    @Test
    public void aSharedTextOrPictureWaitsInTheComposerForARecipient() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class, text).setup().get();
        assertEquals("Look at this", ((EditText) compose.findViewById(R.id.adhoc_type_message)).getText().toString());
        assertFalse(compose.findViewById(R.id.send).isEnabled());

        android.net.Uri picture = android.net.Uri.parse("file:///sdcard/picture.png");
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
        assertEquals(picture, Robolectric.buildActivity(AdHocMessageFragment.class, image).setup().get().attachmentUri);
    }

    @Test
    public void aPhotoFromTheCameraIsAttachedToTheNewMessage() throws Exception {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        MessagingTestSupport.takePhoto(compose, R.id.adhoc_camera);
        // The photo lands in the file the screen attaches once the camera returns.
        assertTrue(new java.io.File(compose.cameraUri.getPath()).length() > 0);
    }

    @Test
    public void aSecondPictureKeepsTheCaptionTypedForTheFirst() {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        ((EditText) compose.findViewById(R.id.adhoc_type_message)).setText("first words");
        compose.showAttachment(android.net.Uri.parse("file:///sdcard/one.png"));
        EditText caption = compose.findViewById(R.id.adhoc_attachment_text);
        caption.setText("a new caption");
        compose.showAttachment(android.net.Uri.parse("file:///sdcard/two.png"));
        assertEquals("a new caption", caption.getText().toString());
    }

    @Test
    public void eachBubbleShowsItsSim() {
        // A phone with two SIMs; the store keeps a message received on SIM 2 (its slot in the SIM column).
        android.telephony.TelephonyManager phone = app.getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(phone).setPhoneCount(2);
        shadowOf(phone).setActiveModemCount(2);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("address", "+15550100");
        values.put("body", "via sim two");
        values.put("type", 1);
        values.put("read", 1);
        values.put("date", System.currentTimeMillis());
        values.put("phone_id", 1);
        app.getContentResolver().insert(MessagingTestSupport.SMS, values);

        int thread = (int) Telephony.Threads.getOrCreateThreadId(app, "+15550100");
        Intent intent = new Intent(app, ConversationDetailFragment.class).putExtra("contact_number", "+15550100")
                .putExtra("contact_id", -1).putExtra("thread_id", thread).putExtra("type", "conversation");
        ConversationDetailFragment screen = Robolectric.buildActivity(ConversationDetailFragment.class, intent)
                .setup().get();
        MessagingTestSupport.idle();
        View row = ((ListView) screen.findViewById(R.id.cdv_message_list)).getChildAt(0);
        assertEquals("2", ((TextView) row.findViewById(R.id.simSlotText)).getText().toString());
    }

    @Test
    public void twoBubblesMakeAGroupMessage() throws Exception {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        BubbleEditText to = compose.findViewById(R.id.adhoc_recipients);
        to.append("+15550111");
        to.append(",");
        to.append("+15550122");
        to.append(",");
        MessagingTestSupport.idle();
        assertEquals(2, to.getRecipientsCount());

        ((EditText) compose.findViewById(R.id.adhoc_type_message)).setText("hello all");
        compose.findViewById(R.id.send).performClick();
        MessagingTestSupport.idle();

        assertEquals(2, MessagingTestSupport.count(app, "body = ?", "hello all"));
        assertTrue(compose.isFinishing());

        // The list names the group; its chat shows the text in the bubble.
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("+15550111 & 1 more", ((TextView) row.findViewById(R.id.conversation_header_tv)).getText().toString());
        row.performClick();
        GroupConversationDetailFragment group = Robolectric.buildActivity(GroupConversationDetailFragment.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        MessagingTestSupport.waitFor(() -> group.groupAdapter.getCount() > 0);
        // One bubble for the message, not one for each member's copy.
        assertEquals(1, group.groupAdapter.getCount());
        View bubble = group.groupAdapter.getView(0, null, group.listView);
        TextView text = bubble.findViewById(R.id.snippet_text);
        assertEquals("hello all", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void aRepeatedNumberIsDroppedAndTheNextBecomesItsOwnBubble() {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        BubbleEditText to = compose.findViewById(R.id.adhoc_recipients);
        for (String number : new String[] { "5551230071", "5551230071", "5551230072" }) {
            to.append(number);
            to.append(",");
        }
        MessagingTestSupport.idle();
        assertEquals(2, to.getRecipientsCount());
    }

    @Test
    public void anEmptiedFieldKeepsNoneOfItsBubbles() {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        BubbleEditText to = compose.findViewById(R.id.adhoc_recipients);
        to.append("5551230099");
        to.append(",");
        MessagingTestSupport.idle();
        to.setText("");
        to.append("5551230081");
        to.append(",");
        MessagingTestSupport.idle();
        assertEquals(1, to.getRecipientsCount());
    }

    @Test
    public void aGroupChatOfThreeOpensInItsMembersColour() {
        GroupConversationDetailFragment group = openGroupChat("5551230021", "5551230022", "5551230023");

        assertTrue(java.util.Arrays.stream(com.selnevan.ello.ui.util.AppUtils.getColorPalette())
                .anyMatch(colour -> colour == group.contactColor));
    }

    @Test
    public void aGroupChatListsItsRecipients() {
        GroupConversationDetailFragment group = openGroupChat("+15550111", "+15550122");

        shadowOf(group).clickMenuItem(R.id.action_view_recipient_list);
        Intent recipients = shadowOf(group).getNextStartedActivity();
        RecipientFragment screen = Robolectric.buildActivity(RecipientFragment.class, recipients).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aGroupChatShowsADateBreakerRowWithItsDate() {
        GroupConversationDetailFragment group = openGroupChat("+15550111", "+15550122");
        ContactDetails breaker = new ContactDetails();
        breaker.rawContactCount = 5;
        breaker.createdAt = System.currentTimeMillis();
        group.groupAdapter.add(breaker);

        View row = group.groupAdapter.getView(group.groupAdapter.getCount() - 1, null, group.listView);
        assertFalse(((TextView) row.findViewById(R.id.divider_text)).getText().toString().isEmpty());
    }

    /** Opens the group chat of these numbers on the thread the system creates for them. */
    private GroupConversationDetailFragment openGroupChat(String... numbers) {
        ArrayList<NgnPhoneNumber> members = new ArrayList<NgnPhoneNumber>();
        for (String number : numbers) {
            members.add(new NgnPhoneNumber(number));
        }
        int thread = (int) Telephony.Threads.getOrCreateThreadId(app, new java.util.HashSet<String>(java.util.Arrays.asList(numbers)));
        Intent intent = new Intent(app, GroupConversationDetailFragment.class)
                .putExtra("group_id", 1).putExtra("thread_id", thread).putParcelableArrayListExtra("member_list", members);
        return Robolectric.buildActivity(GroupConversationDetailFragment.class, intent).setup().get();
    }
}
