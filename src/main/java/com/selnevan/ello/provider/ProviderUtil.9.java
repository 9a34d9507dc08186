package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.config.MessageMode;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.CarrierCapabilities;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/*
 * SmartChat database helpers that insert and update call, message, conversation and
 * access-point records.
 */
public final class ProviderUtil {
    public static final class ContactInfo {
        public int contactId;
        public String text;
    }

    /**
     * Holds an enabled flag, a changed flag and a count together in one value.
     */
    static final class EventFlags {
        boolean changed;
        int count;
        boolean enabled;

        EventFlags(boolean enabled, boolean changed, int count) {
            this.enabled = enabled;
            this.changed = changed;
            this.count = count;
        }
    }

    public static int counter = 0;
    static int rawContactExists = 0;

    public static int getEventIdByNativeId2(Context context, int nativeId, int eventType) {
        Uri tableUri;
        String columnNameToMatchNativeId;
        int eventIdFromDb = -1;
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getEventIdByNativeId() : nativeEventId : " + nativeId + " eventType: " + eventType);
        // Types 1 and 10 share the SMS table, and types 2 and 8 share the call table. Any other
        // type returns -1 without a query.
        switch (eventType) {
            case 1:
            case 10:
                tableUri = DatabaseContract.SmsContract.uri;
                columnNameToMatchNativeId = "message_id";
                break;
            case 2:
            case 8:
                tableUri = DatabaseContract.CallContract.uri;
                columnNameToMatchNativeId = "call_id";
                break;
            case 3:
                tableUri = DatabaseContract.MmsContract.uri;
                columnNameToMatchNativeId = "pdu_id";
                break;
            default:
                return -1;
        }
        Cursor cursor = context.getContentResolver().query(tableUri, new String[]{"_id"}, columnNameToMatchNativeId + " = ?", new String[]{"" + nativeId}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // Only the first matching row is read. -1 means no row maps to this native id.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                eventIdFromDb = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return eventIdFromDb;
        } finally {
            cursor.close();
        }
    }

