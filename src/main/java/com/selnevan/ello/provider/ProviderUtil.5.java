package com.selnevan.ello.provider;

import static com.selnevan.ello.debug.DebugLog.logDebug;
import static com.selnevan.ello.debug.DebugLog.logInfo;
import static com.selnevan.ello.debug.DebugLog.logWarn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.NgnDataService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.config.DbUpdate.DbAction;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.broadcast.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

public final class ProviderUtil {

    private static final String LOG_TAG = "SmartChat:ProviderUtil";

    static final class EventFlags {
        boolean enabled;
        boolean changed;
        int count;

        EventFlags(boolean enabledFlag, boolean changeFlag, int occurrenceCount) {
            enabled = enabledFlag;
            changed = changeFlag;
            count = occurrenceCount;
        }
    }

    // Number of Wi-Fi missed calls counted for the missed call notification
    public static int counter = 0;

    public static void insertCallEvent(Context context, final NgnEventCall eventCall, String phoneNumber) {
        logDebug(LOG_TAG, "Enter insertCallEvent number : " + phoneNumber);
        // The hidden number is compared before normalizing, so it is stored as given. A null
        // phoneNumber throws here.
        if (!phoneNumber.equals(AppLibRegistry.appLib.getHiddenNumber()))
            phoneNumber = normalizePhoneNumber(phoneNumber);
        boolean notify = AppUtils.isActiveCdvNumber(eventCall.number);
        boolean markRead = AppUtils.isNumberFromVisibleCdv(eventCall.number);
        // Only an unread missed call (callType 3) from a conversation that is not visible stays
        // unread. Every other call is stored as read.
        if (eventCall.read == 0 && eventCall.callType == 3 && !markRead) {
            eventCall.read = 0;
        } else {
            eventCall.read = 1;
        }

        String msgMatch;

        logInfo(LOG_TAG, "Enter insertCallEvent");
        ContentValues insCallMap = new ContentValues();
        insCallMap.put("call_duration", Integer.valueOf(eventCall.duration));
        insCallMap.put("call_start_timestamp", Long.valueOf(eventCall.startTimestamp));
        insCallMap.put("call_type", Integer.valueOf(eventCall.callType));
        insCallMap.put("call_id", Integer.valueOf(eventCall.callId));
        insCallMap.put("read", Integer.valueOf(eventCall.read));
        NgnPhoneNumber number = new NgnPhoneNumber(eventCall.number);
        insCallMap.put("number", number.getNumber());
        // Any path other than 2 is stored as 1; for example, callPath 0 is stored as 1.
        if (eventCall.callPath == 2) {
            insCallMap.put("call_path", Integer.valueOf(eventCall.callPath));
        } else {
            insCallMap.put("call_path", Integer.valueOf(1));
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = insCallMap;

        // The new row id is the last path segment of the returned URI. A null URI or a non-numeric
        // segment throws here, before the notification and conversation event.
        int callId = Integer.parseInt(
                resolver.insert(ProviderContract.CallContract.CONTENT_URI, values).getLastPathSegment());
        // Only Wi-Fi (path 2) missed calls count. The first one shows the caller's number. Later
        // ones pass null because the notification then covers several callers; for example, the
        // second missed Wi-Fi call makes counter 2 and passes null. Nothing in this class resets
        // counter.
        if (eventCall.callPath == 2 && eventCall.callType == 3) {
            logInfo(LOG_TAG, "eventCall.callId : " + eventCall.callId);
            counter++;
            logInfo(LOG_TAG, "mWiFiMissedCallCount : " + counter);
            // Create notification for the WiFi missed call
            if (1 == counter) {
                // first WiFi missed call
                AppLibRegistry.appLib.showWifiMissedCallNotification(eventCall.startTimestamp,
                        new NgnPhoneNumber(eventCall.number).getNumber());
            } else {
                // there are more than one WiFi missed calls, so no single number is shown
                AppLibRegistry.appLib.showWifiMissedCallNotification(eventCall.startTimestamp, null);
            }
        }
        logDebug(LOG_TAG, "callId of SmartChat DB : " + callId);

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String snippet;
        // Every call type except 2 gets the received snippet, including missed calls.
        msgMatch = "Received a call";
        if (eventCall.callType == 2)
            msgMatch = "Sent a call";
        int conversationEventType;
        // Call types 3, 4 and 5 keep their own value as the event type. Every other type,
        // including outgoing 2, becomes 2.
        if (eventCall.callType == 3)
            conversationEventType = 3;
        else if (eventCall.callType == 4)
            conversationEventType = 4;
        else if (eventCall.callType == 5)
            conversationEventType = 5;
        else
            conversationEventType = 2;
        // For paths other than 1 and 2, detailType keeps the value ConversationEvent starts with.
        if (eventCall.callPath == 1) {
            conversationEvent.detailType = 2;
        } else if (eventCall.callPath == 2) {
            conversationEvent.detailType = 8;
        }
        snippet = msgMatch;
        logDebug(LOG_TAG, "event.conversationDetailType : " + conversationEvent.detailType);
        conversationEvent.eventType = conversationEventType;
        // Only callType 2 is outgoing (1); every other type is incoming (2).
        conversationEvent.direction = (eventCall.callType == 2) ? 1 : 2;
        conversationEvent.timestamp = eventCall.startTimestamp;
        conversationEvent.snippet = snippet;

        // The conversation row is keyed by the provider row id and the normalized phoneNumber
        // parameter, not by eventCall.number.
        insertConversationEventToDB(context, callId, phoneNumber, conversationEvent);

        int markRead2 = eventCall.read;
        if (notify) {
            logDebug(LOG_TAG, "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertCallEventToDB");
            // The broadcast passes detail type 2 whatever the call path.
            sendDBUpdateBroadcast(true, false, false, callId, 2, DbAction.INSERT);
        }

    }

    /**
     * Writes the normalized number and both timestamps back into eventChat, so the caller's object
     * is changed.
     */
    public static void insertChatEvent(Context context, NgnEventChat eventChat) {
        logDebug(LOG_TAG, "Enter insertChatEventToDB number: " + eventChat.number + ", updateReference: " + true
                + " group ID:" + eventChat.groupId);
        boolean notify;
        boolean markRead;
        eventChat.number = normalizePhoneNumber(eventChat.number);
        // A group event is kept only when its group info exists; otherwise nothing is stored,
        // broadcast or reported to the config service.
        if (eventChat.groupId > 0) {
            if (Engine.initMediaStack().getConfigService().getGroupInfo(eventChat.groupId) != null) {
                notify = AppUtils.isActiveGroupChat(eventChat.groupId);
                markRead = AppUtils.isVisibleGroupChat(eventChat.groupId);
            } else {
                logWarn(LOG_TAG, "groupInfo == null, return from here, and dropping this event");
                return;
            }
        } else {
            notify = AppUtils.isActiveCdvNumber(eventChat.number);
            markRead = AppUtils.isNumberFromVisibleCdv(eventChat.number);
        }
        // Outgoing chats (chatType 1) are always stored as read. Incoming ones are stored as read
        // only when their conversation is visible.
        if (markRead || eventChat.chatType == 1) {
            eventChat.read = 1;
        } else {
            eventChat.read = 0;
        }
        logDebug(LOG_TAG, "Enter eventChat.read: " + eventChat.read);
        // The sender's timestamp is moved to networkTimestamp before timestamp is replaced with
        // the local receive time. Swapping these two lines would store the local time in both
        // columns.
        eventChat.networkTimestamp = eventChat.timestamp;
        eventChat.timestamp = System.currentTimeMillis();
        logInfo(LOG_TAG, "Enter insertChatEvent");
        ContentValues insChatMap = new ContentValues();
        insChatMap.put("message_id", eventChat.messageId);
        insChatMap.put("chat_text", eventChat.text);
        insChatMap.put("chat_type", Integer.valueOf(eventChat.chatType));
        insChatMap.put("group_id", Integer.valueOf(eventChat.groupId));
        insChatMap.put("status", Integer.valueOf(eventChat.status));
        insChatMap.put("number", eventChat.number);
        insChatMap.put("timestamp", Long.valueOf(eventChat.timestamp));
        insChatMap.put("timestamp_network", Long.valueOf(eventChat.networkTimestamp));
        insChatMap.put("delivery_required", Integer.valueOf(eventChat.deliveryRequired));
        insChatMap.put("delivery_sent", Integer.valueOf(eventChat.deliverySent));
        insChatMap.put("displayed_required", Integer.valueOf(eventChat.displayedRequired));
        insChatMap.put("displayed_sent", Integer.valueOf(eventChat.displayedSent));
        insChatMap.put("read", Integer.valueOf(eventChat.read));
        insChatMap.put("retrycnt", Integer.valueOf(eventChat.retryCount));

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = insChatMap;
        Uri insertURI = resolver.insert(ProviderContract.ChatContract.CONTENT_URI, values);
        logInfo(LOG_TAG, "insertChatEvent insertURI: " + insertURI);
        int chatMsgId = Integer.parseInt(insertURI.getLastPathSegment());

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String snippet = eventChat.text;
        int conversationEventType = 1;
        int conversationDetailType = 4;
        int conversationDirection = (eventChat.chatType == 1) ? 1 : 2;
        conversationEvent.eventType = conversationEventType;
        conversationEvent.detailType = conversationDetailType;
        conversationEvent.direction = conversationDirection;
        conversationEvent.timestamp = eventChat.timestamp;
        conversationEvent.snippet = snippet;

        // Map chat reference
        conversationEvent.messageReference = eventChat.messageId;

        // Only outgoing group chats get a group delivery status row; incoming ones skip it.
        if (1 == conversationDirection && eventChat.groupId > 0) {
            logInfo(LOG_TAG, "Event Type is MO update into group delivery status table");
            insertGroupMessageDeliveryStatus(context, eventChat.groupId, conversationEvent);
        } else {
            logInfo(LOG_TAG, "Event Type is MT do not update into group delivery status table");
        }
        // Group messages go to the group conversation keyed by group id, without the provider row
        // id. One-to-one messages are keyed by row id and number.
        if (eventChat.groupId > 0) {
            insertGroupConversationToDb(context, eventChat.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, chatMsgId, eventChat.number, conversationEvent);
        }
        if (notify) {
            sendDBUpdateBroadcast(true, false, eventChat.groupId > 0, chatMsgId, conversationDetailType,
                    DbAction.INSERT);
        }

        // Only incoming chats (type 2) stored unread trigger the tone broadcast, and no tone
        // preference is checked here.
        if (eventChat.chatType == 2 && eventChat.read == 0) {
            // Send broadcast to play tone
            ThreadResolver.sendBroadcastUpdateNotification(true, true, true);
        }
        // The config service is told last, after the rows are written, with the normalized number.
        NgnDataService configService = Engine.initMediaStack().getConfigService();
        configService.onChatEventInserted(eventChat, eventChat.number);

    }

    /**
     * Stores only the file path, number and size, with no conversation event or broadcast. The
     * parsed id is only logged, and a null URI throws.
     */
    public static void insertDeferredMessage(Context context, NgnEventDeferred eventDeferred) {
        //insert the deferred message event to message db
        logInfo(LOG_TAG, "Enter insertDeferredMessage");
        logInfo(LOG_TAG, "Enter insertDeferredMessage num: " + eventDeferred.number);
        ContentValues insMap = new ContentValues();
        insMap.put("_data", eventDeferred.filePath);
        insMap.put("number", eventDeferred.number);
        insMap.put("size", Integer.valueOf(eventDeferred.size));

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = insMap;
        Uri insertURI = resolver.insert(ProviderContract.DeferredMsgContract.CONTENT_URI, values);

        logInfo(LOG_TAG, " insertDeferredMessage insertURI: " + insertURI);
        int defMsgId = Integer.parseInt(insertURI.getLastPathSegment());
        logInfo(LOG_TAG, "Exit insertDeferredMessage defMsgId: " + defMsgId);
    }

    public static void insertLongChatEvent(Context context, NgnEventLongChat eventLongChat) {
        logDebug(LOG_TAG, "Enter insertLongChatEventToDB number : " + eventLongChat.number + ", updateReference : "
                + true + " group ID:" + eventLongChat.groupId);
        boolean notify;
        boolean markRead;
        eventLongChat.number = normalizePhoneNumber(eventLongChat.number);
        // Unlike insertChatEvent, the group id is not checked against group info, so long chats
        // for unknown groups are still stored.
        if (eventLongChat.groupId > 0) {
            notify = AppUtils.isActiveGroupChat(eventLongChat.groupId);
            markRead = AppUtils.isVisibleGroupChat(eventLongChat.groupId);
        } else {
            notify = AppUtils.isActiveCdvNumber(eventLongChat.number);
            markRead = AppUtils.isNumberFromVisibleCdv(eventLongChat.number);
        }
        if (markRead || eventLongChat.chatType == 1) {
            eventLongChat.read = 1;
        } else {
            eventLongChat.read = 0;
        }

        eventLongChat.networkTimestamp = eventLongChat.timestamp;
        eventLongChat.timestamp = System.currentTimeMillis();

        logInfo(LOG_TAG, "Enter insertLongChatEvent");
        ContentValues insertionValues = new ContentValues();
        insertionValues.put("message_id", eventLongChat.messageId);
        insertionValues.put("chat_type", Integer.valueOf(eventLongChat.chatType));
        insertionValues.put("content_type", eventLongChat.contentType);
        insertionValues.put("_data", eventLongChat.filePath);
        insertionValues.put("group_id", Integer.valueOf(eventLongChat.groupId));
        insertionValues.put("status", Integer.valueOf(eventLongChat.status));
        insertionValues.put("number", eventLongChat.number);
        insertionValues.put("chat_text", eventLongChat.text);
        insertionValues.put("timestamp", Long.valueOf(eventLongChat.timestamp));
        insertionValues.put("timestamp_network", Long.valueOf(eventLongChat.networkTimestamp));
        insertionValues.put("delivery_required", Integer.valueOf(eventLongChat.deliveryRequired));
        insertionValues.put("delivery_sent", Integer.valueOf(eventLongChat.deliverySent));
        insertionValues.put("displayed_required", Integer.valueOf(eventLongChat.displayedRequired));
        insertionValues.put("displayed_sent", Integer.valueOf(eventLongChat.displayedSent));
        insertionValues.put("read", Integer.valueOf(eventLongChat.read));
        insertionValues.put("retrycnt", Integer.valueOf(eventLongChat.retryCount));

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = insertionValues;
        Uri insertURI = resolver.insert(ProviderContract.LongChatContract.CONTENT_URI, values);

        logInfo(LOG_TAG, "insertLongChatEvent insertURI: " + insertURI);
        int longChatMsgId = Integer.parseInt(insertURI.getLastPathSegment());

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String contentType = eventLongChat.contentType;
        // Without a content type, attachmentType keeps its initial value.
        if (contentType != null)
            conversationEvent.attachmentType = AttachmentInfo.getAttachmentType(contentType);
        int conversationDetailType = 7;
        int conversationDirection = (eventLongChat.chatType == 1) ? 1 : 2;
        int conversationMessageType = 1;
        conversationEvent.detailType = conversationDetailType;
        conversationEvent.timestamp = eventLongChat.timestamp;
        conversationEvent.direction = conversationDirection;
        conversationEvent.eventType = conversationMessageType;
        conversationEvent.snippet = eventLongChat.text;
        // Map longChat_reference
        conversationEvent.messageReference = eventLongChat.messageId;

        if (1 == conversationDirection && eventLongChat.groupId > 0) {
            logInfo(LOG_TAG, "Event Type is MO update into group delivery status table");
            insertGroupMessageDeliveryStatus(context, eventLongChat.groupId, conversationEvent);
        } else {
            logInfo(LOG_TAG, "Event Type is MT do not update into group delivery status table");
        }
        if (eventLongChat.groupId > 0) {
            insertGroupConversationToDb(context, eventLongChat.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, longChatMsgId, eventLongChat.number, conversationEvent);
        }
        if (notify) {
            sendDBUpdateBroadcast(true, false, eventLongChat.groupId > 0, longChatMsgId, conversationDetailType,
                    DbAction.INSERT);
        }

        if (eventLongChat.chatType == 2 && eventLongChat.read == 0) {
            // Send broadcast to play tone
            ThreadResolver.sendBroadcastUpdateNotification(true, true, true);

        }

        NgnDataService configService = Engine.initMediaStack().getConfigService();
        configService.onLongChatEventInserted(eventLongChat, eventLongChat.number);
    }

    /**
     * A message with the same pduId and number is never inserted twice. The stored row is
     * refreshed only when mmsEventMatches reports a difference, and no conversation event,
     * broadcast or listener call follows.
     */
    public static void insertMmsEvent(Context context, final NgnEventMms eventMms, String phoneNumber) {
        logDebug(LOG_TAG, "Enter insertMmsEventToDB number: " + phoneNumber + " eventMms.pduId : " + eventMms.pduId
                + " eventMms.read : " + eventMms.read + " eventMms.groupId : " + eventMms.groupId);
        phoneNumber = normalizePhoneNumber(phoneNumber);

        // check duplicate event before inserting into DB
        if (messageExistsInMms(context, eventMms.pduId, phoneNumber)) {
            // refresh the stored event when it no longer matches
            if (!mmsEventMatches(context, eventMms.pduId, phoneNumber, eventMms.status)) {
                updateMmsEvent(context, eventMms);
            }
            logDebug(LOG_TAG, "insertMmsEventToDB event already inserted for pduId = " + eventMms.pduId);
        } else {
            boolean notify;
            boolean markRead;
            if (eventMms.groupId > 0) {
                notify = AppUtils.isActiveGroupChat(eventMms.groupId);
                markRead = AppUtils.isVisibleGroupChat(eventMms.groupId);
            } else {
                // The active and visible checks use eventMms.number, while the rows below use the
                // normalized phoneNumber.
                notify = AppUtils.isActiveCdvNumber(eventMms.number);
                markRead = AppUtils.isNumberFromVisibleCdv(eventMms.number);
            }
            boolean readinserted = false;
            // An incoming unread MMS (type 2) is stored as read when its conversation is visible.
            // readinserted then asks for the matching native row to be marked read as well. All
            // other MMS are stored as read.
            if (eventMms.mmsType == 2 && eventMms.read == 0) {
                if (markRead) {
                    eventMms.read = 1;
                    readinserted = true;
                } else {
                    eventMms.read = 0;
                }
            } else {
                eventMms.read = 1;
            }
            int mmsMsgId = insertMmsRecord(context, eventMms);

            // Create new event
            ConversationEvent conversationEvent = new ConversationEvent();
            String snippet = eventMms.text;
            int conversationDetailType = 3;
            int conversationDirection = (eventMms.mmsType == 1) ? 1 : 2;
            int conversationMessageType = 1;
            conversationEvent.detailType = conversationDetailType;
            conversationEvent.timestamp = eventMms.timestamp;
            conversationEvent.direction = conversationDirection;
            conversationEvent.eventType = conversationMessageType;
            conversationEvent.snippet = snippet;

            // With no attachment part the type is 6; otherwise it is derived from the part id.
            if (eventMms.attachmentPart != null) {
                conversationEvent.attachmentType = AttachmentInfo.getAttachmentType(eventMms.attachmentPart.partId);
            } else {
                conversationEvent.attachmentType = 6;
            }

            if (eventMms.groupId > 0) {
                insertGroupConversationToDb(context, eventMms.groupId, conversationEvent);
            } else {
                insertConversationEventToDB(context, mmsMsgId, phoneNumber, conversationEvent);
            }

            logInfo(LOG_TAG, "eventMms.mmsType: " + eventMms.mmsType + " eventMms.read : " + eventMms.read);
            // The unread-incoming update is sent either way. The preference, which defaults to
            // true, only decides the first flag.
            if (eventMms.mmsType == 2 && eventMms.read == 0) {
                // Play the tone only if the preference allows it.
                if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.PLAY_NOTIFICATION_TONE, true)) {
                    logDebug(LOG_TAG, "sendBroadcastUpdateNotification with playtone");
                    ThreadResolver.sendBroadcastUpdateNotification(true, true, true);
                } else {
                    logDebug(LOG_TAG, "sendBroadcastUpdateNotification without playtone");
                    ThreadResolver
                            .sendBroadcastUpdateNotification(false, true, true);
                }
            } else if (readinserted) {
                logDebug(LOG_TAG,
                        "MMS is inserted to our DB as Read hence send Read update to native");
                StringBuffer translatedUriMatch = new StringBuffer();
                if (translatedUriMatch.length() > 0)
                    translatedUriMatch.append(" OR ");
                ContentValues newv = new ContentValues();
                // pduId is concatenated into the where clause with no selection args; for example,
                // pduId 42 gives "_id = 42".
                translatedUriMatch.append(BaseColumns._ID + " = " + eventMms.pduId);
                newv.put("read", Integer.valueOf(1));
                ContentResolver resolver = context.getContentResolver();
                Uri uri = Uri.parse("content://mms");
                String where = translatedUriMatch.toString();
                String[] selArgs = null;
                resolver.update(uri, newv, where, selArgs);
            }
            if (notify) {
                sendDBUpdateBroadcast(true, false, eventMms.groupId > 0, mmsMsgId, conversationDetailType,
                        DbAction.INSERT);
            }

            NgnDataService configService = Engine.initMediaStack().getConfigService();
            configService.onMmsEventInserted(eventMms, phoneNumber);
        }
    }

    public static void insertSmsEvent(Context context, NgnEventSMS eventSms, String phoneNumber) {
        logDebug(LOG_TAG, "Enter insertSmsEvent number: " + phoneNumber + " eventSms.groupId : " + eventSms.groupId);
        phoneNumber = normalizePhoneNumber(phoneNumber);
        boolean notify;
        boolean markRead;
        if (eventSms.groupId > 0) {
            notify = AppUtils.isActiveGroupChat(eventSms.groupId);
            markRead = AppUtils.isVisibleGroupChat(eventSms.groupId);
        } else {
            notify = AppUtils.isActiveCdvNumber(eventSms.number);
            markRead = AppUtils.isNumberFromVisibleCdv(eventSms.number);
        }
        boolean readinserted = false;
        // Same read rule as MMS, keyed on direction 2 instead of the MMS type.
        if (eventSms.direction == 2 && eventSms.read == 0) {
            if (markRead) {
                eventSms.read = 1;
                readinserted = true;
            } else {
                eventSms.read = 0;
            }
        } else {
            eventSms.read = 1;
        }

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String snippet = eventSms.text;
        int conversationEventType = 1;
        int conversationDetailType;
        // SMS received over Wi-Fi get their own detail type
        if (eventSms.smsPath == 2) {
            conversationDetailType = 10;
        } else {
            conversationDetailType = 1;
        }

        // The SMS row is inserted first because its id keys the conversation event and the
        // broadcast.
        int insertedMessage = insertSmsRecord(context, eventSms);

        int id = insertedMessage;
        conversationEvent.eventType = conversationEventType;
        conversationEvent.snippet = snippet;
        conversationEvent.detailType = conversationDetailType;
        conversationEvent.timestamp = eventSms.timestamp;
        // Only SMS carries the locked flag into the conversation event.
        conversationEvent.locked = eventSms.locked;
        int conversationDirection = (eventSms.direction == 1) ? 1 : 2;
        conversationEvent.direction = conversationDirection;

        if (eventSms.groupId > 0) {
            insertGroupConversationToDb(context, eventSms.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, id, phoneNumber, conversationEvent);
        }
        if (eventSms.direction == 2 && eventSms.read == 0) {
            // Play the tone only if the preference allows it.
            if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.PLAY_NOTIFICATION_TONE, true)) {
                ThreadResolver.sendBroadcastUpdateNotification(true, true, true);
            } else {
                ThreadResolver.sendBroadcastUpdateNotification(false, true, true);
            }
        } else if (readinserted) {
            logDebug(LOG_TAG, "SMS is inserted to our DB as Read hence send Read update to native");
            StringBuffer translatedUriMatch = new StringBuffer();
            if (translatedUriMatch.length() > 0)
                translatedUriMatch.append(" OR ");
            ContentValues newv = new ContentValues();

            // The native row is matched by eventSms.messageId; for example, 17 gives "_id = 17".
            translatedUriMatch.append(BaseColumns._ID + " = ").append(eventSms.messageId);
            newv.put("read", Integer.valueOf(1));
            ContentResolver resolver = context.getContentResolver();
            resolver.update(Uri.parse("content://sms"), newv, translatedUriMatch.toString(), null);
        }

        if (notify) {
            logDebug(LOG_TAG, "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertSmsEventToDB");
            sendDBUpdateBroadcast(true, false, eventSms.groupId > 0, insertedMessage, conversationDetailType,
                    DbAction.INSERT);
        }

        NgnDataService configService = Engine.initMediaStack().getConfigService();
        logInfo(LOG_TAG, "NgnEventSMS print  eventDirection:" + eventSms.direction + " snippet:" + snippet
                + " timestamp:" + conversationEvent.timestamp + " conversationDetailType:" + conversationDetailType
                + " unreadCount:" + conversationEvent.unreadCount + " eventSms.read:" + eventSms.read);

        configService.onSmsEventInserted(eventSms, phoneNumber);
    }

    public static final class ContactInfo {
        public String text;
        public int contactId;
    }

    /**
     * Status is always written; locked and read are written only when updateOnlyStatus is false.
     */
    public static void updateSmsEvent(final Context context, final NgnEventSMS eventSms, final boolean updateOnlyStatus) {
        logInfo(LOG_TAG, "Enter updateSmsEvent : message ID: " + eventSms.messageId + " status :" + eventSms.status);

        ContentValues newv = new ContentValues();
        newv.put("status", Integer.valueOf(eventSms.status));

        if (!updateOnlyStatus) {
            newv.put("locked", Integer.valueOf(eventSms.locked));
            newv.put("read", Integer.valueOf(eventSms.read));
        }

        // Status 7 also replaces text and timestamp, but only when the text is non-empty; null or
        // empty text leaves them unchanged.
        if (eventSms.status == 7 && eventSms.text != null && !eventSms.text.isEmpty()) {
            newv.put("sms_text", eventSms.text);
            newv.put("timestamp", Long.valueOf(eventSms.timestamp));
        }

        // get event id by message id
        int eventId = getEventIdByNativeId(context, eventSms.messageId, 1);
        logInfo(LOG_TAG, "EventId: " + eventId);

        boolean handleFSMNotification = false;
        int smsPath = 0;

        ContentResolver resolver = context.getContentResolver();

        Uri uri = ProviderContract.SmsContract.CONTENT_URI;
        String[] projection = new String[]{
                "sms_path",
                "status",
                "number"
        };
        String selection = BaseColumns._ID + " = ?";
        String[] selArgs = new String[]{"" + eventId};
        // The stored path, old status and number must be read before the update below overwrites
        // status. If no row has this id, smsPath stays 0 and no broadcast is sent, but the update
        // still runs.
        Cursor cursor1 = resolver.query(uri, projection, selection, selArgs, null);

        try {
            if (cursor1 != null) {
                Cursor c = cursor1;
                int count;
                if ((count = c.getCount()) > 0) {
                    c.moveToFirst();
                    // Get the smspath and set the flag
                    smsPath = c.getInt(c.getColumnIndex("sms_path"));
                    // Replaces the caller's number with the stored one so the active-conversation
                    // check uses it.
                    eventSms.number = c.getString(c.getColumnIndex("number"));
                    if (eventSms.groupId > 0) {
                        handleFSMNotification = AppUtils.isActiveGroupChat(eventSms.groupId);
                    } else {
                        handleFSMNotification = AppUtils.isActiveCdvNumber(eventSms.number);
                    }
                    // Set the retry count when status changed from Queued -> Sending
                    if (smsPath == 2) {
                        if (c.getInt(c.getColumnIndex("status")) == 6
                                && eventSms.status == 2) {
                            // set retry count as 1
                            logInfo(LOG_TAG, " updateSmsEvent Set the retry count as 1, Wi-Fi message is changed from QUEUED -> SENDING");
                            newv.put("retrycnt", Integer.valueOf(1));
                        }
                    }

                }
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            if (cursor1 != null) {
                cursor1.close();
            }
        }

        ContentResolver resolver1 = context.getContentResolver();

        Uri insertURI = ProviderContract.SmsContract.CONTENT_URI;
        String selection1 = "message_id = ?";
        String[] selArgs1 = new String[]{"" + eventSms.messageId};
        // Rows are matched on message_id, not on the _id used for the lookup above. The count is
        // only logged, so zero matching rows is not treated as an error.
        int updateRowCount = resolver1.update(insertURI, newv, selection1, selArgs1);

        logInfo(LOG_TAG, " updateSmsEvent updatecnt : " + updateRowCount);
        // Notify the open conversation about the changed status
        if (handleFSMNotification) {
            // Received Type (Wi-Fi/Native)
            if (smsPath == 2) {
                sendDBUpdateBroadcast(false, true, eventSms.groupId > 0, eventId,
                        10, DbAction.UPDATE);
            } else {
                sendDBUpdateBroadcast(false, true, eventSms.groupId > 0, eventId,
                        1, DbAction.UPDATE);
            }
        }
    }

}
