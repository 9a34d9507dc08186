package com.selnevan.ello.services.messaging.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnEventSMS;

/**
 * The Wi-Fi SMS that wait in the system SMS store: the one being sent (type 4, outbox, status
 * 32) and those queued behind it (type 6, status 64).
 */
public final class SmsMessagingService
{
	private static final String TAG = "SmartChat:SmsMessagingService";
	private static final Uri SMS_URI = Uri.parse("content://sms/");
	private static final String SENDING = "type = 4 AND status = 32";
	private static final String QUEUED = "type = 6 AND status = 64";

	private static Cursor query(String selection, String order) {
		return NgnAppInfo.getContext().getContentResolver().query(SMS_URI,
				new String[] { "_id", "address", "body", "thread_id" }, selection, null, order);
	}

	public static boolean isMessageSendingOrPending() {
		Cursor c = query("(" + SENDING + ") OR (" + QUEUED + ")", null);
		try {
			return c != null && c.getCount() > 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** The id of the message being sent, or -1. */
	public static int getSendingMsgId() {
		Cursor c = query(SENDING, "_id");
		try {
			return c != null && c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** The oldest queued message, or null. */
	public static NgnEventSMS getNextPendingSms() {
		Cursor c = query(QUEUED, "date ASC, _id ASC");
		try {
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			NgnEventSMS sms = new NgnEventSMS();
			sms.msgId = c.getInt(0);
			sms.number = c.getString(1);
			sms.address = sms.number;
			sms.content = c.getString(2);
			sms.body = sms.content;
			sms.threadId = c.getInt(3);
			return sms;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Every Wi-Fi SMS still sending or queued becomes failed (type 5, status 128). */
	public static void markAllOutboxSmsFailed() {
		ContentValues values = new ContentValues();
		values.put("type", 5);
		values.put("status", 128);
		int rows = NgnAppInfo.getContext().getContentResolver().update(SMS_URI, values,
				"(" + SENDING + ") OR (" + QUEUED + ")", null);
		DebugLog.logInfo(TAG, "markAllOutboxSmsFailed rows: " + rows);
	}
}
