package com.selnevan.ello.provider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ui.model.AttachmentInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the app's provider tables and the platform SMS and MMS providers. Every
 * cursor opened here is closed in a finally block, even when a read throws.
 */
public final class ProviderUtil {
    /**
     * Public holder pairing a contact id with its text. Neither field is checked or defaulted
     * beyond Java's 0 and null.
     */
    public static final class ContactInfo {
        public int contactId;
        public String text;
    }

    static final class EventFlags {
        int count;
        boolean enabled;
        boolean changed;

        /**
         * Takes its arguments as (enabled, changed, count), which is not the order the fields are
         * declared in, so callers must match this order.
         */
        EventFlags(boolean enabled, boolean changed, int count) {
            this.enabled = enabled;
            this.changed = changed;
            this.count = count;
        }
    }

    // Picks the newest event of the group across the chat, long chat, MMS and SMS tables.
    private static ConversationEvent getLastConversation(Context context, int groupId) {
        // Each table is read newest-first, and only its first row is compared. The strict
        // less-than means an equal timestamp keeps the earlier table's row, so ties go chat, then
        // long chat, then MMS, then SMS. If no table has a row, the event carries time 0, empty
        // text, eventType 0 and cat 0.
        DebugLog.logDebug("SmartChat:ProviderUtil",
                "Enter getLastConversationForGroup : " + groupId);
        ConversationEvent conversationEvent = new ConversationEvent();
        long latestTimeStamp;
        // Starting at 0 means a row whose timestamp is 0 or negative can never be picked.
        long presentMaxTime = 0;
        String chatText = "";
        int msgTypeChat = 0;
        int contentType = 0;
        int messageTypeforGroup = 0;

        Cursor latestChat = context.getContentResolver().query(
                ProviderContract.ChatContract.CONTENT_URI, null, "group_id = ?",
                new String[] {
                    "" + groupId
                }, "timestamp DESC");

        try {
            if (null != latestChat && latestChat.getCount() > 0) {
                // The query is sorted by timestamp DESC, so the first row is this table's newest
                // event.
                latestChat.moveToNext();
                latestTimeStamp = latestChat.getLong(latestChat
                        .getColumnIndex("timestamp"));

                if (presentMaxTime < latestTimeStamp) {
                    presentMaxTime = latestTimeStamp;
                    chatText = latestChat.getString(latestChat
                            .getColumnIndex("chat_text"));
                    // A chat_type of 1 maps to 1, and every other value maps to 2. The same
                    // mapping is used for every table below.
                    msgTypeChat = latestChat.getInt(latestChat
                            .getColumnIndex("chat_type")) == 1 ? 1
                            : 2;
                    // The category records the winning source: 4 for chat, 7 for long chat, 3 for
                    // MMS, and 1 or 10 for SMS.
                    messageTypeforGroup = 4;
                }

            }
        } finally {
            if (null != latestChat) {
                latestChat.close();
            }
        }

        latestChat = context.getContentResolver().query(ProviderContract.LongChatContract.CONTENT_URI,
                null, "group_id = ?", new String[] {
                    "" + groupId
                }, "timestamp DESC");

        try {
            if (null != latestChat && latestChat.getCount() > 0) {
                latestChat.moveToNext();
                latestTimeStamp = latestChat.getLong(latestChat
                        .getColumnIndex("timestamp"));

                if (presentMaxTime < latestTimeStamp) {
                    presentMaxTime = latestTimeStamp;
                    chatText = latestChat.getString(latestChat
                            .getColumnIndex("chat_text"));
                    msgTypeChat = latestChat.getInt(latestChat
                            .getColumnIndex("chat_type")) == 1
                            ? 1
                            : 2;
                    messageTypeforGroup = 7;
                    contentType = AttachmentInfo.getAttachmentType(latestChat.getString(latestChat
                            .getColumnIndex("content_type")));
                }

            }
        } finally {
            if (null != latestChat) {
                latestChat.close();
            }
        }

        latestChat = context.getContentResolver().query(ProviderContract.MmsContract.CONTENT_URI,
                null, "group_id = ?", new String[] {
                    "" + groupId
                }, "timestamp DESC");

        try {
            if (null != latestChat && latestChat.getCount() > 0) {
                latestChat.moveToNext();
                latestTimeStamp = latestChat.getLong(latestChat
                        .getColumnIndex("timestamp"));
                if (presentMaxTime < latestTimeStamp) {
                    presentMaxTime = latestTimeStamp;
                    chatText = latestChat.getString(latestChat
                            .getColumnIndex("mms_text"));
                    msgTypeChat = latestChat.getInt(latestChat
                            .getColumnIndex("mms_type")) == 1 ? 1
                            : 2;
                    messageTypeforGroup = 3;
                    contentType = AttachmentInfo.getAttachmentType(latestChat.getString(latestChat
                            .getColumnIndex("attachment_ct")));
                }

            }

        } finally {
            if (null != latestChat) {
                latestChat.close();
            }
        }

        latestChat = context.getContentResolver().query(ProviderContract.SmsContract.CONTENT_URI,
                null, "group_id = ?", new String[] {
                    "" + groupId
                }, "timestamp DESC");

        try {
            if (null != latestChat && latestChat.getCount() > 0) {
                latestChat.moveToNext();
                latestTimeStamp = latestChat.getLong(latestChat
                        .getColumnIndex("timestamp"));
                if (presentMaxTime < latestTimeStamp) {
                    presentMaxTime = latestTimeStamp;
                    chatText = latestChat.getString(latestChat
                            .getColumnIndex("sms_text"));
                    msgTypeChat = latestChat.getInt(latestChat
                            .getColumnIndex("sms_type")) == 1 ? 1
                            : 2;
                    // An sms_path of 2 gives category 10, and any other value gives 1.
                    messageTypeforGroup = (latestChat
                            .getInt(latestChat
                                    .getColumnIndex("sms_path")) == 2)
                                    ? 10
                                    : 1;
                }

            }

        } finally {
            if (null != latestChat) {
                latestChat.close();
            }
        }

        conversationEvent.attachCT = contentType;
        conversationEvent.eventType = msgTypeChat;
        // mType is always 1 for events built here.
        conversationEvent.mType = 1;
        conversationEvent.cat = messageTypeforGroup;
        conversationEvent.details = chatText;
        conversationEvent.ecTime = presentMaxTime;

        return conversationEvent;
    }

