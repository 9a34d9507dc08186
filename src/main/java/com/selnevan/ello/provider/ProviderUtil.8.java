package com.selnevan.ello.provider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.common.logging.debug;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.message.MessageMode;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderContract.AddressContract;
import com.selnevan.ello.provider.ProviderContract.ChatContract;
import com.selnevan.ello.provider.ProviderContract.ConversationDetailContract;
import com.selnevan.ello.provider.ProviderContract.ConversationsContract;
import com.selnevan.ello.provider.ProviderContract.LongChatContract;
import com.selnevan.ello.provider.ProviderContract.MmsContract;
import com.selnevan.ello.provider.ProviderContract.RememberedApContract;
import com.selnevan.ello.provider.ProviderContract.SmsContract;
import com.selnevan.ello.provider.ProviderContract.TrackerContract;
import com.selnevan.ello.provider.ProviderContract.UserInfoContract;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers that read and write the app's provider tables and send the matching change
 * broadcasts.
 */
public final class ProviderUtil {

    public static int counter = 0;

    private static final String TAG_NEW = "SmartChat:ProviderUtil";

    /**
     * Method for checking message is already present in the database with some state or not.
     *
     * @param context  - Context for accessing provider.
     * @param nativeId - Message id.
     * @param status   - Status to compare the stored status against.
     * @return 0 if the message is not in the database, 1 if it is stored with a status other than
     * the given one, 1 and 4, else 2.
     */
    public static int checkMessageIdStatus(Context context, int nativeId, int status) {
        debug.logDebug(TAG_NEW, "Enter messageIdExistsInSmsTable : messageId: " + nativeId + " status:" + status);

        int getStatus = 0;
        StringBuilder whereBuffer = new StringBuilder();

        whereBuffer.append("message_id = " + nativeId);
        debug.logDebug(TAG_NEW, "MessageIdExistsInChatTable: wherestring: " + whereBuffer.toString());
        // Ascending timestamp order puts the oldest row first, and only that row's status is
        // judged.
        Cursor cursor = context.getContentResolver().query(SmsContract.uri,
                new String[]{
                        "status", "sms_type"
                },
                whereBuffer.toString(), null, "timestamp ASC");

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int allreadySaved = cursor.getInt(cursor.getColumnIndex("status"));
                int type = cursor.getInt(cursor.getColumnIndex("sms_type"));
                debug.logInfo(TAG_NEW, "messageId already exists in DB getStatus: " + allreadySaved + " type: " + type);
                // Stored statuses 1 and 4 always give 2. For example, stored 3 with status 2 gives
                // 1, stored 4 gives 2, and stored 2 with status 2 gives 2.
                return (allreadySaved != status && allreadySaved != 1 && allreadySaved != 4) ? 1 : 2;

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when no row matched or the cursor is null; getStatus is never reassigned,
        // so this returns 0.
        return getStatus;
    }

    private static int insertSmsEvent(Context context, NgnEventSMS eventSMS) {
        debug.logInfo(TAG_NEW, "Enter insertSmsEvent  groupId : " + eventSMS.groupId);

        ContentValues values = new ContentValues();
        values.put("sms_text", eventSMS.text);
        values.put("message_id", eventSMS.messageId);
        values.put("sms_type", eventSMS.type);
        values.put("timestamp", eventSMS.timestamp);
        values.put("status", eventSMS.status);
        values.put("locked", eventSMS.locked);
        values.put("sms_path", eventSMS.path);
        values.put("read", eventSMS.read);
        values.put("group_id", eventSMS.groupId);
        // The number is stored in the form NgnPhoneNumber.getNumber() returns, not as received.
        values.put("number", (new NgnPhoneNumber(eventSMS.number)).getNumber());
        // A new Wi-Fi SMS in the sending state starts with one retry
        if (eventSMS.status == 2 && eventSMS.path == 2) {
            debug.logDebug(TAG_NEW, "insertSmsEvent New Wi-FI SMS is inserted with state SENDING set retry count as 1 ");
            // Only a status 2, path 2 insert sets retrycnt; other inserts leave the column unset.
            values.put("retrycnt", 1);
        }
        Uri insertedRaw = context.getContentResolver().insert(SmsContract.uri,
                values);
        // The new row id comes from the inserted Uri's last segment. A null Uri throws
        // NullPointerException here, and a non-numeric segment throws NumberFormatException.
        return Integer.parseInt(insertedRaw.getLastPathSegment());
    }

