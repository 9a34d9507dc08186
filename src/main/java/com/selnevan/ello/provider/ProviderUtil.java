/*
 * Static helpers over the SmartChat content provider's tables, with changes mirrored where needed
 * into the platform SMS, MMS and call log stores. Inserting an event writes its own table row
 * first. A group event then updates the group conversation. A one-to-one event resolves its number
 * to address and user rows, refreshes the conversation summary and adds a conversation detail row
 * that links event, conversation and user. A DB-update broadcast follows when the chat passes
 * AppUtils' active check. Deletes run the other way: detail rows go first, then conversations left
 * without details are recomputed or removed. Event type numbers pick the table: 1 and 10 SMS, 2
 * and 8 calls, 3 MMS, 4 chat, 5 voice chat, 7 long chat.
 */
package com.selnevan.ello.provider;

import static com.selnevan.ello.debug.DebugLog.logDebug;
import static com.selnevan.ello.debug.DebugLog.logInfo;
import static com.selnevan.ello.debug.DebugLog.logWarn;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnDataService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.DbAction;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.ngn.model.WifiNetwork;
import com.selnevan.ello.provider.SmartChatContract.AddressContract;
import com.selnevan.ello.provider.SmartChatContract.CallContract;
import com.selnevan.ello.provider.SmartChatContract.ChatContract;
import com.selnevan.ello.provider.SmartChatContract.ConversationDetailContract;
import com.selnevan.ello.provider.SmartChatContract.ConversationsContract;
import com.selnevan.ello.provider.SmartChatContract.GroupDeliveryStatusContract;
import com.selnevan.ello.provider.SmartChatContract.GroupInfoContract;
import com.selnevan.ello.provider.SmartChatContract.GroupMembersContract;
import com.selnevan.ello.provider.SmartChatContract.LongChatContract;
import com.selnevan.ello.provider.SmartChatContract.MmsContract;
import com.selnevan.ello.provider.SmartChatContract.MsgIdMappingContract;
import com.selnevan.ello.provider.SmartChatContract.RememberedApContract;
import com.selnevan.ello.provider.SmartChatContract.SmsContract;
import com.selnevan.ello.provider.SmartChatContract.TrackerContract;
import com.selnevan.ello.provider.SmartChatContract.UserInfoContract;
import com.selnevan.ello.provider.SmartChatContract.VoiceChatContract;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.telephony.DualSimManager;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.CarrierCapabilities;
import com.selnevan.ello.ui.util.FeaturesUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Helper methods for reading and writing SmartChat provider data.
 */
public final class ProviderUtil {
	public static Set<Integer> pendingIds;
	/**
	 * Count of path-2 calls of type 3 recorded by insertCallEvent. When it is 1 the notification
	 * gets the caller's number, and above 1 it gets null. Nothing in this file resets it, so it
	 * keeps growing for the life of the process.
	 */
	public static int counter = 0;
	/**
	 * Lower-case marker text; isValidSsid rejects any SSID whose lower-cased form contains it
	 * anywhere.
	 */
	private static String unknownSsid = "unknown ssid";

	/**
	 * Cache for getRawContactIdIndex. 0 means not yet probed, a positive value is the column index
	 * of raw_contact_id in a call log query, and -1 means the column was absent or the probe
	 * failed. It is static, so one successful probe serves every later call log insert in the
	 * process.
	 */
	static int rawContactExists = 0;

	/*
	 * Creates a group for the given thread id with the given members.
	 */
	public static int createGroupForThread(int a_Id, LinkedHashSet<NgnPhoneNumber> numbers){
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"createGroupForThreadId : threadId : "+ a_Id);
		// The group is modelled as a ContactEntry; starred marks it, and the fields below are
		// reused as carriers rather than holding their usual meaning.
		ContactEntry contact = new ContactEntry();
		contact.starred = true;
		// A TreeMap keyed by NgnPhoneNumber, so numbers that compare equal collapse to one key and
		// members iterate in the number type's sort order; the value 1 is only a placeholder.
		TreeMap<NgnPhoneNumber, Integer> mapAb = new TreeMap<NgnPhoneNumber, Integer>();
		for (NgnPhoneNumber ele : numbers) {
			mapAb.put(ele, 1);
		}
		contact.numbers = mapAb;
		// lastSeen carries the thread id into the session service; createGroup later stores this
		// same field as thread_id.
		contact.lastSeen = a_Id;
		// The session service's indexOf result becomes the group id. It is copied into unreadCount
		// before addItem saves the entry, so the saved record knows its own id, and it is also
		// what the caller gets back.
		int rst = Engine.initMediaStack().getSessionService().indexOf(contact);
		contact.unreadCount = rst;
		// save group info
		Engine.initMediaStack().getConfigService().addItem(contact);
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
		// Starts as the native id, so an unknown type or an unmatched row returns the caller's id
		// unchanged; for example type 4 hits no case and nativeEventId comes straight back.
		int eventId = nativeEventId;
		// Types 1 and 10 look up the SMS table by message_id, 2 and 8 the call table by call_id,
		// and 3 the MMS table by pdu_id. These are the columns getNativeIdFromSmartChatEventId
		// reads the native id back from.
		switch (eventType) {
		case 1:
		case 10:
			cursor = context.getContentResolver().query(SmartChatContract.SmsContract.uri,
					new String[] { "_id" },
					"message_id = ?",
					new String[] { eventId + "" }, null);
			try {
				// Only the first matching row is used; the getCount guard keeps moveToFirst off an
				// empty cursor, which leaves eventId as the native id.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					eventId = cursor.getInt(cursor.getColumnIndex("_id"));
				}

			} finally {
				// Closed in finally so the cursor is released even when getColumnIndex or getInt
				// throws; the same pattern guards every query in this file.
				if (cursor != null) {
					cursor.close();
				}
			}