    /**
     * Returns the distinct event_type values in conversation_detail for the conversation. The list
     * is empty when the cursor is null or has no rows.
     */
    private static List<Integer> getEventTypesForConversation(Context context,
            int cId) {
        DebugLog.logDebug("SmartChat:ProviderUtil",
                "Enter getEventTypesForConversation conversationId: " + cId);

        Cursor conversationByContactCursor = null;
        List<Integer> eventTypeList = new ArrayList<Integer>();
        try {
            conversationByContactCursor = context.getContentResolver().query(
                    ProviderContract.ConversationDetailContract.CONTENT_URI,
                    new String[] {
                        "distinct event_type"
                    }, "conversation_id = ?", new String[] {
                        cId
                                + " "
                    }, null);

            if (null != conversationByContactCursor && conversationByContactCursor.getCount() > 0) {
                while (conversationByContactCursor.moveToNext()) {
                    eventTypeList.add(conversationByContactCursor.getInt(
                            conversationByContactCursor.getColumnIndex(
                                    "event_type")));
                }
            }
        } finally {
            if (null != conversationByContactCursor) {
                conversationByContactCursor.close();
            }
        }
        return eventTypeList;
    }

    /**
     * Marks as read, in the platform MMS provider, every MMS event (event_type 3) linked to the
     * conversation. The platform row is addressed by the app row's pdu_id, not by the app row's
     * own _id.
     */
    private static void markConversationMmsRead(Context context, int cId) {
        ContentValues update = new ContentValues();
        update.put("read", 1);
        Cursor mmsEventsToRead = context.getContentResolver().query(ProviderContract.MmsContract.CONTENT_URI, null,
                "_id in (select event_id from conversation_detail cd where cd.event_type = 3 and cd.conversation_id = ?)",
                new String[] {
                    cId + ""
                }, null);

        try {
            // The update runs only when at least one row was found, so the selection string is
            // never empty and cannot widen to unrelated rows.
            if (null != mmsEventsToRead && mmsEventsToRead.getCount() > 0) {
                StringBuffer mmsUpdateBuffer = new StringBuffer();
                while (mmsEventsToRead.moveToNext()) {
                    int pduRowId = mmsEventsToRead.getInt(mmsEventsToRead.getColumnIndex(
                            "pdu_id"));
                    if (mmsUpdateBuffer.length() > 0) {
                        mmsUpdateBuffer.append(" OR ");
                    }
                    // Joins the ids into one OR clause. For example, pdu ids 12 and 40 give "_id =
                    // 12 OR _id = 40".
                    mmsUpdateBuffer.append("_id = ").append(pduRowId);
                }
                context.getContentResolver().update(Uri.parse("content://mms"), update,
                        mmsUpdateBuffer.toString(), null);
            }
        } finally {
            if (mmsEventsToRead != null) {
                mmsEventsToRead.close();
            }
        }
    }

