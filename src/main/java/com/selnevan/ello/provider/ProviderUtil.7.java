package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.definitions.ConfigKeys;
import com.selnevan.ello.ngn.definitions.db.DbAction;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.WifiNetwork;
import com.selnevan.ello.ngn.settings.SettingsStore;
import com.selnevan.ello.provider.ProviderContract.ChatContract;
import com.selnevan.ello.provider.ProviderContract.ConversationDetailContract;
import com.selnevan.ello.provider.ProviderContract.ConversationsContract;
import com.selnevan.ello.provider.ProviderContract.GroupInfoContract;
import com.selnevan.ello.provider.ProviderContract.LongChatContract;
import com.selnevan.ello.provider.ProviderContract.MmsContract;
import com.selnevan.ello.provider.ProviderContract.RememberedApContract;
import com.selnevan.ello.provider.ProviderContract.SmsContract;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.CommonUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ProviderUtil {

	static final String TAG = "SmartChat:ProviderUtil";

	static final class EventFlags {
		boolean enabled, changed;
		int count;

		EventFlags(boolean enabled, boolean changed, int count) {
			this.enabled = enabled;
			this.changed = changed;
			this.count = count;
		}
	}

	public static final class IdValuePair {
		public int id;
		public String value;
	}

   public static int counter = 0;


    /**
     * For each conversation id, refreshes the summary if detail rows exist and deletes the
     * conversation row otherwise. updateConversation queries the detail table again, so each id is
     * queried twice.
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
	 * Rebuilds the summary row of one conversation from its newest conversation detail row, or
	 * deletes the conversation row when no detail rows remain.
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

                // Defaults written when the event row is absent, its timestamp is below zero, or
                // the type is unrecognised: timestamp -1, empty snippet, attachment type 0, event
                // type -1, direction 0.
                long lastActivityTimestamp = -1;
                String snippet = "";
                int attachmentType = 0, eventType = -1, eventDirection = 0;

                int detailEventType = convDetailCursor
                        .getInt(convDetailCursor
                                .getColumnIndex("event_type"));
                // Only the newest detail row is read. Its event_id is the _id in the table picked
                // by event_type: 4 reads ChatContract, 3 MmsContract, 1 or 10 SmsContract, 7
                // LongChatContract. Any other type writes the defaults unchanged.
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

                            // A negative stored timestamp keeps every field at its default, so the
                            // conversation is written with timestamp -1 and event type -1 even
                            // though a detail row exists.
                            if (timestamp > -1) {
                                lastActivityTimestamp = timestamp;

                                // snippet text
                                snippet = cursor.getString(cursor
                                        .getColumnIndex("chat_text"));

                                // update event type and event direction
                                eventType = detailEventType;

                                int chatType = cursor.getInt(cursor
                                        .getColumnIndex("chat_type"));
                                // Direction is 1 only when chat_type is 1; every other value,
                                // including 0, becomes 2.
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
                                // The subject is preferred as snippet; an empty or null subject
                                // falls back to mms_text, which may itself be null.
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
                                // The attachment type comes from the attachment_ct column, so the
                                // MMS summary reflects its attachment while SMS and chat summaries
                                // keep 0.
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

                                // For long chats the attachment type is derived from content_type,
                                // the same way as for MMS.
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

            // The row is updated even when defaults were kept, so stale summary values from an
            // older event are always overwritten.
            context.getContentResolver().update(ConversationsContract.uri,
                    values,
                    "_id = ?",
                    new String[]{convId + ""});

        } else {

            DebugLog.logInfo(TAG, "No conversation detail, delete entire conversation");
            // With no detail rows left the conversation itself is removed, so callers can use this
            // method for both refresh and cleanup.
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
	 * A negative result from createGroupForThread leads to an insert whose event id is taken from
	 * the message id; any other result is used as the event id of an update.
	 */
	public static void insertDraftMmsEvent(NgnEventMms draftMms) {

		Context context = NgnAppInfo.getContext();

		DebugLog.logDebug(TAG, "Enter insertDraftMmsEventToDB number: "
				+ draftMms.number + " eventMms.groupId : "
				+ draftMms.groupId);

        int mmsId = createGroupForThread(draftMms.number, draftMms.groupId);
		// Assigned before the sign check so updateMmsEvent receives the returned id; the insert
		// branch overwrites it.
		draftMms.eventId = mmsId;

		DebugLog.logDebug(TAG, "insertDraftMmsEventToDB mmsId: " + mmsId);

		if (mmsId < 0) {

			/**
			 * Use the last 8 digits of the message id as event id
			 */
			String messageid = String.valueOf(draftMms.messageId);
			// Keeps the last eight characters of the message id. Example: 1700000012345 gives
			// "00012345", parsed as 12345. Eight digits are at most 99999999, which fits in an
			// int.
			messageid = messageid.substring(messageid.length() - 8);
			DebugLog.logDebug(TAG, "insertDraftMmsEventToDB mms msgId : "
					+ messageid);

			draftMms.eventId = Integer
					.parseInt(messageid);

			insertMmsEvent(context, draftMms);

		} else {
			// update event
			updateMmsEvent(context, draftMms);
		}

	}


	/**
	 * Same flow as insertDraftMmsEvent, against the SMS table: negative result inserts with an id
	 * from the message id, otherwise the row is updated.
	 */
	public static void insertDraftSmsEvent(NgnEventSMS draftSms) {

		Context context = NgnAppInfo.getContext();

		DebugLog.logDebug(TAG, "Enter insertDraftSmsEventToDB number: "
				+ draftSms.number
				+ " eventSms.groupId : " + draftSms.groupId);

        int smsId = createGroupForThread(draftSms.number, draftSms.groupId);
		DebugLog.logDebug(TAG, "insertDraftSmsEventToDB smsId: " + smsId);

		draftSms.eventId = smsId;
		if (smsId < 0) {
			/**
			 * Use the last 8 digits of the message id as event id
			 */
			String messageid = String.valueOf(draftSms.messageId);
			// Example: message id 1700000012345 becomes "00012345" and event id 12345.
			messageid = messageid
					.substring(messageid.length() - 8);

			DebugLog.logDebug(TAG, "insertDraftSmsEventToDB smsId: "
					+ messageid);

			draftSms.eventId = Integer
					.parseInt(messageid);

			insertSmsEvent(context, draftSms);

		} else {
			updateSmsEvent(context, draftSms, true);
		}

	}


    /**
     * Records every configured network by SSID with double quotes removed. The flag passed is 1
     * when the "ask_to_enable" setting is true, which is its default, and 0 otherwise.
     */
    private static void checkAccessPoints(List<WifiConfiguration> configuredNetworks){

        DebugLog.logInfo(TAG, "Enter getAllNetworks");

        for (final WifiConfiguration network : configuredNetworks) {

            DebugLog.logDebug(TAG, "Checking AP " + network);

            final WifiNetwork wifiNetwork = new WifiNetwork(network);
            String removeDoubleQuotes = CommonUtil.removeDoubleQuotes(wifiNetwork.getSsid());

            // The setting is read again for each network, so a change during the loop applies to
            // the remaining entries.
            SettingsStore settings = Engine.initMediaStack().getSettingsStore();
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
	 * Broadcasts a database change. needs_refresh and no_refresh are only added when true, so
	 * receivers must treat a missing extra as false. Group flag, event id and event type are
	 * always present.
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
		// Sent as the enum ordinal, so reordering DbAction constants changes the meaning for every
		// receiver.
		broadcastIntent.putExtra("db_change_type",
				dbChangeType.ordinal());

		NgnAppInfo.getContext().sendBroadcast(
				broadcastIntent);

	}

	/**
	 * Returns true when at least one MMS row has this pdu id, number and status; the sort order
	 * has no effect on the result.
	 */
	private static boolean messageExistsWithStatus(Context context, int pduId, String number, int status ){

        // The number is normalised through NgnPhoneNumber before matching, so it only matches rows
        // stored in the same normalised form.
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
    
    /**
     * Exact match on the ssid column. checkAccessPoints passes SSIDs with double quotes removed to
     * addNewApToDatabase, so a quoted SSID passed here will not match those entries.
     */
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


            if (cursor != null && cursor.getCount() != 0) {

                // db entry is present
                isApSaved = true;
            }
            // Any number of matching rows counts as saved; a null cursor yields false.
            return isApSaved;

        }finally {

            if(cursor != null){

                cursor.close();
                cursor = null;
            }
        }

    }

    /**
     * The aggregate query returns a single row whose column is aliased "count" so it can be read
     * by name. A null cursor yields 0.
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
     * Deletes only the newest call log entry whose number equals the stored STN number; older
     * entries with the same number remain. Returns the number of rows deleted.
     */
    public static int deleteStnNumberFromCallLogs(){
        DebugLog.logDebug(TAG, "deleteStnNumberFromCallLogs called");
        int rowsDeleted = 0;
        Cursor cursor = null;
        SettingsStore settings = Engine.initMediaStack().getSettingsStore();
        ContentResolver contentResolver =
                NgnAppInfo.getContext().getContentResolver();
        try{
            String stnNumber = settings.getString(ConfigKeys.STN_NUMBER, "");
            DebugLog.logDebug(TAG, "deleteStnNumberFromCallLogs stnNumber:"
                    + " "+stnNumber);
            String[] callLogQueryParam = new String[] { stnNumber};
            // With an empty STN number no query is made and the cursor stays null.
            if(!stnNumber.isEmpty()){
                cursor = contentResolver.query(
                        android.provider.CallLog.Calls.CONTENT_URI, null,
                        android.provider.CallLog.Calls.NUMBER + " = ? ",
                        callLogQueryParam,
                        android.provider.CallLog.Calls.DATE + " DESC");
            }else{
                DebugLog.logWarn(TAG, "stn number is empty");

            }
            // Sorting by date descending makes the first row the most recent call.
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

    /**
     * Passes straight through to the message manager. number may be null; the log line handles
     * that case.
     */
    public static int deleteDraftEvent(int eventType, NgnPhoneNumber number, int groupId) {

        DebugLog.logDebug(TAG, "Enter deleteDraftEvent contactId : "
                + eventType + " number : " + "" + (number == null ? "null" : number.getNumber()));
        return Engine.initMediaStack().getMessageManager()
                .deleteDraftEvent(eventType, number, groupId);

    }
	
	

}
