package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.provider.KinetoAppProvider;
import com.ixvolia.ello.ui.AppInterfaceImpl;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.LinkedHashSet;

/**
 * The message store jobs, through ProviderUtil and the provider on the real smartchat.db schema.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private static final String NUMBER = "+15550100";
    private Context context;

    @Before
    public void setUp() {
        SmartChatDatabaseHelper.resetInstance();
        context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        CarrierRules.getInstance().disconnect();
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        Robolectric.buildContentProvider(KinetoAppProvider.class).create(SmartChatContract.authority);
        // The engine starts its cache of conversations and groups with the app.
        Engine.initMediaStack().getConfigService().start();
    }

    @After
    public void tearDown() {
        SmartChatDatabaseHelper.resetInstance();
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private String string(Uri uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private NgnEventSMS incomingSms(int messageId, String text) {
        NgnEventSMS sms = new NgnEventSMS();
        sms.messageId = messageId;
        sms.number = NUMBER;
        sms.text = text;
        sms.type = 2;
        sms.path = 2;
        sms.timestamp = 1000L + messageId;
        return sms;
    }

    @Test
    public void smsIsStoredWithItsConversationAndRead() {
        ProviderUtil.insertSmsEvent(context, incomingSms(17, "hello"), NUMBER);
        assertEquals("hello", string(SmartChatContract.SmsContract.uri, "sms_text", "message_id = ?", "17"));
        assertEquals(1, count(SmartChatContract.ConversationsContract.uri, null));
        assertEquals(1, count(SmartChatContract.ConversationDetailContract.uri, "event_type = ?", "10"));

        ProviderUtil.markAllAsRead(context, NUMBER, -1);
        assertEquals(0, count(SmartChatContract.SmsContract.uri, "read = 0"));
    }

    @Test
    public void deletingTheLastEventRemovesItsConversation() {
        ProviderUtil.insertSmsEvent(context, incomingSms(18, "bye"), NUMBER);
        int id = ProviderUtil.getSmartChatEventId(context, 18, 10, NUMBER);
        assertEquals(1, ProviderUtil.deleteEventFromDB(context, -1, NUMBER, id, 10, false));
        assertEquals(0, count(SmartChatContract.ConversationsContract.uri, null));
    }

    @Test
    public void lockedSmsSurvivesDelete() {
        ProviderUtil.insertSmsEvent(context, incomingSms(19, "keep"), NUMBER);
        int id = ProviderUtil.getSmartChatEventId(context, 19, 10, NUMBER);
        ProviderUtil.lockUnlock(context, id, 10, true, false);
        assertEquals(0, ProviderUtil.deleteEventFromDB(context, -1, NUMBER, id, 10, false));
        ProviderUtil.lockUnlock(context, id, 10, false, false);
        assertEquals("0", string(SmartChatContract.SmsContract.uri, "locked", "_id = ?", "" + id));
    }

    @Test
    public void mmsIsStoredOnce() {
        NgnEventMms mms = new NgnEventMms();
        mms.pduId = 42;
        mms.number = NUMBER;
        mms.text = "picture";
        mms.mmsType = 2;
        mms.timestamp = 5000L;
        ProviderUtil.insertMmsEvent(context, mms, NUMBER);
        ProviderUtil.insertMmsEvent(context, mms, NUMBER);
        assertEquals(1, count(SmartChatContract.MmsContract.uri, "pdu_id = ?", "42"));
    }

    @Test
    public void chatAndLongChatAreStoredAndStatusUpdated() {
        NgnEventChat chat = new NgnEventChat();
        chat.messageId = "c1";
        chat.number = NUMBER;
        chat.text = "hi";
        chat.chatType = 1;
        ProviderUtil.insertChatEvent(context, chat);
        ProviderUtil.updateChatMessageStatus(context, "c1", 4, 0);
        assertEquals("4", string(SmartChatContract.ChatContract.uri, "status", "message_id = ?", "c1"));

        NgnEventLongChat longChat = new NgnEventLongChat();
        longChat.messageId = "l1";
        longChat.number = NUMBER;
        longChat.contentType = "image/png";
        ProviderUtil.insertLongChatEvent(context, longChat);
        assertEquals("image/png", string(SmartChatContract.LongChatContract.uri, "content_type", "message_id = ?", "l1"));
    }

    @Test
    public void groupMembersDeliveryStatusAndErase() {
        LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<>();
        members.add(new NgnPhoneNumber(NUMBER));
        int groupId = ProviderUtil.createGroupForThread(7, members);
        assertEquals(1, count(SmartChatContract.GroupMembersContract.uri, "group_id = ?", "" + groupId));

        NgnEventChat chat = new NgnEventChat();
        chat.messageId = "g1";
        chat.number = NUMBER;
        chat.chatType = 1;
        chat.groupId = groupId;
        ProviderUtil.insertChatEvent(context, chat);
        ProviderUtil.updateGroupDeliveryMessageStatus(context, "g1", NUMBER);
        assertEquals("1", string(SmartChatContract.GroupDeliveryStatusContract.uri, "delivery_status", null));

        ProviderUtil.eraseGroupHistory(context, groupId);
        assertEquals(0, count(SmartChatContract.ChatContract.uri, null));
        assertEquals(0, count(SmartChatContract.GroupInfoContract.uri, null));
    }

    @Test
    public void draftSmsIsInsertedThenUpdated() {
        NgnEventSMS draft = incomingSms(12345678, "draft one");
        draft.status = 7;
        ProviderUtil.insertDraftSmsEvent(draft);
        draft.text = "draft two";
        ProviderUtil.insertDraftSmsEvent(draft);
        assertEquals(1, count(SmartChatContract.SmsContract.uri, "status = 7"));
        assertEquals("draft two", string(SmartChatContract.SmsContract.uri, "sms_text", null));
    }

    @Test
    public void draftMmsIsStoredBesideTheSmsDraft() {
        NgnEventSMS draft = incomingSms(12345678, "draft one");
        draft.status = 7;
        ProviderUtil.insertDraftSmsEvent(draft);
        NgnEventMms mms = new NgnEventMms();
        mms.messageId = 1700000087654L;
        mms.number = NUMBER;
        mms.status = 9;
        ProviderUtil.insertDraftMmsEvent(mms);
        assertEquals(1, count(SmartChatContract.MmsContract.uri, "status = 9"));
    }

    @Test
    public void rememberedApsKeepTheirState() {
        ProviderUtil.addNewApToDatabase(context, "home", 1);
        ProviderUtil.addNewApToDatabase(context, "<unknown ssid>", 1);
        assertTrue(ProviderUtil.getSsidState(context, "home"));
        ProviderUtil.updateApState(context, "home", 0);
        assertFalse(ProviderUtil.getSsidState(context, "home"));
        assertEquals(1, ProviderUtil.getApListFromDb(context).size());
    }

    @Test
    public void wifiCallIsMirroredIntoCallLog() {
        NgnEventCall call = new NgnEventCall();
        call.number = NUMBER;
        call.callType = 4;
        call.date = 1234L;
        call.duration = 30;
        assertTrue(ProviderUtil.insertCallLog(call) > 0);
        // The phone's call log is not there under Robolectric: the row handed to it is checked.
        ContentValues row = null;
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(context.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                row = insert.getContentValues();
            }
        }
        assertNotNull(row);
        assertEquals(NUMBER, row.getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) row.getAsInteger(CallLog.Calls.TYPE));
    }
}