    /**
     * Deletes from the platform MMS provider each unlocked (locked = 0) MMS of the group, by
     * pdu_id. The app's own MMS rows are left in place by this method.
     */
    private static void eraseGroupHistoryMMSfromNative(Context context, int groupId) {

        Cursor groupMmsCursor = context.getContentResolver().query(
                ProviderContract.MmsContract.CONTENT_URI, null,
                "group_id = ? AND locked = ? ", new String[] {
                    "" + groupId, "0"
                },
                null);
        try {
            if (groupMmsCursor != null && groupMmsCursor.getCount() > 0) {
                DebugLog.logDebug("SmartChat:ProviderUtil",
                        "eraseGroupHistoryMMSfromNative mmsCursor.getCount(): "
                                + groupMmsCursor.getCount());
                String pduId;

                while (groupMmsCursor.moveToNext()) {
                    pduId = groupMmsCursor.getString(groupMmsCursor.getColumnIndex("pdu_id"));
                    // A pdu_id that does not parse as a long throws NumberFormatException, which
                    // ends the loop before the remaining rows are deleted.
                    Uri deletePduUri = ContentUris.withAppendedId(Uri.parse("content://mms"), Long.parseLong(pduId));
                    int pduRowDeleted = context.getContentResolver().delete(deletePduUri, null, null);
                    DebugLog.logDebug("SmartChat:ProviderUtil", "eraseGroupHistoryMMSfromNative pduRowDeleted: "
                            + pduRowDeleted);
                }
            }

        } finally {
            if (groupMmsCursor != null) {
                groupMmsCursor.close();
            }
        }

    }

    /**
     * For each unlocked SMS of the group, this deletes the platform message by message_id. It then
     * deletes every platform message listed against that id in the message-id mapping table, and
     * finally the mapping rows themselves.
     */
    private static void eraseGroupHistorySmsFromNative(Context context, int groupId) {
        Cursor deleteSmsCursor = context.getContentResolver().query(
                ProviderContract.SmsContract.CONTENT_URI, null,
                "group_id = ? AND locked = ? ", new String[] {
                    "" + groupId, "0"
                },
                null);
        try {
            if (deleteSmsCursor != null && deleteSmsCursor.getCount() > 0) {

                DebugLog.logDebug("SmartChat:ProviderUtil",
                        "eraseGroupHistorySMSfromNative smsCursor.getCount(): "
                                + deleteSmsCursor.getCount());
                Uri deleteUri;
                Cursor mappingCursor = null;
                String messageId;
                String mappedMesgId;
                int rowDeletedNativeParent;
                while (deleteSmsCursor.moveToNext()) {
                    messageId = deleteSmsCursor.getString(deleteSmsCursor.getColumnIndex(
                            "message_id"));

                    DebugLog.logDebug("SmartChat:ProviderUtil",
                            "eraseGroupHistorySMSfromNative mesageId: " + messageId);

                    deleteUri = ContentUris.withAppendedId(Uri.parse("content://sms"),
                            Long.parseLong(messageId));
                    rowDeletedNativeParent = context.getContentResolver().delete(deleteUri, null, null);
                    DebugLog.logDebug("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative rowDeletedNativeParent: "

                            + rowDeletedNativeParent);

                    try {
                        // This query goes through the application context from NgnAppInfo rather
                        // than the context passed in.
                        mappingCursor = NgnAppInfo.getAppContext().getContentResolver().query(
                                ProviderContract.MsgIdMappingContract.CONTENT_URI,
                                null,
                                "msg_id = ?",
                                new String[] {
                                    "" + messageId
                                }, null);
                        if (mappingCursor != null && mappingCursor.getCount() > 0) {
                            while (mappingCursor.moveToNext()) {
                                Uri deleteUriNative;
                                int rowDeletedNative;
                                mappedMesgId = mappingCursor.getString(mappingCursor.getColumnIndex(
                                        "map_messageid"));
                                DebugLog.logDebug("SmartChat:ProviderUtil",
                                        "eraseGroupHistorySMSfromNative mappedMsgId : " + mappedMesgId);

                                deleteUriNative = ContentUris.withAppendedId(
                                        Uri.parse("content://sms"),
                                        Long.parseLong(mappedMesgId));
                                rowDeletedNative = context.getContentResolver().delete(deleteUriNative,
                                        null, null);
                                int rowDeletedMappedMsg;
                                DebugLog.logDebug("SmartChat:ProviderUtil",
                                        "eraseGroupHistorySMSfromNative rowDeletedNative: " + rowDeletedNative);

                                // Removes every mapping row for this msg_id at once. The cursor
                                // already holds its rows, so the loop still visits each one, and
                                // later passes delete 0 rows.
                                rowDeletedMappedMsg = context.getContentResolver().delete(
                                        ProviderContract.MsgIdMappingContract.CONTENT_URI,
                                        "msg_id = ?",
                                        new String[] {
                                            "" + messageId
                                        });
                                DebugLog.logDebug("SmartChat:ProviderUtil",
                                        "eraseGroupHistorySMSfromNative rowDeletedMappedMsg: "

                                                + rowDeletedMappedMsg);

                            }

                        }
                    } finally {
                        if (mappingCursor != null) {
                            mappingCursor.close();
                            // Clearing the reference means that, if the next message's query
                            // throws, the finally block does not close the previous cursor a
                            // second time.
                            mappingCursor = null;
                        }
                    }

                }
            }
        } finally {
            if (deleteSmsCursor != null) {
                deleteSmsCursor.close();
            }
        }

    }