    /**
     * Provider exceptions are logged and swallowed, so the caller sees 0 affected rows.
     */
    public static int updateTrackerById2(Context context, RecordInfo elloAnalytics) {
        int affectedRow = 0;
        debug.logInfo(TAG_NEW, "Enter updateTrackerById()");

        ContentValues contentValues = ProviderUtil.buildAnalyticsValues(elloAnalytics);
        try {
            affectedRow = context.getContentResolver().update(
                    TrackerContract.uri, contentValues,
                    "_id = ?",
                    new String[]{"" + elloAnalytics.status});

        } catch (Exception e) {
            debug.logError(TAG_NEW,
                    "Exception in updateTrackerById " + e.getMessage());
        }
        return affectedRow;
    }

    /**
     * Method used for inserting a conversation with multiple addresses.
     *
     * @param context           - Context used for accessing database.
     * @param strContainsState  - Address ids of the conversation, separated by ",".
     * @param event             - It holds Conversation event details.
     * @return - ConversationId of inserted Conversation.
     */
    private static int createMultiContactConversation(Context context, String strContainsState, ConversationEvent event) {
        debug.logInfo(TAG_NEW, "Enter  createConversationForMultipleContact");

        int addressId = -1;
        int groupId = -1;
        ContentValues cv = new ContentValues();
        // address_id and group_id both -1 mark a multi-address conversation, which
        // deleteConversationDetail looks up by that pair.
        cv.put("address_id", addressId);
        cv.put("group_id", groupId);
        // deleteConversationDetail splits this on "," and parses each part as an integer address
        // id.
        cv.put("multi_con_addrs", strContainsState);//NOTE : will be seperated by "," for multi address conversation
        // Event fields map to these columns the same way as in insertGroupConversationToDb; keep
        // both mappings in step.
        cv.put("attachment_type",
                event.priority);
        cv.put("event_direction",
                event.unreadCount);
        cv.put("event_type", event.eventKind);
        cv.put("snippet", event.title);
        cv.put("timestamp",
                event.timestamp);

        // write it in the provider

        Uri insertedRow = context.getContentResolver().insert(
                ConversationsContract.uri, cv);
        return Integer.parseInt(insertedRow.getLastPathSegment());
    }

