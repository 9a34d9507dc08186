package com.selnevan.ello.ngn.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of concatenated SMS received over SIP, kept in the multipartsms table until all parts
 * of a sender's message are in, and the status of SMS rows in the system store. A message whose
 * parts are all in is joined in part order and written to the system inbox; its parts leave the
 * table.
 */
public final class SmsPartCache {
    private static final String TAG = "SmartChat:SmsPartCache";
    private static final Uri SMS_URI = Uri.parse("content://sms");

    private static ContentResolver resolver() {
        return NgnAppInfo.getContext().getContentResolver();
    }

    private static int count(String selection, String[] args) {
        Cursor c = resolver().query(SmartChatContract.MultipartSmsContract.uri, new String[]{"_id"}, selection, args, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public void addPart(String number, String text, long timestamp, int partId, int numParts, int refNum, int portNo) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("sms_text", text);
        values.put("timestamp", timestamp);
        values.put("part_id", partId);
        values.put("num_parts", numParts);
        values.put("refid", refNum);
        values.put("mmsportno", portNo);
        resolver().insert(SmartChatContract.MultipartSmsContract.uri, values);
        DebugLog.logDebug(TAG, "part " + partId + "/" + numParts + " ref " + refNum + " stored");
    }

    public boolean containsPart(String number, int refNum) {
        return count("number = ? AND refid = ?", new String[]{number, String.valueOf(refNum)}) > 0;
    }

    public boolean isComplete(String number, int numParts) {
        return count("number = ?", new String[]{number}) >= numParts;
    }

    public boolean isEmpty() {
        return count(null, null) == 0;
    }

    /**
     * False when the last part of a message came in: the complete messages are delivered. True
     * when another message arrives while parts wait: what waits is delivered as it is.
     */
    public void setPending(boolean pending) {
        DebugLog.logDebug(TAG, "pending : " + pending);
        concatenateMultiPartSms(pending);
    }

    /**
     * Joins the waiting parts of each message (sender and reference number) in part order and
     * writes each message to the system inbox, dated by its first part. Incomplete messages are
     * written too when includeIncomplete is set, so the table is left empty.
     */
    public void concatenateMultiPartSms(boolean includeIncomplete) {
        List<Message> messages = new ArrayList<Message>();
        Cursor c = resolver().query(SmartChatContract.MultipartSmsContract.uri,
                new String[]{"number", "refid", "num_parts", "sms_text", "timestamp"}, null, null,
                "number, refid, part_id");
        if (c == null) {
            return;
        }
        try {
            Message message = null;
            while (c.moveToNext()) {
                if (message == null || !c.getString(0).equals(message.number) || c.getInt(1) != message.refNum) {
                    message = new Message(c.getString(0), c.getInt(1), c.getInt(2), c.getLong(4));
                    messages.add(message);
                }
                String part = c.getString(3);
                message.text.append(part == null ? "" : part);
                message.parts++;
            }
        } finally {
            c.close();
        }
        for (Message message : messages) {
            if (includeIncomplete || message.parts >= message.numParts) {
                deliver(message);
            }
        }
    }

    /** The parts of one message read so far. */
    private static final class Message {
        final String number;
        final int refNum;
        final int numParts;
        final long timestamp;
        final StringBuilder text = new StringBuilder();
        int parts;

        Message(String number, int refNum, int numParts, long timestamp) {
            this.number = number;
            this.refNum = refNum;
            this.numParts = numParts;
            this.timestamp = timestamp;
        }
    }

    private static void deliver(Message message) {
        ContentValues values = new ContentValues();
        values.put("address", message.number);
        values.put("date", message.timestamp);
        values.put("read", 0);
        values.put("type", 1);
        values.put("body", message.text.toString());
        values.put("status", -1);
        resolver().insert(SMS_URI, values);
        resolver().delete(SmartChatContract.MultipartSmsContract.uri, "number = ? AND refid = ?",
                new String[]{message.number, String.valueOf(message.refNum)});
        ThreadResolver.recordThread(message.number, "received", "SMS");
        DebugLog.logDebug(TAG, "message ref " + message.refNum + " written to the inbox");
    }

    public void updateStatus(int msgId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        resolver().update(SMS_URI, values, "_id = ?", new String[]{String.valueOf(msgId)});
    }

    public void updateInboxStatus(int id, int status) {
        updateStatus(id, status);
    }
}