			break;
		case 2:
		case 8:
			cursor = context.getContentResolver().query(SmartChatContract.CallContract.uri,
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
			cursor = context.getContentResolver().query(SmartChatContract.MmsContract.uri,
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

		if (scwTel != null) {
			AppUtils.isActiveCdvNumber(scwTel);
		} else if (scwId > 0) {
			AppUtils.isNumberOfContactActive(context, scwId);
		}
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Exit eraseHistory for delCount: " + delCount);

		return delCount;
	}

	/**
	 * Result of getChatMessageInfo. enabled is true when the message belongs to a group (group_id
	 * above 0). changed is the AppUtils active-chat answer for that group or number. count is the
	 * message row's _id. updateChatMessageStatus and updateLongChatMessageStatus pass these
	 * straight on as the group flag and event id of sendDBUpdateBroadcast.
	 */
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


	/**
	 * Deletes one event by its SmartChat row id unless the row is locked. It reads the locked flag
	 * from the type's table, then removes the native SMS, call log or MMS row when isUpdateNative
	 * is set, then drops the event's conversation details (which also refreshes their
	 * conversations), and finally deletes the row itself. Returns the count from that last delete,
	 * or 0 when the event is locked or the type has no table here.
	 */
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
		// Normalised through NgnPhoneNumber so the address lookup further down compares the stored
		// form; getAddressId only falls back to this number when scwId is not above 0.
		NgnPhoneNumber number = new NgnPhoneNumber(scwNumber);
		String e164Number = number.getNumber();
		Cursor cur = null;
		// Every case reads only the locked column of the row whose _id is eventId; any non-zero
		// value means locked, and a missing row counts as unlocked.
		switch (eventType) {
		case 1:
		case 10:
			cur = context.getContentResolver().query(SmartChatContract.SmsContract.uri, null,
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
		case 2:
		case 8:
			cur = context.getContentResolver().query(SmartChatContract.CallContract.uri, null,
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
			cur = context.getContentResolver().query(SmartChatContract.MmsContract.uri, null,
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
			cur = context.getContentResolver().query(SmartChatContract.ChatContract.uri, null,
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
			cur = context.getContentResolver().query(SmartChatContract.VoiceChatContract.uri, null, 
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
			cur = context.getContentResolver().query(SmartChatContract.LongChatContract.uri, null,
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
		// A locked event is left entirely alone, native copy included, and the initial 0 is
		// returned.
		if (isLocked) {
			DebugLog.logInfo("SmartChat:ProviderUtil",
					"Exit deleteEventFromDB isdeleted:" + isdeleted);

			return isdeleted;
		}

		// The native copy is removed before any SmartChat row, because the native id is looked up
		// from the SmartChat row that is deleted further down.
		if (isUpdateNative ) {
			DebugLog.logInfo("SmartChat:ProviderUtil", "isUpdateNative");
			// getNativeIdFromSmartChatEventId returns eventId itself when the type has no native
			// id or the row is missing. Types 4, 5 and 7 have no case in the switch below, so the
			// value goes unused for them.
			int nativeId = getNativeIdFromSmartChatEventId(context, eventId,
					eventType);
			switch (eventType) {
			case 1:
			case 10:
				DebugLog.logDebug("SmartChat:ProviderUtil",
						"delete Sms for sms id: " + nativeId);
				if (isUpdateNative) {

					// Native SMS rows are addressed by appending the id to the sms content URI, so
					// the delete needs no selection.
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
					// Call log rows are removed with an _id selection on the platform CallLog URI
					// instead of an appended path.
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
		// The address id comes from scwId when it is positive, otherwise from the E.164 form of
		// the number. deleteConversationDetail uses it to find multi-address conversations that
		// list this address.
		int addId = getAddressId(context, e164Number, scwId);
		// Conversation details go first, while the event row still exists, because
		// deleteConversationDetail reads a long chat row's _data path to remove its file.
		deleteConversationDetail(context, addId, eventId, eventType);
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"deleteEventFromDB eventType:" + eventType);

		// Same type-to-table mapping as above. isdeleted takes the provider's row count, normally
		// 0 or 1 since _id is matched.
		switch (eventType) {
		case 1:
		case 10:
			DebugLog.logInfo("SmartChat:ProviderUtil",
					"deleteEventFromDB SMS before delete:" + eventType);
			isdeleted = context
			.getContentResolver().delete(SmartChatContract.SmsContract.uri,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 2:
		case 8:
			isdeleted = context.getContentResolver().delete(SmartChatContract.CallContract.uri,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 3:
			isdeleted = context
			.getContentResolver().delete(SmartChatContract.MmsContract.uri,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 4:
			isdeleted = context.getContentResolver().delete(
					SmartChatContract.ChatContract.uri,
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 5:
			isdeleted = context.getContentResolver().delete(SmartChatContract.VoiceChatContract.uri, 
					"_id = ?",
					new String[] { eventId + "" });
			break;
		case 7:
			isdeleted = context.getContentResolver().delete(SmartChatContract.LongChatContract.uri,
					"_id = ?",
					new String[] { eventId + "" });
			break;

		}
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Exit deleteEventFromDB isdeleted:" + isdeleted);

		return isdeleted;
	}

	/**
	 * Deletes tracker rows matched by the contract's eventBeforeSelection, with a_Time as its only
	 * bound argument, and returns the provider's count of deleted rows.
	 */
	public static int deleteTrackerBeforeTime2(Context a_Ctx, long a_Time){
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter deleteTrackerBeforeTime()");
		int result = 0;
		result = a_Ctx.getContentResolver().delete(SmartChatContract.TrackerContract.uri,
				SmartChatContract.TrackerContract.eventBeforeSelection, new String[] { a_Time + "" });
		return result;
	}

	/**
	 * Syncs the read state of a call event; returns 1 if it was updated, else 0.
	 */
	public static int updateCallReadEvent(Context a_Context, NgnEventCall call) {
		int eventUpdated = 0;
		Cursor cursor = null;
		// Matched by call_id, the native call id, rather than the SmartChat _id; only the first
		// matching row's read value is compared.
		cursor = a_Context.getContentResolver().query(SmartChatContract.CallContract.uri,
				new String[] { "read" }, "call_id = ?",
				new String[] { call.callId + "" }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int count = cursor.getInt(cursor.getColumnIndex("read"));
				// Writes only when the stored value differs, so the return value tells the caller
				// whether anything changed. For example, stored 0 and call.read 1 updates every
				// row with that call_id and returns 1, while stored 1 and call.read 1 returns 0
				// without a write.
				if (call.read != count) {
					ContentValues values = new ContentValues();
					values.put("read", call.read);
					a_Context.getContentResolver().update(SmartChatContract.CallContract.uri, values,
							"call_id = ?",
							new String[] { call.callId + "" });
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
		// Same compare-then-update as updateCallReadEvent, keyed by pdu_id, the native MMS id.
		cursor = a_Context.getContentResolver().query(SmartChatContract.MmsContract.uri,
				new String[] { "read" }, "pdu_id = ?",
				new String[] { mms.pduId + "" }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int count = cursor.getInt(cursor.getColumnIndex("read"));
				// The update uses the same pdu_id selection, so duplicate rows for one pdu all
				// receive the new value though only the first was compared.
				if (mms.read != count) {
					ContentValues values = new ContentValues();
					values.put("read", mms.read);
					a_Context.getContentResolver().update(SmartChatContract.MmsContract.uri,
							values,
							"pdu_id = ?",
							new String[] { mms.pduId + "" });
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
		// Same compare-then-update, keyed by message_id, the native SMS id.
		cursor = a_Ctx.getContentResolver().query(SmartChatContract.SmsContract.uri,
				new String[] { "read" }, "message_id = ?",
				new String[] { a_SmS.messageId + "" }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int val = cursor.getInt(cursor.getColumnIndex("read"));
				// Example: stored read 0 with a_SmS.read 1 writes 1 and returns 1; equal values
				// skip the write and return 0.
				if (a_SmS.read != val) {
					ContentValues values = new ContentValues();
					values.put("read", a_SmS.read);
					a_Ctx.getContentResolver().update(SmartChatContract.SmsContract.uri, values,
							"message_id = ?",
							new String[] { a_SmS.messageId + "" });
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
	 * Creates a group: it inserts a group info row, copies the photo to a private file when there
	 * is one, adds one member row per number, then broadcasts a group-created action. Returns the
	 * new group id parsed from the inserted URI.
	 */
	public static int createGroup(Context ctx, ContactEntry scwContact) {
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Enter  createGroup");
		ContentValues values = new ContentValues();
		values.put("group_name", scwContact.displayName);
		// is_favorite takes scwContact.type and thread_id takes lastSeen, the field
		// createGroupForThread fills with the thread id.
		values.put("is_favorite", scwContact.type);
		values.put("thread_id", scwContact.lastSeen);
		if(scwContact.photo != null){
			// Group photos live under files/GroupPhoto in app-private storage; mkdirs runs only
			// when that directory is missing.
			String pictureRootPath = ctx.getFilesDir()
					.getAbsolutePath() + File.separator+"GroupPhoto";
			String destPath = null;
			File dir = new File(pictureRootPath);
			if (!dir.exists()) {
				// create new picture directory
				dir.mkdirs();
			}
			// Each photo file is named after the current time in milliseconds.
			destPath = dir + "/" + System.currentTimeMillis();
			DebugLog.logDebug("SmartChat:ProviderUtil",
					"Destination file  : " + destPath);
			File destFile = new File(destPath);
			ImageAttachmentModel.copyBitmapToFile(scwContact.photo, destFile);
			// _data holds the file path; getGroupPhotoById checks it is non-empty before it loads
			// a thumbnail.
			values.put("_data", destPath);
		}

		// The group id is the last path segment of the URI returned by the insert, which the
		// member rows below need as group_id.
		int id = Integer
				.parseInt(ctx.getContentResolver()
						.insert(SmartChatContract.GroupInfoContract.uri, values)
						.getLastPathSegment());

		// One ContentValues is reused for every member; each pass overwrites both keys before
		// inserting, so no value from the previous member is carried into the next row.
		ContentValues cv = new ContentValues();
		for (NgnPhoneNumber num : scwContact.numbers.keySet()) {
			cv.put("group_id", id);

			cv.put("number", num.getNumber());

			ctx.getContentResolver().insert(SmartChatContract.GroupMembersContract.uri, cv);
		}
 
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter sendDBUpdateBroadcastForGroupCreate");
		// Sent through NgnAppInfo's application context rather than ctx.
		Intent dbUpdateIntent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE_CREATE_GROUP");
		NgnAppInfo.getContext().sendBroadcast(dbUpdateIntent);
		return id;
	}

	public static int insertTracker2(Context context, RecordInfo record) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter insertTracker()");
		ContentValues cValues = new ContentValues();
		// buildAnalyticsValues returns its own object, so the ContentValues created on the line
		// above is simply replaced.
		cValues = buildAnalyticsValues(record);
		int inserted = 0;
		// The new tracker id is the last path segment of the insert URI.
		inserted = Integer.parseInt(context.getContentResolver()
				.insert(SmartChatContract.TrackerContract.uri, cValues).getLastPathSegment());
		return inserted;
	}


  /**
   * Log tag for the methods below; TAG, LOG_TAG and TAG_NEW further down hold the same text.
   */
  static final String LOGGER_TAG = "SmartChat:ProviderUtil";

  /**
   * Finds the multi-address conversation whose multi_con_addrs holds exactly the given
   * comma-separated address ids, in any order, or creates one. A found row is refreshed with the
   * event only when its timestamp is older. Returns the conversation id.
   */
  private static int findOrCreateMultiContactConversation(Context context, String addresssIds, ConversationEvent event) {
    DebugLog.logInfo(LOGGER_TAG, "Enter updateMultiContactConversation");

    // Multi-address conversations are stored with address_id and group_id both -1, as
    // createMultiContactConversation writes them, so the query selects only those rows.
    int conversationId = -1;
    int groupId = -1;
    int addressId = -1;
    boolean isUpdated = false;
    Cursor cursor = context.getContentResolver().query(SmartChatContract.ConversationsContract.uri, null, "address_id = ? AND group_id = ?", new String[] {"" + addressId, "" + groupId}, null);
    try {
      // No multi-address rows exist at all, so a new one is created directly.
      if (null == cursor || cursor.getCount() <= 0) {
        // Multiple group conversation doesn't exist
        DebugLog.logInfo(LOGGER_TAG, "No conversation exists for multiple contact scenario");    
        conversationId = createMultiContactConversation(context, addresssIds, event);
      } else {
        DebugLog.logDebug(LOGGER_TAG, "cursor.getCount(): " + cursor.getCount());
        while (cursor.moveToNext()) {
          conversationId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
          
          // The stored list is parsed into integers; the inner loop below removes each id it
          // matches, so anything left over shows the stored row has extra ids.
          String[] addressIds = cursor.getString(cursor.getColumnIndex("multi_con_addrs")).split(",");
          List<Integer> addressIdList = new ArrayList<Integer>();
          for (String strAddressId : addressIds) {
            Integer intAddressId = Integer.parseInt(strAddressId);
            addressIdList.add(intAddressId);
          }

          // Set-equality check: every requested id must appear in the stored list, and after the
          // removals nothing may remain. Example: requested "4,9" against stored "9,4" removes
          // both and matches; against "4,9,12" the 12 is left over, so that row is skipped.
          boolean isEqualAddressIds = true;
          for (String strAddressId : addresssIds.split(",")) {
            boolean isEqualAddressId = false;
            Integer intAddressId = Integer.parseInt(strAddressId);
            for (String addId : addressIds) {
              if (intAddressId == Integer.parseInt(addId)) {
                isEqualAddressId = true;
                addressIdList.remove((Integer)Integer.parseInt(addId));
                break;
              }
            }

            if (!isEqualAddressId) {
              isEqualAddressIds = false;
              break;
            }
          }

          if (isEqualAddressIds == true && addressIdList.size() <= 0) {
            // Multi contact conversaion exists for the arg contactIds
            isUpdated = true;
            // Check conversation is having latest info
            long recentTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Only a newer event replaces the summary; an older or equal timestamp leaves the row
            // as it is, yet it still counts as found.
            if (recentTimestamp < event.timestamp) {
              // conversation is old, update with recent info
              ContentValues values = new ContentValues();
              values.put("attachment_type", event.priority);
              values.put("event_direction", event.unreadCount);
              values.put("event_type", event.eventKind);
              values.put("snippet", event.title);
              values.put("timestamp", event.timestamp);
              context.getContentResolver().update(SmartChatContract.ConversationsContract.uri, values, "_id = ?", new String[]{"" + conversationId});
              isUpdated = true;
            }
            // Stops at the first matching conversation, so conversationId keeps that row's id.
            break;
          }
        }

        // Rows existed but none held this exact id set, so a new conversation is created and its
        // id replaces whatever the loop last read.
        if (!isUpdated) {
          conversationId = createMultiContactConversation(context, addresssIds, event);
        }
      }
    } finally {
      if (null != cursor) {
        cursor.close();
      }
    }

    DebugLog.logDebug(LOGGER_TAG, "conversationId returned = " + conversationId);
  	return conversationId;
  }
  
  
  /**
   * Writes a call into the platform call log, filling cached name, number type and raw contact id
   * when the number belongs to a contact. Returns the new call log row id, or -1 when the insert
   * returns no URI.
   */
  public static int insertCallLog(NgnEventCall eventWiFiChat) {
      DebugLog.logDebug(LOGGER_TAG, "Enter insertWiFiCallEventToNativeDB : eventWiFiChat.number : " + eventWiFiChat.number + " eventWiFiChat.callType : " + eventWiFiChat.callType);
      int callId = -1;
      ContentResolver contentResolver = NgnAppInfo.getContext().getContentResolver();
      
      ContentValues values = new ContentValues();
      String[] projection = new String[] {Phone.TYPE, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID};
      String whereNameData1 = Phone.NUMBER + " = ?";
      String[] args = new String[] {eventWiFiChat.number};
      DebugLog.logInfo(LOGGER_TAG, "whereNameData1 : " + whereNameData1);
      
      // The first attempt is an exact match on the Phone NUMBER column.
      Cursor contactCursor = contentResolver.query(Phone.CONTENT_URI, projection, whereNameData1, args, null);
      // When the exact match finds nothing, it falls back to the first contact id that
      // AppUtils.getNumberContactIds finds for the number and re-queries that contact's phone
      // rows. The first cursor is closed before it is replaced; a null cursor skips this fallback.
      if (contactCursor != null && contactCursor.getCount() <= 0) {
          NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventWiFiChat.number);
          List<Integer> contactIdList = AppUtils.getNumberContactIds(phoneNumber);
          if (contactIdList != null && contactIdList.size() > 0) {
              DebugLog.logDebug(LOGGER_TAG, "contactIdList.size()> 0");
              Integer contactId = (Integer) contactIdList.iterator().next();
              args = new String[]{contactId +""};
              String whereContactId = Phone.CONTACT_ID + " = ?";
              DebugLog.logInfo(LOGGER_TAG, "whereContactId : " + whereContactId);
              contactCursor.close();
              contactCursor = contentResolver.query(Phone.CONTENT_URI, projection, whereContactId, args, null);
          }
      }
      
      try {
          if (contactCursor != null && contactCursor.getCount() > 0) {
              DebugLog.logInfo(LOGGER_TAG, "contactCursor.getCount() : " + contactCursor.getCount());
              int rawContactIdColumn = contactCursor.getColumnIndex(Phone.RAW_CONTACT_ID);
              int phoneNumberTypeColumn = contactCursor.getColumnIndex(Phone.TYPE);
              int displayNameColumn = contactCursor.getColumnIndex(Phone.DISPLAY_NAME);
              // Only the first phone row is used for the cached name, type and raw contact id.
              contactCursor.moveToNext();
              int rawContactId = contactCursor.getInt(rawContactIdColumn);
              DebugLog.logInfo(LOGGER_TAG, "rawContactId : " + rawContactId);
              int phoneType = contactCursor.getInt(phoneNumberTypeColumn);
              DebugLog.logInfo(LOGGER_TAG, "phoneType : " + phoneType);
              String displayName = contactCursor.getString(displayNameColumn);
              DebugLog.logInfo(LOGGER_TAG, "displayName : " + displayName);
              String manufacturer = Build.MANUFACTURER;
              DebugLog.logDebug(LOGGER_TAG, "Manufacturer : " + manufacturer);
              if (eventWiFiChat.number.equals(CarrierCapabilities.INSTANCE.getPresentationUnknownNumber())) {
                  DebugLog.logInfo(LOGGER_TAG, "1. Insert PRESENTATION_UNKNOWN");
                  values.put(Calls.NUMBER,CarrierCapabilities.INSTANCE.getPresentationUnknownNumber());
              } else {
                  values.put(Calls.NUMBER,eventWiFiChat.number);
              }
              // callType 5 is mapped by manufacturer string: one manufacturer keeps 5, another
              // gets 3, and every other device gets INCOMING_TYPE. callType 4 becomes
              // OUTGOING_TYPE and any other value is copied as is.
              if (eventWiFiChat.callType == 5) {
                  if (manufacturer.equalsIgnoreCase("SAMSUNG")) {
                      values.put(Calls.TYPE, 5);
                  } else if (manufacturer.equals("HTC")){
                      DebugLog.logInfo(LOGGER_TAG, "HTC Device");
                      values.put(Calls.TYPE, 3);
                  } else {
                      DebugLog.logInfo(LOGGER_TAG, "Other device");
                      values.put(Calls.TYPE, Calls.INCOMING_TYPE);
                  }
              } else if (eventWiFiChat.callType == 4) {
                  values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
              } else {
                  values.put(Calls.TYPE, eventWiFiChat.callType);
              }
              values.put(Calls.DATE,eventWiFiChat.date);
              values.put(Calls.DURATION,eventWiFiChat.duration);
              values.put(Calls.CACHED_NAME,displayName);
              values.put(Calls.CACHED_NUMBER_TYPE,phoneType);
              DebugLog.logInfo(LOGGER_TAG, "rawcontactidexists : " + rawContactExists);
              
              // raw_contact_id is always written for one manufacturer. Otherwise it is written
              // when the manufacturer string is "unknown" and the id is positive, or when
              // getRawContactIdIndex reports a positive cached column index.
              if (!manufacturer.equals("HTC")){
                  if (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0) {
                      values.put("raw_contact_id", rawContactId);
                  } else if (getRawContactIdIndex() > 0) {
                      values.put("raw_contact_id", rawContactId);
                  }
              } else {
                  values.put("raw_contact_id", rawContactId);
              }
              // NEW 1 leaves the entry flagged as new in the call log, like any call the user has
              // not yet seen.
              values.put(Calls.NEW,1);
          } else {
              // No contact matched: only number, type, date, duration and NEW are written, with
              // the same callType mapping as the contact branch.
              DebugLog.logInfo(LOGGER_TAG, "contactCursor is null or contactCursor.getCount() is 0");
              if (eventWiFiChat.number.equals(CarrierCapabilities.INSTANCE.getPresentationUnknownNumber())) {
                  DebugLog.logInfo(LOGGER_TAG, "1. Insert PRESENTATION_UNKNOWN");
                  values.put(Calls.NUMBER,CarrierCapabilities.INSTANCE.getPresentationUnknownNumber());
              } else {
                  values.put(Calls.NUMBER,eventWiFiChat.number);
              }
              if (eventWiFiChat.callType == 5) {
                  String manufacturer = Build.MANUFACTURER;
                  DebugLog.logDebug(LOGGER_TAG, "Manufacturer : " + manufacturer);
                  if (manufacturer.equalsIgnoreCase("SAMSUNG")) {
                      values.put(Calls.TYPE, 5);
                  } else if (manufacturer.equals("HTC")){
                      DebugLog.logInfo(LOGGER_TAG, "HTC Device");
                      values.put(Calls.TYPE, 3);
                  } else {
                      DebugLog.logInfo(LOGGER_TAG, "Other device");
                      values.put(Calls.TYPE, Calls.INCOMING_TYPE);
                  }
              } else if (eventWiFiChat.callType == 4) {
                  values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
              } else {
                  values.put(Calls.TYPE, eventWiFiChat.callType);
              }
              values.put(Calls.DATE,eventWiFiChat.date);
              values.put(Calls.DURATION,eventWiFiChat.duration);
              values.put(Calls.NEW,1);
          }

          // On dual-SIM devices the value of getDeviceId is used as a column name and receives
          // slot 0's subscription id. It is written only when the id is valid and the column name
          // is not empty.
          if (AppUtils.hasDualSim()) {
              int subscriptionId = DualSimManager.getInstance(NgnAppInfo.getContext()).getSubIdForSlot(0);
              String callLogSubscriptionColumn = DualSimManager.getInstance(NgnAppInfo.getContext()).getDeviceId();
              DebugLog.logDebug(LOGGER_TAG, "subscriptionId : " + subscriptionId + " callLogSubscriptionColumn : " + callLogSubscriptionColumn);
              // Check valid subscription id available or not
              if (SubscriptionManager.INVALID_SUBSCRIPTION_ID != subscriptionId && !callLogSubscriptionColumn.equals("")) {
                  values.put(callLogSubscriptionColumn, subscriptionId);
              }

              DualSimManager.getInstance(NgnAppInfo.getContext());
              // A fixed telephony component name is added only when DualSimManager says the call
              // log has that column.
              if (DualSimManager.hasSubscriptionNameInCallLog()) {
                  values.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
              }

              // getImsi likewise returns a column name, here for the SIM serial number of
              // subscriptionId; it is written only when both column names are non-empty.
              String callLogIccIdColumn = DualSimManager.getInstance(NgnAppInfo.getContext()).getImsi();
              DebugLog.logDebug(LOGGER_TAG, " callLogIccIdColumn : " + callLogIccIdColumn);
              if (!callLogSubscriptionColumn.equals("") && callLogIccIdColumn.trim().length() != 0) {
                  values.put(callLogIccIdColumn, DualSimManager.getInstance(NgnAppInfo.getContext()).getSimSerialNumber(subscriptionId));
              }
          }
          // callId stays -1 when the provider returns no URI.
          Uri callLogUri = contentResolver.insert(Calls.CONTENT_URI, values);
          if (callLogUri != null){
              callId = Integer.parseInt(callLogUri.getLastPathSegment());
          }
      } finally {
          if (contactCursor != null) {
              contactCursor.close();
          }
      }
      
      DebugLog.logInfo(LOGGER_TAG, "callId : " + callId);
      return callId;
  }
  
    /**
     * Maps RecordInfo fields to the analytics column names, the same way trackerFromCursor reads
     * them back.
     */
    private static ContentValues buildAnalyticsValues(RecordInfo analytics) {
        // The RecordInfo field names differ from the columns, so this is the one write mapping;
        // for example rate goes to value1 and label to value1_units. status, which
        // trackerFromCursor fills with _id, is not written, so an insert lets the provider assign
        // the id and an update never moves it.
        ContentValues values = new ContentValues();
        values.put("category", analytics.title);
        values.put("action", analytics.subtitle);
        values.put("label", analytics.summary);
        values.put("value1", analytics.rate);
        values.put("value1_units", analytics.label);
        values.put("value2", analytics.scale);
        values.put("value2_units", analytics.tag);
        values.put("start_tm", analytics.createdAt);
        values.put("end_tm", analytics.updatedAt);
        values.put("last_update_tm", analytics.startTime);
        values.put("posted_tm", analytics.endTime);

        return values;
    }

    private static EventFlags getChatMessageInfo(Context context, String wiFiChatMessageId, boolean isLongWiFiChat) {
        DebugLog.logInfo(LOGGER_TAG, "Enter getChatMessageInfo");
        int groupId = -1;
        String chatMessageId = null;
        String number = null;

        // Despite its name, this receives the matching row's _id; it stays -1 when no row matches.
        int contactIds = -1;
        if (isLongWiFiChat) {
            if (wiFiChatMessageId != null) {
                chatMessageId = wiFiChatMessageId;
                String wiFiChatMessageIdSelection = "message_id = ?";
                Cursor cursor = context.getContentResolver().query(SmartChatContract.LongChatContract.uri, null, wiFiChatMessageIdSelection, new String[] { chatMessageId }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        // If several rows share the message_id, the loop leaves the values of the
                        // last one.
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            contactIds = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            if (wiFiChatMessageId != null) {
                chatMessageId = wiFiChatMessageId;
                String wiFiChatMessageIdSelection = "message_id = ?";
                Cursor cursor = context.getContentResolver().query(SmartChatContract.ChatContract.uri, null, wiFiChatMessageIdSelection, new String[] { chatMessageId }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            contactIds = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // A positive group id asks AppUtils about the group; otherwise it asks about the number,
        // which is still null when no row matched or the id was null.
        boolean isGrouped;
        if (groupId > 0) {
            isGrouped = AppUtils.isActiveGroupChat(groupId);
        } else {
            isGrouped = AppUtils.isActiveChat(number);
        }
        DebugLog.logInfo(LOGGER_TAG, "Return getChatMessageInfo : " + isGrouped);
        return new EventFlags((groupId > 0) ? true : false, isGrouped, contactIds);
    }
  
    public static ContactDetails getDraftConversationDetailForGroup(int groupId) {
        DebugLog.logDebug(LOGGER_TAG, "Enter getDraftConversationDetailForGroup groupId : " + groupId);

        // Delegates to the session service's getCall with the group id; no provider query happens
        // here.
        ContactDetails draftSessionClass = Engine.initMediaStack().getSessionService().getCall(groupId);
        return draftSessionClass;
    }

    public static ContactDetails getDraftConversationDetail(int contactId, NgnPhoneNumber remoteParty) {
        DebugLog.logDebug(LOGGER_TAG, "Enter getDraftConversationDetail contactId : " + contactId
                                                   + " number : " + (remoteParty != null ? remoteParty.getNumber() : "null"));

        // Delegates to the session service's getCallFor; remoteParty may be null, which only
        // changes the log text here.
        ContactDetails draftSessionClass = Engine.initMediaStack().getSessionService().getCallFor(contactId, remoteParty);
        return draftSessionClass;
    }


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

        // Stays false for a missing row or an unhandled type, so those cases still fall through to
        // the group cleanup below.
        boolean isLocked = false;
        switch (msgCategory) {
            case 1:
            case 10: {

                DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS case eventId : " + eventId);

                // Query the SMS event
                Cursor smsCursor = context.getContentResolver().query(SmsContract.uri, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                // Declared outside the try so the finally block can close it together with
                // smsCursor.
                Cursor mappedMessgaeIdCursor = null;

                // List of all messageIds to be deleted from native db
                ArrayList<String> messageIdsToDelete = new ArrayList<>();
                try {
                    if (smsCursor != null) {
                        DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS smsCursor.getCount() : "
                                + smsCursor.getCount());
                    }

                    // Only the first row with this _id is read.
                    if (smsCursor != null && smsCursor.getCount() > 0) {
                        smsCursor.moveToFirst();
                        // message_id is the native SMS id, used both for the delivery status rows
                        // and for the native delete.
                        String mesageId = smsCursor.getString(smsCursor.getColumnIndex("message_id"));

                        DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS mesageId : " + mesageId);

                        int lockStatus = smsCursor.getInt(smsCursor.getColumnIndex("locked"));
                        isLocked = (lockStatus == 0) ? false : true;

                        DebugLog.logDebug("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                        // For an unlocked SMS, the message's own native id is collected first,
                        // then every native id mapped to it in the msg-id mapping table, so a
                        // single native delete covers the message and all its mapped copies.
                        if (!isLocked) {
                            // add mesageId in the list
                            messageIdsToDelete.add(mesageId);

                            // Delete the group delivery status entries
                            int rowGrpDeliveryStatusDeleted = context.getContentResolver().delete(
                                    GroupDeliveryStatusContract.uri,
                                    "message_id = ?", new String[]{mesageId
                                            + ""});
                            DebugLog.logDebug("SmartChat:ProviderUtil",
                                    "count deleted from GroupDeliveryStatus = : "
                                            + rowGrpDeliveryStatusDeleted);

                            // query the message id mapping to get the
                            // messageIds mapped to the given messageId
                            mappedMessgaeIdCursor = NgnAppInfo.getContext().getContentResolver().query(
                                    MsgIdMappingContract.uri, null, "msg_id = ?",
                                    new String[]{mesageId + ""}, null);
                            // Each mapping row contributes one more native id to delete.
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
                                    MsgIdMappingContract.uri, "msg_id = ?", new String[]{mesageId
                                            + ""});
                            // The mapping rows are gone now, but the ids read from them are
                            // already in messageIdsToDelete.
                            DebugLog.logDebug("SmartChat:ProviderUtil", "deleteGroupEventFromDB rowDeletedMappedMsg: "
                                    + rowDeletedMappedMsg);

                            // now delete all the msgIds from Native db from
                            // "sms" table
                            StringBuffer msgIdsWhere = new StringBuffer();
                            // Builds "(_id = ? OR _id = ? ...)" with one placeholder per collected
                            // id, bound in the same order. Example: ids 41 and 57 give "(_id = ?
                            // OR _id = ?)" with arguments {"41", "57"}.
                            String[] msgIdsToDeleteInNativeDb = new String[messageIdsToDelete.size()];
                            // count runs down so the OR separator follows every id except the
                            // last.
                            int count = messageIdsToDelete.size();
                            int counter = 0;
                            for (String msgIdToDelete : messageIdsToDelete) {
                                if (msgIdsWhere.length() == 0) {
                                    msgIdsWhere.append("(");
                                }
                                msgIdsWhere.append("_id = ?");
                                msgIdsToDeleteInNativeDb[counter++] = msgIdToDelete;
                                count--;
                                if (count > 0) {
                                    msgIdsWhere.append(" OR ");
                                }
                            }
                            // The list always holds at least mesageId here, so the opening
                            // parenthesis always gets its closing one.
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
                            // One delete on the native sms URI removes the message and its mapped
                            // copies together.
                            int rowDeletedNativeMsg = context.getContentResolver().delete(
                                    Uri.parse("content://sms"), msgIdsWhere.toString(),
                                    msgIdsToDeleteInNativeDb);
                            DebugLog.logDebug("SmartChat:ProviderUtil",
                                    "deleteGroupEventFromDB rowDeletedNativeMsg: "
                                            + rowDeletedNativeMsg);
                        }
                    }
                } finally {
                    // Both cursors are closed here, including the mapping cursor opened only
                    // inside the unlocked branch.
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                    if (mappedMessgaeIdCursor != null) {
                        mappedMessgaeIdCursor.close();
                    }
                }

                DebugLog.logDebug("SmartChat:ProviderUtil", "eventId : " + eventId);
                // The SmartChat SMS row goes only when unlocked; a missing row also reaches this
                // delete, which then matches nothing.
                if (!isLocked) {
                    context.getContentResolver().delete(SmsContract.uri, "_id = ?", new String[]{eventId
                            + ""});
                }
                break;
            }

            case 3: {// delete mms
                // query for messageId
                Cursor mmsCursor = context.getContentResolver().query(MmsContract.uri, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                try {
                    if (mmsCursor != null && mmsCursor.getCount() > 0) {
                        mmsCursor.moveToFirst();
                        // pdu_id is the native MMS id; it becomes the appended id of the native
                        // delete URI below.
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
                            context.getContentResolver().delete(GroupDeliveryStatusContract.uri,
                                    "message_id = ?",
                                    new String[]{mesageId + ""});

                            // now delete the message from the native mms table
                            Uri mmsURIForDeletion = Uri.parse("content://mms");
                            // The native MMS row is addressed by appending the pdu id to the mms
                            // URI, parsed as long.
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
                    context.getContentResolver().delete(MmsContract.uri, "_id = ?", new String[]{eventId
                            + ""});
                }
                break;
            }

            // Chat rows have no native copy, so only their delivery status rows and the SmartChat
            // row are deleted.
            case 4: {

                // query for messageId
                Cursor chatCursor = context.getContentResolver().query(ChatContract.uri, null, "_id = ?",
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
                        if (isLocked) {
                            // dont delete it
                        } else {
                            // Delete the group delivery status entries
                            context.getContentResolver().delete(GroupDeliveryStatusContract.uri,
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
                            .delete(ChatContract.uri, "_id = ?", new String[]{eventId + ""});
                }
                break;
            }

            // Long chat follows the chat case on its own table.
            case 7: {

                // query for messageId
                Cursor chatCursor = context.getContentResolver().query(LongChatContract.uri, null,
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
                        if (isLocked) {
                            // dont delete it
                        } else {
                            // Delete the group delivery status entries
                            context.getContentResolver().delete(GroupDeliveryStatusContract.uri,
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
                    context.getContentResolver().delete(LongChatContract.uri, "_id = ?", new String[]{eventId
                            + ""});
                }

                break;
            }
            default:
                break;
        }

        // After an unlocked delete the group's remaining SMS and MMS rows are counted; only when
        // both counts are 0 are its group info and member rows removed. Chat and long chat rows
        // are not counted.
        if (!isLocked) {
            // if both count are zero then delete the group info and group members
            int smsGroupCount = 0;
            int mMsGroupCount = 0;
            Cursor mmsGroupCursor = context.getContentResolver().query(MmsContract.uri, null,
                    "group_id = ?", new String[]{groupId + ""}, null);
            try {
                // Only the row count matters, so no column is read.
                if (mmsGroupCursor != null) {
                    mMsGroupCount = mmsGroupCursor.getCount();
                    DebugLog.logDebug("SmartChat:ProviderUtil", "mMsGroupCount : " + mMsGroupCount);
                }
            } finally {
                if (mmsGroupCursor != null) {
                    mmsGroupCursor.close();
                }
            }

            Cursor smsGroupCursor = context.getContentResolver().query(SmsContract.uri, null,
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

            // Example: deleting the last SMS of a group with no MMS leaves 0 and 0, so the group
            // row and members go; one remaining MMS keeps both.
            if (mMsGroupCount == 0 && smsGroupCount == 0) {
                DebugLog.logDebug("SmartChat:ProviderUtil",
                        "deleting group info and group members table: mMsGroupCount: "
                                + mMsGroupCount + " smsGroupCount: " + smsGroupCount);
                context.getContentResolver().delete(GroupInfoContract.uri, "_id = ?",
                        new String[]{groupId + ""});
                context.getContentResolver().delete(GroupMembersContract.uri, "group_id = ?",
                        new String[]{groupId + ""});
            }
            // The group conversation is refreshed from its newest remaining event, or deleted when
            // none is left; that event is what the caller receives.
            ConversationEvent deletedEvent = updateConversationForGroup(context, groupId);
            return deletedEvent;

        } else {
            // A locked event returns null so the caller can tell nothing was deleted.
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
        // AnalyticsManager supplies a Calendar set to midnight; its millisecond value is the lower
        // time bound of the lookup.
        Calendar midnightCal = AnalyticsManager.getMidnightCalendar();
        long midnightTs = midnightCal.getTimeInMillis();
        return getTrackerByCategoryActionLabel(context, category, action, label, midnightTs);
    }

    /**
     * Returns the first row matched by eventSinceSelection, or null. The arguments are bound as
     * category, action, label, then timestamp, so the contract's placeholders must follow that
     * order.
     */
    private static RecordInfo getTrackerByCategoryActionLabel(Context context, String category, String action, String label, long timestamp) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getTrackerByCatActLblGETm()");
        RecordInfo result = null;
        Cursor c = context.getContentResolver().query(TrackerContract.uri,
                null, TrackerContract.eventSinceSelection, new String[]{category, action, label, timestamp + ""}, null);
        try {
            // moveToFirst returns false on an empty cursor, which keeps result null.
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
     * Reads the cursor's current row into a RecordInfo, the reverse of buildAnalyticsValues; the
     * cursor is not moved here. The _id goes into status, which updateTrackerById2 later uses as
     * the row key.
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
            // Walks every address row of the contact and, for each, takes the number of the first
            // user info row under it. The loop does not stop early, so the last address that has
            // any user info decides the result; null when none does.
            addressCursor = context.getContentResolver().query(SmartChatContract.AddressContract.uri, null,
                    "contact_id = ?", new String[]{contactId + ""}, null);

            if (addressCursor != null && addressCursor.getCount() > 0) {

                DebugLog.logDebug("SmartChat:ProviderUtil", "addressCursor.getCount() : " + addressCursor.getCount());
                while (addressCursor.moveToNext()) {
                    Cursor userCursor = null;
                    int addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
                    DebugLog.logDebug("SmartChat:ProviderUtil", "addressId : " + addressId);
                    try {
                        userCursor = context.getContentResolver().query(UserInfoContract.uri, null,
                                "address_id = ? ", new String[]{addressId + ""}, null);
                        if (userCursor != null && userCursor.getCount() > 0) {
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
        // Two-step lookup: the conversation detail row for this event id and type gives user_id,
        // and the user info row with that _id gives the E.164 number. Only the first detail row is
        // used; the result is null when either row is missing.
        Cursor cdCursor = context.getContentResolver().query(ConversationDetailContract.uri, null,
                "event_id = ? AND event_type = ?",
                new String[]{smartChatEventId + "", eventType + ""}, null);
        try {

            if (cdCursor != null && cdCursor.getCount() > 0) {
                int cdCount = cdCursor.getCount();
                boolean moveNext = cdCursor.moveToNext();
                // user_id on a detail row is the _id of a user info row, as
                // insertConversationDetail writes it.
                int userId = cdCursor.getInt(cdCursor.getColumnIndex("user_id"));
                DebugLog.logDebug("SmartChat:ProviderUtil", "userId=" + userId + " moveNext=" + moveNext + " cdCount="
                        + cdCount);

                Cursor userCursor = context.getContentResolver().query(UserInfoContract.uri, null,
                        "_id = ?", new String[]{userId + ""}, null);
                try {

                    if (userCursor != null && userCursor.getCount() > 0) {
                        userCursor.moveToNext();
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

        if (rawNumber == null) {
            DebugLog.logInfo("SmartChat:ProviderUtil", "phoneNumber == null");
            normalizedNumber = null;
        } else {
            // Strips hyphens, spaces and parentheses and nothing else; for example "(555)
            // 123-4567" becomes "5551234567", while "+" and dots stay. Null in gives null out.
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

        // Delegates to the messaging service; no provider access happens here.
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
        // Delegates to the messaging service with the same three arguments.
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
        // number must not be null, since its size is read for the log before the call.
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter getGroupConversationDetail : groupId : " + groupId
                + " number.size() : "
                + number.size() + " threadId : " + threadId);

        DebugLog.logInfo("SmartChat:ProviderUtil", "Kit-Kat and Above read group conversation detail from Native DB");
        // The group id is only logged; the messaging service receives the member numbers and the
        // thread id.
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
        // postedRangeSelection takes ts1 and ts2 as its two bound arguments; every matching row is
        // converted with trackerFromCursor.
        Cursor c = context.getContentResolver().query(TrackerContract.uri, null,
                TrackerContract.postedRangeSelection,
                new String[]{ts1 + "", ts2 + ""}, null);
        try {
            // moveToFirst guards the do-while so an empty cursor adds nothing.
            if (c != null && c.moveToFirst()) {
                do {
                    result.add(trackerFromCursor(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any exception while reading is logged and the rows read so far are still returned.
            DebugLog.logError("SmartChat:ProviderUtil", "Exception: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


	public static List<RecordInfo> getTrackersBetweenTimes(Context context,
			String eventName, String eventCategory, String eventLabel,
			long startTime, long endTime) {
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Enter getTrackerBetweenTimes(), w/category, action and label");
		List<RecordInfo> trackers = new ArrayList<RecordInfo>();
		// eventRangeSelection is bound with name, category, label, start and end in that order;
		// the contract's placeholders must match it.
		Cursor c = context.getContentResolver().query(
				SmartChatContract.TrackerContract.uri, null,
				SmartChatContract.TrackerContract.eventRangeSelection,
				new String[] { eventName, eventCategory, eventLabel,
						"" + startTime, "" + endTime }, null);
		try {
			if (c != null && c.moveToFirst()) {
				do {
					trackers.add(trackerFromCursor(c));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// As in getTrackerBetweenTimes, a failure returns the partial list instead of
			// throwing.
			DebugLog.logError("SmartChat:ProviderUtil", "Exception: " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return trackers;
	}

	public static void updateWiFiSmsRetryCount(int wifiSmsId,
			int mRetryCountValue) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter updateWiFiSmsRetryCount : " + wifiSmsId
				+ " count: " + mRetryCountValue);
		ContentValues contentValues = new ContentValues();
		contentValues.put("retrycnt", mRetryCountValue);
		// Matches by message_id, the native id, not _id, and goes through NgnAppInfo's application
		// context since no Context is passed in.
		int rowXSmsUpdated = NgnAppInfo.getContext().getContentResolver()
				.update(SmartChatContract.SmsContract.uri, contentValues,
						"message_id = ?",
						new String[] { "" + wifiSmsId });
		DebugLog.logDebug("SmartChat:ProviderUtil", "Exit updateWiFiSmsRetryCount : rowsUpdated : "
				+ rowXSmsUpdated);
	}

	/**
	 * This method changes all messages from sending-status to failed-status
	 * 
	 * @param context
	 */
	public static void markAllSendingMessagesAsFailed(Context context) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "Enter markAllSendingMessagesAsFailed");
		ContentValues contentValues = new ContentValues();
		// Chat and long chat rows with status 2 are set to 3; the SMS and MMS tables are not
		// touched.
		contentValues.put("status", 3);
		context.getContentResolver().update(SmartChatContract.ChatContract.uri,
				contentValues,
				"status = ?",
				new String[] { "2" });

		contentValues.put("status", 3);
		context.getContentResolver().update(SmartChatContract.LongChatContract.uri,
				contentValues,
				"status = ?",
				new String[] { "2" });

		DebugLog.logInfo("SmartChat:ProviderUtil", "Exit markAllSendingMessagesAsFailed");
	}

	/**
	 * Writes the locked flag into the native store by native id: type 3 updates the MMS row, types
	 * 1 and 10 the SMS row, and other types do nothing. For SMS, every native message mapped to
	 * this id in the msg-id mapping table gets the same flag.
	 */
	private static void updateMessageLockState(Context context,
			int event_type, int event_id, boolean isLocked) {
		ContentValues contentValues = new ContentValues();
		switch (event_type) {
		case 3:
			DebugLog.logDebug("SmartChat:ProviderUtil", "lock Mms for mms id : " + event_id);
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			// Native MMS rows are keyed by the pdu id, the value the SmartChat MMS row keeps in
			// pdu_id.
			context.getContentResolver().update(
					Uri.parse("content://mms"),
					contentValues, BaseColumns._ID + " = ?",
					new String[] { "" + event_id });
			break;
		case 1:
		case 10:
			DebugLog.logDebug("SmartChat:ProviderUtil", "lock Sms for sms id: " + event_id);
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					Uri.parse("content://sms"),
					contentValues, BaseColumns._ID + " = ?",
					new String[] { "" + event_id });
			// also lock the native messages mapped to this message
			Cursor c = NgnAppInfo.getContext().getContentResolver()
					.query(SmartChatContract.MsgIdMappingContract.uri, null,
							"msg_id = ?",
							new String[] { "" + event_id }, null);
			try {

				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {

						// map_messageid holds the native id of a copy mapped to this msg_id; each
						// copy is updated by its own _id.
						String mappedMsgId = c.getString(c.getColumnIndex("map_messageid"));
						DebugLog.logDebug("SmartChat:ProviderUtil",
								"updateNativeApplicationsForLockUnlock mappedMsgId : "
										+ mappedMsgId);
						ContentValues mappednewValues = new ContentValues();
						mappednewValues.put("locked", isLocked ? 1
								: 0);
						int rowUpdateNativeLock = context
								.getContentResolver()
								.update(Uri
										.parse("content://sms"),
										mappednewValues, BaseColumns._ID
												+ " = ?", new String[] { ""
												+ mappedMsgId });
						DebugLog.logDebug(
								"SmartChat:ProviderUtil",
								"updateNativeApplicationsForLockUnlock rowUpdateNativeLock: "
										+ rowUpdateNativeLock);

					}
				}
			} finally {
				if (c != null)
					c.close();
			}

			break;

		}

	}

	/**
	 * Locks or unlocks one event in both stores. With isNativeId false the native id is first read
	 * from the SmartChat row; SMS and MMS then get the flag in the native store, and the SmartChat
	 * row of the matching type gets it too. A DB-update broadcast follows when the event's group
	 * or number passes the AppUtils active check.
	 */
	public static void lockUnlock(Context context, int event_id,
			int event_type, boolean isLocked, boolean isNativeId) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter lockUnlock : isLocked " + isLocked);

		// Stays 0 for types with no native lock step.
		int msg_id = 0;
		// Lock unlock systemapp message/smsid
		if (!isNativeId) {
			switch (event_type) {
			case 3:
				DebugLog.logDebug("SmartChat:ProviderUtil", "lock Mms for mms id : " + event_id);
				Cursor mmsCursor = context.getContentResolver().query(
						SmartChatContract.MmsContract.uri,
						new String[] { "pdu_id" }, BaseColumns._ID
								+ " = ?", new String[] { "" + event_id }, null);

				DebugLog.logDebug("SmartChat:ProviderUtil", "mmsCursor.getCount() : "
						+ mmsCursor.getCount());
				try {
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						mmsCursor.moveToFirst();
						// The MMS native id is read from pdu_id, the SMS one from message_id
						// below.
						msg_id = mmsCursor.getInt(mmsCursor
								.getColumnIndex("pdu_id"));
					}
				} finally {
					if (mmsCursor != null)
						mmsCursor.close();
				}
				break;

			case 1:
			case 10:
				DebugLog.logDebug("SmartChat:ProviderUtil", "lock Sms for sms id: " + event_id);
				Cursor smsCursor = context.getContentResolver().query(
						SmartChatContract.SmsContract.uri,
						new String[] { "message_id" }, BaseColumns._ID
								+ " = ?", new String[] { "" + event_id }, null);

				DebugLog.logDebug("SmartChat:ProviderUtil", "smsCursor : " + smsCursor);
				DebugLog.logDebug("SmartChat:ProviderUtil", "smsCursor.getCount() : "
						+ smsCursor.getCount());
				try {
					if (smsCursor != null && smsCursor.getCount() > 0) {
						smsCursor.moveToFirst();
						msg_id = smsCursor.getInt(smsCursor
								.getColumnIndex("message_id"));
					}
				} finally {
					if (smsCursor != null)
						smsCursor.close();
				}
				break;
			}
		}

		// Only SMS and MMS have native rows to lock. event_id is used directly when it is already
		// native, otherwise msg_id from the lookup above.
		if (event_type == 3 || event_type == 1
				|| event_type == 10)
			updateMessageLockState(context, event_type, isNativeId ? event_id : msg_id, isLocked);

		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter updateLockUnlockToEvent : eventId : "
				+ event_id + " eventType : " + event_type);
		// From here on event_id must be the SmartChat _id, so a native id is translated; an
		// unmatched native id becomes -1 and the updates below match nothing.
		if (isNativeId) {
			event_id = getEventIdByNativeId2(context, event_id, event_type);
		}

		// Read before the SmartChat updates; only its group (eventCount) and number (organization)
		// are used, to decide on the broadcast.
		ContactDetails eventInfo = getEventById(context, event_type, event_id);
		ContentValues contentValues = new ContentValues();
		switch (event_type) {
		case 3:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(SmartChatContract.MmsContract.uri,
					contentValues, BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;
		case 2:
		case 8:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					SmartChatContract.CallContract.uri,
					contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });

			break;
		case 1:
		case 10:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			int updateCnt = context.getContentResolver().update(
					SmartChatContract.SmsContract.uri, contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			DebugLog.logDebug("SmartChat:ProviderUtil", "updateCnt : " + updateCnt);
			break;

		case 4:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(SmartChatContract.ChatContract.uri,
					contentValues, BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;

		case 5:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					SmartChatContract.VoiceChatContract.uri, contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;
		case 7:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					SmartChatContract.LongChatContract.uri, contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;

		}

		boolean isBroadcastupdate = false;
		// A positive eventCount is a group id, so the group's state decides; otherwise the stored
		// number does.
		if (eventInfo.eventCount > 0) {
			isBroadcastupdate = AppUtils.isActiveGroupChat(eventInfo.eventCount);
		} else {
			isBroadcastupdate = AppUtils.isActiveCdvNumber(eventInfo.organization);
		}
		if (isBroadcastupdate) {
			// The broadcast carries the SmartChat id and is flagged as a group update when
			// eventCount is above 0.
			sendDBUpdateBroadcast(false, true, eventInfo.eventCount > 0,
					event_id, event_type, DbAction.UPDATE);
		}
	}

	/**
	 * Adds one delivery-status row per member of the group, each with delivery_status 0 and
	 * message_id taken from event.snippet, where the chat insert methods put the message id.
	 */
	private static void insertGroupMessageDeliveryStatus(Context context,
			int groupId, ConversationEvent event) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "insertGroupMessageDeliveryStatus");
		// One ContentValues is reused; all three keys are overwritten for every member before its
		// insert.
		ContentValues contentValues = new ContentValues();
		Cursor groupMemberCursor = context.getContentResolver().query(
				SmartChatContract.GroupMembersContract.uri,
				new String[] { "_id" },
				"group_id = ?",
				new String[] { "" + groupId }, null);
		DebugLog.logInfo("SmartChat:ProviderUtil", "groupMemberCursor.getCount() : "
				+ groupMemberCursor.getCount());
		try {
			if (groupMemberCursor != null && groupMemberCursor.getCount() > 0) {
				while (groupMemberCursor.moveToNext()) {
					int memberId = groupMemberCursor
							.getInt(groupMemberCursor
									.getColumnIndex("_id"));
					DebugLog.logDebug("SmartChat:ProviderUtil", "memberId : " + memberId
							+ " event.messageId : " + event.snippet);

					contentValues.put("message_id",
							event.snippet);
					contentValues.put("delivery_status",
							0);
					contentValues
							.put("member_id", memberId);

					context.getContentResolver().insert(
							SmartChatContract.GroupDeliveryStatusContract.uri,
							contentValues);
				}
			}
		} finally {
			if (groupMemberCursor != null)
				groupMemberCursor.close();
		}
	}

	/**
	 * If same number exits in contact for more than one contact, Add
	 * conversation for selected number.
	 * 
	 * @param context
	 * @param number
	 * @param event
	 */
	private static void insertConversationEventToDB(Context context,
			int eventId, String number, ConversationEvent event) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter insertConversationEventToDB eventId: "
				+ eventId + " number: " + number);
		// User info is matched by E.164 number, so the raw number is converted first; the raw
		// value is still stored as number when a new user is created.
		NgnPhoneNumber nPhoneno = new NgnPhoneNumber(number);
		String phoneno = nPhoneno.getNumber();

		Cursor userInfoCur = null;
		try {
			userInfoCur = context.getContentResolver().query(
					SmartChatContract.UserInfoContract.uri,
					new String[] { "_id",
							"address_id" },
					"e164_number = ? ",
					new String[] { phoneno }, null);

			// Maps each address id to the set of user info ids with this number under it, so one
			// number shared by several contacts yields several addresses.
			HashMap<Integer, HashSet<Integer>> user_address = new HashMap<Integer, HashSet<Integer>>();
			if (userInfoCur != null && userInfoCur.getCount() > 0) {
				DebugLog.logDebug("SmartChat:ProviderUtil", "cursor.getCount(): "
						+ userInfoCur.getCount());
				HashSet<Integer> address_ids = new HashSet<Integer>();
				int multiConversationId = 0;
				while (userInfoCur.moveToNext()) {
					int address = userInfoCur.getInt(userInfoCur
							.getColumnIndex("address_id"));
					int usrId = userInfoCur.getInt(userInfoCur
							.getColumnIndex("_id"));
					address_ids.add(address);
					HashSet<Integer> tmpUserIds = user_address.get(address);
					if (tmpUserIds == null)
						tmpUserIds = new HashSet<Integer>();
					tmpUserIds.add(usrId);
					user_address.put(address, tmpUserIds);
				}
				// When the number belongs to more than one address, a shared multi-address
				// conversation is found or created from the comma-joined ids. They come in HashSet
				// order, which does not matter because the match is order-free.
				if (address_ids.size() > 1) {
					DebugLog.logInfo("SmartChat:ProviderUtil", "Multiple contacts with same number ");
					StringBuffer addrList = new StringBuffer();
					for (int address : address_ids) {
						if (addrList.length() > 0)
							addrList.append(",");
						addrList.append(address);
					}

					multiConversationId = findOrCreateMultiContactConversation(
							context, addrList.toString(), event);
					DebugLog.logDebug("SmartChat:ProviderUtil", "multiConversationId : "
							+ multiConversationId);
				}

				DebugLog.logInfo("SmartChat:ProviderUtil",
						"Update conversation and add conversation detail for event");
				// Each address and user pair gets its own conversation refresh and its own detail
				// row; for example one address holding two user rows with this number receives two
				// detail rows pointing at the same event.
				for (int addressId : user_address.keySet()) {
					for (int cntId : user_address.get(addressId)) {
						// Returns the address's conversation id, creating one if missing; an
						// existing conversation takes the event's summary only when eventKind is 1
						// and the event is newer.
						int toUpdateConversationId = updateSingleConversation(
								context, addressId, event);

						DebugLog.logVerbose("SmartChat:ProviderUtil", "conversationId : "
								+ toUpdateConversationId + " addId:" + addressId
								+ " usrId:" + cntId);

						DebugLog.logVerbose("SmartChat:ProviderUtil",
								"Update conversation detail");
						ContactItem contactItem = new ContactItem();
						contactItem.groupId = event.status;
						contactItem.pageCount = event.unreadCount;
						contactItem.sourceId = toUpdateConversationId;
						contactItem.dataId = eventId;
						contactItem.lastContacted = event.timestamp;
						contactItem.displayName = event.title;
						contactItem.accountType = event.priority;

						final int userCount = event.messageCount;

						insertConversationDetail(context, contactItem, cntId);
					}
				}
			} else {
				DebugLog.logInfo("SmartChat:ProviderUtil", "No user for this number");

				// 1. Create address
				ContentValues addVal = new ContentValues();
				// contact_id -1 marks an address that is not tied to a device contact.
				addVal.put("contact_id", -1);
				Uri addr = context.getContentResolver().insert(
						SmartChatContract.AddressContract.uri, addVal);

				int address_id = Integer.parseInt(addr.getLastPathSegment());

				// 2. Create User Info
				ContentValues values = new ContentValues();
				values.put("address_id", address_id);
				values.put("number", number);
				values.put("e164_number", phoneno);
				values.put("type", 2);

				Uri u = context.getContentResolver().insert(
						SmartChatContract.UserInfoContract.uri, values);
				// ctId is the new user info id that the detail row references as user_id.
				int ctId = Integer.parseInt(u.getLastPathSegment());

				// 3. Create Conversation if not present and update the same
				int conversationId = createConversationForSingleAddress(
						context, address_id, event);

				// 4. Add conversation detail for ctId
				ContactItem contactItem = new ContactItem();
				// This branch also fills rawId and rank, which insertConversationDetail does not
				// read.
				contactItem.rawId = address_id;
				contactItem.rank = event.eventKind;
				contactItem.groupId = event.status;
				contactItem.pageCount = event.unreadCount;
				contactItem.sourceId = conversationId;
				contactItem.dataId = eventId;
				contactItem.lastContacted = event.timestamp;
				contactItem.displayName = event.title;
				contactItem.accountType = event.priority;

				final int userCount = event.messageCount;

				insertConversationDetail(context, contactItem, ctId);
			}

		} finally {
			if (userInfoCur != null)
				userInfoCur.close();
		}
	}

	/**
	 * Refreshes or deletes one multi-address conversation after an event was removed. If any
	 * conversation detail still references one of the given user ids, the conversation takes the
	 * latest event of the first id in the set; if none does, the conversation row is deleted.
	 */
	private static void updateAmbiguousConversations(Context context,
			int toBeUpdatedConversationId, HashSet<Integer> userCnt) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter updateAmbiguousConversations for conversationId : "
						+ toBeUpdatedConversationId);
		// Builds a selection such as "user_id = 3 OR user_id = 8" from the ids, concatenated
		// rather than bound.
		StringBuffer ctList = new StringBuffer();
		for (Integer cnt : userCnt) {
			if (ctList.length() > 0)
				ctList.append(" OR ");
			ctList.append("user_id = ").append(cnt);
		}

		Cursor ctCurStillConversation = context.getContentResolver().query(
				SmartChatContract.ConversationDetailContract.uri, null, ctList.toString(),
				null, null);
		try {
			if (ctCurStillConversation != null
					&& ctCurStillConversation.getCount() > 0) {
				// Update conversation event
				DebugLog.logInfo("SmartChat:ProviderUtil",
						"Conversation detail is present for conversation");
				// Only the first id the HashSet iterator yields is used, so with several ids the
				// pick follows the set's iteration order.
				if (userCnt.iterator().hasNext()) {
					int usrAmbId = userCnt.iterator().next();
					ConversationEvent convEvent = getLastConversationForUser(
							context, usrAmbId);

					ContentValues conVal = new ContentValues();
					// The conversation summary is copied from getLastConversationForUser,
					// including eventKind -1 and timestamp -1 when that user's newest event could
					// not be read.
					conVal.put("event_type", convEvent.eventKind);
					conVal.put("timestamp", convEvent.timestamp);
					conVal.put("snippet", convEvent.title);
					conVal.put("attachment_type", convEvent.priority);
					conVal.put("event_direction", convEvent.unreadCount);
					context.getContentResolver().update(
							SmartChatContract.ConversationsContract.uri,
							conVal,
							BaseColumns._ID + " = ?",
							new String[] { "" + toBeUpdatedConversationId });
				}
			} else {
				DebugLog.logInfo("SmartChat:ProviderUtil",
						"Delete conversation if no reference of conversation in Conversation detail");
				// delete conversation
				context.getContentResolver().delete(
						SmartChatContract.ConversationsContract.uri,
						BaseColumns._ID + " = ?",
						new String[] { "" + toBeUpdatedConversationId });
			}
		} finally {
			if (ctCurStillConversation != null)
				ctCurStillConversation.close();
		}
	}


    private static final String LOG_TAG = "SmartChat:ProviderUtil";



    /**
     * Records a call in the SmartChat call table, raises the Wi-Fi missed-call notification for
     * path-2 calls of type 3, then links the call to a conversation and broadcasts when the
     * number's chat is active.
     */
    public static void insertCallEvent(Context context, final NgnEventCall eventCall, String phoneNumber) {
        logDebug(LOG_TAG, "Enter insertCallEvent number : " + phoneNumber);
        // The hidden number from AppLibRegistry is kept verbatim; anything else loses hyphens,
        // spaces and parentheses before the conversation lookup.
        if (!phoneNumber.equals(AppLibRegistry.appLib.getHiddenNumber()))
            phoneNumber = normalizePhoneNumber(phoneNumber);
        // Both checks use the raw eventCall.number, not the normalised phoneNumber.
        boolean notify = AppUtils.isActiveCdvNumber(eventCall.number);
        boolean markRead = AppUtils.isNumberFromVisibleCdv(eventCall.number);
        // Example: read 0, callType 3 and not visible stays 0; any other combination, such as
        // callType 2, is stored as read 1.
        if (eventCall.read == 0 && eventCall.callType == 3 && !markRead) {
            eventCall.read = 0;
        } else {
            eventCall.read = 1;
        }

        String msgMatch;

        logInfo(LOG_TAG, "Enter insertCallEvent");
        ContentValues insCallMap = new ContentValues();
        insCallMap.put("call_duration", Integer.valueOf(eventCall.duration));
        insCallMap.put("call_start_timestamp", Long.valueOf(eventCall.date));
        insCallMap.put("call_type", Integer.valueOf(eventCall.callType));
        // call_id keeps the native call id, the key updateCallReadEvent and getEventIdByNativeId2
        // use to find this row again.
        insCallMap.put("call_id", Integer.valueOf(eventCall.callId));
        insCallMap.put("read", Integer.valueOf(eventCall.read));
        NgnPhoneNumber number = new NgnPhoneNumber(eventCall.number);
        insCallMap.put("number", number.getNumber());
        // call_path is stored as 2 only for path 2; every other value is stored as 1.
        if (eventCall.callPath == 2) {
            insCallMap.put("call_path", Integer.valueOf(eventCall.callPath));
        } else {
            insCallMap.put("call_path", Integer.valueOf(1));
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = insCallMap;

        // callId is the new SmartChat _id, used for the conversation detail and the broadcast.
        int callId = Integer.parseInt(
                resolver.insert(SmartChatContract.CallContract.uri, values).getLastPathSegment());
        // The shared static counter decides the notification text: the first such call passes the
        // number, later ones pass null.
        if (eventCall.callPath == 2 && eventCall.callType == 3) {
            logInfo(LOG_TAG, "eventCall.callId : " + eventCall.callId);
            counter++;
            logInfo(LOG_TAG, "mWiFiMissedCallCount : " + counter);
            // Create notification for the WiFi missed call
            if (1 == counter) {
                // first WiFi missed call
                AppLibRegistry.appLib.showWifiMissedCallNotification(eventCall.date,
                        new NgnPhoneNumber(eventCall.number).getNumber());
            } else {
                // there are more than one WiFi missed calls, so no single number is shown
                AppLibRegistry.appLib.showWifiMissedCallNotification(eventCall.date, null);
            }
        }
        logDebug(LOG_TAG, "callId of SmartChat DB : " + callId);

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String snippet;
        // callType 2 is the only one labelled as sent. Event kinds 3, 4 and 5 copy callType, and
        // everything else becomes 2.
        msgMatch = "Received a call";
        if (eventCall.callType == 2)
            msgMatch = "Sent a call";
        int conversationEventType;
        if (eventCall.callType == 3)
            conversationEventType = 3;
        else if (eventCall.callType == 4)
            conversationEventType = 4;
        else if (eventCall.callType == 5)
            conversationEventType = 5;
        else
            conversationEventType = 2;
        // status carries the detail type: 2 for path 1 and 8 for path 2; other paths leave the
        // ConversationEvent default.
        if (eventCall.callPath == 1) {
            conversationEvent.status = 2;
        } else if (eventCall.callPath == 2) {
            conversationEvent.status = 8;
        }
        snippet = msgMatch;
        logDebug(LOG_TAG, "event.conversationDetailType : " + conversationEvent.status);
        conversationEvent.eventKind = conversationEventType;
        // unreadCount carries the direction: 1 for callType 2, otherwise 2.
        conversationEvent.unreadCount = (eventCall.callType == 2) ? 1 : 2;
        conversationEvent.timestamp = eventCall.date;
        conversationEvent.title = snippet;

        // phoneNumber, not eventCall.number, is passed here, so the hidden-number exception above
        // reaches the user lookup.
        insertConversationEventToDB(context, callId, phoneNumber, conversationEvent);

        int markRead2 = eventCall.read;
        if (notify) {
            logDebug(LOG_TAG, "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertCallEventToDB");
            // notify was decided from the raw number before normalisation.
            sendDBUpdateBroadcast(true, false, false, callId, 2, DbAction.INSERT);
        }

    }

    /**
     * Stores a chat message, updates its group or one-to-one conversation, and notifies. A group
     * message whose group the config service does not know is dropped with a warning before
     * anything is written.
     */
    public static void insertChatEvent(Context context, NgnEventChat eventChat) {
        logDebug(LOG_TAG, "Enter insertChatEventToDB number: " + eventChat.number + ", updateReference: " + true
                + " group ID:" + eventChat.groupId);
        boolean notify;
        boolean markRead;
        // The number is normalised in place, so the caller's event object changes too.
        eventChat.number = normalizePhoneNumber(eventChat.number);
        if (eventChat.groupId > 0) {
            if (Engine.initMediaStack().getConfigService().getItem(eventChat.groupId) != null) {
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
        // chatType 1 is always stored read; any other type is read only when its chat is visible
        // per AppUtils.
        if (markRead || eventChat.chatType == 1) {
            eventChat.read = 1;
        } else {
            eventChat.read = 0;
        }
        logDebug(LOG_TAG, "Enter eventChat.read: " + eventChat.read);
        // The sender's timestamp is kept as networkTimestamp and timestamp becomes the local
        // arrival time, so the conversation orders messages by receipt.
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
        Uri insertURI = resolver.insert(SmartChatContract.ChatContract.uri, values);
        logInfo(LOG_TAG, "insertChatEvent insertURI: " + insertURI);
        // chatMsgId is the SmartChat _id used for the conversation detail and the broadcast.
        int chatMsgId = Integer.parseInt(insertURI.getLastPathSegment());

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String snippet = eventChat.text;
        int conversationEventType = 1;
        int conversationDetailType = 4;
        // Direction is 1 for chatType 1 and 2 otherwise.
        int conversationDirection = (eventChat.chatType == 1) ? 1 : 2;
        conversationEvent.eventKind = conversationEventType;
        conversationEvent.status = conversationDetailType;
        conversationEvent.unreadCount = conversationDirection;
        conversationEvent.timestamp = eventChat.timestamp;
        conversationEvent.title = snippet;

        // Map chat reference
        conversationEvent.snippet = eventChat.messageId;

        // Delivery-status rows are created only for direction-1 group messages, one per member.
        if (1 == conversationDirection && eventChat.groupId > 0) {
            logInfo(LOG_TAG, "Event Type is MO update into group delivery status table");
            insertGroupMessageDeliveryStatus(context, eventChat.groupId, conversationEvent);
        } else {
            logInfo(LOG_TAG, "Event Type is MT do not update into group delivery status table");
        }
        // Group messages update only the group conversation and get no detail row; one-to-one
        // messages go through the per-number path.
        if (eventChat.groupId > 0) {
            insertGroupConversationToDb(context, eventChat.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, chatMsgId, eventChat.number, conversationEvent);
        }
        if (notify) {
            sendDBUpdateBroadcast(true, false, eventChat.groupId > 0, chatMsgId, conversationDetailType,
                    DbAction.INSERT);
        }

        // An unread chatType 2 message triggers the notification broadcast.
        if (eventChat.chatType == 2 && eventChat.read == 0) {
            // Send broadcast to play tone
            ThreadResolver.sendBroadcastUpdateNotification(true, true, true);
        }
        NgnDataService configService = Engine.initMediaStack().getConfigService();
        // The config service also records the message under the normalised number.
        configService.recordChat(eventChat, eventChat.number);

    }

    /**
     * Stores the file path, number and size of a deferred message and only logs the new id; no
     * conversation, broadcast or notification is involved.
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
        Uri insertURI = resolver.insert(SmartChatContract.DeferredMessageContract.uri, values);

        logInfo(LOG_TAG, " insertDeferredMessage insertURI: " + insertURI);
        int defMsgId = Integer.parseInt(insertURI.getLastPathSegment());
        logInfo(LOG_TAG, "Exit insertDeferredMessage defMsgId: " + defMsgId);
    }

    /**
     * Same flow as insertChatEvent for the long chat table, with content type and file path stored
     * and the attachment type taken from the MIME type. Unlike insertChatEvent it does not check
     * that the group exists first.
     */
    public static void insertLongChatEvent(Context context, NgnEventLongChat eventLongChat) {
        logDebug(LOG_TAG, "Enter insertLongChatEventToDB number : " + eventLongChat.number + ", updateReference : "
                + true + " group ID:" + eventLongChat.groupId);
        boolean notify;
        boolean markRead;
        eventLongChat.number = normalizePhoneNumber(eventLongChat.number);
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
        // As for chats, the sender's time moves to networkTimestamp and timestamp becomes local
        // arrival time.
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
        Uri insertURI = resolver.insert(SmartChatContract.LongChatContract.uri, values);

        logInfo(LOG_TAG, "insertLongChatEvent insertURI: " + insertURI);
        // longChatMsgId is the SmartChat _id used for the detail row and the broadcast.
        int longChatMsgId = Integer.parseInt(insertURI.getLastPathSegment());

        // Create new event
        ConversationEvent conversationEvent = new ConversationEvent();
        String contentType = eventLongChat.contentType;
        // Without a content type, priority keeps the ConversationEvent default.
        if (contentType != null)
            conversationEvent.priority = AttachmentInfo.getAttachmentType(contentType);
        int conversationDetailType = 7;
        int conversationDirection = (eventLongChat.chatType == 1) ? 1 : 2;
        int conversationMessageType = 1;
        conversationEvent.status = conversationDetailType;
        conversationEvent.timestamp = eventLongChat.timestamp;
        conversationEvent.unreadCount = conversationDirection;
        conversationEvent.eventKind = conversationMessageType;
        conversationEvent.title = eventLongChat.text;
        // Map longChat_reference
        conversationEvent.snippet = eventLongChat.messageId;

        // Delivery-status rows only for direction-1 group messages, as for chats.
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
        // The config service records the long chat under the normalised number.
        configService.recordLongChat(eventLongChat, eventLongChat.number);
    }

    /**
     * Inserts an MMS only once per pdu id and number. A repeat only refreshes the stored row, and
     * only when its status differs. A new MMS gets its row, a conversation entry, a read sync to
     * the native store when needed, a notification and a broadcast.
     */
    public static void insertMmsEvent(Context context, final NgnEventMms eventMms, String phoneNumber) {
        logDebug(LOG_TAG, "Enter insertMmsEventToDB number: " + phoneNumber + " eventMms.pduId : " + eventMms.pduId
                + " eventMms.read : " + eventMms.read + " eventMms.groupId : " + eventMms.groupId);
        // Normalised before the duplicate check, which compares the NgnPhoneNumber form of this
        // value.
        phoneNumber = normalizePhoneNumber(phoneNumber);

        // check duplicate event before inserting into DB
        if (messageExistsInMms(context, eventMms.pduId, phoneNumber)) {
            // refresh the stored event when it no longer matches
            if (!messageExistsWithStatus(context, eventMms.pduId, phoneNumber, eventMms.status)) {
                // updateMmsEvent also rewrites locked and read from eventMms and broadcasts when
                // the chat is active.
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
                notify = AppUtils.isActiveCdvNumber(eventMms.number);
                markRead = AppUtils.isNumberFromVisibleCdv(eventMms.number);
            }
            boolean readinserted = false;
            // An unread MMS of type 2 is stored read only when its chat is visible; readinserted
            // records that so the native row can be marked read too. Every other MMS is stored
            // read.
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
            // The private overload writes the row and returns its _id.
            int mmsMsgId = insertMmsEvent(context, eventMms);

            // Create new event
            ConversationEvent conversationEvent = new ConversationEvent();
            String snippet = eventMms.text;
            int conversationDetailType = 3;
            int conversationDirection = (eventMms.mmsType == 1) ? 1 : 2;
            int conversationMessageType = 1;
            conversationEvent.status = conversationDetailType;
            conversationEvent.timestamp = eventMms.timestamp;
            conversationEvent.unreadCount = conversationDirection;
            conversationEvent.eventKind = conversationMessageType;
            conversationEvent.title = snippet;

            // The attachment type comes from the attachment's partId; without an attachment
            // priority is 6.
            if (eventMms.attachment != null) {
                conversationEvent.priority = AttachmentInfo.getAttachmentType(eventMms.attachment.partId);
            } else {
                conversationEvent.priority = 6;
            }

            if (eventMms.groupId > 0) {
                insertGroupConversationToDb(context, eventMms.groupId, conversationEvent);
            } else {
                insertConversationEventToDB(context, mmsMsgId, phoneNumber, conversationEvent);
            }

            logInfo(LOG_TAG, "eventMms.mmsType: " + eventMms.mmsType + " eventMms.read : " + eventMms.read);
            // Only an MMS still unread rings; the PLAY_NOTIFICATION_TONE setting, default true,
            // decides whether the broadcast asks for a tone.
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
                // The native MMS row is addressed by _id equal to the pdu id.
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
            // The config service records the MMS under the normalised number.
            configService.recordMms(eventMms, phoneNumber);
        }
    }

    /**
     * Inserts an SMS row, links it to its group or one-to-one conversation, mirrors a visible-chat
     * read into the native SMS store, and notifies. The read rule matches insertMmsEvent, applied
     * to type 2 messages with read 0.
     */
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
        // Example: type 2, read 0 and a visible chat stores read 1 and sets readinserted; the same
        // message with the chat hidden stays 0.
        if (eventSms.type == 2 && eventSms.read == 0) {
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
        if (eventSms.path == 2) {
            conversationDetailType = 10;
        } else {
            conversationDetailType = 1;
        }

        // The row is inserted before the conversation work so its _id can be linked in the detail
        // row and the broadcast.
        int insertedMessage = insertSmsEvent(context, eventSms);

        int id = insertedMessage;
        conversationEvent.eventKind = conversationEventType;
        conversationEvent.title = snippet;
        conversationEvent.status = conversationDetailType;
        conversationEvent.timestamp = eventSms.timestamp;
        // messageCount carries the locked flag.
        conversationEvent.messageCount = eventSms.locked;
        // Direction is 1 for type 1 and 2 otherwise.
        int conversationDirection = (eventSms.type == 1) ? 1 : 2;
        conversationEvent.unreadCount = conversationDirection;

        if (eventSms.groupId > 0) {
            insertGroupConversationToDb(context, eventSms.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, id, phoneNumber, conversationEvent);
        }
        // Unread type 2 messages trigger the notification broadcast, with a tone only when the
        // setting allows it.
        if (eventSms.type == 2 && eventSms.read == 0) {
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

            // The native SMS _id is the event's messageId.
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
        logInfo(LOG_TAG, "NgnEventSMS print  eventDirection:" + eventSms.type + " snippet:" + snippet
                + " timestamp:" + conversationEvent.timestamp + " conversationDetailType:" + conversationDetailType
                + " unreadCount:" + conversationEvent.unreadCount + " eventSms.read:" + eventSms.read);

        // The config service records the SMS under the normalised number.
        configService.recordSms(eventSms, phoneNumber);
    }

    public static final class ContactInfo {
        public String text;
        public int contactId;
    }

    /**
     * Updates the SMS rows with this message_id: status always, locked and read unless
     * updateOnlyStatus, and text plus timestamp when status is 7 and text is non-empty. First it
     * reads the row's path and number to decide the notification and the retry count.
     */
    public static void updateSmsEvent(final Context context, final NgnEventSMS eventSms, final boolean updateOnlyStatus) {
        logInfo(LOG_TAG, "Enter updateSmsEvent : message ID: " + eventSms.messageId + " status :" + eventSms.status);

        ContentValues newv = new ContentValues();
        newv.put("status", Integer.valueOf(eventSms.status));

        if (!updateOnlyStatus) {
            newv.put("locked", Integer.valueOf(eventSms.locked));
            newv.put("read", Integer.valueOf(eventSms.read));
        }

        if (eventSms.status == 7 && eventSms.text != null && !eventSms.text.isEmpty()) {
            newv.put("sms_text", eventSms.text);
            newv.put("timestamp", Long.valueOf(eventSms.timestamp));
        }

        // get event id by message id
        int eventId = getEventIdByNativeId2(context, eventSms.messageId, 1);
        logInfo(LOG_TAG, "EventId: " + eventId);

        boolean handleFSMNotification = false;
        int smsPath = 0;

        ContentResolver resolver = context.getContentResolver();

        Uri uri = SmartChatContract.SmsContract.uri;
        String[] projection = new String[]{
                "sms_path",
                "status",
                "number"
        };
        String selection = BaseColumns._ID + " = ?";
        String[] selArgs = new String[]{"" + eventId};
        Cursor cursor1 = resolver.query(uri, projection, selection, selArgs, null);

        try {
            if (cursor1 != null) {
                Cursor c = cursor1;
                int count;
                if ((count = c.getCount()) > 0) {
                    c.moveToFirst();
                    // Get the smspath and set the flag
                    smsPath = c.getInt(c.getColumnIndex("sms_path"));
                    // The stored number replaces the event's number, so the active-chat check
                    // below uses the stored form.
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
            if (cursor1 != null) {
                cursor1.close();
            }
        }

        ContentResolver resolver1 = context.getContentResolver();

        Uri insertURI = SmartChatContract.SmsContract.uri;
        String selection1 = "message_id = ?";
        String[] selArgs1 = new String[]{"" + eventSms.messageId};
        // Keyed by message_id, so every row with that native id is updated.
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





    /**
     * Stores a voice chat row and, when isVisibleCdv is true, links it to a conversation. Either
     * way an active number gets a broadcast typed 5 for category 1 or 8 for category 2; other
     * categories get none.
     */
    public static void insertVoiceChat(Context context, NgnEventVoiceChat voiceChatModel, boolean isVisibleCdv){
        DebugLog.logDebug(LOG_TAG, "Enter insertVoiceChatEventToDB number: "
            + voiceChatModel.number);

        int lastVoiceChatId = -1;

        // An encoded %23 is turned back into # before normalising.
        voiceChatModel.number = voiceChatModel.number.replace("%23", "#");

        /* Normalize number */
        voiceChatModel.number = normalizePhoneNumber(voiceChatModel.number);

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

        // lastVoiceChatId is the new SmartChat _id used in the broadcasts and the detail row.
        Uri uri = context.getContentResolver().insert(SmartChatContract.VoiceChatContract.uri, values);
        lastVoiceChatId = Integer.parseInt(uri.getLastPathSegment());

        // Without isVisibleCdv no conversation entry is made; only the broadcast can happen.
        if (!isVisibleCdv) {
            if (isCDVNumber) {
                if (voiceChatModel.callCategory == 1) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 5, DbAction.INSERT);
                } else if (voiceChatModel.callCategory == 2) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 8, DbAction.INSERT);
                }
            }
        } else {

            ConversationEvent conversationEventModel = new ConversationEvent();
            // Direction ends up 1 for callType 2 or 4 and 2 for everything else; the event kind
            // copies callType 3, 4 or 5 and is 2 otherwise.
            String title = voiceChatModel.callType == 2 ? "Sent a call" : "Received a call";
            conversationEventModel.unreadCount = voiceChatModel.callType == 2 ? 1 : 2;
            int eventType;

            if (voiceChatModel.callType == 3) {
                conversationEventModel.unreadCount = 2;
                eventType = 3;
            } else if (voiceChatModel.callType == 4) {
                eventType = 4;
                conversationEventModel.unreadCount = 1;
            } else if (voiceChatModel.callType == 5) {
                conversationEventModel.unreadCount = 2;
                eventType = 5;
            } else {
                eventType = 2;
            }
            conversationEventModel.eventKind = eventType;

            // status carries the detail type: 5 for category 1, 8 for category 2, the default
            // otherwise.
            if (voiceChatModel.callCategory == 1) {
                conversationEventModel.status = 5;
            } else if (voiceChatModel.callCategory == 2) {
                conversationEventModel.status = 8;
            }

            conversationEventModel.timestamp = voiceChatModel.callStartTimestamp;
            conversationEventModel.title = title;
            DebugLog.logDebug(LOG_TAG, "event.eventType : " + conversationEventModel.eventKind
                    + " event.eventDirection : "
                + conversationEventModel.unreadCount);

            insertConversationEventToDB(context, lastVoiceChatId, voiceChatModel.number, conversationEventModel);

            if (isCDVNumber) {
                if (voiceChatModel.callCategory == 1) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 5, DbAction.INSERT);
                } else if (voiceChatModel.callCategory == 2) {
                    sendDBUpdateBroadcast(true, false, false, lastVoiceChatId, 8, DbAction.INSERT);
                }

            }

            int readStatus = voiceChatModel.read;
        }
    }



    /**
     * Writes one detail row linking an event to a conversation and a user info row. The
     * ContactItem fields serve as carriers: groupId holds the event type, sourceId the
     * conversation id, dataId the event id and lastContacted the timestamp.
     */
    private static void insertConversationDetail(Context context, ContactItem _contactItem, int lastInsertedUri) {
        DebugLog.logDebug(LOG_TAG, "Enter insertConversationDetail userId: " + lastInsertedUri);
        ContentValues values = new ContentValues();
        values.put("conversation_id",   _contactItem.sourceId);
        values.put("event_id",          _contactItem.dataId);
        values.put("event_type",        _contactItem.groupId);
        values.put("user_id",           lastInsertedUri);
        values.put("timestamp",         _contactItem.lastContacted);
        context.getContentResolver().insert(SmartChatContract.ConversationDetailContract.uri, values);
    }

    /**
     * Marks every event of one conversation as read in the SmartChat tables and, for SMS, calls
     * and MMS, in the native stores too. The conversation is found through the contact's address
     * when contactId is above 0, otherwise through the number's E.164 form.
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
            // getAddressId returns -1 when the contact has no address, which the check below
            // treats like 0.
            addressId = getAddressId(context, null, contactId);
        } else if (finalNumber != null) {
            String e164Number = new NgnPhoneNumber(finalNumber).getOrComputeE164Number();
            HashSet<Integer> addressIds = getAddressIdsForNumber(context, e164Number);
            // just use one id, losing the others, as the addresses have the same
            // userInfo
            for (int value : addressIds) {
                addressId = value;
            }
        }

        // A non-positive address id means nothing was found and nothing is marked.
        if (addressId > 0) {
            conversationId = getConversationIdForAddress(context, addressId);
            DebugLog.logDebug(LOG_TAG, "conversationId: " + conversationId);
            // Each distinct event type in the conversation's details gets one update for its
            // table.
            eventType = getEventTypesForConversation(context, conversationId);
            if (eventType.size() > 0) {
                String eventTypeStr;
                String conversationIdStr = "" + conversationId;
                for (int i : eventType) {
                    ContentValues values = new ContentValues();
                    eventTypeStr = "" + i;
                    // The subquery limits each update to the events linked to this conversation
                    // with that type.
                    switch (i) {
                        case 1:
                        case 10:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.SmsContract.uri,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { eventTypeStr, conversationIdStr } );
                            // markSmsAsRead then sets read on the native SMS rows by their message
                            // ids.
                            markSmsAsRead(context, conversationId, i);
                            break;
                        case 2:
                        case 8:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.CallContract.uri,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { eventTypeStr, conversationIdStr } );
                            // For calls the native step clears the call log NEW flag instead of
                            // setting read.
                            markNativeCallAsRead(context, conversationId, i);
                            break;
                        case 3:
                            values.put("read", 1);
                            // The MMS, chat and long chat cases bind their type as a literal,
                            // which equals i in those cases.
                            context.getContentResolver().update(
                                    SmartChatContract.MmsContract.uri,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { "3", conversationIdStr } );
                            // The native MMS rows are then marked read by pdu id.
                            markConversationMmsRead(context, conversationId);
                            break;
                        case 4:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.ChatContract.uri,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { "4", conversationIdStr } );
                            break;
                        case 5:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.VoiceChatContract.uri,
                                    values,
                                    "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
                                    new String[] { eventTypeStr, conversationIdStr } );
                            break;
                        case 7:
                            values.put("read", 1);
                            context.getContentResolver().update(
                                    SmartChatContract.LongChatContract.uri,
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
     * Sets status and retry count on chat rows with this message_id and chat_type 1. A status 1
     * update is ignored when the row already has status 4 or 5. A DB-update broadcast follows when
     * a row changed and the chat is active.
     */
    public static void updateChatMessageStatus(Context context, String messageId, int chatStatus,
                                               int retryCnt) {
        DebugLog.logDebug(LOG_TAG, "Enter updateChatMessageStatus messageId: " + messageId
                + " and chatStatus : " + chatStatus + " and retryCnt : " + retryCnt);

        int totalRows = -1;
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        // Example: a row at status 5 with chatStatus 1 returns early; a row at 2 with chatStatus 1
        // is written as 1.
        if (1 == chatStatus) {
            cursor =
                    context.getContentResolver().query(SmartChatContract.ChatContract.uri,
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
        // Only chat_type 1 rows are updated, whatever the message_id matches in other rows.
        totalRows =
                context.getContentResolver().update(SmartChatContract.ChatContract.uri, values,
                        "message_id = ? AND chat_type = ?",
                        new String[] { messageId, "1" });

        if (totalRows > 0) {
            // The broadcast details come from re-reading the chat row by message id.
            EventFlags eventFlags = getChatMessageInfo(context, messageId, false);
            if (eventFlags.changed) {
                sendDBUpdateBroadcast(false, true, eventFlags.enabled, eventFlags.count, 4, DbAction.UPDATE);
            }
        } else {
            DebugLog.logDebug(LOG_TAG, "no Chat Message ROW in DB matches for messageId : "
                    + messageId);
        }

        DebugLog.logInfo(LOG_TAG, "Exit updateChatMessageStatus");
    }

    /**
     * Marks the one stored number equal to num as default for messaging or for calls, depending on
     * the flag, and clears that same flag on every other number under the contact's addresses. The
     * other flag is untouched, and a null num changes nothing.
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
                addressCursor = context.getContentResolver().query(SmartChatContract.AddressContract.uri,
                        null, "contact_id = ?", new String[] { "" + contactId }, null);

                if (addressCursor != null && addressCursor.getCount() > 0) {
                    DebugLog.logDebug(LOG_TAG, "addressCursor.getCount() : " + addressCursor.getCount());
                    while (addressCursor.moveToNext()) {
                        // GOT ALL THE ADDRESSES FOR THE CONTACT
                        int addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
                        DebugLog.logDebug(LOG_TAG, "addressId : " + addressId);
                        try {
                            userInfoCursor =
                                    context.getContentResolver().query(SmartChatContract.UserInfoContract.uri, null, "address_id = ? ",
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
                                    // Compared with the stored raw number, not the E.164 form, so
                                    // the caller must pass the same spelling.
                                    if (tempnum.equals(num)) {
                                        if (isDefaultMessagingNumber) {
                                            values.put("is_default_msg_num", 1);
                                        } else {
                                            DebugLog.logDebug(LOG_TAG,
                                                    "UserInfo.IS_DEFAULT_CALL_NUMBER, 1");
                                            values.put("is_default_call_num", 1);
                                        }
                                        context.getContentResolver().update(
                                                SmartChatContract.UserInfoContract.uri, values,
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
                                                SmartChatContract.UserInfoContract.uri, values,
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
     * Sets delivery_status 1 for the group member matching member on this message. The lookup runs
     * with the chat, long chat, MMS and SMS selections from GroupDeliveryStatusContract in turn,
     * and each one that updates a row sends a group delivery broadcast.
     */
    public static void updateGroupDeliveryMessageStatus(Context context, String messageId,
                                                        String member) {
        DebugLog.logDebug(LOG_TAG, "Enter updateGroupDeliveryMessageStatus messageId : "
                + messageId + " and fromUri : " + member);
        Cursor cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(SmartChatContract.GroupMembersContract.uri,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatusContract.chatSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching member is updated per selection.
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatusContract.uri, values,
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

        // The cursor variable is reused, so it is cleared before each new query.
        cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(SmartChatContract.GroupMembersContract.uri,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatusContract.longChatSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatusContract.uri, values,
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
                    context.getContentResolver().query(SmartChatContract.GroupMembersContract.uri,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatusContract.mmsSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatusContract.uri, values,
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
                    context.getContentResolver().query(SmartChatContract.GroupMembersContract.uri,
                            new String[] { "_id" }, SmartChatContract.GroupDeliveryStatusContract.smsSelection,
                            new String[] { "" + member, "" + messageId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int memberId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug(LOG_TAG, "memberId : " + memberId);
                ContentValues values = new ContentValues();
                values.put("delivery_status", 1);
                int row =
                        context.getContentResolver().update(
                                SmartChatContract.GroupDeliveryStatusContract.uri, values,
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
     * Writes chatStatus into delivery_sent or displayed_sent of every chat row with this
     * message_id; no broadcast follows.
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
                context.getContentResolver().update(SmartChatContract.ChatContract.uri, values,
                        "message_id = ?", new String[] { messageId });
        if (row <= 0) {
            DebugLog.logDebug(LOG_TAG, "no Chat Message ROW in DB matches for messageId"
                    + messageId);
        }
        DebugLog.logInfo(LOG_TAG, "Exit updateChatNotificationStatus");
    }

    /**
     * Adds one member row per number; existing member rows are left in place.
     */
    public static void updateGroupMembers(Context context, HashSet<NgnPhoneNumber> members, int groupId) {
        DebugLog.logInfo(LOG_TAG, "Enter  updateGroupMembers:");
        ContentValues values = new ContentValues();
        for (NgnPhoneNumber uri : members) {
            values.put("group_id", groupId);
            values.put("number", uri.getNumber());
            context.getContentResolver().insert(SmartChatContract.GroupMembersContract.uri, values);
        }
    }


	static final String TAG = "SmartChat:ProviderUtil";


	public static final class IdValuePair {
		public int id;
		public String value;
	}



    /**
     * For each conversation id, refreshes the conversation from its newest remaining detail, or
     * deletes it when no detail row references it any more.
     */
    private static void updateConversations2(Context context, Set<Integer> convIds) {

        DebugLog.logInfo(TAG, "Enter updateConversations(Set<Integer> conversationIds)");

        Iterator<Integer> iter = convIds.iterator();
        Cursor cursor;

        while (iter.hasNext()) {

            int convId = iter.next();
            DebugLog.logDebug(TAG, "convId: " + convId);

            cursor = context.getContentResolver()
                    .query(ConversationDetailContract.uri, null,
                            "conversation_id = ?",
                            new String[]{convId + ""}, null);

            try {

                if (cursor != null && cursor.getCount() > 0) {

                    DebugLog.logVerbose(TAG,
                            "Conversation detail is present for conversation");

                    // update conversation entry
                    DebugLog.logVerbose(TAG, "Calling updateConversation");
                    // updateConversation runs the detail query again itself, sorted by timestamp.
                    updateConversation(context, convId);
                } else {
                    DebugLog.logVerbose(
                            TAG,
                            "Delete conversation if no reference of conversation in Conversation detail");
                    /**
                     * Delete if there is no reference of conversation in
                     * Conversation detail table
                     */
                    context.getContentResolver().delete(ConversationsContract.uri,
                            "_id = ?",
                            new String[]{convId + ""});

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }


	/**
	 * Rewrites a conversation's summary columns from its newest detail row: that row's event type
	 * chooses the table, and the event row supplies timestamp, snippet, direction and attachment
	 * type. With no detail rows left, the conversation is deleted.
	 */
	private static void updateConversation(Context context, int convId) {

        DebugLog.logDebug(TAG, "Enter updateConversation on conversationId : " + convId);

		Cursor convDetailCursor = null, cursor = null;

        convDetailCursor = context
                .getContentResolver().query(
                        ConversationDetailContract.uri,
                        null,
                        "conversation_id = ?",
                        new String[]{convId + ""},
                        "timestamp DESC");

        try{

            if (convDetailCursor != null
                    && convDetailCursor.getCount() > 0
                    ) {

                DebugLog.logInfo(TAG, "Update conversation");


                // update conversation
                convDetailCursor.moveToNext();

                // Defaults when the newest detail's type has no case here, such as type 2, or its
                // event row is gone: timestamp -1, empty snippet, event_type -1, direction 0.
                long lastActivityTimestamp = -1;
                String snippet = "";
                int attachmentType = 0, eventType = -1, eventDirection = 0;

                int detailEventType = convDetailCursor
                        .getInt(convDetailCursor
                                .getColumnIndex("event_type"));
                // Only the single newest detail row is examined; older events are not consulted
                // even when this one cannot be read.
                if (detailEventType == 4){

                    int chatId = convDetailCursor
                            .getInt(convDetailCursor
                                    .getColumnIndex("event_id"));
                    cursor = context
                            .getContentResolver()
                            .query(ChatContract.uri,
                                    new String[]{"timestamp",
                                            "chat_type",
                                            "chat_text"},
                                    "_id = ?",
                                    new String[]{chatId + ""},
                                    "timestamp DESC");

                    try {

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToNext();
                            // last activity time stamp
                            long timestamp = cursor.getLong(cursor
                                    .getColumnIndex("timestamp"));

                            if (timestamp > -1) {
                                lastActivityTimestamp = timestamp;

                                // snippet text
                                snippet = cursor.getString(cursor
                                        .getColumnIndex("chat_text"));

                                // update event type and event direction
                                eventType = detailEventType;

                                int chatType = cursor.getInt(cursor
                                        .getColumnIndex("chat_type"));
                                eventDirection = (chatType == 1) ? 1
                                        : 2;
                            }

                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }

                }else if(detailEventType == 3){
                    int smsId = convDetailCursor.getInt(convDetailCursor
                            .getColumnIndex("event_id"));
                    cursor = context
                            .getContentResolver()
                            .query(MmsContract.uri,
                                    new String[]{"timestamp",
                                            "mms_sub", "mms_text",
                                            "mms_type",
                                            "attachment_ct"},
                                    "_id = ?",
                                    new String[]{smsId + ""},
                                    "timestamp DESC");

                    try {

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToNext();
                            // last activity time stamp
                            long timestamp = cursor.getLong(cursor
                                    .getColumnIndex("timestamp"));

                            if (timestamp > -1) {
                                lastActivityTimestamp = timestamp;

                                String subject = cursor.getString(cursor
                                        .getColumnIndex("mms_sub"));
                                String message = cursor.getString(cursor
                                        .getColumnIndex("mms_text"));
                                // A non-empty subject is preferred over the body as the snippet.
                                if (subject != null && !subject.isEmpty()) {
                                    snippet = subject;
                                } else {
                                    snippet = message;
                                }

                                // attachment type
                                attachmentType = 0;
                                String attachmentUri = cursor
                                        .getString(cursor
                                                .getColumnIndex("attachment_ct"));
                                attachmentType = AttachmentInfo
                                        .getAttachmentType(attachmentUri);

                                // update event type and event direction
                                eventType = detailEventType;
                                int smsType = cursor.getInt(cursor
                                        .getColumnIndex("mms_type"));
                                eventDirection = (smsType == 1) ? 1
                                        : 2;
                            }

                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }else if(detailEventType == 1 || detailEventType == 10){

                    int smsId = convDetailCursor.getInt(convDetailCursor
                            .getColumnIndex("event_id"));
                    cursor = context
                            .getContentResolver()
                            .query(SmsContract.uri,
                                    new String[]{"timestamp",
                                            "sms_text",
                                            "sms_type"},
                                    "_id = ?",
                                    new String[]{smsId + ""},
                                    "timestamp DESC");

                    try {

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToNext();
                            // last activity time stamp
                            long timestamp = cursor.getLong(cursor
                                    .getColumnIndex("timestamp"));

                            if (timestamp > -1) {
                                lastActivityTimestamp = timestamp;

                                // snippet text
                                snippet = cursor.getString(cursor
                                        .getColumnIndex("sms_text"));

                                // update event type and event direction
                                eventType = detailEventType;
                                int smsType = cursor.getInt(cursor
                                        .getColumnIndex("sms_type"));
                                eventDirection = (smsType == 1) ? 1
                                        : 2;
                            }

                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }else if(detailEventType == 7){

                    int longChatId = convDetailCursor.getInt(convDetailCursor
                            .getColumnIndex("event_id"));
                    cursor = context
                            .getContentResolver()
                            .query(LongChatContract.uri,
                                    new String[]{"timestamp",
                                            "chat_type",
                                            "content_type",
                                            "chat_text"},
                                    "_id = ?",
                                    new String[]{longChatId + ""},
                                    "timestamp DESC");

                    try {

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToNext();
                            // last activity time stamp
                            long timestamp = cursor.getLong(cursor
                                    .getColumnIndex("timestamp"));

                            if (timestamp > -1) {
                                lastActivityTimestamp = timestamp;

                                // snippet text
                                snippet = cursor.getString(cursor
                                        .getColumnIndex("chat_text"));

                                /**
                                 * Set attachment type
                                 */
                                String attachedFileMimeType = cursor
                                        .getString(cursor
                                                .getColumnIndex("content_type"));

                                attachmentType = AttachmentInfo
                                        .getAttachmentType(attachedFileMimeType);

                                // update event type and event direction
                                eventType = detailEventType;
                                int chatType = cursor.getInt(cursor
                                        .getColumnIndex("chat_type"));
                                eventDirection = (chatType == 1) ? 1
                                        : 2;
                            }

                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }

                // Update the conversation with its latest event
                ContentValues values = new ContentValues();
                values.put("attachment_type",
                        attachmentType);
                values.put("event_type", eventType);
                values.put("timestamp",
                        lastActivityTimestamp);
                values.put("snippet", snippet);
                values.put("event_direction",
                        eventDirection);

            context.getContentResolver().update(ConversationsContract.uri,
                    values,
                    "_id = ?",
                    new String[]{convId + ""});

        } else {

            DebugLog.logInfo(TAG, "No conversation detail, delete entire conversation");
            context.getContentResolver().delete(ConversationsContract.uri,
                    "_id = ?",
                    new String[]{convId + ""});
        }

        } finally{
            if (convDetailCursor != null) {
                convDetailCursor.close();
                convDetailCursor = null;
            }
        }
	}


	/**
	 * Returns the given column of the first row in the table with this group and status, or -1.
	 */
	private static int getDraftId(Uri uri, String column, String status, int groupId) {
		// Returns -1 for a null or empty cursor, which the draft methods take to mean no draft
		// exists yet.
		int id = -1;
		Cursor cursor = NgnAppInfo.getContext().getContentResolver().query(uri, new String[] { column },
				"group_id = ? AND status = ? ", new String[] { "" + groupId, status }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					id = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Saves a group MMS draft under status 9: an existing status-9 row of the group is updated,
	 * otherwise a new row is inserted with a pdu id made from the last 8 digits of the message id.
	 */
	public static void insertDraftMmsEvent(NgnEventMms draftMms) {

		Context context = NgnAppInfo.getContext();

		DebugLog.logDebug(TAG, "Enter insertDraftMmsEventToDB number: "
				+ draftMms.number + " eventMms.groupId : "
				+ draftMms.groupId);

        // pduId takes the found pdu id, or -1 when there is none, in which case it is replaced
        // below.
        int mmsId = getDraftId(SmartChatContract.MmsContract.uri, "pdu_id", "9", draftMms.groupId);
		draftMms.pduId = mmsId;

		DebugLog.logDebug(TAG, "insertDraftMmsEventToDB mmsId: " + mmsId);

		if (mmsId < 0) {

			/**
			 * Use the last 8 digits of the message id as event id
			 */
			String messageid = String.valueOf(draftMms.messageId);
			// Example: message id 1234567890 gives "34567890" and pdu id 34567890.
			messageid = messageid.substring(messageid.length() - 8);
			DebugLog.logDebug(TAG, "insertDraftMmsEventToDB mms msgId : "
					+ messageid);

			draftMms.pduId = Integer
					.parseInt(messageid);

			// The private insert writes only the MMS row; a draft gets no conversation entry or
			// broadcast.
			insertMmsEvent(context, draftMms);

		} else {
			// update event
			updateMmsEvent(context, draftMms);
		}

	}


	/**
	 * Saves a group SMS draft under status 7, inserting a new row or updating the group's existing
	 * status-7 row.
	 */
	public static void insertDraftSmsEvent(NgnEventSMS draftSms) {

		Context context = NgnAppInfo.getContext();

		DebugLog.logDebug(TAG, "Enter insertDraftSmsEventToDB number: "
				+ draftSms.number
				+ " eventSms.groupId : " + draftSms.groupId);

        int smsId = getDraftId(SmartChatContract.SmsContract.uri, "message_id", "7", draftSms.groupId);
		DebugLog.logDebug(TAG, "insertDraftSmsEventToDB smsId: " + smsId);

		if (smsId < 0) {
			/**
			 * Use the last 8 digits of the draft's time as message id
			 */
			String messageid = String.valueOf(draftSms.timestamp);
			// Example: time 1700000012345 becomes "00012345" and message id 12345.
			messageid = messageid
					.substring(messageid.length() - 8);

			DebugLog.logDebug(TAG, "insertDraftSmsEventToDB smsId: "
					+ messageid);

			draftSms.messageId = Integer
					.parseInt(messageid);

			// This is the private insertSmsEvent(Context, NgnEventSMS), so only the SMS row is
			// written.
			insertSmsEvent(context, draftSms);

		} else {
			// The existing draft is updated under its own message id.
			draftSms.messageId = smsId;
			// updateOnlyStatus true leaves locked and read alone; when status is 7 and the text is
			// non-empty, updateSmsEvent also stores the text and timestamp.
			updateSmsEvent(context, draftSms, true);
		}

	}


    /**
     * Adds each configured network's SSID, without quotes, to the remembered AP table. state is 1
     * when the ask_to_enable setting is true (default true) and 0 otherwise. addNewApToDatabase
     * skips SSIDs already stored but still broadcasts for each one.
     */
    private static void checkAccessPoints(List<WifiConfiguration> configuredNetworks){

        DebugLog.logInfo(TAG, "Enter getAllNetworks");

        for (final WifiConfiguration network : configuredNetworks) {

            DebugLog.logDebug(TAG, "Checking AP " + network);

            final WifiNetwork wifiNetwork = new WifiNetwork(network);
            String removeDoubleQuotes = FeaturesUtil.removeDoubleQuotes(wifiNetwork.getSsid());

            // The setting is read again for every network inside the loop.
            NgnSettings settings = Engine.initMediaStack().getSettings();
            boolean askToEnable = settings.getBoolean("ask_to_enable",
                    true);
            DebugLog.logDebug(TAG, "mWifiReceiver : WIFI_SERVICE ASK_TO_ENABLE : " + askToEnable);
            if(askToEnable){

                DebugLog.logDebug(TAG, "mWifiReceiver : askToEnable");
                addNewApToDatabase(NgnAppInfo.getContext(), removeDoubleQuotes, 1);

            }else{

                DebugLog.logDebug(TAG, "mWifiReceiver : askToEnable else");
                addNewApToDatabase(NgnAppInfo.getContext(), removeDoubleQuotes, 0);
            }

        }

    }


	/**
	 * The one broadcast used for SmartChat table changes. needs_refresh and no_refresh become
	 * extras only when true, and the change type is sent as its enum ordinal, so receivers depend
	 * on DbAction's declaration order.
	 */
	private static void sendDBUpdateBroadcast(boolean isNeedsRefresh,
			boolean isNoRefresh, boolean isGroupRltdUpdate, int eventId,
			int eventType, DbAction dbChangeType) {

		DebugLog.logDebug(TAG, "sendDBUpdateBroadcast: isNeedsRefresh: "
				+ isNeedsRefresh + " isNoRefresh: " + isNoRefresh);

		DebugLog.logDebug(TAG, "eventId: " + eventId + " eventType: "
				+ eventType + " dbChangeType: " + dbChangeType.ordinal());

		Intent broadcastIntent = new Intent(
				"com.selnevan.ello.ACTION_DB_UPDATE");

		if (isNeedsRefresh) {
			broadcastIntent.putExtra("needs_refresh", true);
		}

		if (isNoRefresh) {
			broadcastIntent.putExtra("no_refresh", true);
		}

		broadcastIntent.putExtra("is_group_rltd_update",
				isGroupRltdUpdate);

		broadcastIntent.putExtra("event_id", eventId);

		broadcastIntent.putExtra("event_type", eventType);
		broadcastIntent.putExtra("db_change_type",
				dbChangeType.ordinal());

		NgnAppInfo.getContext().sendBroadcast(
				broadcastIntent);

	}

	/**
	 * True when an MMS row matches pdu id, normalised number and status together; insertMmsEvent
	 * uses it to skip a refresh when a repeat carries the same status.
	 */
	private static boolean messageExistsWithStatus(Context context, int pduId, String number, int status ){

        NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(number);
        number = ngnPhoneNumber.getNumber();

        StringBuilder wherestring = new StringBuilder();
        wherestring.append("pdu_id=?");
        wherestring.append(" AND ");
        wherestring.append("number=?");
        wherestring.append(" AND ");
        wherestring.append("status=?");

        DebugLog.logDebug(TAG,
                "messageIdExistsInMmsTableWithSameStatus : wherestring: "
                        + wherestring.toString());

        // check if there is any entry
        Cursor cursor = context
                .getContentResolver()
                .query(MmsContract.uri,
                        new String[]{"pdu_id"}, wherestring.toString(),
                        new String[]{pduId + "", String.valueOf(number), status + ""},
                        "timestamp ASC");

        try{

            // An entry with the same pdu id, number and status exists
            if (cursor != null && cursor.getCount() > 0) {

                DebugLog.logDebug(TAG,
                        "messageIdExistsInMmsTableWithSameStatus already exists in DB");
                return true;

            }

            return false;

        }finally {

            if(cursor != null){

                cursor.close();
                cursor = null;
            }
        }
    }
    
    public static boolean isSsidSaved(Context context, String ssid){

        DebugLog.logDebug(TAG, "Enter isSSIDSavedInDB ");

        boolean isApSaved = false;
        Cursor cursor = null;

        // query database
        cursor = context
                .getContentResolver()
                .query(RememberedApContract.uri,
                        null,
                        "ssid = ?",
                        new String[]{ssid},
                        null);

        try{


            // Any row with this SSID counts, however many there are.
            if (cursor != null && cursor.getCount() != 0) {

                // db entry is present
                isApSaved = true;
            }
            return isApSaved;

        }finally {

            if(cursor != null){

                cursor.close();
                cursor = null;
            }
        }

    }

    /**
     * Counts group info rows through a count('x') projection aliased as count; 0 when the cursor
     * is null or empty.
     */
    public static int getGroupCount2(Context context) {

        DebugLog.logDebug(TAG, "Enter  getGroupCount()");
        int groupCount = 0;
        Cursor cursor = null;
        cursor = context.getContentResolver().query(
                GroupInfoContract.uri, new String[]{"count('x') as count"}, null,
                null, null);
        try{
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                groupCount = cursor.getInt(cursor.getColumnIndex("count"));
            }
            return groupCount;
        }finally {
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
        }

    }

    /**
     * Removes the newest call log row whose number equals the STN_NUMBER setting and returns the
     * number of rows deleted. Any exception is logged and 0 is returned.
     */
    public static int deleteStnNumberFromCallLogs(){
        DebugLog.logDebug(TAG, "deleteStnNumberFromCallLogs called");
        int rowsDeleted = 0;
        Cursor cursor = null;
        NgnSettings settings = Engine.initMediaStack().getSettings();
        ContentResolver contentResolver =
                NgnAppInfo.getContext().getContentResolver();
        try{
            String stnNumber = settings.getString(ConfigKeys.STN_NUMBER, "");
            DebugLog.logDebug(TAG, "deleteStnNumberFromCallLogs stnNumber:"
                    + " "+stnNumber);
            String[] callLogQueryParam = new String[] { stnNumber};
            if(!stnNumber.isEmpty()){
                // Sorted by DATE descending so moveToFirst lands on the most recent matching call,
                // the only one deleted.
                cursor = contentResolver.query(
                        android.provider.CallLog.Calls.CONTENT_URI, null,
                        android.provider.CallLog.Calls.NUMBER + " = ? ",
                        callLogQueryParam,
                        android.provider.CallLog.Calls.DATE + " DESC");
            }else{
                DebugLog.logWarn(TAG, "stn number is empty");

            }
            if (cursor.moveToFirst()) {
                int idOfRowToDelete = cursor.getInt(cursor
                        .getColumnIndex(android.provider.CallLog.Calls._ID));
                DebugLog.logDebug(TAG, "deleteStnNumberFromCallLogs idOfRowToDelete: "
                        + idOfRowToDelete);
                rowsDeleted = contentResolver.delete(android.provider.CallLog.Calls.CONTENT_URI,
                        android.provider.CallLog.Calls._ID + " = ? ",
                        new String[]{String.valueOf(idOfRowToDelete)});

            }


        }catch (Exception ex){
            DebugLog.logDebug(TAG, "deleteStnNumberFromCallLogs Exception, unable to remove # from call log: "
                    + ex.toString());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowsDeleted;
    }

    public static int deleteDraftEvent(int eventType, NgnPhoneNumber number, int groupId) {

        DebugLog.logDebug(TAG, "Enter deleteDraftEvent contactId : "
                + eventType + " number : " + "" + (number == null ? "null" : number.getNumber()));
        // Delegates to the message manager's countCalls with the same three arguments and returns
        // its result; no provider access happens here.
        return Engine.initMediaStack().getMessageManager()
                .countCalls(eventType, number, groupId);

    }
	
	



    private static final String TAG_NEW = "SmartChat:ProviderUtil";

    /**
     * Method for checking message is already present in the database with some state or not.
     *
     * @param context  - Context for accessing provider.
     * @param nativeId - Message id.
     * @param status   - Status to compare the stored status against.
     * @return 0 if the message is not in the database, 1 if it is stored with a status other than
     * the given one, 1 and 4, else 2.
     */
    public static int checkMessageIdStatus(Context context, int nativeId, int status) {
        DebugLog.logDebug(TAG_NEW, "Enter messageIdExistsInSmsTable : messageId: " + nativeId + " status:" + status);

        int getStatus = 0;
        StringBuilder whereBuffer = new StringBuilder();

        // nativeId is an int, so concatenating it into the selection always yields a plain number.
        whereBuffer.append("message_id = " + nativeId);
        DebugLog.logDebug(TAG_NEW, "MessageIdExistsInChatTable: wherestring: " + whereBuffer.toString());
        Cursor cursor = context.getContentResolver().query(SmsContract.uri,
                new String[]{
                        "status", "sms_type"
                },
                whereBuffer.toString(), null, "timestamp ASC");

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int allreadySaved = cursor.getInt(cursor.getColumnIndex("status"));
                int type = cursor.getInt(cursor.getColumnIndex("sms_type"));
                DebugLog.logInfo(TAG_NEW, "messageId already exists in DB getStatus: " + allreadySaved + " type: " + type);
                // Only the oldest row counts. Example: stored 3, asked 5 gives 1; stored 4 gives 2
                // whatever was asked; stored 5, asked 5 gives 2.
                return (allreadySaved != status && allreadySaved != 1 && allreadySaved != 4) ? 1 : 2;

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return getStatus;
    }

    /**
     * Writes the SMS row with the number normalised through NgnPhoneNumber and returns the new
     * _id; the public overload wraps conversation and notification handling around it.
     */
    private static int insertSmsEvent(Context context, NgnEventSMS eventSMS) {
        DebugLog.logInfo(TAG_NEW, "Enter insertSmsEvent  groupId : " + eventSMS.groupId);

        ContentValues values = new ContentValues();
        values.put("sms_text", eventSMS.text);
        values.put("message_id", eventSMS.messageId);
        values.put("sms_type", eventSMS.type);
        values.put("timestamp", eventSMS.timestamp);
        values.put("status", eventSMS.status);
        values.put("locked", eventSMS.locked);
        values.put("sms_path", eventSMS.path);
        values.put("read", eventSMS.read);
        values.put("group_id", eventSMS.groupId);
        values.put("number", (new NgnPhoneNumber(eventSMS.number)).getNumber());
        // A new Wi-Fi SMS in the sending state starts with one retry
        if (eventSMS.status == 2 && eventSMS.path == 2) {
            DebugLog.logDebug(TAG_NEW, "insertSmsEvent New Wi-FI SMS is inserted with state SENDING set retry count as 1 ");
            values.put("retrycnt", 1);
        }
        Uri insertedRaw = context.getContentResolver().insert(SmsContract.uri,
                values);
        return Integer.parseInt(insertedRaw.getLastPathSegment());
    }

    /**
     * Rewrites every tracker column from the RecordInfo, keyed by its status field, which
     * trackerFromCursor filled with the row _id. Exceptions are logged and 0 is returned.
     */
    public static int updateTrackerById2(Context context, RecordInfo elloAnalytics) {
        int affectedRow = 0;
        DebugLog.logInfo(TAG_NEW, "Enter updateTrackerById()");

        ContentValues contentValues = ProviderUtil.buildAnalyticsValues(elloAnalytics);
        try {
            affectedRow = context.getContentResolver().update(
                    TrackerContract.uri, contentValues,
                    "_id = ?",
                    new String[]{"" + elloAnalytics.status});

        } catch (Exception e) {
            DebugLog.logError(TAG_NEW,
                    "Exception in updateTrackerById " + e.getMessage());
        }
        return affectedRow;
    }

    /**
     * Method used for inserting a conversation with multiple addresses.
     *
     * @param context           - Context used for accessing database.
     * @param strContainsState  - Address ids of the conversation, separated by ",".
     * @param event             - It holds Conversation event details.
     * @return - ConversationId of inserted Conversation.
     */
    private static int createMultiContactConversation(Context context, String strContainsState, ConversationEvent event) {
        DebugLog.logInfo(TAG_NEW, "Enter  createConversationForMultipleContact");

        // -1 in both address_id and group_id marks a multi-address row;
        // findOrCreateMultiContactConversation and deleteConversationDetail select those rows by
        // this pair.
        int addressId = -1;
        int groupId = -1;
        ContentValues cv = new ContentValues();
        cv.put("address_id", addressId);
        cv.put("group_id", groupId);
        cv.put("multi_con_addrs", strContainsState);//NOTE : will be seperated by "," for multi address conversation
        cv.put("attachment_type",
                event.priority);
        cv.put("event_direction",
                event.unreadCount);
        cv.put("event_type", event.eventKind);
        cv.put("snippet", event.title);
        cv.put("timestamp",
                event.timestamp);

        // write it in the provider

        Uri insertedRow = context.getContentResolver().insert(
                ConversationsContract.uri, cv);
        return Integer.parseInt(insertedRow.getLastPathSegment());
    }

    /**
     * Get the stored number for an E.164 number.
     *
     * @param e164Num - Number in E.164 format.
     * @return The stored number, or null if none is found.
     */
    public static String getNumberFromE1642(String e164Num) {
        // Returns the raw number of the first user info row with this E.164 value;
        // getColumnIndexOrThrow turns a missing column into an exception instead of a silent -1.
        String number = null;
        DebugLog.logDebug(TAG_NEW,
                "Enter getNumberFromE164() : e164Num : " + e164Num);
        Context mContext = NgnAppInfo.getContext();

        Cursor cursor = mContext.getContentResolver().query(
                UserInfoContract.uri,
                null,
                "e164_number = ? ",
                new String[]{e164Num}, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                number = cursor.getString(cursor
                        .getColumnIndexOrThrow("number"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug(TAG_NEW,
                "Exit getNumberFromE164() : number :  : " + number);
        return number;
    }

    /**
     * Marks all chat, long chat, MMS and SMS events of a group as read.
     *
     * @param context - Context for accessing provider.
     * @param groupId - Group id.
     */
    public static void markGroupEventsAsRead(Context context, int groupId) {

        DebugLog.logDebug(TAG_NEW, "Enter markAllEventForGrpAsRead grpId: "
                + groupId);

        StringBuffer whereBuffer = new StringBuffer();
        // group_id is concatenated as a number into one selection shared by the four updates
        // below.
        whereBuffer.append("group_id= ").append(groupId);

        ContentValues values = new ContentValues();
        values.put("read", 1);

        // Chat, long chat, MMS and SMS rows of the group are each set to read 1.
        context.getContentResolver().update(ChatContract.uri, values,
                whereBuffer.toString(), null);
        ContentValues values2 = new ContentValues();
        values2.put("read", 1);

        context.getContentResolver().update(LongChatContract.uri, values2,
                whereBuffer.toString(), null);

        ContentValues values3 = new ContentValues();
        values3.put("read", 1);

        context.getContentResolver().update(MmsContract.uri, values3,
                whereBuffer.toString(), null);

        ContentValues smsvalues = new ContentValues();
        smsvalues.put("read", 1);

        context.getContentResolver().update(SmsContract.uri, smsvalues,
                whereBuffer.toString(), null);

        // The group's thread in the phone's store too, as a one-to-one conversation's messages are
        // marked there: the new-message notification counts what it holds unread.
        Cursor group = context.getContentResolver().query(GroupInfoContract.uri, new String[] { "thread_id" },
                "_id = ?", new String[] { "" + groupId }, null);
        // smsvalues (read 1) is reused for both native stores; only rows still unread in the
        // group's thread change, and nothing happens when the group row is missing.
        if (group != null) {
            if (group.moveToFirst()) {
                for (String uri : new String[] { "content://sms", "content://mms" }) {
                    context.getContentResolver().update(Uri.parse(uri), smsvalues, "thread_id = ? AND read = ?",
                            new String[] { "" + group.getInt(0), "0" });
                }
            }
            group.close();
        }

        DebugLog.logDebug(TAG_NEW, "Exit markAllEventForGrpAsRead grpId");

    }

    /**
     * Deletes the conversation details of an event and updates the conversations they belonged to.
     *
     * @param context context from where deleting been is happening
     * @param numberId address id looked up in conversations with multiple addresses
     * @param conversationId the event id to match against the conversation details
     * @param groupId the event type to match against the conversation details
     */
    private static void deleteConversationDetail(Context context, int numberId, int conversationId, int groupId) {
        DebugLog.logInfo(TAG_NEW, "Enter deleteConversationDetail");
        // Collects the user ids of the removed details; the second pass uses them to decide
        // whether multi-address conversations still have events.
        HashSet<Integer> userIdList = new HashSet<Integer>();

        Cursor cursor = context.getContentResolver().query(
                ConversationDetailContract.uri,
                null,
                "event_id = ? AND event_type = ? ",
                new String[]{"" + conversationId, "" + groupId},
                null);

        try {

            if (cursor != null && cursor.getCount() > 0) {
                // Every conversation that lost a detail row is remembered once, to be refreshed
                // after all deletions.
                Set<Integer> conversationIdSet = new HashSet<Integer>();
                while (cursor.moveToNext()) {
                    int convId = cursor
                            .getInt(cursor
                                    .getColumnIndex("conversation_id"));
                    userIdList.add((cursor.getInt(cursor
                            .getColumnIndex("user_id"))));
                    conversationIdSet
                            .add(convId);
                    int conversationDetailId = cursor
                            .getInt(cursor
                                    .getColumnIndex("_id"));
                    int type = cursor
                            .getInt(cursor
                                    .getColumnIndex("event_type"));
                    // Long chat events also have a file to delete
                    if (type == 7) {
                        StringBuffer strbuff = new StringBuffer();
                        strbuff.append("_id= ?");
                        DebugLog.logVerbose(TAG_NEW, " whereBuffer : " + strbuff.toString());

                        // Looks up the long chat row whose _id is the event id to find its file
                        // path; the file is deleted only if it exists.
                        Cursor chatCursor = context.getContentResolver().query(LongChatContract.uri,
                                new String[]{"_data",},
                                strbuff.toString(),
                                new String[]{"" + conversationId}, null);

                        chatCursor.moveToNext();

                        DebugLog.logVerbose(TAG_NEW, " chatCursor : " + chatCursor);
                        String filePath = chatCursor.getString(chatCursor.getColumnIndex("_data"));
                        chatCursor.close();
                        DebugLog.logVerbose(TAG_NEW, " filePath : " + filePath);
                        if (filePath != null) {
                            File fileToDelete = new File(filePath);
                            if (fileToDelete.exists()) {
                                fileToDelete.delete();
                            }
                        }
                    }
                    // Detail rows are deleted one by one by their own _id.
                    context.getContentResolver().delete(ConversationDetailContract.uri, "_id = ?",
                            new String[]{"" + conversationDetailId});

                }

                // Runs after all details are gone, so each touched conversation is judged on what
                // remains.
                updateConversations2(context, conversationIdSet);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Update any ambiguous conversation for the address if corresponding
        // conversation exists
        DebugLog.logInfo(TAG_NEW,
                "Update ambiguous conversation for the address if any exists");
        // Second pass: every multi-address conversation whose address list contains numberId is
        // refreshed or removed through updateAmbiguousConversations.
        cursor = NgnAppInfo.getContext()
                .getContentResolver()
                .query(ConversationsContract.uri,
                        null,
                        "address_id = -1 AND group_id = -1",
                        null,
                        null);

        try {

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int conversationDetailId = cursor
                            .getInt(cursor
                                    .getColumnIndex("_id"));
                    String addressIdSet = cursor
                            .getString(cursor
                                    .getColumnIndex("multi_con_addrs"));

                    String stringArray[] = addressIdSet.split(",");

                    // Checking whether deleted number is preexisting within any multi Address_Id conversation
                    for (int count = 0; count < stringArray.length; count++) {
                        // The Integer is unboxed for the comparison, so the values compare
                        // numerically. Example: multi_con_addrs "4,9" with numberId 9 matches on
                        // the second entry.
                        if (Integer.valueOf(stringArray[count]) == numberId) {

                            updateAmbiguousConversations(context,
                                    conversationDetailId, userIdList);

                        }

                    }

                }

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Method for group chat conversation insertion, or updation based on event
     * timestamp
     *
     * @param context - Context for accessing provider.
     * @param grpId   - Group id
     * @param event   - Update group conversation instance.
     */
    private static void insertGroupConversationToDb(Context context,
                                                    int grpId, ConversationEvent event) {
        DebugLog.logDebug(TAG_NEW,
                "Enter insertGroupConversationToDB groupId : " + grpId);
        // A cursor for checking whether specific group chat exists in
        // conversation list or not
        Cursor cursor = context
                .getContentResolver()
                .query(ConversationsContract.uri,
                        new String[]{
                                "_id",
                                "timestamp"
                        },
                        "group_id = ?",
                        new String[]{"" + grpId},
                        null);
        try {

            // Every conversation row with this group id is refreshed when it is older than the
            // event; a newer row keeps its summary.
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    int conversationId = cursor
                            .getInt(cursor
                                    .getColumnIndex("_id"));
                    long timestamp = cursor
                            .getLong(cursor
                                    .getColumnIndex("timestamp"));
                    // Need to update event which in group chat conversation
                    if (timestamp < event.timestamp) {
                        ContentValues cv = new ContentValues();
                        cv.put("attachment_type",
                                event.priority);
                        cv.put("event_direction",
                                event.unreadCount);
                        cv.put("event_type", event.eventKind);
                        cv.put("snippet", event.title);
                        cv.put("timestamp",
                                event.timestamp);
                        context.getContentResolver().update(
                                ConversationsContract.uri, cv,
                                "_id = ?",
                                new String[]{"" + conversationId});
                    }
                }

            } else {
                // Need to create new group conversation
                int addressId = -1;

                ContentValues contentValues = new ContentValues();
                contentValues.put("address_id", addressId);
                contentValues.put("group_id", grpId);
                contentValues.put("attachment_type",
                        event.priority);
                contentValues.put("event_direction",
                        event.unreadCount);
                contentValues.put("event_type", event.eventKind);
                contentValues.put("snippet", event.title);
                contentValues.put("timestamp",
                        event.timestamp);

                context.getContentResolver().insert(
                        ConversationsContract.uri, contentValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates the MMS rows with this pdu id: status, locked and read always, and text and
     * timestamp too for status 9 with text. Status 9 with a non-empty attachment URI also stores
     * attachment, subject, content location, size and text. Afterwards it broadcasts the SmartChat
     * _id when the chat is active.
     */
    public static void updateMmsEvent(Context context, NgnEventMms eventMms) {
        DebugLog.logDebug(TAG_NEW, "updateMmsEvent : eventMms.status : "
                + eventMms.status);
        ContentValues contentValues = null;
        contentValues = new ContentValues();
        contentValues.put("status", eventMms.status);
        contentValues.put("locked", eventMms.locked);
        contentValues.put("read", eventMms.read);
        if (eventMms.status == 9
                && eventMms.text != null && !eventMms.text.isEmpty()) {
            contentValues.put("mms_text", eventMms.text);
            contentValues.put("timestamp", eventMms.timestamp);
        }

        if (eventMms.status == 9
                && eventMms.attachment != null
                && !eventMms.attachment.attachmentModel.getUri().toString().isEmpty()) {
            contentValues.put("attachment_ct",
                    eventMms.attachment.partId);
            contentValues.put("attachment_uri",
                    eventMms.attachment.attachmentModel.getUri().toString());
            contentValues.put("mms_sub", eventMms.subject);
            contentValues.put("content_loc", eventMms.contentLocation);
            contentValues.put("mms_text", eventMms.text);
            contentValues.put("timestamp", eventMms.timestamp);
            contentValues.put("size", eventMms.size);
        }

        StringBuilder linesWhere = new StringBuilder()
                .append("number").append(" = ? ").append(" AND ")
                .append("pdu_id" + " = ?");

        // Matched by pdu_id alone.
        int updatecnt = context
                .getContentResolver()
                .update(MmsContract.uri,
                        contentValues,
                        "pdu_id = ?",
                        new String[]{"" + eventMms.pduId});
        DebugLog.logDebug(TAG_NEW, "updatecnt : " + updatecnt);

        boolean isActiveTabChat = false;

        if (eventMms.groupId > 0) {
            isActiveTabChat = AppUtils.isActiveGroupChat(eventMms.groupId);

        } else {
            isActiveTabChat = AppUtils.isActiveCdvNumber(eventMms.number);
        }
        // The broadcast needs the SmartChat _id, looked up from the pdu id; -1 when no row has it.
        int id = getEventIdByNativeId2(context, eventMms.pduId, 3);
        if (isActiveTabChat) {
            sendDBUpdateBroadcast(false, true, eventMms.groupId > 0, id, 3, DbAction.UPDATE);
        }

    }

    /**
     * Method for adding an AP to database.
     */
    public static void addNewApToDatabase(Context context, String ssid, int state) {
        // Stores a new SSID with its state. When the matching features are enabled it also bumps
        // today's elloap and wifiap session counters. The AP-list broadcast goes out even when the
        // SSID was already stored, but not for an invalid SSID.
        DebugLog.logDebug(TAG_NEW, "Enter addNewApToDatabase : ssid = " + ssid);

        if (!isValidSsid(ssid)) {
            DebugLog.logDebug(TAG_NEW, "did not add bad ssid");
            return;
        }
        boolean isAlreadyExistingInDB = isSsidSaved(context, ssid);
        DebugLog.logDebug(TAG_NEW, "isAlreadyExistingInDB : " + isAlreadyExistingInDB);
        if (!isAlreadyExistingInDB) {
            // The capacity of 1 is only a hint; both keys fit.
            ContentValues values = new ContentValues(1);
            values.put("ssid", ssid);
            values.put("state", state);
            context.getContentResolver().insert(RememberedApContract.uri, values);

            if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
                DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloAPConnected()");
                DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloAPConnected()");
                DebugLog.logDebug("SmartChat:AnalyticsLogger",
                        new StringBuilder("logElloAPConnected() > labelString : ").append("elloap").toString());
                // Today's counter: with no tracker row since midnight a new one starts with rate
                // 1.0; otherwise its rate, stored in value1, goes up by 1 and is written back by
                // id.
                RecordInfo record = getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "elloap");
                if (record == null) {
                    RecordInfo newRecord = new RecordInfo("totals", "session", "elloap");
                    newRecord.rate = 1.0;
                    newRecord.label = "elloapconnected";
                    newRecord.createdAt = System.currentTimeMillis();
                    insertTracker2(NgnAppInfo.getContext(), newRecord);
                } else {
                    record.rate += 1.0;
                    updateTrackerById2(NgnAppInfo.getContext(), record);
                }
                DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logElloAPConnected()");
            }
            if (FeaturesUtil.isWiFiCallingFeatureEnabled(context)) {
                DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiAPConnected()");
                DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiAPConnected()");
                DebugLog.logDebug("SmartChat:AnalyticsLogger",
                        new StringBuilder("logWifiAPConnected() > labelString : ").append("wifiap").toString());
                // The same counting as above, under the wifiap label.
                RecordInfo record = getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "wifiap");
                if (record == null) {
                    RecordInfo newRecord = new RecordInfo("totals", "session", "wifiap");
                    newRecord.rate = 1.0;
                    newRecord.label = "wifiapconnected";
                    newRecord.createdAt = System.currentTimeMillis();
                    insertTracker2(NgnAppInfo.getContext(), newRecord);
                } else {
                    record.rate += 1.0;
                    updateTrackerById2(NgnAppInfo.getContext(), record);
                }
                DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logWifiAPConnected()");
            }
            DebugLog.logDebug(TAG_NEW, "addNewApToDatabase : AP added");
        }

        DebugLog.logDebug(TAG_NEW, "addNewApToDatabase send broadcast");
        // Screens listing APs get the SSID and state in the broadcast whether or not a row was
        // added.
        Intent intent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        intent.putExtra("ssid", ssid);
        intent.putExtra("state", state);
        context.sendBroadcast(intent);
        DebugLog.logDebug(TAG_NEW, "Exit addNewApToDatabase");
    }

    /**
     * Same rules as updateChatMessageStatus for the long chat table, except that no chat_type
     * filter is applied and the change check runs even when no row was updated.
     */
    public static void updateLongChatMessageStatus(Context context, String messageId, int status, int retryCount) {
        DebugLog.logDebug(TAG_NEW, "Enter updateLongChatMessageStatus messageId : " + messageId
                + " and chatStatus : " + status
                + "retrycnt : " + retryCount);

        ContentValues cv = new ContentValues();

        if (1 == status) {
            Cursor cursor = context.getContentResolver().query(LongChatContract.uri, new String[]{"status"},
                    "message_id = ?",
                    new String[]{"" + messageId}, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int chatStatus = cursor.getInt(cursor
                            .getColumnIndex("status"));
                    // A stored status of 4 or 5 is kept when the new status is 1.
                    if (chatStatus == 4 || chatStatus == 5) {
                        DebugLog.logInfo(TAG_NEW, " Long Chat status is Delivered or Displayed");
                        return;
                    } else {
                        cv.put("status", status);
                        cv.put("retrycnt", retryCount);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cv.put("status", status);
            cv.put("retrycnt", retryCount);
        }

        context.getContentResolver().update(LongChatContract.uri, cv,
                "message_id = ?", new String[]{messageId});

        // EventFlags is read from the long chat table (true) to decide the broadcast.
        ProviderUtil.EventFlags eventFlag = getChatMessageInfo(context, messageId, true);
        if (eventFlag.changed) {
            sendDBUpdateBroadcast(false, true, eventFlag.enabled, eventFlag.count, 7, DbAction.UPDATE);
        }
        DebugLog.logInfo(TAG_NEW, "Exit updateLongChatMessageStatus");
    }

    /**
     * Clears the default messaging or calling flag on every user info row under the contact's
     * first address; the number argument is only logged.
     */
    public static void removeDefaultNumberForContact(Context context,
                                                     String number, int contactId, boolean isDefaultMessageMode) {
        DebugLog.logDebug(TAG_NEW, "Enter removeDefaultNumberForContact number:"
                + number + " & contactId: " + contactId + " isDefaultMessagingNumber : " + isDefaultMessageMode);
        int addressId = -1;
        Cursor cursor = context.getContentResolver().query(
                AddressContract.uri,
                null,
                "contact_id = ?",
                new String[]{"" + contactId}, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    addressId = cursor.getInt(cursor
                            .getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
            cursor = null;
        }

        // -1 means the contact has no address row, so nothing is updated.
        if (addressId != -1) {
            ContentValues contentValues = new ContentValues();
            if (isDefaultMessageMode) {
                contentValues.put("is_default_msg_num", 0);
            } else {
                contentValues.put("is_default_call_num", 0);
            }
            context.getContentResolver().update(
                    UserInfoContract.uri, contentValues,
                    "address_id = ?",
                    new String[]{"" + addressId});
        }
    }



    /**
     * Maps a native id to the SmartChat _id for SMS (1, 10), calls (2, 8) or MMS (3); returns -1
     * for other types, a null cursor or no match. Unlike getSmartChatEventId, which falls back to
     * the given id, the -1 lets callers see a miss.
     */
    public static int getEventIdByNativeId2(Context context, int nativeId, int eventType) {
        Uri tableUri;
        String columnNameToMatchNativeId;
        int eventIdFromDb = -1;
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getEventIdByNativeId() : nativeEventId : " + nativeId + " eventType: " + eventType);
        switch (eventType) {
            case 1:
            case 10:
                tableUri = SmartChatContract.SmsContract.uri;
                columnNameToMatchNativeId = "message_id";
                break;
            case 2:
            case 8:
                tableUri = SmartChatContract.CallContract.uri;
                columnNameToMatchNativeId = "call_id";
                break;
            case 3:
                tableUri = SmartChatContract.MmsContract.uri;
                columnNameToMatchNativeId = "pdu_id";
                break;
            default:
                return -1;
        }
        Cursor cursor = context.getContentResolver().query(tableUri, new String[]{"_id"}, columnNameToMatchNativeId + " = ?", new String[]{"" + nativeId}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                eventIdFromDb = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return eventIdFromDb;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns remembered APs with state 1 first, then by SSID.
     */
    public static ArrayList<AccessPointItem> getApListFromDb(Context context) {
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getAPListFromDB");
        ArrayList<AccessPointItem> accessPointsList = new ArrayList();
        Cursor cursor = context.getContentResolver().query(SmartChatContract.RememberedApContract.uri, null, null, null, "state DESC, ssid ASC");
        if (cursor != null) {
            try {
                // On an empty table the first read inside the do block throws; the catch logs it
                // and an empty list is returned.
                cursor.moveToFirst();
                do {
                    AccessPointItem accessPointItem = new AccessPointItem(cursor.getString(cursor.getColumnIndex("ssid")), cursor.getInt(cursor.getColumnIndex("state")) == 1);
                    accessPointsList.add(accessPointItem);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                DebugLog.logDebug("SmartChat:ProviderUtil", "databse query" + e.toString());
            } finally {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:ProviderUtil", "accessPointsList.size : " + accessPointsList.size());
        DebugLog.logDebug("SmartChat:ProviderUtil", "Exit getAPListFromDB");
        return accessPointsList;
    }

    // Returns true when a record for the given SSID exists and its state is 1
    public static boolean getSsidState(Context context, String selectedName) {
        boolean ssidState = false;
        int tit;
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getStateOfSSID ");
        // Empty names and the literal "0x" in either case are answered false without a query.
        if (TextUtils.isEmpty(selectedName) || selectedName.equalsIgnoreCase("0x") || selectedName.equalsIgnoreCase("0X")) {
            ssidState = false;
        } else {
            Cursor cursor = context.getContentResolver().query(SmartChatContract.RememberedApContract.uri, null, "ssid = ?", new String[]{selectedName}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // move to the first row so that its data can be read
                        cursor.moveToNext();
                        tit = cursor.getColumnIndex("state");
                        tit = cursor.getInt(tit);
                        // Only a stored state of exactly 1 counts as enabled.
                        ssidState = tit == 1;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return ssidState;
    }


    /**
     * True when any MMS row has this pdu id and the NgnPhoneNumber form of the number.
     */
    private static boolean messageExistsInMms(Context context, int pduId, String number) {
        boolean eventAlreadyInDb = false;
        String whereClause = "pdu_id = ? AND number = ?";
        DebugLog.logDebug("SmartChat:ProviderUtil", "MessageIdExistsInMmsTable: wherestring: " + whereClause);
        Cursor cursor = context.getContentResolver().query(SmartChatContract.MmsContract.uri, new String[]{"pdu_id"}, whereClause, new String[]{pduId + "", new NgnPhoneNumber(number).getNumber()}, "timestamp ASC");
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    DebugLog.logDebug("SmartChat:ProviderUtil", "messageId already exists in DB");
                    eventAlreadyInDb = true;
                }
            } finally {
                cursor.close();
            }
        }
        return eventAlreadyInDb;
    }


    // Inserts the call into the native call log
    public static void insertCallEvent(NgnEventCall eventWiFiChat) {
        // Writes the call to the platform call log using raw column names, such as "data1" and
        // "data2" for the contact lookup. The new call log id is recorded on the event as nativeId
        // with nativeState 1, and the event then goes to the session service.
        String whereNameData1;
        String str2;
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNative : eventWiFiChat.number : " + eventWiFiChat.number);
        ContentValues cv = new ContentValues();
        ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
        whereNameData1 = "data1" + " = ?";
        DebugLog.logInfo("SmartChat:ProviderUtil", "whereNameData1 : " + whereNameData1);
        String[] contactProjection = new String[]{"data2", "display_name", "raw_contact_id"};
        String[] selectionArgs = new String[]{eventWiFiChat.number};
        Cursor contactCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, whereNameData1, selectionArgs, null);

        // Same two-step contact lookup as insertCallLog: exact number match, then the first
        // contact id from AppUtils.
        if (contactCursor != null && contactCursor.getCount() <= 0) {
            List<Integer> contactIdList = AppUtils.getNumberContactIds(new NgnPhoneNumber(eventWiFiChat.number));
            if (contactIdList != null && contactIdList.size() > 0) {
                DebugLog.logDebug("SmartChat:ProviderUtil", "contactIdList.size() > 0");
                Integer contactIdsArray = (Integer) contactIdList.iterator().next();

                whereNameData1 = "contact_id = ?";
                DebugLog.logInfo("SmartChat:ProviderUtil", "whereContactId : " + whereNameData1);
                contactCursor.close();
                contactCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, whereNameData1, new String[]{"" + contactIdsArray.intValue()}, null);
            }
        }
        try {
            if (contactCursor != null && contactCursor.getCount() > 0) {
                DebugLog.logInfo("SmartChat:ProviderUtil", "contactCursor.getCount() : " + contactCursor.getCount());
                int rawContactIdIndex = contactCursor.getColumnIndex("raw_contact_id");
                int phoneType = contactCursor.getColumnIndex("data2");
                str2 = "display_name";
                int displayNameIndex = contactCursor.getColumnIndex(str2);
                contactCursor.moveToNext();
                int rawContactId = contactCursor.getInt(rawContactIdIndex);
                DebugLog.logInfo("SmartChat:ProviderUtil", "rawContactId : " + rawContactId);
                int c = contactCursor.getInt(phoneType);
                DebugLog.logInfo("SmartChat:ProviderUtil", "phoneType : " + c);
                String contactName = contactCursor.getString(displayNameIndex);
                DebugLog.logInfo("SmartChat:ProviderUtil", "displayName : " + contactName);

                if (eventWiFiChat.number.equals(CarrierCapabilities.INSTANCE.getPresentationUnknownNumber())) {
                    DebugLog.logInfo("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    cv.put("number", CarrierCapabilities.INSTANCE.getPresentationUnknownNumber());
                } else {
                    cv.put("number", eventWiFiChat.number);
                }
                // Direction 1 becomes call log type 1; anything else becomes type 2.
                if (eventWiFiChat.direction == 1) {
                    cv.put("type", Integer.valueOf(1));
                } else {

                    cv.put("type", Integer.valueOf(2));
                }
                cv.put("date", Long.valueOf(eventWiFiChat.date));
                cv.put("duration", Integer.valueOf(eventWiFiChat.duration));
                cv.put("name", contactName);
                cv.put("numbertype", Integer.valueOf(c));

                DebugLog.logInfo("SmartChat:ProviderUtil", "rawcontactidexists : " + rawContactExists);
                String manufacturer = Build.MANUFACTURER;
                DebugLog.logDebug("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);
                // raw_contact_id is written for one manufacturer string always, for "unknown" only
                // with a positive id, and otherwise when getRawContactIdIndex reports a positive
                // cached index.
                if (manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)) {
                    cv.put("raw_contact_id", Integer.valueOf(rawContactId));
                } else if (ProviderUtil.getRawContactIdIndex() > 0) {
                    cv.put("raw_contact_id", Integer.valueOf(rawContactId));
                }
                cv.put("new", Integer.valueOf(1));
            } else {
                if (eventWiFiChat.number.equals(CarrierCapabilities.INSTANCE.getPresentationUnknownNumber())) {
                    DebugLog.logInfo("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    cv.put("number", CarrierCapabilities.INSTANCE.getPresentationUnknownNumber());
                } else {
                    cv.put("number", eventWiFiChat.number);
                }
                if (eventWiFiChat.direction == 1) {
                    cv.put("type", Integer.valueOf(1));
                } else {
                    cv.put("type", Integer.valueOf(2));
                }
                cv.put("date", Long.valueOf(eventWiFiChat.date));
                cv.put("duration", Integer.valueOf(eventWiFiChat.duration));
                cv.put("new", Integer.valueOf(1));
            }
            Uri result = resolver.insert(CallLog.Calls.CONTENT_URI, cv);
            int id = Integer.parseInt(result.getLastPathSegment());
            DebugLog.logInfo("SmartChat:ProviderUtil", "callId : " + id);
            eventWiFiChat.nativeState = 1;
            eventWiFiChat.nativeId = id;
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        // The session service receives the event after nativeId and nativeState are set.
        Engine.initMediaStack().getSessionService().addCall(eventWiFiChat);

    }

    /**
     * Returns the conversation id for an address, creating one when none exists. Existing rows
     * take the event's summary only when the event is newer and eventKind is 1, so other kinds add
     * a detail row without changing the summary.
     */
    private static int updateSingleConversation(Context context, int addressIdSelected, ConversationEvent eventToInsert) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter updateSingleConversation");
        int conversationId = -1;
        Uri conversationUri = SmartChatContract.ConversationsContract.uri;
        Cursor getConversationsCursor = context.getContentResolver().query(conversationUri, new String[]{"_id", "timestamp"}, "address_id = ?", new String[]{"" + addressIdSelected}, null);
        try {
            if (getConversationsCursor == null || getConversationsCursor.getCount() <= 0) {
                conversationId = createConversationForSingleAddress(context, addressIdSelected, eventToInsert);
            } else {
                // If several rows share the address, each is checked and the last id is returned.
                while (getConversationsCursor.moveToNext()) {
                    conversationId = getConversationsCursor.getInt(getConversationsCursor.getColumnIndex("_id"));
                    if (getConversationsCursor.getLong(getConversationsCursor.getColumnIndex("timestamp")) < eventToInsert.timestamp && eventToInsert.eventKind == 1) {
                        ContentValues cv = new ContentValues();
                        cv.put("attachment_type", Integer.valueOf(eventToInsert.priority));
                        cv.put("event_direction", Integer.valueOf(eventToInsert.unreadCount));
                        cv.put("event_type", Integer.valueOf(eventToInsert.eventKind));
                        cv.put("snippet", eventToInsert.title);
                        cv.put("timestamp", Long.valueOf(eventToInsert.timestamp));
                        context.getContentResolver().update(conversationUri, cv, "_id = ?", new String[]{"" + conversationId});
                    }
                }
            }
        } finally {
            if (getConversationsCursor != null) {
                getConversationsCursor.close();
            }
        }
        return conversationId;
    }



    /**
     * Writes all MMS columns, the attachment ones only when an attachment is present, and returns
     * the new _id from the insert URI.
     */
    private static int insertMmsEvent(Context context, NgnEventMms eventMms) {
        DebugLog.logInfo("SmartChat:ProviderUtil", "Enter insertMmsEvent : PDU_ID : " + eventMms.pduId + " STATUS: " + eventMms.status + " read :" + eventMms.read + "  groupId : " + eventMms.groupId);
        ContentValues cv = new ContentValues();
        Uri uri = SmartChatContract.MmsContract.uri;

        cv.put("mms_text", eventMms.text);
        cv.put("mms_sub", eventMms.subject);
        cv.put("pdu_id", Integer.valueOf(eventMms.pduId));
        cv.put("mms_type", Integer.valueOf(eventMms.mmsType));
        cv.put("timestamp", Long.valueOf(eventMms.timestamp));
        cv.put("locked", Integer.valueOf(eventMms.locked));
        cv.put("number", new NgnPhoneNumber(eventMms.number).getNumber());
        cv.put("size", Integer.valueOf(eventMms.size));
        cv.put("exp_time", Long.valueOf(eventMms.expiryTime));
        cv.put("content_loc", eventMms.contentLocation);
        cv.put("group_id", Integer.valueOf(eventMms.groupId));
        if (eventMms.attachment != null) {
            cv.put("attachment_ct", eventMms.attachment.partId);
            cv.put("attachment_uri", eventMms.attachment.attachmentModel.getUri().toString());
        }
        cv.put("status", Integer.valueOf(eventMms.status));
        cv.put("read", Integer.valueOf(eventMms.read));
        ContentResolver resolver = context.getContentResolver();
        Uri urii = resolver.insert(uri, cv);
        return Integer.parseInt(urii.getLastPathSegment());
    }

    /**
     * Erases a group's history. Delivery status rows go first, while the message ids can still be
     * read. Unlocked chat and long chat rows, the group info and members follow, then the native
     * copies of unlocked MMS and SMS, then the SmartChat MMS and SMS rows. Locked messages
     * survive.
     */
    public static ConversationEvent eraseGroupHistory(Context context, int groupId) {

        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter eraseGroupHistory for groupId : " + groupId + ", isDelGroup :" + false);
        deleteGroupMessageDeliveryStatus(context, groupId);
        ConversationEvent eventToPropogate = new ConversationEvent();
        Uri uri = SmartChatContract.ChatContract.uri;
        Uri longChatUri = SmartChatContract.LongChatContract.uri;
        Uri groupInfoUri = SmartChatContract.GroupInfoContract.uri;
        Uri groupMembersUri = SmartChatContract.GroupMembersContract.uri;
        context.getContentResolver().delete(uri, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        context.getContentResolver().delete(longChatUri, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        context.getContentResolver().delete(groupInfoUri, "_id = ?", new String[]{"" + groupId});
        context.getContentResolver().delete(groupMembersUri, "group_id = ?", new String[]{"" + groupId});
        // The native delete reads the SmartChat MMS rows for their pdu ids, so it must run before
        // those rows are deleted on the next lines; SMS follows the same order.
        eraseGroupHistoryMMSfromNative(context, groupId);
        Uri uriMMs = SmartChatContract.MmsContract.uri;
        context.getContentResolver().delete(uriMMs, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        eraseGroupHistorySmsFromNative(context, groupId);
        Uri uriSMS = SmartChatContract.SmsContract.uri;
        context.getContentResolver().delete(uriSMS, "group_id = ? AND locked = ? ", new String[]{"" + groupId, "0"});
        // The conversation is then refreshed from what survived, such as locked messages, or
        // deleted when nothing is left.
        eventToPropogate = updateConversationForGroup(context, groupId);
        if (AppUtils.isActiveGroupChat(groupId)) {
            // Sends -1 for event id and type with DbAction.BULK, since many rows changed at once.
            sendDBUpdateBroadcast(false, true, true, -1, -1, DbAction.BULK);
        }
        return eventToPropogate;
    }

    /**
     * Returns the distinct address ids of user info rows with this E.164 number; an empty set,
     * never null, when none match.
     */
    private static HashSet<Integer> getAddressIdsForNumber(Context context, String number) {
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getAddressIdsForNumber : " + number);
        Cursor cursor = context.getContentResolver().query(SmartChatContract.UserInfoContract.uri, new String[]{"address_id"}, "e164_number = ?", new String[]{number}, null);
        HashSet<Integer> addIdList = new HashSet();
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        addIdList.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("address_id"))));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:ProviderUtil", "addIdList size is  : " + addIdList.size());
        return addIdList;
    }

    // Adds the call duration saved before the handover to the latest call log entry
    public static void updateRecentCallLogAfterHo() {
        long callDuration;
        DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO called.");
        NgnSettings settings = Engine.initMediaStack().getSettings();
        ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            // HANDOVER_CALL_DURATION defaults to 0, which leaves the total unchanged.
            callDuration = settings.getLong(ConfigKeys.HANDOVER_CALL_DURATION, 0);
            DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO callDuration: " + callDuration);
            // Sorted by date descending so the first row is the newest call log entry. Example: a
            // stored 40 plus a saved 25 writes 65.
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
            if (cursor.moveToFirst()) {

                String stringDuration = cursor.getString(cursor.getColumnIndex("duration"));
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO durationFromDB: " + stringDuration);
                int idOfRowToUpdate = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO idOfRowToUpdate: " + idOfRowToUpdate);
                long totalDuration = Long.parseLong(stringDuration) + callDuration;
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO totalDuration: " + totalDuration);
                ContentValues cv = new ContentValues();
                cv.put("duration", Long.valueOf(totalDuration));
                resolver.update(CallLog.Calls.CONTENT_URI, cv, "_id = ? ", new String[]{String.valueOf(idOfRowToUpdate)});
            }
        } catch (Exception e) {

            // Any exception is logged and not rethrown.
            DebugLog.logDebug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO Exception, unable to remove # from call log: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Update AP state
     */
    public static void updateApState(Context context, String ssid, int state) {
        // Sets the state of every remembered AP row with this SSID and broadcasts only when at
        // least one row changed, unlike addNewApToDatabase, which broadcasts always.
        DebugLog.logDebug(TAG, " Enter updateAPState");
        ContentValues values = new ContentValues(1);
        values.put("state", state);
        String condition[] = {ssid};
        String selection = "ssid = ?";
        int rowsupdated = context.getContentResolver().update(RememberedApContract.uri,
                values, selection, condition);
        DebugLog.logDebug(TAG, "AP state of " + ssid + " updated : " + rowsupdated);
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

        // Rejects null, empty, "0x" in any case, and anything containing "unknown ssid" in any
        // case. Example: "<Unknown SSID>" lower-cases to text containing it and is rejected.
        if (ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("0x") || ssid.equalsIgnoreCase("0X")
                || ssid.toLowerCase().contains(unknownSsid)) {
            DebugLog.logDebug(TAG, "returning ssid as bad " + ssid);
        } else {
            isValid = true;
        }

        return isValid;

    }


    /**
     * Probes once whether the call log exposes raw_contact_id and caches the answer in
     * rawContactExists; later calls return the cache without a query. An empty call log leaves the
     * cache at 0, so the probe repeats next time.
     */
    private static int getRawContactIdIndex() {
        DebugLog.logDebug(TAG, "Enter getRawContactId : rawcontactidexists : " + rawContactExists);
        if (rawContactExists == 0) {
            ContentResolver contentResolver = NgnAppInfo.getContext().getContentResolver();
            String[] columns = {CallLog.Calls._ID, "raw_contact_id"};
            try {
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, columns,
                        null, null, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        DebugLog.logDebug(TAG, "Raw Contact ID column does exists");
                        cursor.moveToNext();
                        int indexRawContactId = cursor.getColumnIndex("raw_contact_id");
                        DebugLog.logInfo(TAG, "indexRawContactId : " + indexRawContactId);
                        // Index 0 would be _id, the first projected column, so only a positive
                        // index means the column was found.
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
                    // Both catch blocks record -1, so a failed probe is not retried.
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
        return rawContactExists;
    }

    /**
     * Get group ID for the given thread ID
     */
    /** Opens the conversation screen of a group, with its thread and members from the store. */
    public static void openGroup(Activity activity, int groupId) {
        ArrayList<NgnPhoneNumber> members = new ArrayList<NgnPhoneNumber>();
        int threadId = 0;
        // Member numbers come from the group member rows in the provider's order.
        Cursor cursor = activity.getContentResolver().query(GroupMembersContract.uri, new String[] { "number" },
                "group_id = ?", new String[] { "" + groupId }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    members.add(new NgnPhoneNumber(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
        }
        cursor = activity.getContentResolver().query(GroupInfoContract.uri, new String[] { "thread_id" },
                "_id = ?", new String[] { "" + groupId }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        // The target activity is named by a class-name string within this package.
        Intent intent = new Intent();
        intent.setClassName(activity, "com.ixvolia.ello.ui.GroupConversationDetailFragment");
        intent.putExtra("group_id", groupId);
        intent.putParcelableArrayListExtra("member_list", members);
        // threadId stays 0 when the group row is missing.
        intent.putExtra("thread_id", threadId);
        intent.putExtra("type", "group");
        activity.startActivity(intent);
    }

    /**
     * Returns the _id of the first group info row for this thread, or -1.
     */
    public static int getGroupIdByThreadId(Context context, int threadId) {
        int groupId = -1;
        DebugLog.logInfo(TAG, "Enter  getGroupIdByThreadId for threadId : " + threadId);
        Cursor groupinfoCursor = context.getContentResolver().query(GroupInfoContract.uri, null, "thread_id = ?",
                new String[]{threadId + ""}, null);
        try {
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
        // Only eventKind 1 creates a row; any other kind returns -1 without inserting. The new row
        // has group_id -1 and the real address id.
        DebugLog.logInfo(TAG, "Enter  createConversationForSingleAddress");
        int id = -1;
        if (conversationEvent.eventKind == 1) {
            ContentValues cValue = new ContentValues();
            cValue.put("address_id", addressId);
            cValue.put("group_id", -1);
            cValue.put("attachment_type", conversationEvent.priority);
            cValue.put("event_direction", conversationEvent.unreadCount);
            cValue.put("event_type", conversationEvent.eventKind);
            cValue.put("snippet", conversationEvent.title);
            cValue.put("timestamp", conversationEvent.timestamp);
            id = Integer.parseInt(context.getContentResolver().insert(ConversationsContract.uri, cValue)
                    .getLastPathSegment());
        }
        return id;
    }

    /**
     * Get the address ID for the given contact ID, or else for the given number
     */
    private static int getAddressId(Context context, String msisdn, int contactId) {
        int addressId = -1;
        DebugLog.logDebug(TAG, "Enter getAddressId for contactId: " + contactId + " msisdn : " + msisdn);
        // A positive contactId wins; the number is consulted only otherwise, and -1 is returned
        // when neither finds a row.
        if (contactId > 0) {
            //Get address id from the address table with contact id
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AddressContract.uri, null,
                        "contact_id = ?", new String[]{contactId + ""}, null);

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
                // The number is converted with getOrComputeE164Number before matching, as stored
                // user rows keep e164_number.
                cursor = context.getContentResolver().query(UserInfoContract.uri, null,
                        "e164_number = ? ", new String[]{
                                new NgnPhoneNumber(msisdn).getOrComputeE164Number()}, null);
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
     * Loads one event into a ContactDetails, using its fields as carriers. threadId holds the _id,
     * groupCount the native id, createdAt the timestamp, addressCount the direction or type,
     * rawContactCount the event kind and emailCount the status. givenName holds the text, photoId
     * the locked flag, eventCount the group id and organization the number. An unknown type or
     * missing row leaves only the preset contactId and rawContactCount.
     */
    private static ContactDetails getEventById(Context context, int eventType, int eventId) {
        DebugLog.logDebug(TAG, "Enter getEventById eventType: " + eventType + " eventId : " + eventId);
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
                            ce.rawContactCount = 1;
                            ce.emailCount = eventCursor.getInt(eventCursor.getColumnIndex("status"));
                            ce.givenName = eventCursor.getString(eventCursor.getColumnIndex("sms_text"));
                            ce.threadId = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                            ce.messageType = eventType;
                            ce.photoId = eventCursor.getInt(eventCursor.getColumnIndex("locked"));
                            ce.eventCount = eventCursor.getInt(eventCursor.getColumnIndex("group_id"));
                            // For a group SMS with a failed_uri, that value replaces the number in
                            // organization and is also put in website.
                            String mFailedUri = eventCursor.getString(eventCursor.getColumnIndex("failed_uri"));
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
                            // Call type sets direction and kind: 3 and 5 give direction 2, 4 gives
                            // 1, 2 gives direction 1 with kind 2, anything else direction 2 with
                            // kind 2; kinds 3, 4 and 5 copy the call type.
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
                            // messageType follows the call path: 2 for path 1, 8 for path 2, unset
                            // otherwise.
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
                            ce.familyName = modifiedAt;
                            ce.givenName = groupName;
                            ce.threadId = MmsId;
                            ce.note = eventCursor.getString(eventCursor.getColumnIndex("attachment_ct"));
                            String uri = eventCursor.getString(eventCursor.getColumnIndex("attachment_uri"));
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
                            // Direction is first set from call type 2, then overridden for 3, 4
                            // and 5, giving the same mapping as for calls.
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

	
	
	/**
	 * Syncs the remembered AP table with the device's configured networks: stored SSIDs no longer
	 * configured are deleted, then every configured network is added if new. When either list is
	 * empty nothing changes. NetworkService.dbInitialized is set to false in every case.
	 */
	public static void updateRememberedApList(Context context) {
        DebugLog.logDebug("SmartChat:ProviderUtil", "Enter updateRemberedAPListInDb");
        WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService(
                Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList != null && wifiConfigList.size() > 0) {
            DebugLog.logDebug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : Valid wifiConfigList");
            ArrayList<AccessPointItem> items = getApListFromDb(context);
            if (items != null && items.size() > 0) {
                DebugLog.logDebug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : Valid items "
                        + items);
                for (AccessPointItem item : items) {
                    boolean isFound = false;
                    for (WifiConfiguration wifiConfiguration : wifiConfigList) {
                        // Null entries in the configured list are skipped.
                        if (wifiConfiguration == null) {
                            continue;
                        }
                        DebugLog.logDebug("SmartChat:ProviderUtil",
                                "updateRemberedAPListInDb : Valid wifiConfigLoopCount");
                        // Configured SSIDs come wrapped in double quotes, so they are unquoted
                        // before comparing with stored names.
                        if (FeaturesUtil.removeDoubleQuotes(wifiConfiguration.SSID).equals(item.getName())) {
                            DebugLog.logDebug("SmartChat:ProviderUtil",
                                    "updateRemberedAPListInDb : isFound = true");
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        DebugLog.logDebug("SmartChat:ProviderUtil",
                                "updateRemberedAPListInDb : !isFound");
                        context.getContentResolver().delete(
                                SmartChatContract.RememberedApContract.uri, "ssid = ?",
                                new String[] {item.getName()});
                    }
                }
                // Runs only when the table already had rows, so an empty table is not filled from
                // here.
                checkAccessPoints(wifiConfigList);
            }
            DebugLog.logDebug("SmartChat:ProviderUtil",
                    "Exit updateRemberedAPListInDb");
        }
        NetworkService.dbInitialized = false;
    }
	
	/**
	 * Broadcasts the message id whose group delivery status changed, through the application
	 * context.
	 */
	private static void sendGroupDeliveryStatusBroadcast(final String messageId) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"sendGroupDeliveryStatusUpdateBroadcast for messageId : "
						+ messageId);
		Intent intent = new Intent(
				"com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE");
		intent.putExtra("message_id", messageId);
		NgnAppInfo.getContext().sendBroadcast(intent);
	}
	
	/**
	 * Reverse of getSmartChatEventId: reads message_id, call_id or pdu_id from the SmartChat row
	 * with this _id, falling back to the given id when the type has no native id or the row is
	 * missing.
	 */
	private static int getNativeIdFromSmartChatEventId(Context context, int smartChatEventId, int eventType) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getNativeIdFromSmartChatEventId smartChatEventId: "
					+ smartChatEventId + " eventType: " + eventType);
		int nativeId = smartChatEventId;
		Cursor eventCursor = null;
		
		switch (eventType) {
		case 1:
		case 10:
		{
			eventCursor = context.getContentResolver().query(
					SmartChatContract.SmsContract.uri, new String[] {
						"message_id" },
							"_id = ?", new String[] {
								String.valueOf(smartChatEventId) }, null);
			try {
				if (eventCursor != null && eventCursor.getCount() > 0) {
					eventCursor.moveToFirst();
					nativeId = eventCursor.getInt(eventCursor
							.getColumnIndex("message_id"));
				}
			} finally {
				if (eventCursor != null) {
					eventCursor.close();
				}
			}
			break;
		}
			
		case 2:
		case 8:
		{
			eventCursor = context.getContentResolver().query(
					SmartChatContract.CallContract.uri, new String[] {
						"call_id" },
							"_id = ?", new String[] {
								String.valueOf(smartChatEventId) }, null);
			try {
				if (eventCursor != null && eventCursor.getCount() > 0) {
					eventCursor.moveToFirst();
					nativeId = eventCursor.getInt(eventCursor
							.getColumnIndex("call_id"));
				}
			} finally {
				if (eventCursor != null) {
					eventCursor.close();
				}
			}
			break;
		}
		
		case 3 :
		{
			eventCursor = context.getContentResolver().query(
					SmartChatContract.MmsContract.uri, new String[] {
						"pdu_id" },
							"_id = ?", new String[] {
								String.valueOf(smartChatEventId) }, null);
			try {
				if (eventCursor != null && eventCursor.getCount() > 0) {
					eventCursor.moveToFirst();
					nativeId = eventCursor.getInt(eventCursor
							.getColumnIndex("pdu_id"));
				}
			} finally {
				if (eventCursor != null) {
					eventCursor.close();
				}
			}
			break;
		}
		default:
			break;
		}
		return nativeId;
	}
	
	/**
	 * Loads a thumbnail of the group photo only when the group row has a non-empty _data path; the
	 * image model is opened through the group's provider URI with the id appended, not through the
	 * file path.
	 */
	public static Bitmap getGroupPhotoById(Context context, int groupId) {
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Enter  getGroupPhotoById: groupId: " + groupId);
		Bitmap photo = null;
		Cursor eventCursor = null;
		try {
			eventCursor = context.getContentResolver().query(
					SmartChatContract.GroupInfoContract.uri, null,
					"_id = ?",
					new String[] { String.valueOf(groupId) }, null);
			if (eventCursor != null && eventCursor.getCount() > 0) {
				eventCursor.moveToNext();
				String picPath = eventCursor.getString(eventCursor.getColumnIndex("_data"));
				if (picPath != null && !picPath.isEmpty()) {
					Uri photoUri = Uri.withAppendedPath(SmartChatContract.GroupInfoContract.uri, "" + groupId);
					ImageAttachmentModel model = new ImageAttachmentModel(context, photoUri,
							(byte) 0);
					photo = model.getThumbnail();
				}
			}
		} finally {
			if (eventCursor != null)
				eventCursor.close();
		}
		return photo;
	}
	
	/**
	 * First conversation row for the address, or -1 when there is none.
	 */
	private static int getConversationIdForAddress(Context context, int addressId) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getConversationIdForAddress addressId: " + addressId);
		int conversationId = -1;
		Cursor conversationCursor = context
				.getContentResolver()
				.query(SmartChatContract.ConversationsContract.uri,
						new String[] {
							"_id" },
								"address_id = ?",
								new String[] { String.valueOf(addressId) }, null);

		try {
			if (conversationCursor != null && conversationCursor.getCount() > 0) {
				conversationCursor.moveToNext();
				conversationId = conversationCursor
						.getInt(conversationCursor
								.getColumnIndex("_id"));
			}
		} finally {
			if (conversationCursor != null)
				conversationCursor.close();
		}
		DebugLog.logDebug("SmartChat:ProviderUtil", "conversationId: " + conversationId);
		return conversationId;
	}
	
	/**
	 * Sets read 1 in the native SMS store for every SMS of the given type linked to the
	 * conversation, with one OR-joined _id selection built from their message ids. Example:
	 * message ids 12 and 15 give "_id = 12 OR _id = 15".
	 */
	private static void markSmsAsRead(Context context, int conversationId, int eventType) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		
		int nativeId = -1;
		String selection = "_id"
				+ " in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)";
		String[] selectionArgs = new String[] { String.valueOf(eventType), String.valueOf(conversationId) };
		
		
		Cursor eventCursor = context.getContentResolver().query(
				SmartChatContract.SmsContract.uri, null,
				selection, selectionArgs, null);
		try {
			if (eventCursor != null && eventCursor.getCount() > 0) {
				StringBuffer markAsReadBuffer = new StringBuffer();
				while (eventCursor.moveToNext()) {
					nativeId = eventCursor.getInt(eventCursor
							.getColumnIndex("message_id"));
					//update native sms db
					if (markAsReadBuffer.length() > 0) {
						markAsReadBuffer.append(" OR ");
					}
					markAsReadBuffer.append("_id = ").append(nativeId);
				}
				
				context.getContentResolver()
						.update(Uri.parse("content://sms"),
								values, markAsReadBuffer.toString(), null);
			}
		} finally {
			if (eventCursor != null)
				eventCursor.close();
		}
	}
	
	/**
	 * Builds a ConversationEvent from a user's newest detail row: its event type picks the table
	 * and the event row supplies timestamp, text, direction and attachment type. Types without a
	 * case here, or a missing event row, leave eventKind -1 and timestamp -1; a user with no
	 * details gets an untouched ConversationEvent.
	 */
	private static ConversationEvent getLastConversationForUser(Context context, int userId) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter getLastConversationForUser : " + userId);
		ConversationEvent conversationEvent = new ConversationEvent();
		Cursor cursor = context.getContentResolver().query(
				SmartChatContract.ConversationDetailContract.uri, null,
				"user_id = ?",
				new String[] { String.valueOf(userId) },
				"timestamp DESC");

		try {
			if (cursor != null && cursor.getCount() > 0) {
				DebugLog.logInfo("SmartChat:ProviderUtil", "Update conversation");
				cursor.moveToNext();
				
				int eventType = cursor
						.getInt(cursor
								.getColumnIndex("event_type"));
				int eventId;
				long timeStamp = -1L;
				String eventDescription = "";
				int eventDirection = 0;
				Cursor eventCursor = null;
				int attachmentType = 0;
				switch (eventType) {
					case 1 :
					case 10 :
					{
						DebugLog.logInfo("SmartChat:ProviderUtil", "getLastConversationForUser SMS");
						eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
						eventCursor = context.getContentResolver().query(
								SmartChatContract.SmsContract.uri, new String[] {
										"timestamp",
										"sms_text",
										"sms_type" },
								"_id = ?",
								new String[] { String.valueOf(eventId) },
								"timestamp DESC");
						
						break;
					}
					case 7 :
					{
						eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
						DebugLog.logInfo("SmartChat:ProviderUtil", "getLastConversationForUser LONG CHAT");
						eventCursor = context.getContentResolver().query(
								SmartChatContract.LongChatContract.uri, new String[] {
										"timestamp",
										"chat_type",
										"chat_text", "content_type" },
								"_id = ?",
								new String[] { String.valueOf(eventId) },
								"timestamp DESC");
						
						break;
					}
					case 4 :
					{
						eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
						DebugLog.logInfo("SmartChat:ProviderUtil", "getLastConversationForUser CHAT");
						eventCursor = context.getContentResolver().query(
								SmartChatContract.ChatContract.uri, new String[] {
										"timestamp",
										"chat_type",
										"chat_text" },
								"_id = ?",
								new String[] { String.valueOf(eventId) },
								"timestamp DESC");
						break;
					}
					case 3 :
					{
						eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
						DebugLog.logInfo("SmartChat:ProviderUtil", "getLastConversationForUser MMS");
						eventCursor = context.getContentResolver().query(
								SmartChatContract.MmsContract.uri, new String[] {
										"timestamp",
										"mms_sub",
										"mms_text",
										"mms_type",
										"attachment_ct"  },
								"_id = ?",
								new String[] { String.valueOf(eventId) },
								"timestamp DESC");
						break;
					}
					default :
						break;
				}
				// an event type is kept only when its event row has a valid timestamp
				boolean isFound = false;
				try {
					if (eventCursor != null && eventCursor.getCount() > 0) {
						eventCursor.moveToNext();
						long eventTimeStamp = eventCursor.getLong(eventCursor
								.getColumnIndex("timestamp"));
						if (eventTimeStamp > -1L) {
							isFound = true;
							timeStamp = eventTimeStamp;
							if (eventType == 3) {
								String subject = eventCursor.getString(eventCursor
										.getColumnIndex("mms_sub"));
								String text = eventCursor.getString(eventCursor
										.getColumnIndex("mms_text"));
								// A non-empty subject is preferred over the body.
								eventDescription = subject == null || subject.isEmpty() ? text : subject;
								attachmentType = AttachmentInfo.getAttachmentType(eventCursor.getString(eventCursor
										.getColumnIndex("attachment_ct")));
								eventDirection = eventCursor.getInt(eventCursor
										.getColumnIndex("mms_type")) == 1 ? 1 : 2;
							} else if (eventType == 7) {
								eventDescription = eventCursor.getString(eventCursor
										.getColumnIndex("chat_text"));
								eventDirection = eventCursor.getInt(eventCursor
										.getColumnIndex("chat_type")) == 1 ? 1 : 2;
								attachmentType = AttachmentInfo.getAttachmentType(eventCursor.getString(eventCursor
										.getColumnIndex("content_type")));
							} else if (eventType == 4) {
								eventDescription = eventCursor.getString(eventCursor
										.getColumnIndex("chat_text"));
								eventDirection = eventCursor.getInt(eventCursor
										.getColumnIndex("chat_type")) == 1 ? 1 : 2;
							} else {
								eventDescription = eventCursor.getString(eventCursor
										.getColumnIndex("sms_text"));
								eventDirection = eventCursor.getInt(eventCursor
										.getColumnIndex("sms_type")) == 1 ? 1 : 2;
							}
						}

					}
				} finally {
					if (eventCursor != null) {
						eventCursor.close();
					}
				}
				if (!isFound) {
					eventType = -1;
				}
				conversationEvent.priority = attachmentType;
				conversationEvent.unreadCount = eventDirection;
				conversationEvent.eventKind = eventType;
				conversationEvent.title = eventDescription;
				conversationEvent.timestamp = timeStamp;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return conversationEvent;
	}
	
	/**
	 * Clears the NEW flag in the platform call log for every call of the type linked to the
	 * conversation, joining their call_id values into one OR selection.
	 */
	private static void markNativeCallAsRead(Context context, int conversationId, int eventType) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter markNativeCallAsRead conversationId: " + conversationId);
		ContentValues values = new ContentValues();
		values.put("new", 0);
		
		int nativeId = -1;
		String selection = "_id"
				+ " in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)";
		String[] selectionArgs = new String[] { String.valueOf(eventType), String.valueOf(conversationId) };
		
		
		Cursor eventCursor = context.getContentResolver().query(
				SmartChatContract.CallContract.uri, null,
				selection, selectionArgs, null);
		try {
			if (eventCursor != null && eventCursor.getCount() > 0) {
				StringBuffer markAsReadBuffer = new StringBuffer();
				while (eventCursor.moveToNext()) {
					nativeId = eventCursor.getInt(eventCursor
							.getColumnIndex("call_id"));
					//update native call log
					if (markAsReadBuffer.length() > 0) {
						markAsReadBuffer.append(" OR ");
					}
					markAsReadBuffer.append("_id = ").append(nativeId);
				}
				
				context.getContentResolver()
						.update(CallLog.Calls.CONTENT_URI,
								values, markAsReadBuffer.toString(), null);
			}
		} finally {
			if (eventCursor != null)
				eventCursor.close();
		}
	}
	
	/**
	 * Writes the group's newest event into its conversation row, or deletes that row when the
	 * group has no event with a positive timestamp; returns the event either way.
	 */
	public static ConversationEvent updateConversationForGroup(Context context, final int groupId) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter updateConversationForGroup : " + groupId);
		ConversationEvent conversationEvent = getLastConversation(context, groupId);
		// getLastConversation leaves timestamp 0 when no table has a row, which takes the delete
		// branch.
		if (conversationEvent.timestamp > 0L) {
			ContentValues values = new ContentValues();
			values.put("attachment_type",
					conversationEvent.priority);
			values.put("event_type", conversationEvent.eventKind);
			values.put("timestamp", conversationEvent.timestamp);
			values.put("snippet", conversationEvent.title);
			values.put("event_direction", conversationEvent.unreadCount);
			context.getContentResolver().update(SmartChatContract.ConversationsContract.uri,
					values, "group_id = ?", new String[] {"" + groupId});
		} else {
			context.getContentResolver().delete(SmartChatContract.ConversationsContract.uri, "group_id = ?",
					new String[] {"" + groupId});
		}
		
		return conversationEvent;
	}
    // Picks the newest event of the group across the chat, long chat, MMS and SMS tables.
    private static ConversationEvent getLastConversation(Context context, int groupId) {
        DebugLog.logDebug("SmartChat:ProviderUtil",
                "Enter getLastConversationForGroup : " + groupId);
        ConversationEvent conversationEvent = new ConversationEvent();
        long latestTimeStamp;
        // Each table's newest row replaces the current pick only when strictly newer, so on a tie
        // the table read earlier (chat, then long chat, MMS, SMS) wins. Example: a chat at 100 and
        // an SMS at 100 keep the chat.
        long presentMaxTime = 0;
        String chatText = "";
        int msgTypeChat = 0;
        int contentType = 0;
        int messageTypeforGroup = 0;

        Cursor latestChat = context.getContentResolver().query(
                SmartChatContract.ChatContract.uri, null, "group_id = ?",
                new String[] {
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
                            .getColumnIndex("chat_type")) == 1 ? 1
                            : 2;
                    messageTypeforGroup = 4;
                }

            }
        } finally {
            if (null != latestChat) {
                latestChat.close();
            }
        }

        latestChat = context.getContentResolver().query(SmartChatContract.LongChatContract.uri,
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

        latestChat = context.getContentResolver().query(SmartChatContract.MmsContract.uri,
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

        latestChat = context.getContentResolver().query(SmartChatContract.SmsContract.uri,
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
                    // SMS on path 2 are reported with detail type 10, others with 1.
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

        conversationEvent.priority = contentType;
        conversationEvent.unreadCount = msgTypeChat;
        // eventKind is always 1; which table won is reported in status.
        conversationEvent.eventKind = 1;
        conversationEvent.status = messageTypeforGroup;
        conversationEvent.title = chatText;
        conversationEvent.timestamp = presentMaxTime;

        return conversationEvent;
    }

    /**
     * Returns each distinct event type among the conversation's detail rows, in the provider's
     * order.
     */
    private static List<Integer> getEventTypesForConversation(Context context,
            int cId) {
        DebugLog.logDebug("SmartChat:ProviderUtil",
                "Enter getEventTypesForConversation conversationId: " + cId);

        Cursor conversationByContactCursor = null;
        List<Integer> eventTypeList = new ArrayList<Integer>();
        try {
            conversationByContactCursor = context.getContentResolver().query(
                    SmartChatContract.ConversationDetailContract.uri,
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
     * Sets read 1 in the native MMS store for every MMS linked to the conversation, addressing the
     * native rows by pdu_id joined with OR.
     */
    private static void markConversationMmsRead(Context context, int cId) {
        ContentValues update = new ContentValues();
        update.put("read", 1);
        Cursor mmsEventsToRead = context.getContentResolver().query(SmartChatContract.MmsContract.uri, null,
                "_id in (select event_id from conversation_detail cd where cd.event_type = 3 and cd.conversation_id = ?)",
                new String[] {
                    cId + ""
                }, null);

        try {
            if (null != mmsEventsToRead && mmsEventsToRead.getCount() > 0) {
                StringBuffer mmsUpdateBuffer = new StringBuffer();
                while (mmsEventsToRead.moveToNext()) {
                    int pduRowId = mmsEventsToRead.getInt(mmsEventsToRead.getColumnIndex(
                            "pdu_id"));
                    if (mmsUpdateBuffer.length() > 0) {
                        mmsUpdateBuffer.append(" OR ");
                    }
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
     * Deletes the native MMS of every unlocked group MMS, one delete per pdu id appended to the
     * mms URI.
     */
    private static void eraseGroupHistoryMMSfromNative(Context context, int groupId) {

        Cursor groupMmsCursor = context.getContentResolver().query(
                SmartChatContract.MmsContract.uri, null,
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
     * For every unlocked group SMS, deletes its native row and each native row mapped to it, then
     * the mapping rows.
     */
    private static void eraseGroupHistorySmsFromNative(Context context, int groupId) {
        Cursor deleteSmsCursor = context.getContentResolver().query(
                SmartChatContract.SmsContract.uri, null,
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
                        mappingCursor = NgnAppInfo.getContext().getContentResolver().query(
                                SmartChatContract.MsgIdMappingContract.uri,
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

                                // All mappings for messageId are removed by msg_id, not only the
                                // one just handled.
                                rowDeletedMappedMsg = context.getContentResolver().delete(
                                        SmartChatContract.MsgIdMappingContract.uri,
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
     * Collects the message ids of unlocked chat, long chat and SMS rows and the pdu ids of
     * unlocked MMS rows in the group, then deletes the delivery status rows for each; locked
     * messages keep theirs.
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
                SmartChatContract.ChatContract.uri,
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
                SmartChatContract.LongChatContract.uri,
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
                SmartChatContract.MmsContract.uri,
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
                SmartChatContract.SmsContract.uri,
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

        // One delete per collected id, matched on message_id in the delivery status table.
        for (String messageId : messageIdList) {
            DebugLog.logDebug("SmartChat:ProviderUtil", messageId);
            context.getContentResolver().delete(SmartChatContract.GroupDeliveryStatusContract.uri,
                    "message_id = ?", new String[] {
                        "" + messageId
                    });
        }
    }
}