    /**
     * Get the stored number for an E.164 number.
     *
     * @param e164Num - Number in E.164 format.
     * @return The stored number, or null if none is found.
     */
    public static String getNumberFromE1642(String e164Num) {
        String number = null;
        debug.logDebug(TAG_NEW,
                "Enter getNumberFromE164() : e164Num : " + e164Num);
        Context mContext = NgnAppInfo.getContext();

        Cursor cursor = mContext.getContentResolver().query(
                UserInfoContract.uri,
                null,
                "e164_number = ? ",
                new String[]{e164Num}, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // getColumnIndexOrThrow throws IllegalArgumentException if the user info table has
                // no number column.
                number = cursor.getString(cursor
                        .getColumnIndexOrThrow("number"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        debug.logDebug(TAG_NEW,
                "Exit getNumberFromE164() : number :  : " + number);
        return number;
    }

    /**
     * Marks all chat, long chat, MMS and SMS events of a group as read.
     *
     * @param context - Context for accessing provider.
     * @param groupId - Group id.
     */
    public static void markGroupEventsAsRead(Context context, int groupId) {

        debug.logDebug(TAG_NEW, "Enter markAllEventForGrpAsRead grpId: "
                + groupId);

        StringBuffer whereBuffer = new StringBuffer();
        // groupId is written into the selection directly, not as a bound argument.
        whereBuffer.append("group_id= ").append(groupId);

        ContentValues values = new ContentValues();
        values.put("read", 1);

        context.getContentResolver().update(ChatContract.uri, values,
                whereBuffer.toString(), null);
        ContentValues values2 = new ContentValues();
        values2.put("read", 1);

        context.getContentResolver().update(LongChatContract.uri, values2,
                whereBuffer.toString(), null);

        ContentValues values3 = new ContentValues();
        values3.put("read", 1);

        context.getContentResolver().update(MmsContract.uri, values3,
                whereBuffer.toString(), null);

        ContentValues smsvalues = new ContentValues();
        smsvalues.put("read", 1);

        context.getContentResolver().update(SmsContract.uri, smsvalues,
                whereBuffer.toString(), null);

        debug.logDebug(TAG_NEW, "Exit markAllEventForGrpAsRead grpId");

    }

    /**
     * Deletes the conversation details of an event and updates the conversations they belonged to.
     *
     * @param context context from where deleting been is happening
     * @param numberId address id looked up in conversations with multiple addresses
     * @param conversationId the event id to match against the conversation details
     * @param groupId the event type to match against the conversation details
     */
    private static void deleteConversationDetail(Context context, int numberId, int conversationId, int groupId) {
        debug.logInfo(TAG_NEW, "Enter deleteConversationDetail");
        // User ids of the deleted details, later handed to updateAmbiguousConversations for each
        // multi-address conversation that contains numberId.
        HashSet<Integer> userIdList = new HashSet<Integer>();

        Cursor cursor = context.getContentResolver().query(
                ConversationDetailContract.uri,
                null,
                "event_id = ? AND event_type = ? ",
                new String[]{"" + conversationId, "" + groupId},
                null);

        try {

            if (cursor != null && cursor.getCount() > 0) {
                // A set, so each affected conversation is updated once, after all of its details
                // are gone.
                Set<Integer> conversationIdSet = new HashSet<Integer>();
                while (cursor.moveToNext()) {
                    int convId = cursor
                            .getInt(cursor
                                    .getColumnIndex("conversation_id"));
                    userIdList.add((cursor.getInt(cursor
                            .getColumnIndex("user_id"))));
                    conversationIdSet
                            .add(convId);
                    int conversationDetailId = cursor
                            .getInt(cursor
                                    .getColumnIndex("_id"));
                    int type = cursor
                            .getInt(cursor
                                    .getColumnIndex("event_type"));
                    // Long chat events also have a file to delete
                    if (type == 7) {
                        StringBuffer strbuff = new StringBuffer();
                        strbuff.append("_id= ?");
                        debug.logVerbose(TAG_NEW, " whereBuffer : " + strbuff.toString());

                        // The long chat row is looked up by _id equal to conversationId, the event
                        // id matched above.
                        Cursor chatCursor = context.getContentResolver().query(LongChatContract.uri,
                                new String[]{"_data",},
                                strbuff.toString(),
                                new String[]{"" + conversationId}, null);

                        chatCursor.moveToNext();

                        debug.logVerbose(TAG_NEW, " chatCursor : " + chatCursor);
                        String filePath = chatCursor.getString(chatCursor.getColumnIndex("_data"));
                        chatCursor.close();
                        debug.logVerbose(TAG_NEW, " filePath : " + filePath);
                        if (filePath != null) {
                            File fileToDelete = new File(filePath);
                            if (fileToDelete.exists()) {
                                fileToDelete.delete();
                            }
                        }
                    }
                    context.getContentResolver().delete(ConversationDetailContract.uri, "_id = ?",
                            new String[]{"" + conversationDetailId});

                }

                // Runs after the loop so the conversations are recomputed only once every matching
                // detail row is deleted.
                updateConversations2(context, conversationIdSet);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Update any ambiguous conversation for the address if corresponding
        // conversation exists
        debug.logInfo(TAG_NEW,
                "Update ambiguous conversation for the address if any exists");
        // This second pass runs even when no detail row matched. It picks up the multi-address
        // rows that createMultiContactConversation writes with address_id and group_id both -1.
        cursor = NgnAppInfo.getContext()
                .getContentResolver()
                .query(ConversationsContract.uri,
                        null,
                        "address_id = -1 AND group_id = -1",
                        null,
                        null);

        try {

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int conversationDetailId = cursor
                            .getInt(cursor
                                    .getColumnIndex("_id"));
                    String addressIdSet = cursor
                            .getString(cursor
                                    .getColumnIndex("multi_con_addrs"));

                    // Entries must be integer strings, since Integer.valueOf throws
                    // NumberFormatException on anything else. For example, "12,40,7" with numberId
                    // 40 matches on the second entry.
                    String stringArray[] = addressIdSet.split(",");

                    // Checking whether deleted number is preexisting within any multi Address_Id conversation
                    for (int count = 0; count < stringArray.length; count++) {
                        // The boxed Integer is unboxed here, so this compares numbers, not
                        // references. There is no break, so an id listed twice calls
                        // updateAmbiguousConversations twice.
                        if (Integer.valueOf(stringArray[count]) == numberId) {

                            updateAmbiguousConversations(context,
                                    conversationDetailId, userIdList);

                        }

                    }

                }

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Method for group chat conversation insertion, or updation based on event
     * timestamp
     *
     * @param context - Context for accessing provider.
     * @param grpId   - Group id
     * @param event   - Update group conversation instance.
     */
    private static void insertGroupConversationToDb(Context context,
                                                    int grpId, ConversationEvent event) {
        debug.logDebug(TAG_NEW,
                "Enter insertGroupConversationToDB groupId : " + grpId);
        // A cursor for checking whether specific group chat exists in
        // conversation list or not
        Cursor cursor = context
                .getContentResolver()
                .query(ConversationsContract.uri,
                        new String[]{
                                "_id",
                                "timestamp"
                        },
                        "group_id = ?",
                        new String[]{"" + grpId},
                        null);
        try {

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    int conversationId = cursor
                            .getInt(cursor
                                    .getColumnIndex("_id"));
                    long timestamp = cursor
                            .getLong(cursor
                                    .getColumnIndex("timestamp"));
                    // Need to update event which in group chat conversation
                    if (timestamp < event.timestamp) {
                        ContentValues cv = new ContentValues();
                        cv.put("attachment_type",
                                event.priority);
                        cv.put("event_direction",
                                event.unreadCount);
                        cv.put("event_type", event.eventKind);
                        cv.put("snippet", event.title);
                        cv.put("timestamp",
                                event.timestamp);
                        context.getContentResolver().update(
                                ConversationsContract.uri, cv,
                                "_id = ?",
                                new String[]{"" + conversationId});
                    }
                }

            } else {
                // Need to create new group conversation
                int addressId = -1;

                ContentValues contentValues = new ContentValues();
                contentValues.put("address_id", addressId);
                contentValues.put("group_id", grpId);
                contentValues.put("attachment_type",
                        event.priority);
                contentValues.put("event_direction",
                        event.unreadCount);
                contentValues.put("event_type", event.eventKind);
                contentValues.put("snippet", event.title);
                contentValues.put("timestamp",
                        event.timestamp);

                context.getContentResolver().insert(
                        ConversationsContract.uri, contentValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void updateMmsEvent(Context context, NgnEventMms eventMms) {
        debug.logDebug(TAG_NEW, "updateMmsEvent : eventMms.status : "
                + eventMms.status);
        ContentValues contentValues = null;
        contentValues = new ContentValues();
        contentValues.put("status", eventMms.status);
        contentValues.put("locked", eventMms.locked);
        contentValues.put("read", eventMms.read);
        // Text and timestamp are only changed for status 9 with non-empty text; other statuses
        // touch status, locked and read only.
        if (eventMms.status == 9
                && eventMms.text != null && !eventMms.text.isEmpty()) {
            contentValues.put("mms_text", eventMms.text);
            contentValues.put("timestamp", eventMms.timestamp);
        }

        // The attachment block also writes mms_text and timestamp, even when text is null or
        // empty. attachment.uriWrapper.getUri() must not be null once an attachment is set.
        if (eventMms.status == 9
                && eventMms.attachment != null
                && !eventMms.attachment.uriWrapper.getUri().toString().isEmpty()) {
            contentValues.put("attachment_ct",
                    eventMms.attachment.contentType);
            contentValues.put("attachment_uri",
                    eventMms.attachment.uriWrapper.getUri().toString());
            contentValues.put("mms_sub", eventMms.subject);
            contentValues.put("content_loc", eventMms.contentLocation);
            contentValues.put("mms_text", eventMms.text);
            contentValues.put("timestamp", eventMms.timestamp);
            contentValues.put("size", eventMms.size);
        }

        StringBuilder linesWhere = new StringBuilder()
                .append("number").append(" = ? ").append(" AND ")
                .append("pdu_id" + " = ?");

        // Rows are matched by pdu_id alone, so every MMS row with that pdu_id is updated.
        int updatecnt = context
                .getContentResolver()
                .update(MmsContract.uri,
                        contentValues,
                        "pdu_id = ?",
                        new String[]{"" + eventMms.pduId});
        debug.logDebug(TAG_NEW, "updatecnt : " + updatecnt);

        boolean isActiveTabChat = false;

        // A positive groupId means a group chat; otherwise the number decides whether the open
        // conversation needs the broadcast.
        if (eventMms.groupId > 0) {
            isActiveTabChat = AppUtils.isActiveGroupChat(eventMms.groupId);

        } else {
            isActiveTabChat = AppUtils.isActiveCdvNumber(eventMms.number);
        }
        // Looked up after the update, with type 3 for MMS, so the broadcast carries the stored
        // event id.
        int id = getEventIdByNativeId2(context, eventMms.pduId, 3);
        if (isActiveTabChat) {
            sendDBUpdateBroadcast(false, true, eventMms.groupId > 0, id, 3, MessageMode.DbAction.UPDATE);
        }

    }

    /**
     * Method for adding an AP to database.
     */
    public static void addNewApToDatabase(Context context, String ssid, int state) {
        debug.logDebug(TAG_NEW, "Enter addNewApToDatabase : ssid = " + ssid);

        // An invalid ssid returns before the broadcast, so listeners are not told.
        if (!isValidSsid(ssid)) {
            debug.logDebug(TAG_NEW, "did not add bad ssid");
            return;
        }
        boolean isAlreadyExistingInDB = isSsidSaved(context, ssid);
        debug.logDebug(TAG_NEW, "isAlreadyExistingInDB : " + isAlreadyExistingInDB);
        // Analytics counters only count newly saved APs, but the broadcast below is sent for
        // already saved ones too.
        if (!isAlreadyExistingInDB) {
            ContentValues values = new ContentValues(1);
            values.put("ssid", ssid);
            values.put("state", state);
            context.getContentResolver().insert(RememberedApContract.uri, values);

            if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
                debug.logDebug("SmartChat:AnalyticsLogger", "Enter logElloAPConnected()");
                debug.logDebug("SmartChat:AnalyticsLogger", "Enter logElloAPConnected()");
                debug.logDebug("SmartChat:AnalyticsLogger",
                        new StringBuilder("logElloAPConnected() > labelString : ").append("elloap").toString());
                // The first connection creates the record with value 1.0; later ones add 1.0 and
                // write the record back.
                RecordInfo record = getTracker(NgnAppInfo.getContext(), "totals", "session", "elloap");
                if (record == null) {
                    RecordInfo newRecord = new RecordInfo("totals", "session", "elloap");
                    newRecord.value = 1.0;
                    newRecord.eventName = "elloapconnected";
                    newRecord.timestamp = System.currentTimeMillis();
                    insertTracker(NgnAppInfo.getContext(), newRecord);
                } else {
                    record.value += 1.0;
                    updateTrackerById2(NgnAppInfo.getContext(), record);
                }
                debug.logDebug("SmartChat:AnalyticsLogger", "Exit logElloAPConnected()");
            }
            if (FeaturesUtil.isWiFiCallingFeatureEnabled(context)) {
                debug.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiAPConnected()");
                debug.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiAPConnected()");
                debug.logDebug("SmartChat:AnalyticsLogger",
                        new StringBuilder("logWifiAPConnected() > labelString : ").append("wifiap").toString());
                RecordInfo record = getTracker(NgnAppInfo.getContext(), "totals", "session", "wifiap");
                if (record == null) {
                    RecordInfo newRecord = new RecordInfo("totals", "session", "wifiap");
                    newRecord.value = 1.0;
                    newRecord.eventName = "wifiapconnected";
                    newRecord.timestamp = System.currentTimeMillis();
                    insertTracker(NgnAppInfo.getContext(), newRecord);
                } else {
                    record.value += 1.0;
                    updateTrackerById2(NgnAppInfo.getContext(), record);
                }
                debug.logDebug("SmartChat:AnalyticsLogger", "Exit logWifiAPConnected()");
            }
            debug.logDebug(TAG_NEW, "addNewApToDatabase : AP added");
        }

        debug.logDebug(TAG_NEW, "addNewApToDatabase send broadcast");
        Intent intent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        intent.putExtra("ssid", ssid);
        intent.putExtra("state", state);
        context.sendBroadcast(intent);
        debug.logDebug(TAG_NEW, "Exit addNewApToDatabase");
    }

    public static void updateLongChatMessageStatus(Context context, String messageId, int status, int retryCount) {
        debug.logDebug(TAG_NEW, "Enter updateLongChatMessageStatus messageId : " + messageId
                + " and chatStatus : " + status
                + "retrycnt : " + retryCount);

        ContentValues cv = new ContentValues();

        if (1 == status) {
            Cursor cursor = context.getContentResolver().query(LongChatContract.uri, new String[]{"status"},
                    "message_id = ?",
                    new String[]{"" + messageId}, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int chatStatus = cursor.getInt(cursor
                            .getColumnIndex("status"));
                    // Status 1 never overwrites a long chat already at 4 or 5. The early return
                    // also skips the update broadcast.
                    if (chatStatus == 4 || chatStatus == 5) {
                        debug.logInfo(TAG_NEW, " Long Chat status is Delivered or Displayed");
                        return;
                    } else {
                        cv.put("status", status);
                        cv.put("retrycnt", retryCount);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cv.put("status", status);
            cv.put("retrycnt", retryCount);
        }

        context.getContentResolver().update(LongChatContract.uri, cv,
                "message_id = ?", new String[]{messageId});

        // Broadcasts only when getChatMessageInfo reports a change. enabled and count go in the
        // same positions as the group flag and event id in updateMmsEvent's call.
        ProviderUtil.EventFlags eventFlag = getChatMessageInfo(context, messageId, true);
        if (eventFlag.changed) {
            sendDBUpdateBroadcast(false, true, eventFlag.enabled, eventFlag.count, 7, MessageMode.DbAction.UPDATE);
        }
        debug.logInfo(TAG_NEW, "Exit updateLongChatMessageStatus");
    }

    /**
     * Only the first address row of the contact is used. An unknown contact leaves addressId at -1
     * and changes nothing.
     */
    public static void removeDefaultNumberForContact(Context context,
                                                     String number, int contactId, boolean isDefaultMessageMode) {
        debug.logDebug(TAG_NEW, "Enter removeDefaultNumberForContact number:"
                + number + " & contactId: " + contactId + " isDefaultMessagingNumber : " + isDefaultMessageMode);
        int addressId = -1;
        Cursor cursor = context.getContentResolver().query(
                AddressContract.uri,
                null,
                "contact_id = ?",
                new String[]{"" + contactId}, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    addressId = cursor.getInt(cursor
                            .getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
            cursor = null;
        }

        if (addressId != -1) {
            ContentValues contentValues = new ContentValues();
            // The flag chooses which default is cleared, messaging or calling; the other is left
            // as it is.
            if (isDefaultMessageMode) {
                contentValues.put("is_default_msg_num", 0);
            } else {
                contentValues.put("is_default_call_num", 0);
            }
            // Clears the flag on every user info row of that address.
            context.getContentResolver().update(
                    UserInfoContract.uri, contentValues,
                    "address_id = ?",
                    new String[]{"" + addressId});
        }
    }

    /* Class for holding the enabled and changed flags of events */
    static final class EventFlags {
        /**
         * The enabled flag, the changed flag and a count, read directly by ProviderUtil when
         * deciding whether and what to broadcast.
         */
        boolean enabled;
        boolean changed;
        int count;

        EventFlags(boolean enabled, boolean isChanged, int count) {
            this.enabled = enabled;
            this.changed = isChanged;
            this.count = count;
        }
    }

}
