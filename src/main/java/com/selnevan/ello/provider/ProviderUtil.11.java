package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.FeaturesUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read and update the SmartChat content provider tables and mirror read state
 * into the platform SMS and call log providers.
 */
public final class ProviderUtil {
	
	public static int counter = 0;
	
	/**
	 * Deletes remembered access points whose SSID is no longer among the device's configured Wi-Fi
	 * networks, then clears NetworkService.dbInitialized on every path, even when the configured
	 * list is null or empty.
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
                        if (wifiConfiguration == null) {
                            continue;
                        }
                        DebugLog.logDebug("SmartChat:ProviderUtil",
                                "updateRemberedAPListInDb : Valid wifiConfigLoopCount");
                        // Configured SSIDs come wrapped in double quotes, so they are stripped
                        // before comparing with the stored name.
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
                // Runs only when the stored list was non-empty.
                checkAccessPoints(wifiConfigList);
            }
            DebugLog.logDebug("SmartChat:ProviderUtil",
                    "Exit updateRemberedAPListInDb");
        }
        NetworkService.dbInitialized = false;
    }
	
	/**
	 * Broadcasts a group delivery status change for one message id, sent through the application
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
	 * Maps a SmartChat event row id to the id of the matching native record. Types 1 and 10 read
	 * the SMS table's message_id, 2 and 8 the call table's call_id, and 3 the MMS table's pdu_id.
	 * Any other type, or a missing row, returns the SmartChat id unchanged.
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
	 * Returns null when the group row is missing or its _data path is null or empty.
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
					// The thumbnail is loaded through the group's content URI with the id
					// appended, not from the stored path.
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
	 * Returns -1 when no conversation has this address. When several match, the first row returned
	 * wins.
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
	 * Sets read = 1 in the platform SMS provider for every native message linked to this
	 * conversation and event type. Nothing is updated when no rows match.
	 */
	private static void markSmsAsRead(Context context, int conversationId, int eventType) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		
		int nativeId = -1;
		// The subquery picks the SmartChat event ids recorded in conversation_detail for the given
		// type and conversation.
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
					// Builds one OR chain from the native ids. For example, ids 5 and 9 give "_id
					// = 5 OR _id = 9", so all messages are updated in a single call.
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
	 * Builds a ConversationEvent from the user's most recent conversation_detail row. If the user
	 * has no rows, the event is returned with its fields unset.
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
				// Only types 1, 10, 7, 4 and 3 get an event cursor. Any other type leaves it null,
				// which ends in eventType -1.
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
						// A stored timestamp of -1 marks an event with no usable time.
						if (eventTimeStamp > -1L) {
							isFound = true;
							timeStamp = eventTimeStamp;
							if (eventType == 3) {
								String subject = eventCursor.getString(eventCursor
										.getColumnIndex("mms_sub"));
								String text = eventCursor.getString(eventCursor
										.getColumnIndex("mms_text"));
								// An MMS subject is preferred as the snippet. The body text is
								// used only when the subject is null or empty.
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
				conversationEvent.attachmentType = attachmentType;
				conversationEvent.eventDirection = eventDirection;
				conversationEvent.eventType = eventType;
				conversationEvent.snippet = eventDescription;
				conversationEvent.timeStamp = timeStamp;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return conversationEvent;
	}
	
	/**
	 * Clears the "new" flag in the platform call log for every native call linked to this
	 * conversation and event type, using the same OR chain built from call_id values as the SMS
	 * case.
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
	 * Copies the group's latest event into its conversation row. A non-positive timestamp means
	 * there is nothing to show, so the conversation row for the group is deleted instead.
	 */
	private static ConversationEvent updateConversationForGroup(Context context, final int groupId) {
		DebugLog.logDebug("SmartChat:ProviderUtil",
				"Enter updateConversationForGroup : " + groupId);
		ConversationEvent conversationEvent = getLastConversationForGroup(context, groupId);
		if (conversationEvent.timeStamp > 0L) {
			ContentValues values = new ContentValues();
			values.put("attachment_type",
					conversationEvent.attachmentType);
			values.put("event_type", conversationEvent.eventType);
			values.put("timestamp", conversationEvent.timeStamp);
			values.put("snippet", conversationEvent.snippet);
			values.put("event_direction", conversationEvent.eventDirection);
			context.getContentResolver().update(SmartChatContract.ConversationsContract.uri,
					values, "group_id = ?", new String[] {"" + groupId});
		} else {
			context.getContentResolver().delete(SmartChatContract.ConversationsContract.uri, "group_id = ?",
					new String[] {"" + groupId});
		}
		
		return conversationEvent;
	}
}