    public static ArrayList<AccessPointItem> getApListFromDb(Context context) {
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getAPListFromDB");
        ArrayList<AccessPointItem> accessPointsList = new ArrayList();
        // Rows with state 1 sort ahead of the others, then rows sort alphabetically by SSID.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.RememberedApContract.uri, null, null, null, "state DESC, ssid ASC");
        if (cursor != null) {
            try {
                // On an empty table the first read after moveToFirst throws. The catch below then
                // leaves the list empty, so callers get an empty list rather than an exception.
                cursor.moveToFirst();
                do {
                    AccessPointItem accessPointItem = new AccessPointItem(cursor.getString(cursor.getColumnIndex("ssid")), cursor.getInt(cursor.getColumnIndex("state")) == 1);
                    accessPointsList.add(accessPointItem);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                DebugLog.logDebug("SmartChat:ProviderUtil", "databse query" + e.toString());
            } finally {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:ProviderUtil", "accessPointsList.size : " + accessPointsList.size());
        DebugLog.logDebug("SmartChat:ProviderUtil", "Exit getAPListFromDB");
        return accessPointsList;
    }

    // Returns true when a record for the given SSID exists and its state is 1
    public static boolean getSsidState(Context context, String selectedName) {
        boolean ssidState = false;
        int tit;
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getStateOfSSID ");
        // Empty names and the literal "0x" or "0X" report false without querying the table.
        if (TextUtils.isEmpty(selectedName) || selectedName.equalsIgnoreCase("0x") || selectedName.equalsIgnoreCase("0X")) {
            ssidState = false;
        } else {
            Cursor cursor = context.getContentResolver().query(DatabaseContract.RememberedApContract.uri, null, "ssid = ?", new String[]{selectedName}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // move to the first row so that its data can be read
                        cursor.moveToNext();
                        tit = cursor.getColumnIndex("state");
                        tit = cursor.getInt(tit);
                        ssidState = tit == 1;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return ssidState;
    }


    /**
     * True when at least one MMS row has this pdu_id and normalized number.
     */
    private static boolean messageExistsInMms(Context context, int pduId, String number) {
        boolean eventAlreadyInDb = false;
        String whereClause = "pdu_id = ? AND number = ?";
        DebugLog.logDebug("SmartChat:ProviderUtil", "MessageIdExistsInMmsTable: wherestring: " + whereClause);
        Cursor cursor = context.getContentResolver().query(DatabaseContract.MmsContract.uri, new String[]{"pdu_id"}, whereClause, new String[]{pduId + "", new NgnPhoneNumber(number).getNumber()}, "timestamp ASC");
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    DebugLog.logDebug("SmartChat:ProviderUtil", "messageId already exists in DB");
                    eventAlreadyInDb = true;
                }
            } finally {
                cursor.close();
            }
        }
        return eventAlreadyInDb;
    }


    // Inserts the call into the native call log
    public static void insertCallEvent(NgnEventCall eventWiFiChat) {
        String whereNameData1;
        String str2;
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNative : eventWiFiChat.number : " + eventWiFiChat.number);
        ContentValues cv = new ContentValues();
        ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
        whereNameData1 = "data1" + " = ?";
        DebugLog.logInfo("SmartChat:ProviderUtil", "whereNameData1 : " + whereNameData1);
        String[] contactProjection = new String[]{"data2", "display_name", "raw_contact_id"};
        String[] selectionArgs = new String[]{eventWiFiChat.number};
        Cursor contactCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, whereNameData1, selectionArgs, null);

        // The fallback lookup runs only when the exact match on the stored number returns a cursor
        // with no rows. A null cursor skips it and leads to the branch without contact data.
        if (contactCursor != null && contactCursor.getCount() <= 0) {
            List<Integer> contactIdList = AppUtils.getNumberContactIds(new NgnPhoneNumber(eventWiFiChat.number));
            if (contactIdList != null && contactIdList.size() > 0) {
                DebugLog.logDebug("SmartChat:ProviderUtil", "contactIdList.size() > 0");
                // Only the first contact id from the list is used, even when the number belongs to
                // several contacts.
                Integer contactIdsArray = (Integer) contactIdList.iterator().next();

                whereNameData1 = "contact_id = ?";
                DebugLog.logInfo("SmartChat:ProviderUtil", "whereContactId : " + whereNameData1);
                contactCursor.close();
                contactCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, whereNameData1, new String[]{"" + contactIdsArray.intValue()}, null);
            }
        }
        try {
            if (contactCursor != null && contactCursor.getCount() > 0) {
                DebugLog.logInfo("SmartChat:ProviderUtil", "contactCursor.getCount() : " + contactCursor.getCount());
                int rawContactIdIndex = contactCursor.getColumnIndex("raw_contact_id");
                int phoneType = contactCursor.getColumnIndex("data2");
                str2 = "display_name";
                int displayNameIndex = contactCursor.getColumnIndex(str2);
                contactCursor.moveToNext();
                int rawContactId = contactCursor.getInt(rawContactIdIndex);
                DebugLog.logInfo("SmartChat:ProviderUtil", "rawContactId : " + rawContactId);
                int c = contactCursor.getInt(phoneType);
                DebugLog.logInfo("SmartChat:ProviderUtil", "phoneType : " + c);
                String contactName = contactCursor.getString(displayNameIndex);
                DebugLog.logInfo("SmartChat:ProviderUtil", "displayName : " + contactName);

                if (eventWiFiChat.number.equals(CarrierCapabilities.instance.getPresentationUnknownNumber())) {
                    DebugLog.logInfo("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    cv.put("number", CarrierCapabilities.instance.getPresentationUnknownNumber());
                } else {
                    cv.put("number", eventWiFiChat.number);
                }
                // Direction 1 maps to CallLog.Calls.INCOMING_TYPE (1); every other direction maps
                // to OUTGOING_TYPE (2).
                if (eventWiFiChat.direction == 1) {
                    cv.put("type", Integer.valueOf(1));
                } else {

                    cv.put("type", Integer.valueOf(2));
                }
                cv.put("date", Long.valueOf(eventWiFiChat.timestamp));
                cv.put("duration", Integer.valueOf(eventWiFiChat.duration));
                cv.put("name", contactName);
                // Phone.TYPE (data2) of the matched row is written so the call log shows the same
                // label as the contact.
                cv.put("numbertype", Integer.valueOf(c));

                DebugLog.logInfo("SmartChat:ProviderUtil", "rawcontactidexists : " + rawContactExists);
                String manufacturer = Build.MANUFACTURER;
                DebugLog.logDebug("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);
                // raw_contact_id is written on HTC devices, on "unknown" manufacturers with a
                // positive id, or when getRawContactIdIndex() is positive. Otherwise the column is
                // left out of the insert.
                if (manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)) {
                    cv.put("raw_contact_id", Integer.valueOf(rawContactId));
                } else if (ProviderUtil.getRawContactIdIndex() > 0) {
                    cv.put("raw_contact_id", Integer.valueOf(rawContactId));
                }
                // Marks the entry as new in the native call log.
                cv.put("new", Integer.valueOf(1));
            } else {
                if (eventWiFiChat.number.equals(CarrierCapabilities.instance.getPresentationUnknownNumber())) {
                    DebugLog.logInfo("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    cv.put("number", CarrierCapabilities.instance.getPresentationUnknownNumber());
                } else {
                    cv.put("number", eventWiFiChat.number);
                }
                if (eventWiFiChat.direction == 1) {
                    cv.put("type", Integer.valueOf(1));
                } else {
                    cv.put("type", Integer.valueOf(2));
                }
                cv.put("date", Long.valueOf(eventWiFiChat.timestamp));
                cv.put("duration", Integer.valueOf(eventWiFiChat.duration));
                cv.put("new", Integer.valueOf(1));
            }
            Uri result = resolver.insert(CallLog.Calls.CONTENT_URI, cv);
            // The native row id is the last path segment of the insert URI, for example 57 from
            // ".../calls/57". It becomes the event's nativeId.
            int id = Integer.parseInt(result.getLastPathSegment());
            DebugLog.logInfo("SmartChat:ProviderUtil", "callId : " + id);
            eventWiFiChat.nativeState = 1;
            eventWiFiChat.nativeId = id;
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        // Runs after the cursor is closed and after nativeId is set, so the session service
        // receives the native id.
        Engine.initMediaStack().getSessionService().addCallEvent(eventWiFiChat);

    }

    private static int updateSingleConversation(Context context, int addressIdSelected, ConversationEvent eventToInsert) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter updateSingleConversation");
        int conversationId = -1;
        Uri conversationUri = DatabaseContract.ConversationsContract.uri;
        Cursor getConversationsCursor = context.getContentResolver().query(conversationUri, new String[]{"_id", "timestamp"}, "address_id = ?", new String[]{"" + addressIdSelected}, null);
        try {
            // A null cursor or an address with no conversation creates a new conversation.
            if (getConversationsCursor == null || getConversationsCursor.getCount() <= 0) {
                conversationId = createConversationForSingleAddress(context, addressIdSelected, eventToInsert);
            } else {
                // Every conversation row for the address is visited, and the id returned is the
                // one from the last row.
                while (getConversationsCursor.moveToNext()) {
                    conversationId = getConversationsCursor.getInt(getConversationsCursor.getColumnIndex("_id"));
                    // The snippet and the other summary columns are replaced only for event type
                    // 1, and only when the stored timestamp is older. An older or equal event
                    // leaves the summary as it is.
                    if (getConversationsCursor.getLong(getConversationsCursor.getColumnIndex("timestamp")) < eventToInsert.timestamp && eventToInsert.eventType == 1) {
                        ContentValues cv = new ContentValues();
                        cv.put("attachment_type", Integer.valueOf(eventToInsert.attachmentType));
                        cv.put("event_direction", Integer.valueOf(eventToInsert.eventDirection));
                        cv.put("event_type", Integer.valueOf(eventToInsert.eventType));
                        cv.put("snippet", eventToInsert.snippet);
                        cv.put("timestamp", Long.valueOf(eventToInsert.timestamp));
                        context.getContentResolver().update(conversationUri, cv, "_id = ?", new String[]{"" + conversationId});
                    }
                }
            }
        } finally {
            if (getConversationsCursor != null) {
                getConversationsCursor.close();
            }
        }
        return conversationId;
    }



    private static int insertMmsEvent(Context context, NgnEventMms eventMms) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter insertMmsEvent : PDU_ID : " + eventMms.pduId + " STATUS: " + eventMms.status + " read :" + eventMms.read + "  groupId : " + eventMms.groupId);
        ContentValues cv = new ContentValues();
        Uri uri = DatabaseContract.MmsContract.uri;

        cv.put("mms_text", eventMms.text);
        cv.put("mms_sub", eventMms.subject);
        cv.put("pdu_id", Integer.valueOf(eventMms.pduId));
        cv.put("mms_type", Integer.valueOf(eventMms.mmsType));
        cv.put("timestamp", Long.valueOf(eventMms.timestamp));
        cv.put("locked", Integer.valueOf(eventMms.locked));
        // The number is normalized through NgnPhoneNumber, the same normalization
        // messageExistsInMms uses, so the pdu_id/number lookup finds rows inserted here.
        cv.put("number", new NgnPhoneNumber(eventMms.number).getNumber());
        cv.put("size", Integer.valueOf(eventMms.size));
        cv.put("exp_time", Long.valueOf(eventMms.expiryTime));
        cv.put("content_loc", eventMms.contentLocation);
        cv.put("group_id", Integer.valueOf(eventMms.groupId));
        // Attachment columns are set only when an attachment exists; otherwise they stay unset in
        // the row.
        if (eventMms.attachment != null) {
            cv.put("attachment_ct", eventMms.attachment.contentType);
            cv.put("attachment_uri", eventMms.attachment.data.getUri().toString());
        }
        cv.put("status", Integer.valueOf(eventMms.status));
        cv.put("read", Integer.valueOf(eventMms.read));
        ContentResolver resolver = context.getContentResolver();
        Uri urii = resolver.insert(uri, cv);
        // Returns the new row id taken from the insert URI.
        return Integer.parseInt(urii.getLastPathSegment());
    }

    public static ConversationEvent eraseGroupHistory(Context context, int groupId) {

        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter eraseGroupHistory for groupId : " + groupId + ", isDelGroup :" + false);
        // Delivery status is removed before the message rows it describes.
        deleteGroupMessageDeliveryStatus(context, groupId);
        ConversationEvent eventToPropogate = new ConversationEvent();
        Uri uri = DatabaseContract.ChatContract.uri;
        Uri longChatUri = DatabaseContract.LongChatContract.uri;
        Uri groupInfoUri = DatabaseContract.GroupInfoContract.uri;
        Uri groupMembersUri = DatabaseContract.GroupMembersContract.uri;
        // Only unlocked rows (locked = 0) are removed from the chat tables. Locked messages
        // survive the erase.
        context.getContentResolver().delete(uri, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        context.getContentResolver().delete(longChatUri, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        // Group info and member rows are deleted regardless of any lock.
        context.getContentResolver().delete(groupInfoUri, "_id = ?", new String[]{"" + groupId});
        context.getContentResolver().delete(groupMembersUri, "group_id = ?", new String[]{"" + groupId});
        // Called while the MMS rows of the group still exist, before the delete below removes the
        // unlocked ones.
        eraseGroupHistoryMms(context, groupId);
        Uri uriMMs = DatabaseContract.MmsContract.uri;
        context.getContentResolver().delete(uriMMs, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        // Same order as MMS: the helper runs before the unlocked SMS rows are deleted.
        eraseGroupHistorySms(context, groupId);
        Uri uriSMS = DatabaseContract.SmsContract.uri;
        context.getContentResolver().delete(uriSMS, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        // Runs after all deletes, so the conversation reflects only the rows that remain, such as
        // locked ones.
        eventToPropogate = updateConversationForGroup(context, groupId);
        // The broadcast is sent only when this group's chat is currently active.
        if (AppUtils.isActiveGroupChat(groupId)) {
            sendDBUpdateBroadcast(false, true, true, -1, -1, MessageMode.DbAction.BULK);
        }
        return eventToPropogate;
    }

    private static HashSet<Integer> getAddressIdsForNumber(Context context, String number) {
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getAddressIdsForNumber : " + number);
        // Matches the E.164 number exactly. The set removes duplicate address ids, and no match
        // gives an empty set.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.UserInfoContract.uri, new String[]{"address_id"}, "e164_number = ?", new String[]{number}, null);
        HashSet<Integer> addIdList = new HashSet();
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        addIdList.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("address_id"))));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:ProviderUtil", "addIdList size is  : " + addIdList.size());
        return addIdList;
    }

    // Adds the call duration saved before the handover to the latest call log entry
    public static void updateRecentCallLogAfterHo() {
        long callDuration;
        DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO called.");
        NgnSettings settings = Engine.initMediaStack().getSettings();
        ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            // Defaults to 0 when no duration was saved, which leaves the entry's duration
            // unchanged.
            callDuration = settings.getLong(ConfigKeys.HANDOVER_CALL_DURATION, 0);
            DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO callDuration: " + callDuration);
            // Ordered by date descending, so the first row is the most recent call log entry.
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
            if (cursor.moveToFirst()) {

                String stringDuration = cursor.getString(cursor.getColumnIndex("duration"));
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO durationFromDB: " + stringDuration);
                int idOfRowToUpdate = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO idOfRowToUpdate: " + idOfRowToUpdate);
                // The stored duration is read as text and parsed. For example, 45 in the log plus
                // 30 saved gives 75.
                long totalDuration = Long.parseLong(stringDuration) + callDuration;
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO totalDuration: " + totalDuration);
                ContentValues cv = new ContentValues();
                cv.put("duration", Long.valueOf(totalDuration));
                // Only the single newest row is changed; older entries are left as they are.
                resolver.update(CallLog.Calls.CONTENT_URI, cv, "_id = ? ", new String[]{String.valueOf(idOfRowToUpdate)});
            }
        } catch (Exception e) {

            DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO Exception, unable to remove # from call log: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
