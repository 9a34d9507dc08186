package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderContract.AddressContract;
import com.selnevan.ello.provider.ProviderContract.CallContract;
import com.selnevan.ello.provider.ProviderContract.ChatContract;
import com.selnevan.ello.provider.ProviderContract.ConversationsContract;
import com.selnevan.ello.provider.ProviderContract.GroupInfoContract;
import com.selnevan.ello.provider.ProviderContract.LongChatContract;
import com.selnevan.ello.provider.ProviderContract.MmsContract;
import com.selnevan.ello.provider.ProviderContract.RememberedApContract;
import com.selnevan.ello.provider.ProviderContract.SmsContract;
import com.selnevan.ello.provider.ProviderContract.UserInfoContract;
import com.selnevan.ello.provider.ProviderContract.VoiceChatContract;

/**
 * Utility for information provider
 */
public final class ProviderUtil {
    private static final String TAG = "SmartChat:ProviderUtil";

    private static String unknownSsid = "unknown ssid";

    /**
     * Update AP state
     */
    public static void updateApState(Context context, String ssid, int state) {
        DebugLog.logDebug(TAG, " Enter updateAPState");
        ContentValues values = new ContentValues(1);
        values.put("state", state);
        String condition[] = {ssid};
        String selection = "ssid = ?";
        int rowsupdated = context.getContentResolver().update(RememberedApContract.uri,
                values, selection, condition);
        DebugLog.logDebug(TAG, "AP state of " + ssid + " updated : " + rowsupdated);
        // The broadcast goes out only when at least one remembered AP row matched the SSID. An
        // SSID not in the table changes nothing and notifies no one.
        if (rowsupdated > 0) {
            DebugLog.logDebug(TAG, "refresh AP list in WiFiCallingSettingsScreen");
            //notify WiFiCalling Settings screen to update AP list
            Intent intent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
            intent.putExtra("ssid", ssid);
            intent.putExtra("state", state);
            context.sendBroadcast(intent);
        }
        DebugLog.logDebug(TAG, "Exit updateAPState");
    }

    /**
     * Check whether the given SSID is valid or not
     */
    public static boolean isValidSsid(String ssid) {
        boolean isValid = false;

        // Null, empty and "0x" in either case are rejected, as is any SSID containing "unknown
        // ssid" in any case; for example "<Unknown SSID>" is invalid.
        if (ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("0x") || ssid.equalsIgnoreCase("0X")
                || ssid.toLowerCase().contains(unknownSsid)) {
            DebugLog.logDebug(TAG, "returning ssid as bad " + ssid);
        } else {
            isValid = true;
        }

        return isValid;

    }

    static int rawContactExists = 0;

