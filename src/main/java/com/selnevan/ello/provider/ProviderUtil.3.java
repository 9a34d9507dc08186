package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.SmartChatContract.ChatContract;
import com.selnevan.ello.provider.SmartChatContract.ConversationDetailContract;
import com.selnevan.ello.provider.SmartChatContract.GroupDeliveryStatusContract;
import com.selnevan.ello.provider.SmartChatContract.GroupInfoContract;
import com.selnevan.ello.provider.SmartChatContract.GroupMembersContract;
import com.selnevan.ello.provider.SmartChatContract.LongChatContract;
import com.selnevan.ello.provider.SmartChatContract.MmsContract;
import com.selnevan.ello.provider.SmartChatContract.MsgIdMappingContract;
import com.selnevan.ello.provider.SmartChatContract.SmsContract;
import com.selnevan.ello.provider.SmartChatContract.TrackerContract;
import com.selnevan.ello.provider.SmartChatContract.UserInfoContract;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers that read and delete rows through the app's content provider and the native "sms"
 * and "mms" providers.
 */
public final class ProviderUtil {

    public static int counter = 0;

    /**
     * This method is used for deleting a group event entry and, when the group
     * has no more messages, its group info and members
     *
     * @param context     Context object
     * @param groupId     as group_id
     * @param eventId     as _id
     * @param msgCategory event type
     * @return the group's conversation event after the deletion, or null if the event is locked
     */
    public static ConversationEvent deleteGroupEventFromDB(Context context,
                                                           int groupId, int eventId, int msgCategory) {
        DebugLog.logDebug("SmartChat:ProviderUtil",
                "Enter deleteGroupEventFromDB for groupId : " + groupId
                        + " eventId : "
                        + eventId + " eventType : " + msgCategory);

        boolean isLocked = false;
        // Categories 1 and 10 both refer to the SMS table and share this path. Each case reads the
        // row's lock flag, and only an unlocked row is removed with its related entries.
        switch (msgCategory) {
            case 1:
            case 10: {

                DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS case eventId : " + eventId);

                // Query the SMS event
                Cursor smsCursor = context.getContentResolver().query(SmsContract.CONTENT_URI, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                // Declared outside the try so the finally block can close it. It stays null when
                // the row is locked or missing.
                Cursor mappedMessgaeIdCursor = null;

                // List of all messageIds to be deleted from native db
                ArrayList<String> messageIdsToDelete = new ArrayList<>();
                try {
                    if (smsCursor != null) {
                        DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS smsCursor.getCount() : "
                                + smsCursor.getCount());
                    }

                    if (smsCursor != null && smsCursor.getCount() > 0) {
                        smsCursor.moveToFirst();
                        String mesageId = smsCursor.getString(smsCursor.getColumnIndex("message_id"));

                        DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS mesageId : " + mesageId);

                        int lockStatus = smsCursor.getInt(smsCursor.getColumnIndex("locked"));
                        // Any nonzero value in "locked" counts as locked.
                        isLocked = (lockStatus == 0) ? false : true;

                        DebugLog.logDebug("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                        if (!isLocked) {
                            // add mesageId in the list
                            messageIdsToDelete.add(mesageId);

                            // Delete the group delivery status entries
                            int rowGrpDeliveryStatusDeleted = context.getContentResolver().delete(
                                    GroupDeliveryStatusContract.CONTENT_URI,
                                    "message_id = ?", new String[]{mesageId
                                            + ""});
                            DebugLog.logDebug("SmartChat:ProviderUtil",
                                    "count deleted from GroupDeliveryStatus = : "
                                            + rowGrpDeliveryStatusDeleted);

                            // query the message id mapping to get the
                            // messageIds mapped to the given messageId
                            mappedMessgaeIdCursor = NgnAppInfo.getContext().getContentResolver().query(
                                    MsgIdMappingContract.CONTENT_URI, null, "msg_id = ?",
                                    new String[]{mesageId + ""}, null);
                            if (mappedMessgaeIdCursor != null && mappedMessgaeIdCursor.getCount() > 0) {
                                while (mappedMessgaeIdCursor.moveToNext()) {
                                    // get mapped messageId
                                    String mappedMsgId = mappedMessgaeIdCursor.getString(
                                            mappedMessgaeIdCursor.getColumnIndex("map_messageid"));
                                    DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB mappedMsgId : "
                                            + mappedMsgId);

                                    // add mapped messageId to this list
                                    messageIdsToDelete.add(mappedMsgId);
                                }
                            }

                            // delete the message id mappings
                            int rowDeletedMappedMsg = context.getContentResolver().delete(
                                    MsgIdMappingContract.CONTENT_URI, "msg_id = ?", new String[]{mesageId
                                            + ""});
                            DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB rowDeletedMappedMsg: "
                                    + rowDeletedMappedMsg);

                            // now delete all the msgIds from Native db from
                            // "sms" table
                            StringBuffer msgIdsWhere = new StringBuffer();
                            String[] msgIdsToDeleteInNativeDb = new String[messageIdsToDelete.size()];
                            int count = messageIdsToDelete.size();
                            int counter = 0;
                            for (String msgIdToDelete : messageIdsToDelete) {
                                // The opening parenthesis is added only before the first id.
                                if (msgIdsWhere.length() == 0) {
                                    msgIdsWhere.append("(");
                                }
                                msgIdsWhere.append("_id = ?");
                                msgIdsToDeleteInNativeDb[counter++] = msgIdToDelete;
                                count--;
                                // count starts at the list size and drops once per id, so " OR "
                                // goes between ids and never after the last one.
                                if (count > 0) {
                                    msgIdsWhere.append(" OR ");
                                }
                            }
                            if (msgIdsWhere.length() > 0) {
                                msgIdsWhere.append(")");
                            }
                            for (String saveMsg : msgIdsToDeleteInNativeDb) {
                                DebugLog.logDebug(
                                        "SmartChat:ProviderUtil",
                                        "deleteGroupEventFromDB msgIdToDelete: "
                                                + saveMsg);
                            }
                            DebugLog.logDebug("SmartChat:ProviderUtil",
                                    "deleteGroupEventFromDB: msgIdsWhere String :"
                                            + msgIdsWhere);
                            int rowDeletedNativeMsg = context.getContentResolver().delete(
                                    Uri.parse("content://sms"), msgIdsWhere.toString(),
                                    msgIdsToDeleteInNativeDb);
                            DebugLog.logDebug("SmartChat:ProviderUtil",
                                    "deleteGroupEventFromDB rowDeletedNativeMsg: "
                                            + rowDeletedNativeMsg);
                        }
                    }
                } finally {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                    if (mappedMessgaeIdCursor != null) {
                        mappedMessgaeIdCursor.close();
                    }
                }

                DebugLog.logDebug("SmartChat:ProviderUtil", "eventId : " + eventId);
                // The local SMS row is deleted last, after the native and mapped copies. A locked
                // entry is kept together with all its copies.
                if (!isLocked) {
                    context.getContentResolver().delete(SmsContract.CONTENT_URI, "_id = ?", new String[]{eventId
                            + ""});
                }
                break;
            }

