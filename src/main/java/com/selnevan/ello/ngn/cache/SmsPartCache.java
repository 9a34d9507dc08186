package com.selnevan.ello.ngn.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.provider.SmartChatContract;

/**
 * The parts of concatenated SMS received over SIP, kept in the multipartsms table until all parts
 * of a sender's message are in, and the status of SMS rows in the system store.
 */
public final class SmsPartCache {
    private static final String TAG = "SmartChat:SmsPartCache";
    private static final Uri SMS_URI = Uri.parse("content://sms");
    /** Set while parts of another message wait in the table. */
    private boolean pending;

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

    public void setPending(boolean pending) {
        this.pending = pending;
        DebugLog.logDebug(TAG, "pending : " + pending);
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