    /**
     * Gathers the ids of every unlocked event of the group from the chat, long chat, MMS and SMS
     * tables, then deletes the matching group delivery-status rows. MMS rows contribute their
     * pdu_id, so MMS delivery status is matched on pdu_id in the message_id column. The isDelGroup
     * value in the log is always false.
     */
    private static void deleteGroupMessageDeliveryStatus(Context context,
            int groupId) {
        DebugLog.logDebug("SmartChat:ProviderUtil",
                "Enter deleteGroupMessageDeliveryStatus for groupId : "
                        + groupId + " isDelGroup : "
                        + false);

        ArrayList<String> messageIdList = new ArrayList<String>();
        Cursor eventCursor = null;

        eventCursor = context.getContentResolver().query(
                ProviderContract.ChatContract.CONTENT_URI,
                new String[] {
                    "message_id"
                },
                "group_id = ? AND locked = ? ", new String[] {
                    "" + groupId, "0"
                },
                null);
        try {
            if (eventCursor != null && eventCursor.getCount() > 0) {
                while (eventCursor.moveToNext()) {
                    messageIdList.add(eventCursor.getString(eventCursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }

        // The previous cursor is closed by now, so the variable is free to hold the next query.
        eventCursor = null;
        eventCursor = context.getContentResolver().query(
                ProviderContract.LongChatContract.CONTENT_URI,
                new String[] {
                    "message_id"
                },
                "group_id = ? AND locked = ? ", new String[] {
                    "" + groupId, "0"
                },
                null);
        try {
            if (eventCursor != null && eventCursor.getCount() > 0) {
                while (eventCursor.moveToNext()) {
                    messageIdList.add(eventCursor.getString(eventCursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }

        eventCursor = null;
        eventCursor = context.getContentResolver().query(
                ProviderContract.MmsContract.CONTENT_URI,
                new String[] {
                    "pdu_id"
                },
                "group_id = ? AND locked = ? ", new String[] {
                    "" + groupId, "0"
                },
                null);
        try {
            if (eventCursor != null && eventCursor.getCount() > 0) {
                while (eventCursor.moveToNext()) {
                    messageIdList.add(eventCursor.getString(eventCursor
                            .getColumnIndex("pdu_id")));
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }

        eventCursor = null;
        eventCursor = context.getContentResolver().query(
                ProviderContract.SmsContract.CONTENT_URI,
                new String[] {
                    "message_id"
                },
                "group_id = ? AND locked = ? ", new String[] {
                    "" + groupId, "0"
                },
                null);
        try {
            if (eventCursor != null && eventCursor.getCount() > 0) {
                while (eventCursor.moveToNext()) {
                    messageIdList.add(eventCursor.getString(eventCursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }

        DebugLog.logInfo("SmartChat:ProviderUtil",
                "Events to be deleted with messageId's : ");

        // Runs one delete per collected id. An id found in more than one table is deleted again,
        // and the repeat removes 0 rows.
        for (String messageId : messageIdList) {
            DebugLog.logDebug("SmartChat:ProviderUtil", messageId);
            context.getContentResolver().delete(ProviderContract.GroupDeliveryStatusContract.CONTENT_URI,
                    "message_id = ?", new String[] {
                        "" + messageId
                    });
        }
    }
}