            // Only the native MMS row with the id taken from pdu_id is deleted. Message id
            // mappings are not checked for MMS.
            case 3: {// delete mms
                // query for messageId
                Cursor mmsCursor = context.getContentResolver().query(MmsContract.CONTENT_URI, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                try {
                    if (mmsCursor != null && mmsCursor.getCount() > 0) {
                        mmsCursor.moveToFirst();
                        String mesageId = mmsCursor.getString(mmsCursor.getColumnIndex("pdu_id"));
                        DebugLog.logDebug("SmartChat:ProviderUtil", "mesageId : " + mesageId);
                        // check if entry is locked if it is locked then dont
                        // delete it
                        int lockStatus = mmsCursor.getInt(mmsCursor.getColumnIndex("locked"));
                        isLocked = (lockStatus == 0) ? false : true;
                        DebugLog.logDebug("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                        if (isLocked) {
                            // dont delete it
                        } else {
                            // Delete the group delivery status entries
                            context.getContentResolver().delete(GroupDeliveryStatusContract.CONTENT_URI,
                                    "message_id = ?",
                                    new String[]{mesageId + ""});

                            // now delete the message from the native mms table
                            Uri mmsURIForDeletion = Uri.parse("content://mms");
                            // Long.parseLong throws if pdu_id is null or not numeric. The
                            // exception leaves the method after the finally block closes the
                            // cursor, so neither the local MMS row nor the group is touched.
                            Uri uri = ContentUris.withAppendedId(mmsURIForDeletion, Long.parseLong(mesageId));
                            context.getContentResolver().delete(uri, null, null);
                        }
                    }
                } finally {
                    if (mmsCursor != null) {
                        mmsCursor.close();
                    }
                }

                DebugLog.logDebug("SmartChat:ProviderUtil", "eventId : " + eventId);
                if (!isLocked) {
                    context.getContentResolver().delete(MmsContract.CONTENT_URI, "_id = ?", new String[]{eventId
                            + ""});
                }
                break;
            }

            case 4: {

                // query for messageId
                Cursor chatCursor = context.getContentResolver().query(ChatContract.CONTENT_URI, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                try {

                    if (chatCursor != null && chatCursor.getCount() > 0) {
                        chatCursor.moveToFirst();
                        String mesageId = chatCursor.getString(chatCursor.getColumnIndex("message_id"));
                        DebugLog.logDebug("SmartChat:ProviderUtil", "mesageId : " + mesageId);
                        // check if entry is locked if it is locked then dont
                        // delete it
                        int lockStatus = chatCursor.getInt(chatCursor.getColumnIndex("locked"));
                        isLocked = (lockStatus == 0) ? false : true;
                        DebugLog.logDebug("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                        // For chat events only the delivery status and the local row are removed.
                        // Nothing is deleted from a native table.
                        if (isLocked) {
                            // dont delete it
                        } else {
                            // Delete the group delivery status entries
                            context.getContentResolver().delete(GroupDeliveryStatusContract.CONTENT_URI,
                                    "message_id = ?",
                                    new String[]{mesageId + ""});

                        }
                    }
                } finally {
                    if (chatCursor != null) {
                        chatCursor.close();
                    }
                }

                if (!isLocked) {
                    context.getContentResolver()
                            .delete(ChatContract.CONTENT_URI, "_id = ?", new String[]{eventId + ""});
                }
                break;
            }

            case 7: {

                // query for messageId
                Cursor chatCursor = context.getContentResolver().query(LongChatContract.CONTENT_URI, null,
                        "_id = ?", new String[]{eventId + ""}, null);
                try {

                    if (chatCursor != null && chatCursor.getCount() > 0) {
                        chatCursor.moveToFirst();
                        String mesageId = chatCursor.getString(chatCursor.getColumnIndex("message_id"));
                        DebugLog.logDebug("SmartChat:ProviderUtil", "mesageId : " + mesageId);
                        // check if entry is locked if it is locked then dont
                        // delete it
                        int lockStatus = chatCursor.getInt(chatCursor.getColumnIndex("locked"));
                        isLocked = (lockStatus == 0) ? false : true;
                        DebugLog.logDebug("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                        // Long-chat events are handled like chat events but against the long-chat
                        // table.
                        if (isLocked) {
                            // dont delete it
                        } else {
                            // Delete the group delivery status entries
                            context.getContentResolver().delete(GroupDeliveryStatusContract.CONTENT_URI,
                                    "message_id = ?",
                                    new String[]{mesageId + ""});

                        }
                    }
                } finally {
                    if (chatCursor != null) {
                        chatCursor.close();
                    }
                }

                if (!isLocked) {
                    context.getContentResolver().delete(LongChatContract.CONTENT_URI, "_id = ?", new String[]{eventId
                            + ""});
                }

                break;
            }
            default:
                break;
        }

        // isLocked stays false when the event row is missing or the category matches no case. The
        // group check and the conversation update still run then, and a conversation event is
        // returned.
        if (!isLocked) {
            // if both count are zero then delete the group info and group members
            int smsGroupCount = 0;
            int mMsGroupCount = 0;
            Cursor mmsGroupCursor = context.getContentResolver().query(MmsContract.CONTENT_URI, null,
                    "group_id = ?", new String[]{groupId + ""}, null);
            try {
                if (mmsGroupCursor != null) {
                    mMsGroupCount = mmsGroupCursor.getCount();
                    DebugLog.logDebug("SmartChat:ProviderUtil", "mMsGroupCount : " + mMsGroupCount);
                }
            } finally {
                if (mmsGroupCursor != null) {
                    mmsGroupCursor.close();
                }
            }

            Cursor smsGroupCursor = context.getContentResolver().query(SmsContract.CONTENT_URI, null,
                    "group_id = ?", new String[]{groupId + ""}, null);
            try {
                if (smsGroupCursor != null) {
                    smsGroupCount = smsGroupCursor.getCount();
                    DebugLog.logDebug("SmartChat:ProviderUtil", "smsGroupCount : " + smsGroupCount);
                }
            } finally {
                if (smsGroupCursor != null) {
                    smsGroupCursor.close();
                }
            }

            // Only the SMS and MMS tables are counted. Chat and long-chat rows still carrying this
            // group_id do not keep the group info or its members.
            if (mMsGroupCount == 0 && smsGroupCount == 0) {
                DebugLog.logDebug("SmartChat:ProviderUtil",
                        "deleting group info and group members table: mMsGroupCount: "
                                + mMsGroupCount + " smsGroupCount: " + smsGroupCount);
                context.getContentResolver().delete(GroupInfoContract.CONTENT_URI, "_id = ?",
                        new String[]{groupId + ""});
                context.getContentResolver().delete(GroupMembersContract.CONTENT_URI, "group_id = ?",
                        new String[]{groupId + ""});
            }
            // Runs after the deletes and the group cleanup, so the result reflects the group
            // without the removed event.
            ConversationEvent deletedEvent = updateConversationForGroup(context, groupId);
            return deletedEvent;

        } else {
            return null;
        }

    }

    /**
     * Returns the tracker entry for the given category, action and label since midnight
     *
     * @param context
     * @param category
     * @param action
     * @param label
     * @return the tracker entry or null
     */
    public static RecordInfo getTodaysTracker(Context context, String category, String action, String label) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getTodaysTracker()");
        // The lower bound is the midnight timestamp from AnalyticsManager, so only entries since
        // that moment can match.
        Calendar midnightCal = AnalyticsManager.getMidnightCalendar();
        long midnightTs = midnightCal.getTimeInMillis();
        return getTrackerByCategoryActionLabel(context, category, action, label, midnightTs);
    }

    private static RecordInfo getTrackerByCategoryActionLabel(Context context, String category, String action, String label, long timestamp) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getTrackerByCatActLblGETm()");
        RecordInfo result = null;
        // The arguments go in the order category, action, label, timestamp, and they must match
        // the placeholders of eventSinceSelection. Only the first row returned is used, and null
        // means no match.
        Cursor c = context.getContentResolver().query(TrackerContract.CONTENT_URI,
                null, TrackerContract.eventSinceSelection, new String[]{category, action, label, timestamp + ""}, null);
        try {
            if (c != null && c.moveToFirst()) {
                result = trackerFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Reads one tracker row at the cursor's current position into a RecordInfo. The caller
     * positions the cursor and closes it.
     */
    private static RecordInfo trackerFromCursor(Cursor c) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter trackerFromCursor()");
        RecordInfo result = new RecordInfo();
        result.status = c.getInt(c.getColumnIndex("_id"));
        result.title = c.getString(c.getColumnIndex("category"));
        result.subtitle = c.getString(c.getColumnIndex("action"));
        result.summary = c.getString(c.getColumnIndex("label"));
        result.rate = c.getDouble(c.getColumnIndex("value1"));
        result.label = c.getString(c.getColumnIndex("value1_units"));
        result.scale = c.getDouble(c.getColumnIndex("value2"));
        result.tag = c.getString(c.getColumnIndex("value2_units"));
        result.createdAt = c.getLong(c.getColumnIndex("start_tm"));
        result.updatedAt = c.getLong(c.getColumnIndex("end_tm"));
        // last_update_tm is stored in startTime and posted_tm in endTime. The start_tm and end_tm
        // values go to createdAt and updatedAt.
        result.startTime = c.getLong(c.getColumnIndex("last_update_tm"));
        result.endTime = c.getLong(c.getColumnIndex("posted_tm"));

        return result;
    }

    /**
     * This method is used for getting the default number of a contact
     *
     * @param context Context object
     * @param contactId contact_id
     * @return default number
     */
    public static String getDefaultNumberForContact(Context context, int contactId) {
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getDefaultgNumberForContact contactId: " + contactId);

        String defaultNumber = null;

        Cursor addressCursor = null;

        try {
            addressCursor = context.getContentResolver().query(SmartChatContract.AddressContract.CONTENT_URI, null,
                    "contact_id = ?", new String[]{contactId + ""}, null);

            if (addressCursor != null && addressCursor.getCount() > 0) {

                DebugLog.logDebug("SmartChat:ProviderUtil", "addressCursor.getCount() : " + addressCursor.getCount());
                // Every address of the contact is checked, and each user row found overwrites the
                // previous one. So the number belongs to the last address, in cursor order, that
                // has a user entry. It is null when the contact has no address or none of them has
                // a user row.
                while (addressCursor.moveToNext()) {
                    Cursor userCursor = null;
                    int addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
                    DebugLog.logDebug("SmartChat:ProviderUtil", "addressId : " + addressId);
                    try {
                        userCursor = context.getContentResolver().query(UserInfoContract.CONTENT_URI, null,
                                "address_id = ? ", new String[]{addressId + ""}, null);
                        if (userCursor != null && userCursor.getCount() > 0) {
                            // Only the first user row for an address is read.
                            if (userCursor.moveToNext()) {
                                defaultNumber = userCursor.getString(userCursor
                                        .getColumnIndex("number"));
                            }
                        }
                    } finally {
                        if (userCursor != null) {
                            userCursor.close();
                        }
                    }
                }
            }
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }

        return defaultNumber;
    }

    /**
     * This method is used for getting the number of an event from its conversation detail
     *
     * @param context Context object
     * @param smartChatEventId as event_id
     * @param eventType as event_type
     * @return event number
     */
    public static String getNumberByEventId(Context context, int smartChatEventId, int eventType) {

        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getNumberByEventId smartChatEventId: " + smartChatEventId
                + " conversationDetailType : " + eventType);

        String number = null;
        Cursor cdCursor = context.getContentResolver().query(ConversationDetailContract.CONTENT_URI, null,
                "event_id = ? AND event_type = ?",
                new String[]{smartChatEventId + "", eventType + ""}, null);
        try {

            // Only the first matching conversation detail row is used. Any further rows for the
            // same event id and type are ignored.
            if (cdCursor != null && cdCursor.getCount() > 0) {
                int cdCount = cdCursor.getCount();
                boolean moveNext = cdCursor.moveToNext();
                int userId = cdCursor.getInt(cdCursor.getColumnIndex("user_id"));
                DebugLog.logDebug("SmartChat:ProviderUtil", "userId=" + userId + " moveNext=" + moveNext + " cdCount="
                        + cdCount);

                Cursor userCursor = context.getContentResolver().query(UserInfoContract.CONTENT_URI, null,
                        "_id = ?", new String[]{userId + ""}, null);
                try {

                    if (userCursor != null && userCursor.getCount() > 0) {
                        userCursor.moveToNext();
                        // The number comes from the "e164_number" column. It is null when no
                        // detail row or no user row is found.
                        number = userCursor.getString(userCursor.getColumnIndex("e164_number"));
                    }

                } finally {
                    if (userCursor != null) {
                        userCursor.close();
                    }
                }
            }
        } finally {
            if (cdCursor != null) {
                cdCursor.close();
            }
        }

        DebugLog.logDebug("SmartChat:ProviderUtil", "Exit getNumberByEventId number: " + number);

        return number;
    }

    public static String normalizePhoneNumber(String rawNumber) {
        String normalizedNumber = null;

        // A null input returns null instead of throwing.
        if (rawNumber == null) {
            DebugLog.logInfo("SmartChat:ProviderUtil", "phoneNumber == null");
            normalizedNumber = null;
        } else {
            // Strips only dashes, spaces and parentheses. Other characters such as '+' or '.' are
            // kept. For example, "(555) 123-4567" becomes "5551234567", and "+1 555-0100" becomes
            // "+15550100".
            normalizedNumber = rawNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
        }

        return normalizedNumber;

    }

    /**
     * This method is used to get Recent conversation for all type of conversations
     *
     * @return recent conversations as ContactItem in a ArrayList
     */
    public static ArrayList<ContactItem> getRecentConversations() {

        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getRecentConversations");

        // Each call goes through Engine.initMediaStack() before reaching the messaging service.
        return Engine.initMediaStack().getMessagingService().getRecentConversations();
    }

    /**
     * This method is used to get Conversation details for the threadId
     *
     * @param contactId
     * @param number
     * @param threadId
     * @return the conversation details
     */
    public static ArrayList<ContactDetails> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getConversationDetail : contactId : " + contactId
                + " number : "
                + number + " threadId : " + threadId);
        return Engine.initMediaStack().getMessagingService().getConversationDetail(contactId, number, threadId);
    }

    /**
     * This method is used to get Group Conversation details for the threadId
     *
     * @param groupId
     * @param number
     * @param threadId
     * @return the conversation details
     */
    public static ArrayList<ContactDetails> getGroupConversationDetail(int groupId, ArrayList<NgnPhoneNumber> number,
                                                                       int threadId) {
        // number.size() throws if number is null. groupId is only logged and is not passed on; the
        // lookup uses the numbers and the threadId.
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getGroupConversationDetail : groupId : " + groupId
                + " number.size() : "
                + number.size() + " threadId : " + threadId);

        DebugLog.logInfo("SmartChat:ProviderUtil", "Kit-Kat and Above read group conversation detail from Native DB");
        return Engine.initMediaStack().getMessagingService().getGroupConversationDetail(number, threadId);
    }

    /**
     * This method returns list of trackers between provided times
     *
     * @param context
     * @param ts1
     * @param ts2
     * @return the trackers found
     */
    public static List<RecordInfo> getTrackerBetweenTimes(Context context, long ts1, long ts2) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getTrackerBetweenTimes()");
        List<RecordInfo> result = new ArrayList<RecordInfo>();
        // ts1 and ts2 fill the two placeholders of postedRangeSelection in that order.
        Cursor c = context.getContentResolver().query(TrackerContract.CONTENT_URI, null,
                TrackerContract.postedRangeSelection,
                new String[]{ts1 + "", ts2 + ""}, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    result.add(trackerFromCursor(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:ProviderUtil", "Exception: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
}