    /**
     * Finds the index of the raw_contact_id column in the system call log and caches it in
     * rawContactExists.
     */
    private static int getRawContactIdIndex() {
        DebugLog.logDebug(TAG, "Enter getRawContactId : rawcontactidexists : " + rawContactExists);
        // Zero means the column has not been probed yet. A positive index or -1 stays in the
        // static field, so the query runs again only while the value is still zero. An empty call
        // log leaves it at zero, and the next call retries.
        if (rawContactExists == 0) {
            ContentResolver contentResolver = NgnAppInfo.getContext().getContentResolver();
            String[] columns = {"raw_contact_id"};
            try {
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, columns,
                        null, null, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        DebugLog.logDebug(TAG, "Raw Contact ID column does exists");
                        cursor.moveToNext();
                        int indexRawContactId = cursor.getColumnIndex("raw_contact_id");
                        DebugLog.logInfo(TAG, "indexRawContactId : " + indexRawContactId);
                        // Only an index above zero is cached as found. Every other result is
                        // stored as -1 and is not probed again.
                        if (indexRawContactId > 0) {
                            rawContactExists = indexRawContactId;
                            DebugLog.logInfo(TAG, "raw contact id exists!");
                        } else {
                            rawContactExists = -1;
                            DebugLog.logInfo(TAG, "raw contact id does not exists :-(");
                        }
                    } else {
                        DebugLog.logDebug(TAG, "Raw Contact ID column does not exists");
                    }
                } catch (Exception e1) {
                    rawContactExists = -1;
                    DebugLog.logInfo(TAG, "raw contact id does not exists, Exception while get column :" + e1);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e1) {
                rawContactExists = -1;
                DebugLog.logInfo(TAG, "raw contact id does not exists , Exception while query :" + e1);
            }
        }
        // Returns a column index above zero when raw_contact_id was found, -1 when it was judged
        // absent, or 0 when nothing has been decided yet.
        return rawContactExists;
    }

    /**
     * Get group ID for the given thread ID
     */
    public static int getGroupIdByThreadId(Context context, int threadId) {
        // Stays -1 when the cursor is null or empty.
        int groupId = -1;
        DebugLog.logInfo(TAG, "Enter  getGroupIdByThreadId for threadId : " + threadId);
        Cursor groupinfoCursor = context.getContentResolver().query(GroupInfoContract.uri, null, "thread_id = ?",
                new String[]{threadId + ""}, null);
        try {
            // Returns -1 when the thread has no group row. If several rows share the thread_id,
            // only the first is used.
            if (groupinfoCursor != null && (groupinfoCursor.getCount() > 0)) {
                if (groupinfoCursor.moveToNext()) {
                    groupId = groupinfoCursor.getInt(groupinfoCursor.getColumnIndex("_id"));
                }
            }
        } finally {
            if (groupinfoCursor != null) {
                groupinfoCursor.close();
            }
        }
        DebugLog.logInfo(TAG, "groupId : " + groupId);
        return groupId;
    }

    /**
     * Create conversation for single address
     */
    private static int createConversationForSingleAddress(Context context, int addressId,
                                                          ConversationEvent conversationEvent) {
        DebugLog.logInfo(TAG, "Enter  createConversationForSingleAddress");
        int id = -1;
        // Only eventKind 1 creates a row. Any other kind returns -1 without touching the provider.
        if (conversationEvent.eventKind == 1) {
            ContentValues cValue = new ContentValues();
            cValue.put("address_id", addressId);
            // -1 is the same value getGroupIdByThreadId returns when a thread has no group row.
            cValue.put("group_id", -1);
            cValue.put("attachment_type", conversationEvent.priority);
            cValue.put("event_direction", conversationEvent.unreadCount);
            cValue.put("event_type", conversationEvent.eventKind);
            cValue.put("snippet", conversationEvent.title);
            cValue.put("timestamp", conversationEvent.timestamp);
            // The new row id comes from the last path segment of the URI returned by insert; a URI
            // ending in /42 gives 42.
            id = Integer.parseInt(context.getContentResolver().insert(ConversationsContract.uri, cValue)
                    .getLastPathSegment());
        }
        return id;
    }

    /**
     * Get the address ID for the given contact ID, or else for the given number
     */
    private static int getAddressId(Context context, String msisdn, int contactId) {
        // Stays -1 when contactId is not positive and msisdn is null, or when no row matches.
        int addressId = -1;
        DebugLog.logDebug(TAG, "Enter getAddressId for contactId: " + contactId + " msisdn : " + msisdn);
        // A positive contactId takes precedence and msisdn is then ignored. If no address row has
        // that contact_id, the result stays -1 with no fallback to the number.
        if (contactId > 0) {
            //Get address id from the address table with contact id
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AddressContract.uri, null,
                        "contact_id = ?", new String[]{contactId + ""}, null);

                // If several address rows share the contact_id, only the first is read.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    addressId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (msisdn != null) {
            //Get address id from the user info table for the E.164 form of msisdn
            DebugLog.logDebug(TAG, "isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn));
            Cursor cursor = null;
            try {
                // The number is converted through NgnPhoneNumber.getE164 before matching, so it is
                // compared against the single e164_number column. Only the first matching row is
                // read.
                cursor = context.getContentResolver().query(UserInfoContract.uri, null,
                        "e164_number = ? ", new String[]{
                                new NgnPhoneNumber(msisdn).getE164()}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    addressId = cursor.getInt(cursor.getColumnIndexOrThrow("address_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        DebugLog.logDebug(TAG, "addressId : " + addressId);
        return addressId;
    }

    /**
     * Loads one event row by _id from the table chosen by eventType and copies its columns into a
     * ContactDetails.
     */
    private static ContactDetails getEventById(Context context, int eventType, int eventId) {
        DebugLog.logDebug(TAG, "Enter getEventById eventType: " + eventType + " eventId : " + eventId);
        // These two fields are set before any query. An unknown eventType, or an _id with no row,
        // returns an object holding only eventId and eventType. Each case loops over every
        // matching row, so if more than one matched, the last one wins.
        ContactDetails ce = new ContactDetails();
        ce.contactId = eventId;
        ce.rawContactCount = eventType;
        Cursor eventCursor = null;
        // 1/10: sms, 2/8: call, 3: mms, 4: chat, 5: voice chat, 7: long chat
        switch (eventType) {
            case 1:
            case 10:
                try {
                    eventCursor = context.getContentResolver().query(SmsContract.uri, null,
                            "_id = ?", new String[]{eventId + ""}, null);
                    if (eventCursor != null && (eventCursor.getCount() > 0)) {
                        while (eventCursor.moveToNext()) {
                            DebugLog.logVerbose(TAG, "smsId id: " + eventCursor.getInt(eventCursor.getColumnIndex("_id")));
                            ce.groupCount = eventCursor.getInt(eventCursor.getColumnIndex("message_id"));
                            ce.createdAt = eventCursor.getLong(eventCursor.getColumnIndex("timestamp"));
                            ce.addressCount = eventCursor.getInt(eventCursor.getColumnIndex("sms_type"));
                            // This overwrites the eventType seeded above, so types 1 and 10 both
                            // report 1 here, while messageType keeps the requested value.
                            ce.rawContactCount = 1;
                            ce.emailCount = eventCursor.getInt(eventCursor.getColumnIndex("status"));
                            ce.givenName = eventCursor.getString(eventCursor.getColumnIndex("sms_text"));
                            // threadId receives the row's own _id, here and in every other case.
                            ce.threadId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            ce.messageType = eventType;
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.eventCount = eventCursor.getInt(eventCursor.getColumnIndex("group_id"));
                            String mFailedUri = eventCursor.getString(eventCursor.getColumnIndex("failed_uri"));
                            // A group message with a stored failed_uri reports that URI in both
                            // website and organization. Otherwise organization holds the number
                            // column and website is not set.
                            if (ce.eventCount > 0 && mFailedUri != null) {
                                DebugLog.logDebug(TAG, "getEventById mFailedUri" + mFailedUri);
                                ce.website = mFailedUri;
                                ce.organization = mFailedUri;
                            } else {
                                ce.organization = eventCursor.getString(eventCursor.getColumnIndex("number"));
                            }
                        }
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
                DebugLog.logDebug(TAG, "sms id: " + eventId);
                break;
            case 2:
            case 8:
                try {
                    eventCursor = context.getContentResolver().query(CallContract.uri, null,
                            "_id = ?", new String[]{eventId + ""}, null);
                    if (eventCursor != null && (eventCursor.getCount() > 0)) {
                        while (eventCursor.moveToNext()) {
                            DebugLog.logVerbose(TAG, "call id: " + eventCursor.getInt(eventCursor.getColumnIndex("_id")));
                            ce.groupCount = eventCursor.getInt(eventCursor.getColumnIndex("call_id"));
                            ce.duration = eventCursor.getInt(eventCursor.getColumnIndex("call_duration"));
                            ce.createdAt = eventCursor.getLong(eventCursor.getColumnIndex("call_start_timestamp"));
                            // call_type decides both fields. Type 3 gives addressCount 2 and
                            // rawContactCount 3, 4 gives 1 and 4, 5 gives 2 and 5, 2 gives 1 and
                            // 2, and any other value gives 2 and 2.
                            if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 3) {
                                ce.addressCount = 2;
                                ce.rawContactCount = 3;
                            } else if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 4) {
                                ce.addressCount = 1;
                                ce.rawContactCount = 4;
                            } else if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 5) {
                                ce.addressCount = 2;
                                ce.rawContactCount = 5;
                            } else {
                                ce.rawContactCount = 2;
                                if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 2) {
                                    ce.addressCount = 1;
                                } else {
                                    ce.addressCount = 2;
                                }
                            }
                            ce.threadId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            int callPath = eventCursor.getInt(eventCursor.getColumnIndex("call_path"));
                            // The stored call_path, not the requested eventType, picks
                            // messageType. Path 1 gives 2 and path 2 gives 8, so a row fetched as
                            // type 2 can come back as 8. Any other path leaves messageType
                            // untouched.
                            if (callPath == 1) {
                                ce.messageType = 2;
                            } else if (callPath == 2) {
                                ce.messageType = 8;
                            }
                            DebugLog.logVerbose(TAG, "detail.conversationDetailEventType : " + ce.messageType);
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.organization = eventCursor.getString(eventCursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
                DebugLog.logDebug(TAG, "call id: " + eventId);
                break;
            case 3:
                try {
                    eventCursor = context.getContentResolver().query(MmsContract.uri, null,
                            "_id = ?", new String[]{eventId + ""}, null);
                    if (eventCursor != null && (eventCursor.getCount() > 0)) {
                        while (eventCursor.moveToNext()) {
                            int MmsId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            DebugLog.logVerbose(TAG, "mms id: " + MmsId);
                            ce.groupCount = eventCursor.getInt(eventCursor.getColumnIndex("pdu_id"));
                            ce.createdAt = eventCursor.getLong(eventCursor.getColumnIndex("timestamp"));
                            ce.addressCount = eventCursor.getInt(eventCursor.getColumnIndex("mms_type"));
                            ce.rawContactCount = 1;
                            ce.emailCount = eventCursor.getInt(eventCursor.getColumnIndex("status"));
                            String modifiedAt = eventCursor.getString(eventCursor.getColumnIndex("mms_sub"));
                            String groupName = eventCursor.getString(eventCursor.getColumnIndex("mms_text"));
                            ce.modifiedAt = modifiedAt;
                            ce.givenName = groupName;
                            ce.threadId = MmsId;
                            ce.note = eventCursor.getString(eventCursor.getColumnIndex("attachment_ct"));
                            String uri = eventCursor.getString(eventCursor.getColumnIndex("attachment_uri"));
                            // photoUri is set only when an attachment URI is stored; otherwise it
                            // keeps whatever the ContactDetails instance already held.
                            if (uri != null) {
                                ce.photoUri = Uri.parse(uri);
                            }
                            ce.messageType = 3;
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.organization = eventCursor.getString(eventCursor.getColumnIndex("number"));
                            ce.eventCount = eventCursor.getInt(eventCursor.getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
                DebugLog.logDebug(TAG, "mms id: " + eventId);
                break;
            case 4:
                try {
                    eventCursor = context.getContentResolver().query(ChatContract.uri, null,
                            "_id = ?", new String[]{eventId + ""}, null);
                    if (eventCursor != null && (eventCursor.getCount() > 0)) {
                        while (eventCursor.moveToNext()) {
                            int chatId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            DebugLog.logVerbose(TAG, "chatId id: " + chatId);
                            ce.threadId = chatId;
                            ce.createdAt = eventCursor.getLong(eventCursor.getColumnIndex("timestamp"));
                            ce.networkTimestamp = eventCursor.getLong(eventCursor.getColumnIndex("timestamp_network"));
                            ce.addressCount = eventCursor.getInt(eventCursor.getColumnIndex("chat_type"));
                            ce.rawContactCount = 1;
                            ce.emailCount = eventCursor.getInt(eventCursor.getColumnIndex("status"));
                            ce.givenName = eventCursor.getString(eventCursor.getColumnIndex("chat_text"));
                            ce.messageType = 4;
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.organization = eventCursor.getString(eventCursor.getColumnIndex("number"));
                            ce.eventCount = eventCursor.getInt(eventCursor.getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
                DebugLog.logDebug(TAG, "chat id: " + eventId);
                break;
            case 5:
                try {
                    eventCursor = context.getContentResolver().query(VoiceChatContract.uri, null,
                            "_id = ?", new String[]{eventId + ""}, null);
                    if (eventCursor != null && (eventCursor.getCount() > 0)) {
                        while (eventCursor.moveToNext()) {
                            int voiceChatId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            DebugLog.logVerbose(TAG, "voiceChatCursor id: " + voiceChatId);
                            ce.threadId = voiceChatId;
                            ce.duration = eventCursor.getInt(eventCursor.getColumnIndex("call_duration"));
                            ce.createdAt = eventCursor.getLong(eventCursor.getColumnIndex("call_start_timestamp"));
                            // This sets the value kept for call types other than 3, 4 and 5: type
                            // 2 gives 1, and anything else gives 2. The chain below overwrites it
                            // for 3, 4 and 5, so type 4 ends as 1 and types 3 and 5 end as 2.
                            ce.addressCount = eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 2 ?
                                    1 : 2;
                            int temp;
                            if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 3) {
                                ce.addressCount = 2;
                                temp = 3;
                            } else if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 4) {
                                temp = 4;
                                ce.addressCount = 1;
                            } else if (eventCursor.getInt(eventCursor.getColumnIndex("call_type")) == 5) {
                                temp = 5;
                                ce.addressCount = 2;
                            } else {
                                temp = 2;
                            }
                            ce.rawContactCount = temp;
                            ce.messageType = eventType;
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.organization = eventCursor.getString(eventCursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
                DebugLog.logDebug(TAG, "voice chat id: " + eventId);
                break;
            case 7:
                try {
                    eventCursor = context.getContentResolver().query(LongChatContract.uri, null,
                            "_id = ?", new String[]{eventId + ""}, null);
                    if (eventCursor != null && (eventCursor.getCount() > 0)) {
                        while (eventCursor.moveToNext()) {
                            int longChatId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            DebugLog.logVerbose(TAG, "long chatId id: " + longChatId);
                            ce.threadId = longChatId;
                            ce.createdAt = eventCursor.getLong(eventCursor.getColumnIndex("timestamp"));
                            ce.networkTimestamp = eventCursor.getLong(eventCursor.getColumnIndex("timestamp_network"));
                            ce.addressCount = eventCursor.getInt(eventCursor.getColumnIndex("chat_type"));
                            ce.rawContactCount = 1;
                            ce.emailCount = eventCursor.getInt(eventCursor.getColumnIndex("status"));
                            ce.givenName = eventCursor.getString(eventCursor.getColumnIndex("chat_text"));
                            ce.messageType = 7;
                            ce.note = eventCursor.getString(eventCursor.getColumnIndex("content_type"));
                            String uri = eventCursor.getString(eventCursor.getColumnIndex("_data"));
                            if (uri != null) {
                                ce.photoUri = Uri.parse(uri);
                            }
                            ce.eventCount = eventCursor.getInt(eventCursor.getColumnIndex("group_id"));
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.organization = eventCursor.getString(eventCursor.getColumnIndex("number"));

                        }
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
                DebugLog.logDebug(TAG, "long chat id: " + eventId);
                break;
            default:
                break;
        }
        return ce;
    }

}
