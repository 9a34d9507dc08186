package com.selnevan.ello.services.messaging.thread;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.common.MessagingActions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Resolves the system SMS/MMS threads (thread ids, participants, message parts) and sends the
 * messaging broadcasts: message status updates and the request to refresh the message notification.
 */
public final class ThreadResolver {

    private static final String TAG = "SmartChat:ThreadResolver";

    /** Extra of the conversation list refresh broadcast, one of the reasons below. */
    public static final String REASON = "reason";
    public static final int DEFAULT = 0;
    public static final int RECEIVED = 1;
    public static final int NEW_CONVERSATION = 2;
    public static final int COMPOSING_STARTED = 3;
    public static final int STATUS_UPDATE = 4;

    private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations?simple=true");
    private static final Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");
    private static final Uri PENDING_URI = Uri.parse("content://mms-sms/pending");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri MMS_PART_URI = Uri.parse("content://mms/part");
    private static final Uri SMS_URI = Uri.parse("content://sms");

    // PDU address types of the MMS addr table.
    private static final int ADDR_FROM = 137;
    private static final int ADDR_TO = 151;
    private static final int ADDR_CC = 130;
    private static final int ADDR_BCC = 129;

    private ThreadResolver() {
    }

    /**
     * Broadcasts a message status ("sending", "sent", "error", "received", "downloaded", "delete"
     * ...) for a number (null when unknown) and a type ("SMS" or "MMS"). The conversation list is
     * asked to reload for a received message and is told of any other status.
     */
    public static void notifyMessageStatus(String number, String status, String type) {
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "message status: " + status + " type: " + type + " number: " + number);
        Intent intent = new Intent(MessagingActions.ACTION_MESSAGE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("number", number);
        intent.putExtra("message_status", status);
        intent.putExtra("MMS", type);
        context.sendBroadcast(intent);

        Intent refresh = new Intent(MessagingActions.ACTION_CONVERSATION_LIST_REFRESH);
        refresh.putExtra(REASON, "received".equals(status) ? RECEIVED : STATUS_UPDATE);
        context.sendBroadcast(refresh);
    }

    public static void updateMessageStatus(String number, String status, String type) {
        notifyMessageStatus(number, status, type);
    }

    public static void broadcastMessageStatus(String number, String status, String type) {
        notifyMessageStatus(number, status, type);
    }

    public static void updateThread(String number, String status, String type) {
        notifyMessageStatus(number, status, type);
    }

    public static void recordThread(String number, String status, String type) {
        notifyMessageStatus(number, status, type);
    }

    public static void recordAction(String number, String action, String type) {
        notifyMessageStatus(number, action, type);
    }

    public static void recordEvent(String number, String action, String type) {
        notifyMessageStatus(number, action, type);
    }

    public static void logEvent(String number, String action, String type) {
        notifyMessageStatus(number, action, type);
    }

    public static void notifyMessageAction(String number, String action, String type) {
        notifyMessageStatus(number, action, type);
    }

    public static void sendNotificationUpdateBroadcast(String number, String status, String type) {
        notifyMessageStatus(number, status, type);
    }

