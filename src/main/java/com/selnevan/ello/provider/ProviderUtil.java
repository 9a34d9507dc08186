package com.selnevan.ello.provider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Helper methods for reading and writing SmartChat provider data.
 */
public final class ProviderUtil {
	public static Set<Integer> pendingIds;
	public static int counter = 0;
	private static String unknownSsid = "unknown ssid";

	static int rawContactExists = 0;

	/*
	 * Creates a group for the given thread id with the given members.
	 */
	public static int createGroupForThread(int a_Id, LinkedHashSet<NgnPhoneNumber> numbers){
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"createGroupForThreadId : threadId : "+ a_Id);
		ContactEntry contact = new ContactEntry();
		contact.isGroup = true;
		// The TreeMap sorts members and drops duplicates by the NgnPhoneNumber ordering. The
		// insertion order of the LinkedHashSet is not kept, and every member maps to 1.
		TreeMap<NgnPhoneNumber, Integer> mapAb = new TreeMap<NgnPhoneNumber, Integer>();
		for (NgnPhoneNumber ele : numbers) {
			mapAb.put(ele, 1);
		}
		contact.members = mapAb;
		contact.threadId = a_Id;
		// The id returned by addGroup is set on contact.id before saveGroup, so the saved group
		// info carries that id.
		int rst = Engine.initMediaStack().getSessionService().addGroup(contact);
		contact.id = rst;
		// save group info
		Engine.initMediaStack().getConfigService().saveGroup(contact);
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"createGroupForThreadId groupId : " + rst);
		return rst;
	}

	/**
	 * Maps a native event id to the SmartChat event id; returns the given id if no mapping is found.
	 */
	public static int getSmartChatEventId(Context context, int nativeEventId,
			int eventType, String number) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter getSmartChatEventIdFromNativeId" + " nativeEventId: "
						+ nativeEventId + " eventType: " + eventType
						+ " number: " + number);
		Cursor cursor = null;
		// eventId starts as the native id, so an unhandled type or a missing row returns the input
		// unchanged. Types 1 and 10 share the SMS table, 2 and 8 the call table, and 3 maps to
		// MMS.
		int eventId = nativeEventId;
		switch (eventType) {
		case 1:
		case 10:
			cursor = context.getContentResolver().query(SmartChatContract.SmsContract.CONTENT_URI,
					new String[] { "_id" },
					"message_id = ?",
					new String[] { eventId + "" }, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// If several rows carry the same native id, only the first one is used.
					eventId = cursor.getInt(cursor.getColumnIndex("_id"));
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			break;
		case 2:
		case 8:
			cursor = context.getContentResolver().query(SmartChatContract.CallContract.CONTENT_URI,
					new String[] { "_id" },
					"call_id = ?",
					new String[] { eventId + "" }, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					eventId = cursor.getInt(cursor.getColumnIndex("_id"));
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			break;
		case 3:
			cursor = context.getContentResolver().query(SmartChatContract.MmsContract.CONTENT_URI,
					new String[] { "_id" },
					"pdu_id = ?",
					new String[] { eventId + "" }, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					eventId = cursor.getInt(cursor.getColumnIndex("_id"));
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			break;
		}
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Exit getSmartChatEventIdFromNativeId");
		return eventId;
	}

	public static int eraseHistory(Context context, int scwId, String scwTel) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter eraseHistory for number: " + scwTel + " contactId:  "
						+ scwId);
		int delCount = 0;

		// A non-null scwTel takes precedence and scwId is then ignored. With a null number and
		// scwId <= 0 no check runs. delCount is never changed, so the result is always 0.
		if (scwTel != null) {
			AppUtils.isActiveCdvNumber(scwTel);
		} else if (scwId > 0) {
			AppUtils.isNumberOfContactActive(context, scwId);
		}
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Exit eraseHistory for delCount: " + delCount);

		return delCount;
	}

	static final class EventFlags {

		boolean enabled;

		boolean changed;

		int count;

		EventFlags(boolean enabled, boolean changed, int count) {
			this.enabled = enabled;
			this.changed = changed;
			this.count = count;
		}
	}


	public static int deleteEventFromDB(Context context, int scwId,
			String scwNumber, int eventId, int eventType, boolean isUpdateNative) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter deleteEventFromDB for contactId: " + scwId
						+ " tempNumber: " + scwNumber + " eventId: " + eventId
						+ " eventType: " + eventType);
		int isdeleted = 0;
		boolean isLocked = false;

		DebugLog.logDebug("SmartChat:ProviderUtil",
				"deleteEventFromDB for isEraseHistory: false"
						+ " isUpdateNative: " + isUpdateNative);
		NgnPhoneNumber number = new NgnPhoneNumber(scwNumber);
		String e164Number = number.getNumber();
		Cursor cur = null;
		switch (eventType) {
		case 1:
		case 10:
			cur = context.getContentResolver().query(SmartChatContract.SmsContract.CONTENT_URI, null,
					"_id = ?",
					new String[] { eventId + "" }, null);
			
			try {
				// If no row has this eventId, the event counts as unlocked and deletion goes
				// ahead.
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					// Any non-zero value in the locked column counts as locked.
					int lockedFlag = cur.getInt(cur.getColumnIndex("locked"));
					if (lockedFlag == 0) {
						isLocked = false;
					} else {
						isLocked = true;
					}

				} else {
					isLocked = false;
				}

			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			break;
		case 2:
		case 8:
			cur = context.getContentResolver().query(SmartChatContract.CallContract.CONTENT_URI, null,
					"_id = ?",
					new String[] { eventId + "" }, null);
			
			try {
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					int lockedFlag = cur.getInt(cur.getColumnIndex("locked"));
					if (lockedFlag == 0) {
						isLocked = false;
					} else {
						isLocked = true;
					}

				} else {
					isLocked = false;
				}

			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			break;
		case 3:
			cur = context.getContentResolver().query(SmartChatContract.MmsContract.CONTENT_URI, null,
					"_id = ?",
					new String[] { eventId + "" }, null);
			try {
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					int lockedFlag = cur.getInt(cur.getColumnIndex("locked"));
					if (lockedFlag == 0) {
						isLocked = false;
					} else {
						isLocked = true;
					}

				} else {
					isLocked = false;
				}

			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			break;
		case 4:
			cur = context.getContentResolver().query(SmartChatContract.GroupChatContract.CONTENT_URI, null,
					"_id = ?",
					new String[] { eventId + "" }, null);

			try {
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					int lockedFlag = cur.getInt(cur
							.getColumnIndex("locked"));
					if (lockedFlag == 0) {
						isLocked = false;
					} else {
						isLocked = true;
					}

				} else {
					isLocked = false;
				}

			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			break;
		case 5:
			cur = context.getContentResolver().query(SmartChatContract.CannedChatContract.CONTENT_URI, null, 
					"_id = ?",
					new String[] { eventId + "" }, null);

			try {
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					int lockedFlag = cur.getInt(cur
							.getColumnIndex("locked"));
					if (lockedFlag == 0) {
						isLocked = false;
					} else {
						isLocked = true;
					}

				} else {
					isLocked = false;
				}

			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			break;
		case 7:
			cur = context.getContentResolver().query(SmartChatContract.VoiceContract.CONTENT_URI, null,
					"_id = ?",
					new String[] { eventId + "" }, null);

			try {
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					int lockedFlag = cur.getInt(cur
							.getColumnIndex("locked"));
					if (lockedFlag == 0) {
						isLocked = false;
					} else {
						isLocked = true;
					}

				} else {
					isLocked = false;
				}

			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			break;
		}
		DebugLog.logDebug("SmartChat:ProviderUtil", "isEraseHistory: false"
				+ " isLocked: " + isLocked);
		// A locked event is never deleted. The method returns 0 here, before it touches the native
		// store, the conversation detail or the SmartChat row.
		if (isLocked) {
			DebugLog.logInfo("SmartChat:ProviderUtil",
					"Exit deleteEventFromDB isdeleted:" + isdeleted);

			return isdeleted;
		}

		// Native rows are removed first, by the native id resolved from eventId. Types 4, 5 and 7
		// have no case in this switch, so for them only the SmartChat-side data is removed.
		if (isUpdateNative ) {
			DebugLog.logInfo("SmartChat:ProviderUtil", "isUpdateNative");
			int nativeId = getNativeIdFromSmartChatEventId(context, eventId,
					eventType);
			switch (eventType) {
			case 1:
			case 10:
				DebugLog.logDebug("SmartChat:ProviderUtil",
						"delete Sms for sms id: " + nativeId);
				if (isUpdateNative) {

					// SMS and MMS rows are deleted by appending the native id to the content URI.
					// Call log rows are deleted through an _id selection instead.
					Uri smsUri = ContentUris.withAppendedId(
							Uri.parse("content://sms"), nativeId);
					context.getContentResolver().delete(smsUri, null, null);
				}
				break;
			case 2:
			case 8:
				DebugLog.logDebug("SmartChat:ProviderUtil",
						"delete call for call id: " + nativeId);
				if (isUpdateNative) {
					context.getContentResolver().delete(
							android.provider.CallLog.Calls.CONTENT_URI,
							android.provider.CallLog.Calls._ID + " = ?",
							new String[] { nativeId + "" });

				}
				break;

			case 3:
				DebugLog.logDebug("SmartChat:ProviderUtil",
						"delete Mms for pdu id: " + nativeId);
				if (isUpdateNative) {

					Uri smsUri = ContentUris.withAppendedId(
							Uri.parse("content://mms"), nativeId);
					context.getContentResolver().delete(smsUri, null, null);
				}
				break;
		
			}
		}
		// The address is looked up from the number returned by NgnPhoneNumber.getNumber() together
		// with scwId. The conversation detail for the event is cleared before the event row itself
		// is deleted.
		int addId = getAddressId(context, e164Number, scwId);
		deleteConversationDetail(context, addId, eventId, eventType);
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"deleteEventFromDB eventType:" + eventType);

		switch (eventType) {
		case 1:
		case 10:
			DebugLog.logInfo("SmartChat:ProviderUtil",
					"deleteEventFromDB SMS before delete:" + eventType);
			isdeleted = context
			.getContentResolver().delete(SmartChatContract.SmsContract.CONTENT_URI,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 2:
		case 8:
			isdeleted = context.getContentResolver().delete(SmartChatContract.CallContract.CONTENT_URI,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 3:
			isdeleted = context
			.getContentResolver().delete(SmartChatContract.MmsContract.CONTENT_URI,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 4:
			isdeleted = context.getContentResolver().delete(
					SmartChatContract.GroupChatContract.CONTENT_URI,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 5:
			isdeleted = context.getContentResolver().delete(SmartChatContract.CannedChatContract.CONTENT_URI, 
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 7:
			isdeleted = context.getContentResolver().delete(SmartChatContract.VoiceContract.CONTENT_URI,
					"_id = ?",
					new String[] { eventId + "" });
			break;

		}
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Exit deleteEventFromDB isdeleted:" + isdeleted);

		// Returns the row count from the provider delete. It is 0 when the event is locked or when
		// eventType is not 1, 2, 3, 4, 5, 7, 8 or 10.
		return isdeleted;
	}

	public static int deleteTrackerBeforeTime2(Context a_Ctx, long a_Time){
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter deleteTrackerBeforeTime()");
		int result = 0;
		// Removes the tracker rows matched by eventBeforeSelection, with a_Time as its single
		// argument, and returns how many were removed.
		result = a_Ctx.getContentResolver().delete(SmartChatContract.TrackerContract.CONTENT_URI,
				SmartChatContract.TrackerContract.eventBeforeSelection, new String[] { a_Time + "" });
		return result;
	}

	/**
	 * Syncs the read state of a call event; returns 1 if it was updated, else 0.
	 */
	public static int updateCallReadEvent(Context a_Context, NgnEventCall call) {
		int eventUpdated = 0;
		Cursor cursor = null;
		cursor = a_Context.getContentResolver().query(SmartChatContract.CallContract.CONTENT_URI,
				new String[] { "read" }, "call_id = ?",
				new String[] { call.id + "" }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int count = cursor.getInt(cursor.getColumnIndex("read"));
				// The update runs only when the stored flag differs, so a return of 1 means a real
				// change. When no row has this call id, nothing is written and 0 is returned.
				if (call.readFlag != count) {
					ContentValues values = new ContentValues();
					values.put("read", call.readFlag);
					a_Context.getContentResolver().update(SmartChatContract.CallContract.CONTENT_URI, values,
							"call_id = ?",
							new String[] { call.id + "" });
					eventUpdated = 1;
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return eventUpdated;
	}

	/**
	 * Syncs the read state of an MMS event; returns 1 if it was updated, else 0.
	 */
	public static int updateMmsReadEvent(Context a_Context, NgnEventMms mms) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter updateMmsReadEvent");
		int eventUpdated = 0;
		Cursor cursor = null;
		cursor = a_Context.getContentResolver().query(SmartChatContract.MmsContract.CONTENT_URI,
				new String[] { "read" }, "pdu_id = ?",
				new String[] { mms.id + "" }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int count = cursor.getInt(cursor.getColumnIndex("read"));
				// As with calls, a missing pdu_id row or an equal read flag leaves the table
				// untouched and returns 0.
				if (mms.read != count) {
					ContentValues values = new ContentValues();
					values.put("read", mms.read);
					a_Context.getContentResolver().update(SmartChatContract.MmsContract.CONTENT_URI,
							values,
							"pdu_id = ?",
							new String[] { mms.id + "" });
					eventUpdated = 1;
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return eventUpdated;
	}

	/**
	 * Syncs the read state of an SMS event; returns 1 if it was updated, else 0.
	 */
	public static int updateSmsReadEvent(Context a_Ctx, NgnEventSMS a_SmS) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter updateSmsReadEvent");
		int eventUpdated = 0;
		Cursor cursor = null;
		cursor = a_Ctx.getContentResolver().query(SmartChatContract.SmsContract.CONTENT_URI,
				new String[] { "read" }, "message_id = ?",
				new String[] { a_SmS.id + "" }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int val = cursor.getInt(cursor.getColumnIndex("read"));
				if (a_SmS.read != val) {
					ContentValues values = new ContentValues();
					values.put("read", a_SmS.read);
					a_Ctx.getContentResolver().update(SmartChatContract.SmsContract.CONTENT_URI, values,
							"message_id = ?",
							new String[] { a_SmS.id + "" });
					eventUpdated = 1;
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return eventUpdated;
	}

	public static int createGroup(Context ctx, ContactEntry scwContact) {
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Enter  createGroup");
		ContentValues values = new ContentValues();
		values.put("group_name", scwContact.name);
		values.put("is_favorite", scwContact.isFavorite);
		values.put("thread_id", scwContact.threadId);
		// A photo is written only when one is set; otherwise the group row gets no _data value.
		if(scwContact.photo != null){
			String pictureRootPath = ctx.getFilesDir()
					.getAbsolutePath() + File.separator+"GroupPhoto";
			String destPath = null;
			File dir = new File(pictureRootPath);
			if (!dir.exists()) {
				// create new picture directory
				dir.mkdirs();
			}
			// The photo file is named by the current time in milliseconds inside GroupPhoto, and
			// that full path is what _data stores.
			destPath = dir + "/" + System.currentTimeMillis();
			DebugLog.logDebug("SmartChat:ProviderUtil",
					"Destination file  : " + destPath);
			File destFile = new File(destPath);
			ImageAttachmentModel.copyBitmapToFile(scwContact.photo, destFile);
			values.put("_data", destPath);
		}

		// The new group id is parsed from the last path segment of the inserted URI. A null URI or
		// a non-numeric segment throws here, before any member row is written.
		int id = Integer
				.parseInt(ctx.getContentResolver()
						.insert(SmartChatContract.GroupContract.CONTENT_URI, values)
						.getLastPathSegment());

		ContentValues cv = new ContentValues();
		// One member row is written per number, each tied to the new group id. The ContentValues
		// is reused, but both keys are overwritten on every pass, so nothing carries over from the
		// previous member. Numbers are map keys, so no member is inserted twice.
		for (NgnPhoneNumber num : scwContact.members.keySet()) {
			cv.put("group_id", id);

			cv.put("number", num.getNumber());

			ctx.getContentResolver().insert(SmartChatContract.GroupMemberContract.CONTENT_URI, cv);
		}
 
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter sendDBUpdateBroadcastForGroupCreate");
		// The broadcast goes out only after the group row and all member rows are inserted, so
		// receivers see the complete group.
		Intent dbUpdateIntent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE_CREATE_GROUP");
		NgnAppInfo.getContext().sendBroadcast(dbUpdateIntent);
		return id;
	}

	public static int insertTracker2(Context context, RecordInfo record) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter insertTracker()");
		ContentValues cValues = new ContentValues();
		// The empty ContentValues created above is replaced by the one built from the record.
		cValues = buildAnalyticsValues(record);
		int inserted = 0;
		// Returns the new row id parsed from the inserted URI, not a count of inserted rows.
		inserted = Integer.parseInt(context.getContentResolver()
				.insert(SmartChatContract.TrackerContract.CONTENT_URI, cValues).getLastPathSegment());
		return inserted;
	}

}
