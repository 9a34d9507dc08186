package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.events.DbEvents;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.ui.util.AppUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ProviderUtil {

	public static int counter = 0;

	/**
	 * Returns tracker rows for one name, category and label within a time range. The result is
	 * empty when the query returns no cursor or no rows. A failure while reading is logged, and
	 * the rows read so far are returned.
	 */
	public static List<RecordInfo> getTrackersBetweenTimes(Context context,
			String eventName, String eventCategory, String eventLabel,
			long startTime, long endTime) {
		DebugLog.logInfo("SmartChat:ProviderUtil",
				"Enter getTrackerBetweenTimes(), w/category, action and label");
		List<RecordInfo> trackers = new ArrayList<RecordInfo>();
		// The selection args must stay in the order name, category, label, start, end to match the
		// placeholders. The times are passed as decimal strings.
		Cursor c = context.getContentResolver().query(
				NativeContract.TrackerContract.uri, null,
				NativeContract.TrackerContract.eventSelection,
				new String[] { eventName, eventCategory, eventLabel,
						"" + startTime, "" + endTime }, null);
		try {
			if (c != null && c.moveToFirst()) {
				do {
					trackers.add(trackerFromCursor2(c));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:ProviderUtil", "Exception: " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return trackers;
	}

	/**
	 * Matches on message_id rather than _id, so every row with that message_id gets the count. It
	 * uses the application context from NgnAppInfo, not a caller's context.
	 */
	public static void updateWiFiSmsRetryCount(int wifiSmsId,
			int mRetryCountValue) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter updateWiFiSmsRetryCount : " + wifiSmsId
				+ " count: " + mRetryCountValue);
		ContentValues contentValues = new ContentValues();
		contentValues.put("retrycnt", mRetryCountValue);
		int rowXSmsUpdated = NgnAppInfo.getContext().getContentResolver()
				.update(NativeContract.SmsContract.uri, contentValues,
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
		contentValues.put("status", 3);
		// Moves every row from status 2 to status 3, first in the chat table, then in the long
		// chat table. The two updates are independent.
		context.getContentResolver().update(NativeContract.ChatContract.uri,
				contentValues,
				"status = ?",
				new String[] { "2" });

		contentValues.put("status", 3);
		context.getContentResolver().update(NativeContract.LongChatContract.uri,
				contentValues,
				"status = ?",
				new String[] { "2" });

		DebugLog.logInfo("SmartChat:ProviderUtil", "Exit markAllSendingMessagesAsFailed");
	}

	private static void updateMessageLockState(Context context,
			int event_type, int event_id, boolean isLocked) {
		ContentValues contentValues = new ContentValues();
		switch (event_type) {
		case 3:
			DebugLog.logDebug("SmartChat:ProviderUtil", "lock Mms for mms id : " + event_id);
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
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
					.query(NativeContract.MsgIdMappingContract.uri, null,
							"msg_id = ?",
							new String[] { "" + event_id }, null);
			try {

				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {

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
	 * Locks a message in two places. First the system SMS/MMS row, whose id is looked up from this
	 * app's row when isNativeId is false (pdu_id for MMS, message_id for SMS). Then this app's own
	 * row for the event type. When no lookup row matches, msg_id keeps 0.
	 */
	public static void lockUnlock(Context context, int event_id,
			int event_type, boolean isLocked, boolean isNativeId) {
		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter lockUnlock : isLocked " + isLocked);

		int msg_id = 0;
		// Lock unlock systemapp message/smsid
		if (!isNativeId) {
			switch (event_type) {
			case 3:
				DebugLog.logDebug("SmartChat:ProviderUtil", "lock Mms for mms id : " + event_id);
				Cursor mmsCursor = context.getContentResolver().query(
						NativeContract.MmsContract.uri,
						new String[] { "pdu_id" }, BaseColumns._ID
								+ " = ?", new String[] { "" + event_id }, null);

				DebugLog.logDebug("SmartChat:ProviderUtil", "mmsCursor.getCount() : "
						+ mmsCursor.getCount());
				try {
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						mmsCursor.moveToFirst();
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
						NativeContract.SmsContract.uri,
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

		if (event_type == 3 || event_type == 1
				|| event_type == 10)
			updateMessageLockState(context, event_type, msg_id, isLocked);

		DebugLog.logDebug("SmartChat:ProviderUtil", "Enter updateLockUnlockToEvent : eventId : "
				+ event_id + " eventType : " + event_type);
		// From here on event_id must be this app's row id, so a native id is translated before the
		// app tables are updated and before the broadcast.
		if (isNativeId) {
			event_id = getEventIdByNativeId2(context, event_id, event_type);
		}

		ContactEntry eventInfo = getEventById(context, event_type, event_id);
		ContentValues contentValues = new ContentValues();
		// Type-to-table map: 3 MMS, 2 and 8 calls, 1 and 10 SMS, 4 chat, 5 voice chat, 7 long
		// chat. Any other type updates no row but still reaches the broadcast check below.
		switch (event_type) {
		case 3:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(NativeContract.MmsContract.uri,
					contentValues, BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;
		case 2:
		case 8:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					NativeContract.CallContract.uri,
					contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });

			break;
		case 1:
		case 10:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			int updateCnt = context.getContentResolver().update(
					NativeContract.SmsContract.uri, contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			DebugLog.logDebug("SmartChat:ProviderUtil", "updateCnt : " + updateCnt);
			break;

		case 4:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(NativeContract.ChatContract.uri,
					contentValues, BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;

		case 5:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					NativeContract.VoiceChatContract.uri, contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;
		case 7:
			contentValues = new ContentValues();
			contentValues.put("locked", isLocked ? 1 : 0);
			context.getContentResolver().update(
					NativeContract.LongChatContract.uri, contentValues,
					BaseColumns._ID + " = ? ",
					new String[] { "" + event_id });
			break;

		}

		// Only changes that an active view is showing are broadcast. A positive eventCount is
		// passed to the group-chat check; otherwise organization is passed to the number check.
		boolean isBroadcastupdate = false;
		if (eventInfo.eventCount > 0) {
			isBroadcastupdate = AppUtils.isActiveGroupChat(eventInfo.eventCount);
		} else {
			isBroadcastupdate = AppUtils.isActiveCdvNumber(eventInfo.organization);
		}
		if (isBroadcastupdate) {
			sendDBUpdateBroadcast(false, true, eventInfo.eventCount > 0,
					event_id, event_type, DbEvents.DbAction.UPDATE);
		}
	}

	/**
	 * Inserts one delivery row per member of the group, each with delivery_status 0 and
	 * event.snippet as message_id. A group with no members inserts nothing.
	 */
	private static void insertGroupMessageDeliveryStatus(Context context,
			int groupId, ConversationEvent event) {
		DebugLog.logInfo("SmartChat:ProviderUtil", "insertGroupMessageDeliveryStatus");
		ContentValues contentValues = new ContentValues();
		Cursor groupMemberCursor = context.getContentResolver().query(
				NativeContract.GroupMembersContract.uri,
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

					// The same ContentValues is reused, but all three keys are overwritten before
					// each insert. Each row therefore carries only the current member.
					contentValues.put("message_id",
							event.snippet);
					contentValues.put("delivery_status",
							0);
					contentValues
							.put("member_id", memberId);

					context.getContentResolver().insert(
							NativeContract.GroupDeliveryStatusContract.uri,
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
		NgnPhoneNumber nPhoneno = new NgnPhoneNumber(number);
		String phoneno = nPhoneno.getNumber();

		Cursor userInfoCur = null;
		try {
			userInfoCur = context.getContentResolver().query(
					NativeContract.UserInfoContract.uri,
					new String[] { "_id",
							"address_id" },
					"e164_number = ? ",
					new String[] { phoneno }, null);

			// Maps address_id to the set of user ids sharing it. Duplicate rows for the same pair
			// collapse into one entry.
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
				// Several distinct addresses for one number get a shared multi-contact
				// conversation. It is keyed by the comma-joined ids: addresses 4 and 9 give "4,9"
				// or "9,4", because HashSet order is unspecified.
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
				for (int addressId : user_address.keySet()) {
					for (int cntId : user_address.get(addressId)) {
						// This runs once per user, not once per address, so an address with two
						// users gets its conversation updated twice.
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

						insertContactItem(context, contactItem, cntId);
					}
				}
			} else {
				DebugLog.logInfo("SmartChat:ProviderUtil", "No user for this number");

				// 1. Create address
				ContentValues addVal = new ContentValues();
				addVal.put("contact_id", -1);
				Uri addr = context.getContentResolver().insert(
						NativeContract.AddressContract.uri, addVal);

				int address_id = Integer.parseInt(addr.getLastPathSegment());

				// 2. Create User Info
				ContentValues values = new ContentValues();
				values.put("address_id", address_id);
				values.put("number", number);
				values.put("e164_number", phoneno);
				values.put("type", 2);

				Uri u = context.getContentResolver().insert(
						NativeContract.UserInfoContract.uri, values);
				int ctId = Integer.parseInt(u.getLastPathSegment());

				// 3. Create Conversation if not present and update the same
				int conversationId = createConversationForSingleAddress(
						context, address_id, event);

				// 4. Add conversation detail for ctId
				ContactItem contactItem = new ContactItem();
				// Only this branch sets rawId and rank. The branch for existing users fills the
				// other fields alone.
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

				insertContactItem(context, contactItem, ctId);
			}

		} finally {
			if (userInfoCur != null)
				userInfoCur.close();
		}
	}

	/**
	 * Refreshes or removes one conversation, depending on whether any detail rows still reference
	 * the given users. The ids are joined into a selection such as "user_id = 4 OR user_id = 9".
	 */
	private static void updateAmbiguousConversations(Context context,
			int toBeUpdatedConversationId, HashSet<Integer> userCnt) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter updateAmbiguousConversations for conversationId : "
						+ toBeUpdatedConversationId);
		StringBuffer ctList = new StringBuffer();
		for (Integer cnt : userCnt) {
			if (ctList.length() > 0)
				ctList.append(" OR ");
			ctList.append("user_id = ").append(cnt);
		}

		Cursor ctCurStillConversation = context.getContentResolver().query(
				NativeContract.ConversationDetailContract.uri, null, ctList.toString(),
				null, null);
		try {
			if (ctCurStillConversation != null
					&& ctCurStillConversation.getCount() > 0) {
				// Update conversation event
				DebugLog.logInfo("SmartChat:ProviderUtil",
						"Conversation detail is present for conversation");
				// The summary is rebuilt from the last conversation of just one user: whichever
				// the set's iterator yields first.
				if (userCnt.iterator().hasNext()) {
					int usrAmbId = userCnt.iterator().next();
					ConversationEvent convEvent = getLastConversationForUser(
							context, usrAmbId);

					// Column mapping: eventKind to event_type, title to snippet, priority to
					// attachment_type, unreadCount to event_direction.
					ContentValues conVal = new ContentValues();
					conVal.put("event_type", convEvent.eventKind);
					conVal.put("timestamp", convEvent.timestamp);
					conVal.put("snippet", convEvent.title);
					conVal.put("attachment_type", convEvent.priority);
					conVal.put("event_direction", convEvent.unreadCount);
					context.getContentResolver().update(
							NativeContract.ConversationsContract.uri,
							conVal,
							BaseColumns._ID + " = ?",
							new String[] { "" + toBeUpdatedConversationId });
				}
			} else {
				DebugLog.logInfo("SmartChat:ProviderUtil",
						"Delete conversation if no reference of conversation in Conversation detail");
				// delete conversation
				context.getContentResolver().delete(
						NativeContract.ConversationsContract.uri,
						BaseColumns._ID + " = ?",
						new String[] { "" + toBeUpdatedConversationId });
			}
		} finally {
			if (ctCurStillConversation != null)
				ctCurStillConversation.close();
		}
	}

}
