package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.ngn.events.MessageMode;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.debug.DebugLog;
import java.util.HashSet;
import java.util.List;

public final class ProviderUtil {

    private static final String LOG_TAG = "SmartChat:ProviderUtil";
    public static int counter = 0;

    /**
     * Holds three values returned together. The fields are package-private and mutable.
     */
    static final class EventFlags{


        EventFlags(boolean _enabled, boolean _changed, int _count){
            enabled = _enabled;
            changed = _changed;
            count = _count;
        }


        boolean enabled;
        boolean changed;
        int count;
    }


    public static void insertVoiceChat(Context context, NgnEventVoiceChat voiceChatModel, boolean isVisibleCdv){
        DebugLog.logDebug(LOG_TAG, "Enter insertVoiceChatEventToDB number: "
            + voiceChatModel.number);

        int lastVoiceChatId = -1;

        // "%23" is turned back into "#" before normalizing, so the normalizer, both CDV checks and
        // the stored row all see the decoded number.
        voiceChatModel.number = voiceChatModel.number.replace("%23", "#");

        /* Normalize number */
        voiceChatModel.number = normalizePhoneNumber(voiceChatModel.number);

        // Both CDV checks run on the normalized number. Moving them above normalization would test
        // a different string.
        boolean isCDVNumber = AppUtils.isActiveCdvNumber(voiceChatModel.number);
        boolean isVisibleNumber = AppUtils.isNumberFromVisibleCdv(voiceChatModel.number);

        // a call of type 3 stays unread unless the number comes from the visible CDV
        if (voiceChatModel.callType == 3 && !isVisibleNumber) {
            voiceChatModel.read = 0;
        } else {
            voiceChatModel.read = 1;
        }

        DebugLog.logInfo(LOG_TAG, "Enter insertVoiceChatEvent");

        ContentValues values = new ContentValues();
        values.put("number",                 voiceChatModel.number);
        values.put("call_start_timestamp",   voiceChatModel.callStartTimestamp);
        values.put("call_duration",          voiceChatModel.callDuration);
        values.put("call_type",              voiceChatModel.callType);
        values.put("read",                   voiceChatModel.read);
        values.put("call_category",          voiceChatModel.callCategory);

        Uri uri = context.getContentResolver().insert(SmartChatContract.VoiceChat.CONTENT_URI, values);
        // The new row id is taken from the last path segment of the returned Uri. It is then used
        // as the event id for the conversation entry and for every broadcast below. A null Uri or
        // a non-numeric segment throws here, so nothing after the insert runs.
        lastVoiceChatId = Integer.parseInt(uri.getLastPathSegment());

        // Without isVisibleCdv, no conversation event is written and only the broadcast can
        // follow. In both branches a broadcast goes out only for a CDV number with category 1 or
        // 2, and other categories stay silent.
        if (!isVisibleCdv) {
            if (isCDVNumber) {
                if (voiceChatModel.callCategory == 1) {
                    // Category 1 is broadcast as 5 and category 2 as 8, the same values the other
                    // branch stores in eventMessage_Id.
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 5, MessageMode.DbAction.INSERT);
                } else if (voiceChatModel.callCategory == 2) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 8, MessageMode.DbAction.INSERT);
                }
            }
        } else {

            ConversationEvent conversationEventModel = new ConversationEvent();
            // Title and direction start from callType: 2 gives "Sent a call" with direction 1, and
            // anything else gives "Received a call" with direction 2. Types 3 to 5 then set their
            // own direction and copy themselves into eventType, and every other type becomes event
            // type 2. For example, callType 2 gives direction 1 and eventType 2, and callType 3
            // gives direction 2 and eventType 3.
            String title = voiceChatModel.callType == 2 ? "Sent a call" : "Received a call";
            conversationEventModel.eventDirection = voiceChatModel.callType == 2 ? 1 : 2;
            int eventType;

            if (voiceChatModel.callType == 3) {
                conversationEventModel.eventDirection = 2;
                eventType = 3;
            } else if (voiceChatModel.callType == 4) {
                eventType = 4;
                conversationEventModel.eventDirection = 1;
            } else if (voiceChatModel.callType == 5) {
                conversationEventModel.eventDirection = 2;
                eventType = 5;
            } else {
                eventType = 2;
            }
            conversationEventModel.eventType = eventType;

            // For categories other than 1 or 2, eventMessage_Id is not set here.
            if (voiceChatModel.callCategory == 1) {
                conversationEventModel.eventMessage_Id = 5;
            } else if (voiceChatModel.callCategory == 2) {
                conversationEventModel.eventMessage_Id = 8;
            }

            conversationEventModel.eventTimeStamp = voiceChatModel.callStartTimestamp;
            conversationEventModel.eventMessage = title;
            DebugLog.logDebug(LOG_TAG, "event.eventType : " + conversationEventModel.eventType
                    + " event.eventDirection : "
                + conversationEventModel.eventDirection);

            // The conversation event carries the voice-chat row id as its event id, so later
            // lookups through conversation_detail reach this row.
            insertConversationEventToDB(context, lastVoiceChatId, voiceChatModel.number, conversationEventModel);

            if (isCDVNumber) {
                if (voiceChatModel.callCategory == 1) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 5, MessageMode.DbAction.INSERT);
                } else if (voiceChatModel.callCategory == 2) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 8, MessageMode.DbAction.INSERT);
                }

            }

            int readStatus = voiceChatModel.read;
        }
    }



    /**
     * Maps ContactItem fields onto conversation_detail: sourceId becomes conversation_id, dataId
     * becomes event_id, groupId becomes event_type and lastContacted becomes timestamp. The
     * caller's id is stored as user_id.
     */
    private static void insertConversationDetail(Context context, ContactItem _contactItem, int lastInsertedUri) {
        DebugLog.logDebug(LOG_TAG, "Enter insertConversationDetail userId: " + lastInsertedUri);
        ContentValues values = new ContentValues();
        values.put("conversation_id",   _contactItem.sourceId);
        values.put("event_id",          _contactItem.dataId);
        values.put("event_type",        _contactItem.groupId);
        values.put("user_id",           lastInsertedUri);
        values.put("timestamp",         _contactItem.lastContacted);
        context.getContentResolver().insert(SmartChatContract.ConversationDetail.CONTENT_URI, values);
    }

    /**
     * Resolves an address from contactId when it is positive, otherwise from the E.164 form of the
     * number. It then finds that address's conversation and marks read every event of each type
     * the conversation holds. Nothing is updated unless an address id above 0 is found.
     */
    public static void markAllAsRead(Context context, String number, int contactId) {
        DebugLog.logDebug(LOG_TAG, "Enter markAllAsRead number: " + number + " contactId: " + contactId);
        int addressId = 0;

        int conversationId = 0;

        List<Integer> eventType = null;
        NgnPhoneNumber remoteParty = new NgnPhoneNumber(number);
        String finalNumber = remoteParty.getNumber();


        // get the address_id using the number
        if (contactId > 0) {
            DebugLog.logDebug(LOG_TAG, "Enter getAddressIdForContact : " + contactId);
            addressId = getAddressIdForContact(context, null, contactId);
        } else if (finalNumber != null) {
            String e164Number = new NgnPhoneNumber(finalNumber).getOrComputeE164Number();
            HashSet<Integer> addressIds = getAddressIdsForNumber(context, e164Number);
            // just use one id, losing the others, as the addresses have the same
            // userInfo
            for (int value : addressIds) {
                // This loop keeps whichever id the set yields last. HashSet order is unspecified,
                // so which address wins is not fixed. An empty set leaves addressId at 0, and
                // nothing is marked read.
                addressId = value;
            }
        }

        if (addressId > 0) {
            conversationId = getConversationIdForAddress(context, addressId);
            DebugLog.logDebug(LOG_TAG, "conversationId: " + conversationId);
            eventType = getEventTypesForConversation(context, conversationId);
            if (eventType.size() > 0) {
                String eventTypeStr;
                String conversationIdStr = "" + conversationId;
                for (int i : eventType) {
                    ContentValues values = new ContentValues();
                    eventTypeStr = "" + i;
                    // Event types map to tables as follows: 1 and 10 to Sms, 2 and 8 to Call, 3 to
                    // Mms, 4 to ChatMessage, 5 to VoiceChat and 7 to LongChat. Any other type is
                    // skipped. The subquery limits each update to event ids that
                    // conversation_detail lists for this type and conversation. Where a literal
                    // type string is passed, it equals eventTypeStr for that case.
                    switch (i) {
                        case 1:
                        case 10:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.Sms.CONTENT_URI,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { eventTypeStr, conversationIdStr } );
                            // SMS, call and MMS rows also get the matching helper call after the
                            // table update. Chat, voice chat and long chat get the table update
                            // only.
                            markSmsAsRead(context, conversationId, i);
                            break;
                        case 2:
                        case 8:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.Call.CONTENT_URI,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { eventTypeStr, conversationIdStr } );
                            markNativeCallAsRead(context, conversationId, i);
                            break;
                        case 3:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.Mms.CONTENT_URI,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { "3", conversationIdStr } );
                            markConversationMmsRead(context, conversationId);
                            break;
                        case 4:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.ChatMessage.CONTENT_URI,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { "4", conversationIdStr } );
                            break;
                        case 5:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.VoiceChat.CONTENT_URI,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { eventTypeStr, conversationIdStr } );
                            break;
                        case 7:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.LongChat.CONTENT_URI,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { "7", conversationIdStr } );
                            break;
                        default:
                            break;
                    }
                }
            } else {
                DebugLog.logDebug(LOG_TAG, "No events found for address");
            }
        } else {
            DebugLog.logInfo(LOG_TAG, "address id is <=0");
        }
    }

    /**
     * A status of 1 is written only after reading the current status by message_id. Any other
     * status is written without that check.
     */
    public static void updateChatMessageStatus(Context context, String messageId, int chatStatus,
                                               int retryCnt) {
        DebugLog.logDebug(LOG_TAG, "Enter updateChatMessageStatus messageId: " + messageId
                + " and chatStatus : " + chatStatus + " and retryCnt : " + retryCnt);

        int totalRows = -1;
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        if (1 == chatStatus) {
            cursor =
                    context.getContentResolver().query(SmartChatContract.ChatMessage.CONTENT_URI,
                            new String[] { "status" }, "message_id = ?",
                            new String[] { "" + messageId }, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int chatMsgStatus =
                                cursor.getInt(cursor.getColumnIndex("status"));
                        // delivered (4) or displayed (5) messages keep their status
                        if (4 == chatMsgStatus
                                || 5 == chatMsgStatus) {
                            DebugLog.logInfo(LOG_TAG, "Chat status is Delivered or Displayed");
                            return;
                        } else {
                            values.put("status", chatStatus);
                            values.put("retrycnt", retryCnt);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            values.put("status", chatStatus);
            values.put("retrycnt", retryCnt);
        }
        // The update matches message_id together with chat_type 1, while the status lookup above
        // matches message_id alone.
        totalRows =
                context.getContentResolver().update(SmartChatContract.ChatMessage.CONTENT_URI, values,
                        "message_id = ? AND chat_type = ?",
                        new String[] { messageId, "1" });

        if (totalRows > 0) {
            // The broadcast fires only when getChatMessageInfo reports a change. eventFlags.count
            // is passed as the fourth argument, with type 4.
            EventFlags eventFlags = getChatMessageInfo(context, messageId, false);
            if (eventFlags.changed) {
                sendDBUpdateBroadcast(false, true, eventFlags.enabled, eventFlags.count, 4, MessageMode.DbAction.UPDATE);
            }
        } else {
            DebugLog.logDebug(LOG_TAG, "no Chat Message ROW in DB matches for messageId : "
                    + messageId);
        }

        DebugLog.logInfo(LOG_TAG, "Exit updateChatMessageStatus");
    }

    /**
     * For every UserInfo row under any address of the contact, this sets the chosen flag to 1
     * where the number equals num exactly and to 0 everywhere else. Only one of the two flags is
     * touched per call, and the other keeps its value. A null num changes nothing.
     */
    public static void updateDefaultNumberForContact(Context context, String num, int contactId,
                                                     boolean isDefaultMessagingNumber) {

        DebugLog.logDebug(LOG_TAG, "Enter updateDefaultNumberForContact number:" + num
                + " & contactId: " + contactId + " isDefaultMessagingNumber : "
                + isDefaultMessagingNumber);

        if (num != null) {
            Cursor addressCursor = null;
            Cursor userInfoCursor = null;
            try {
                addressCursor = context.getContentResolver().query(SmartChatContract.Address.CONTENT_URI,
                        null, "contact_id = ?", new String[] { "" + contactId }, null);

                if (addressCursor != null && addressCursor.getCount() > 0) {
                    DebugLog.logDebug(LOG_TAG, "addressCursor.getCount() : " + addressCursor.getCount());
                    while (addressCursor.moveToNext()) {
                        // GOT ALL THE ADDRESSES FOR THE CONTACT
                        int addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
                        DebugLog.logDebug(LOG_TAG, "addressId : " + addressId);
                        // The inner finally closes userInfoCursor after each address, so at most
                        // one user-info cursor is open at a time.
                        try {
                            userInfoCursor =
                                    context.getContentResolver().query(SmartChatContract.UserInfo.CONTENT_URI, null, "address_id = ? ",
                                            new String[] { "" + addressId }, null);
                            if (userInfoCursor != null && userInfoCursor.getCount() > 0) {
                                DebugLog.logDebug(LOG_TAG, "userInfoCursor.getCount() : " + userInfoCursor.getCount());
                                while (userInfoCursor.moveToNext()) {
                                    // GOT ALL THE NUMBERS FOR THE ADDRESS
                                    String tempnum =
                                            userInfoCursor.getString(userInfoCursor.getColumnIndex("number"));
                                    DebugLog.logDebug(LOG_TAG, "tempnum :" + tempnum);
                                    int userInfoId =
                                            userInfoCursor.getInt(userInfoCursor.getColumnIndex("_id"));
                                    ContentValues values = new ContentValues();
                                    // Matching is plain string equality with no normalization, so
                                    // a differently formatted copy of the same number is cleared
                                    // rather than set.
                                    if (tempnum.equals(num)) {
                                        if (isDefaultMessagingNumber) {
                                            values.put("is_default_msg_num", 1);
                                        } else {
                                            DebugLog.logDebug(LOG_TAG,
                                                    "UserInfo.IS_DEFAULT_CALL_NUMBER, 1");
                                            values.put("is_default_call_num", 1);
                                        }
                                        context.getContentResolver().update(
                                                SmartChatContract.UserInfo.CONTENT_URI, values,
                                                "_id = ?", new String[] { "" + userInfoId });
                                    } else {
                                        if (isDefaultMessagingNumber) {
                                            values.put("is_default_msg_num", 0);
                                        } else {
                                            DebugLog.logDebug(LOG_TAG,
                                                    "UserInfo.IS_DEFAULT_CALL_NUMBER, 0");
                                            values.put("is_default_call_num", 0);
                                        }
                                        context.getContentResolver().update(
                                                SmartChatContract.UserInfo.CONTENT_URI, values,
                                                "_id = ?", new String[] { "" + userInfoId });
                                    }
                                }
                            }
                        } finally {
                            if (userInfoCursor != null) {
                                userInfoCursor.close();
                            }
                        }
                    }
                }
            } finally {
                if (addressCursor != null) {
                    addressCursor.close();
                }
            }
        }
    }

    /**
     * The same member lookup and update run four times, using the chat, long-chat, MMS and SMS
     * selections. Each lookup that finds a member sets delivery_status to 1 for that member and
     * messageId, then broadcasts, so one call can broadcast up to four times. Only the first
     * member row of each lookup is used.
     */
    public static void updateGroupDeliveryMessageStatus(Context context, String messageId,
                                                        String member) {
        DebugLog.logDebug(LOG_TAG, "Enter updateGroupDeliveryMessageStatus messageId : "
                + messageId + " and fromUri : " + member);
        Cursor cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(SmartChatContract.GroupMembers.CONTENT_URI,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatus.chatSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatus.CONTENT_URI, values,
                                "member_id = ? AND message_id = ?",
                                new String[] { "" + memberId, "" + messageId });
                if (row > 0) {
                    sendGroupDeliveryStatusBroadcast(messageId);
                } else {
                    DebugLog.logWarn(LOG_TAG, "no member id ROW in DB matches for chat messageId : "
                            + messageId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The variable is reused, and resetting it to null first means the finally block cannot
        // close the previous, already closed cursor again if this query throws.
        cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(SmartChatContract.GroupMembers.CONTENT_URI,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatus.longChatSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatus.CONTENT_URI, values,
                                "member_id = ? AND message_id = ?",
                                new String[] { "" + memberId, "" + messageId });
                if (row > 0) {
                    sendGroupDeliveryStatusBroadcast(messageId);
                } else {
                    DebugLog.logWarn(LOG_TAG,
                            "no member id ROW in DB matches for long chat messageId : "
                                    + messageId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(SmartChatContract.GroupMembers.CONTENT_URI,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatus.mmsSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatus.CONTENT_URI, values,
                                "member_id = ? AND message_id = ?",
                                new String[] { "" + memberId, "" + messageId });
                if (row > 0) {
                    sendGroupDeliveryStatusBroadcast(messageId);
                } else {
                    DebugLog.logWarn(LOG_TAG,
                            "no member id ROW in DB matches for long chat messageId : "
                                    + messageId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(SmartChatContract.GroupMembers.CONTENT_URI,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatus.smsSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatus.CONTENT_URI, values,
                                "member_id = ? AND message_id = ?",
                                new String[] { "" + memberId, "" + messageId });
                if (row > 0) {
                    sendGroupDeliveryStatusBroadcast(messageId);
                } else {
                    DebugLog.logWarn(LOG_TAG,
                            "no member id ROW in DB matches for long chat messageId : "
                                    + messageId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        DebugLog.logInfo(LOG_TAG, "Exit updateGroupDeliveryMessageStatus");
    }

    /**
     * Writes chatStatus into delivery_sent or displayed_sent, matching message_id alone with no
     * chat_type filter. No broadcast follows.
     */
    public static void updateChatNotificationStatus(Context context, String messageId,
                                                    boolean isDeliveredStatus, int chatStatus) {
        DebugLog.logDebug(LOG_TAG, "Enter updateChatNotificationStatus messageId : " + messageId
                + " and chatStatus: " + chatStatus + " isDeliveredStatus : " + isDeliveredStatus);

        ContentValues values = new ContentValues();
        int row = 0;

        if (isDeliveredStatus) {
            values.put("delivery_sent", chatStatus);
        } else {
            values.put("displayed_sent", chatStatus);
        }

        row =
                context.getContentResolver().update(SmartChatContract.ChatMessage.CONTENT_URI, values,
                        "message_id = ?", new String[] { messageId });
        if (row <= 0) {
            DebugLog.logDebug(LOG_TAG, "no Chat Message ROW in DB matches for messageId"
                    + messageId);
        }
        DebugLog.logInfo(LOG_TAG, "Exit updateChatNotificationStatus");
    }

    /**
     * One ContentValues is reused, and both keys are overwritten on every pass, so each insert
     * carries only the current member. An empty set inserts nothing. The set removes duplicates
     * among the arguments only, with no check against rows already stored.
     */
    public static void updateGroupMembers(Context context, HashSet<NgnPhoneNumber> members, int groupId) {
        DebugLog.logInfo(LOG_TAG, "Enter  updateGroupMembers:");
        ContentValues values = new ContentValues();
        for (NgnPhoneNumber uri : members) {
            values.put("group_id", groupId);
            values.put("number", uri.getNumber());
            context.getContentResolver().insert(SmartChatContract.GroupMembers.CONTENT_URI, values);
        }
    }

}