    /**
     * Asks NgnWorkerService, through GlobalBroadcastReceiver, to update the message notification.
     * A new one is posted only for a received message; otherwise a showing one is refreshed.
     */
    public static void sendUpdateBroadcast(boolean playTone, boolean displayTicker, boolean messageReceived) {
        Context context = NgnAppInfo.getContext();
        Intent intent = new Intent(MessagingActions.ACTION_UPDATE_NOTIFICATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("playTone", playTone);
        intent.putExtra("displayTicker", displayTicker);
        intent.putExtra("messageReceived", messageReceived);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcastUpdateNotification(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void sendNotification(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void sendNotificationUpdate(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void refreshNotifications(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void refreshUnreadNotification(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void showSmsFailureNotification(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void refreshConversations(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    public static void refresh(boolean playTone, boolean displayTicker, boolean messageReceived) {
        sendUpdateBroadcast(playTone, displayTicker, messageReceived);
    }

    /** The system thread of these recipients, created when there is none. */
    public static int getOrCreateThreadId(Context context, Set<NgnPhoneNumber> recipients) {
        Set<String> numbers = new HashSet<String>();
        for (NgnPhoneNumber recipient : recipients) {
            numbers.add(recipient.getNumber());
        }
        return (int) Telephony.Threads.getOrCreateThreadId(context, numbers);
    }

    public static int resolveThreadId(Context context, Set<NgnPhoneNumber> recipients) {
        return getOrCreateThreadId(context, recipients);
    }

    /** The numbers of a thread, in the order the system keeps them; empty for an unknown thread. */
    public static LinkedHashSet<NgnPhoneNumber> getThreadParticipants(int threadId, Context context) {
        LinkedHashSet<NgnPhoneNumber> participants = new LinkedHashSet<NgnPhoneNumber>();
        ContentResolver resolver = context.getContentResolver();
        String recipientIds = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(CONVERSATIONS_URI, new String[] {"recipient_ids"}, "_id = ?",
                    new String[] {String.valueOf(threadId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                recipientIds = cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "getThreadParticipants: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (recipientIds == null) {
            return participants;
        }
        for (String id : recipientIds.trim().split(" +")) {
            if (id.isEmpty()) {
                continue;
            }
            Cursor address = null;
            try {
                address = resolver.query(Uri.withAppendedPath(CANONICAL_ADDRESS_URI, id),
                        new String[] {"address"}, null, null, null);
                if (address != null && address.moveToFirst() && address.getString(0) != null) {
                    participants.add(new NgnPhoneNumber(address.getString(0)));
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, "getThreadParticipants address: " + e);
            } finally {
                if (address != null) {
                    address.close();
                }
            }
        }
        return participants;
    }

    /** The numbers of a thread, or null when the thread has none. */
    public static ArrayList<NgnPhoneNumber> getAddressesForThread(int threadId) {
        LinkedHashSet<NgnPhoneNumber> participants = getThreadParticipants(threadId, NgnAppInfo.getContext());
        return participants.isEmpty() ? null : new ArrayList<NgnPhoneNumber>(participants);
    }

    public static ArrayList<NgnPhoneNumber> getMembers(int threadId) {
        return getAddressesForThread(threadId);
    }

    public static ArrayList<NgnPhoneNumber> getGroupMembers(int threadId) {
        return new ArrayList<NgnPhoneNumber>(getThreadParticipants(threadId, NgnAppInfo.getContext()));
    }

    public static ArrayList<String> getThreadNumbers(String threadId) {
        ArrayList<String> numbers = new ArrayList<String>();
        for (NgnPhoneNumber number : getThreadParticipants(Integer.parseInt(threadId), NgnAppInfo.getContext())) {
            numbers.add(number.getNumber());
        }
        return numbers;
    }

    /** A thread with more than one other party. */
    public static boolean isGroupConversation(int threadId) {
        return getThreadParticipants(threadId, NgnAppInfo.getContext()).size() > 1;
    }

    /** Whether the SMS row msgId belongs to a group thread. */
    public static boolean isGroupThread(int msgId) {
        int threadId = getSmsInt(msgId, Telephony.Sms.THREAD_ID, -1);
        return threadId > 0 && isGroupConversation(threadId);
    }

    /** Whether the SMS row msgId is a received (mobile terminated) message. */
    public static boolean isMtMessage(int msgId) {
        return getSmsInt(msgId, Telephony.Sms.TYPE, -1) == Telephony.Sms.MESSAGE_TYPE_INBOX;
    }

    /** The thread of the MMS message msgId, or -1. */
    public static int getThreadId(String msgId) {
        Cursor cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(
                    Uri.withAppendedPath(MMS_URI, msgId), new String[] {"thread_id"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "getThreadId: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    private static int getSmsInt(int msgId, String column, int defaultValue) {
        Cursor cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(
                    ContentUris.withAppendedId(SMS_URI, msgId), new String[] {column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "getSmsInt " + column + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    /**
     * The other parties of the MMS message mmsId: for a received message (mmsType 2) the sender and
     * the other recipients, for a sent one its recipients; the own number is left out.
     */
    public static LinkedHashSet<NgnPhoneNumber> getMmsParticipants(long mmsId, Context context, int mmsType,
            String selfNumber) {
        LinkedHashSet<NgnPhoneNumber> participants = new LinkedHashSet<NgnPhoneNumber>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse("content://mms/" + mmsId + "/addr"), new String[] {"address", "type"},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0);
                int type = cursor.getInt(1);
                boolean wanted = type == ADDR_TO || type == ADDR_CC || type == ADDR_BCC
                        || (mmsType == 2 && type == ADDR_FROM);
                if (!wanted || address == null || "insert-address-token".equals(address)
                        || NgnPhoneNumber.isSameNumber(address, selfNumber)) {
                    continue;
                }
                participants.add(new NgnPhoneNumber(address));
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "getMmsParticipants: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return participants;
    }

    public static LinkedHashSet<NgnPhoneNumber> getRecipients(int mmsId, Context context, int mmsType,
            String selfNumber) {
        return getMmsParticipants(mmsId, context, mmsType, selfNumber);
    }

    public static LinkedHashSet<NgnPhoneNumber> resolveRecipients(int mmsId, Context context, int mmsType,
            String selfNumber) {
        return getMmsParticipants(mmsId, context, mmsType, selfNumber);
    }

    /**
     * The status of a sent MMS: 2 (failed) while the pending table holds a permanent error for it,
     * 3 (pending) while it is queued there, else the given status.
     */
    public static int getMmsStatus(int status, long mmsId) {
        Cursor cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(PENDING_URI,
                    new String[] {"err_type"}, "msg_id = ?", new String[] {String.valueOf(mmsId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) >= 10 ? 2 : 3;
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "getMmsStatus: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /** The text of an MMS text part, or null for other parts. */
    public static String getSnippetFromUri(Uri partUri) {
        Cursor cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(partUri,
                    new String[] {"ct", "text"}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && "text/plain".equals(cursor.getString(0))) {
                return cursor.getString(1);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "getSnippetFromUri: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The text and the first attachment (its part URI and content type) of the MMS message msgId,
     * or, when msgId is not positive, of the message the URI names.
     */
    public static NgnEventMms getMmsEvent(Uri uri, int msgId) {
        NgnEventMms event = new NgnEventMms();
        long mid = msgId > 0 ? msgId : ContentUris.parseId(uri);
        Cursor cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(MMS_PART_URI,
                    new String[] {"_id", "ct", "text"}, "mid = ?", new String[] {String.valueOf(mid)}, "seq");
            StringBuilder text = new StringBuilder();
            while (cursor != null && cursor.moveToNext()) {
                String contentType = cursor.getString(1);
                if ("text/plain".equals(contentType)) {
                    if (cursor.getString(2) != null) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        text.append(cursor.getString(2));
                    }
                } else if (!"application/smil".equals(contentType) && event.attachmentUri == null) {
                    event.attachmentUri = ContentUris.withAppendedId(MMS_PART_URI, cursor.getLong(0));
                    event.attachmentType = contentType;
                }
            }
            event.text = text.toString();
            event.body = event.text;
        } catch (Exception e) {
            DebugLog.logError(TAG, "getMmsEvent: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return event;
    }

    public static NgnEventMms resolveMmsEvent(Uri uri, int msgId) {
        return getMmsEvent(uri, msgId);
    }

    /**
     * One row of content://sms as an event; type and direction are 2 for a received message and 1
     * for a sent, queued or failed one. Drafts give null.
     */
    public static NgnEventSMS parseSms(Cursor cursor, boolean multiSim) {
        int boxType = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE));
        if (boxType == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
            return null;
        }
        NgnEventSMS sms = new NgnEventSMS();
        sms.messageId = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms._ID));
        sms.id = sms.messageId;
        sms.threadId = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
        sms.number = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
        sms.address = sms.number;
        sms.body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
        sms.text = sms.body;
        sms.date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
        sms.timestamp = sms.date;
        sms.read = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.READ));
        sms.status = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.STATUS));
        int locked = cursor.getColumnIndex(Telephony.Sms.LOCKED);
        sms.locked = locked >= 0 ? cursor.getInt(locked) : 0;
        sms.type = boxType == Telephony.Sms.MESSAGE_TYPE_INBOX ? 2 : 1;
        sms.direction = sms.type;
        return sms;
    }
}
