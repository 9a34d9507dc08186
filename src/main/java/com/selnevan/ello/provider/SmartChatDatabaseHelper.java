/*
 * Creates and migrates the app's SQLite database "smartchat.db" at schema version 34 through
 * Android's SQLiteOpenHelper. A new database gets its full schema from onCreate in one pass. An
 * older one goes through onUpgrade, where each "if (oldVersion < N)" block brings the schema to
 * version N and then sets oldVersion to N so the next block takes over. The blocks for versions 2
 * to 21 and 23 run in their own transaction and, on any error, call the app library's
 * deleteDatabase and throw; the others have no try block. Small static helpers hold the table,
 * index, view and trigger statements that onCreate and several upgrade steps share, and
 * getInstance hands out one lazily built helper.
 */
package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

/**
 * The constructor is private, so getInstance is the only way to get a helper; SQLiteOpenHelper
 * opens the file lazily and then picks onCreate, onUpgrade or onDowngrade by comparing its stored
 * version with 34.
 */
public final class SmartChatDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Static, so every caller in the process shares one helper; getInstance sets it on first use
	 * and resetInstance clears it.
	 */
	private static SmartChatDatabaseHelper instance = null;
	/**
	 * These three names are used only by the version 2 step, as rename targets while chat,
	 * voice_chat and long_chat are rebuilt; that step drops each of them again before it moves on.
	 */
	private final String chatTempName = "chat_temp";
	private final String voiceChatTempName = "voice_chat_temp";
	private final String longChatTempName = "long_chat_temp";
	
	/**
	 * Rename target shared by the later rebuild steps; upgradeGroupInfoTable uses the same literal
	 * name. ALTER TABLE ... RENAME fails when a table with the target name already exists, so each
	 * rebuild has to drop temp before the next one renames into it.
	 */
	private final String tempName = "temp";
	

	final private int defaultCount = 0;
	String pendingTable = null;

	/**
	 * Passes the file name, a null cursor factory so that default cursors are used, and version
	 * 34. A schema change means raising this number and adding a matching block to onUpgrade as
	 * well as the new layout to onCreate.
	 */
	private SmartChatDatabaseHelper(Context context) {
		super(context, "smartchat.db", null, 34);
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build a helper. Only the
	 * Context of the first call after a reset is used; later calls return the existing helper and
	 * ignore their argument.
	 */
	static synchronized SmartChatDatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new SmartChatDatabaseHelper(context);
		return instance;
	}

	/**
	 * Not synchronized, and it does not touch the current helper itself: it only drops the static
	 * reference, so the next getInstance call builds a fresh helper from the Context it is given.
	 */
	public static void resetInstance() {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"Enter resetInstance");
		instance = null;
	}

	/**
	 * Drops sms and mms and creates them again empty, so every row in both tables is lost each
	 * time this runs. The column lists match the ones onCreate uses, so an upgraded database ends
	 * with the same sms and mms layout as a new one. onUpgrade calls it from the steps for
	 * versions 24 to 29 and 32 to 34.
	 */
	private static void createSmsAndMmsTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS sms");
		db.execSQL("CREATE TABLE IF NOT EXISTS sms ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "message_id INTEGER,"
				+ "timestamp INTEGER,"
				+ "status INTEGER,"
				+ "sms_type INTEGER,"
				+ "sms_text TEXT,"
				+ "sms_path INTEGER DEFAULT 1," + "locked INTEGER," + "number TEXT," + "retrycnt INTEGER DEFAULT 0,"
				+ "read INTEGER,"
				+ "group_id INTEGER," + "failed_uri TEXT);");

		db.execSQL("DROP TABLE IF EXISTS mms");
		db.execSQL("CREATE TABLE IF NOT EXISTS mms ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "pdu_id TEXT,"
				+ "mms_sub TEXT,"
				+ "mms_text TEXT,"
				+ "timestamp INTEGER,"
				+ "mms_type INTEGER,"
				+ "attachment_ct TEXT,"
				+ "attachment_uri TEXT,"
				+ "status INTEGER,"
				+ "d_status INTEGER,"
				+ "rr_status INTEGER,"
				+ "locked INTEGER,"
				+ "number TEXT,"
				+ "size INTEGER DEFAULT 0,"
				+ "exp_time INTEGER DEFAULT 0,"
				+ "content_loc TEXT,"
				+ "read INTEGER,"
				+ "group_id INTEGER);");
	}
	
	/**
	 * Drops and recreates msgid_mapping empty, so stored mappings are discarded; the steps for
	 * versions 23 to 29 call it, and the columns match the ones onCreate creates.
	 */
	private static void createMsgIdMappingTable(SQLiteDatabase db) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter alterSmsMessageIdMappingTable");
		db.execSQL("DROP TABLE IF EXISTS msgid_mapping");
		db.execSQL("CREATE TABLE IF NOT EXISTS msgid_mapping ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "msg_id INTEGER,"
				+ "map_messageid INTEGER,"
				+ "_contactnumber TEXT,"
				+ "_state TEXT,"
				+ "locked INTEGER,"
				+ "thread_id INTEGER DEFAULT 0);");
	}
	
	/**
	 * Drops and recreates registrationAnalyticsTracker empty; the version 28 and 29 steps call it.
	 * The key is declared LONG PRIMARY KEY, which SQLite does not treat as the INTEGER PRIMARY KEY
	 * rowid alias, so _id is an ordinary unique column that SQLite does not fill in by itself.
	 */
	private static void createRegistrationAnalyticsTable(SQLiteDatabase db) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter alterRegistrationAnalyticsTable");
		db.execSQL("DROP TABLE IF EXISTS registrationAnalyticsTracker");
		db.execSQL("CREATE TABLE IF NOT EXISTS registrationAnalyticsTracker ("
				+ "_id LONG PRIMARY KEY,"
				+ "info TEXT,"
				+"macro_strength INTEGER,"
				+ "start_tm INTEGER,"
				+ "end_tm INTEGER,"
				+ "status TEXT,"
				+"roaming_status INTEGER,"
				+"wifi_id TEXT,"
				+"mac_id TEXT,"
				+"device_location TEXT,"
				+"connection_type INTEGER);");
	}
	
	/**
	 * Drops and recreates callsAnalyticsTracker empty, so the table is emptied at each step that
	 * calls it: the steps for versions 26, 27, 28, 29 and 31. _id is a plain unique column for the
	 * same LONG PRIMARY KEY reason as in the registration tracker.
	 */
	private static void createCallAnalyticsTable(SQLiteDatabase db) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter alterCallAnalyticsTable");
		db.execSQL("DROP TABLE IF EXISTS callsAnalyticsTracker");
		db.execSQL("CREATE TABLE IF NOT EXISTS callsAnalyticsTracker ("
				+ "_id LONG PRIMARY KEY,"
				+ "info TEXT,"
				+ "roaming_status INTEGER,"
				+ "start_tm INTEGER,"
				+ "end_tm INTEGER,"
				+ "endCause TEXT,"
				+ "avgJitter INTEGER,"
				+ "cellular_rssi INTEGER,"
				+ "handlOverAttempts INTEGER,"
				+ "packetLossPercentage INTEGER,"
				+"wifi_id TEXT,"
				+"mac_id TEXT,"
				+"device_location TEXT,"
				+"hold_status TEXT,"
				+"callType TEXT,"
				+"connection_type INTEGER);");
	}

	/**
	 * Rebuilds group_info with six columns by renaming the old table to temp, creating the new one
	 * and copying rows back. Only _id, group_name, is_favorite and _data are copied, so
	 * _conversationid and _conferenceid start out NULL in every copied row. The version 7 and 10
	 * steps call it inside their transaction, so a failure between the rename and the drop is
	 * rolled back and does not leave group_info missing.
	 */
	private static void upgradeGroupInfoTable(SQLiteDatabase db) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter alterGroupInfoTableForVersion7");
		db.execSQL("ALTER TABLE group_info RENAME TO temp; ");
		db.execSQL("CREATE TABLE group_info (" + "_id INTEGER PRIMARY KEY,"
				+ "group_name TEXT," + "is_favorite  INTEGER DEFAULT 0,"
				+ "_data TEXT," + "_conversationid TEXT,"
				+ "_conferenceid TEXT);");
		// Naming the columns on both sides lets the copy work whatever other columns the old table
		// had, as long as these four exist in it.
		db.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data) SELECT _id,group_name,is_favorite,_data FROM temp");
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"alterGroupInfoTableForVersion7 : data inserted");
		// Dropping temp frees that name for the next rebuild that renames a table into it.
		db.execSQL("DROP TABLE temp");
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"alterGroupInfoTableForVersion7 : temp table dropped");
	}

	/**
	 * Drops before creating, so the helper can run again on a database that already has the index;
	 * onCreate and the version 3 step both use it. The index lets queries that filter address by
	 * contact_id avoid a full scan.
	 */
	private static void createAddressIndex(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS idx_address;");
		db.execSQL("CREATE INDEX idx_address ON address (" + "contact_id"
				+ ");");
	}

	/**
	 * Two-column index with user_id first and timestamp second, so a query that filters on user_id
	 * can also read that user's rows in timestamp order from the index; a filter on timestamp
	 * alone cannot use it as a prefix.
	 */
	private static void createConversationDetailIndex(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS idx_conversation_detail;");
		db
				.execSQL("CREATE INDEX idx_conversation_detail ON conversation_detail ("
						+ "user_id ASC, " + "timestamp ASC" + ");");
	}

	/**
	 * Same drop-then-create pattern, indexing user_info by address_id for onCreate and the version
	 * 3 step.
	 */
	private static void createUserInfoIndex(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS idx_user_info;");
		db.execSQL("CREATE INDEX idx_user_info ON user_info (" + "address_id"
				+ " ASC" + ");");
	}
	
	/**
	 * Drops and recreates multipartsms empty; onCreate and the steps for versions 25, 26, 27 and
	 * 32 call it, so stored parts are discarded at each of those steps.
	 */
	private static void createMultipartSmsTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS multipartsms");
		db.execSQL("CREATE TABLE IF NOT EXISTS multipartsms ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "message_id INTEGER,"
				+ "timestamp INTEGER,"
				+ "part_id INTEGER,"
				+ "refid INTEGER,"
				+ "num_parts INTEGER,"
				+ "mmsportno INTEGER,"
				+ "number TEXT,"
				+ "sms_text TEXT);");
	}

	/**
	 * The index is unique across category, action, label and start_tm together, so inserting a
	 * second tracker row with the same four values fails, while rows that differ in any one of
	 * them are allowed. The brackets quote action, which is an SQL keyword in SQLite.
	 */
	private static void createTrackerIndex(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS idx_tracker;");
		db
				.execSQL("CREATE UNIQUE INDEX idx_tracker ON tracker ("
						+ "category," + "[action]," + "label,"
						+ "start_tm " + ");");
	}

	/**
	 * The view adds readable local-time strings for the four millisecond columns of tracker. For
	 * start_tm = 1500, start_tm/1000 is 1 by integer division, datetime turns one second past the
	 * epoch into local time, and start_tm%1000 appends ".500". A NULL column, such as a posted_tm
	 * that was never set, gives a NULL string. Dropping first lets the view be rebuilt.
	 */
	private static void createTrackerView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS [v_tracker];");
		db.execSQL("CREATE VIEW [v_tracker] AS " + "SELECT *, "
				+ "datetime(start_tm/1000,'unixepoch','localtime')||'.'||(start_tm%1000) start_t, "
				+ "datetime(end_tm/1000,'unixepoch','localtime')||'.'||(end_tm%1000) end_t, "
				+ "datetime(last_update_tm/1000,'unixepoch','localtime')||'.'||(last_update_tm%1000) last_update_t, "
				+ "datetime(posted_tm/1000,'unixepoch','localtime')||'.'||(posted_tm%1000) posted_t "
				+ "FROM tracker;");
	}

	private static void createTrackerUpdateTrigger(SQLiteDatabase db) {
		db.execSQL("DROP TRIGGER IF EXISTS tracker_update;");
		db
				.execSQL("CREATE TRIGGER IF NOT EXISTS tracker_update AFTER UPDATE ON tracker "
						+ "BEGIN "
						+ "UPDATE tracker SET last_update_tm = strftime('%s','now')*1000 WHERE rowid = new.rowid; "
						+ "END;");
	}

	/**
	 * Unique on the pair, so each contact may have only one social_user row per provider and a
	 * second row for the same contact and provider is rejected; onCreate and the version 13 and 18
	 * steps call it.
	 */
	private static void createSocialUserIndex(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS idx_social_user;");
		db.execSQL("CREATE UNIQUE INDEX idx_social_user ON social_user ("
				+ "contact_id ASC," + "provider ASC" + ");");
	}

	/**
	 * Index on message_id, so the status rows for one message can be found without a full scan;
	 * onCreate and the version 16 step create it.
	 */
	private static void createGroupDeliveryStatusIndex(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS idx_group_delivery_status;");
		db
				.execSQL("CREATE INDEX idx_group_delivery_status ON group_delivery_status ("
						+ "message_id" + ");");
	}

	/**
	 * Creates cache_entry if it is absent, keyed by a text _id, with file_name, created,
	 * expire_after and lru required and tags optional; onCreate and the version 18 step use it.
	 */
	private static void createCacheEntryTable(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS cache_entry");
		db
				.execSQL("CREATE TABLE IF NOT EXISTS cache_entry (_id CHAR PRIMARY KEY NOT NULL,file_name CHAR NOT NULL,created INTEGER NOT NULL,expire_after INTEGER NOT NULL,lru INTEGER NOT NULL,tags CHAR)");
	}

	/**
	 * remembered_ap is created without IF NOT EXISTS, so this helper throws if the table is
	 * already present. When that happens inside the version 19 step, the step fails, the database
	 * is deleted and onUpgrade throws.
	 */
	private static void createRememberedApTable(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS remembered_ap");
		db
				.execSQL("CREATE TABLE remembered_ap (_id INTEGER PRIMARY KEY,ssid TEXT NOT NULL,state INTEGER DEFAULT 0)");

	}
	
	/**
	 * Fills the e164_number column of every user_info entry that has none with the E.164 form of its number.
	 * This method is called during database upgrade to version 7.
	 *
	 * @param db is the SQLiteDatabase to be updated
	 */
	private static void saveE164NumbersToUserInfo(SQLiteDatabase db) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter saveE164NumbersToUserInfo");
		
		Cursor cursor = null;

		try {
			// Only rows whose e164_number is NULL are read, so rows that already hold a value are
			// left alone and a second run revisits only rows still NULL. The version 5 step leaves
			// e164_number NULL in every row it copies, so on that path all rows are visited.
			cursor =
			db.query(false, "user_info", new String[] {"number", "_id"}, "e164_number IS NULL", null, null, null, null, null);

			if (cursor != null) {
				// Column positions are looked up once, before the loop, and reused for every row.
				int numberColumnIndex = cursor.getColumnIndex("number");
				int idColumnIndex		= cursor.getColumnIndex("_id");

				if (cursor.getCount() > 0) {
					String contactNumber;
					String e164Number;
					int    contactDBId;
					while (cursor.moveToNext()) {
						contactNumber	= cursor.getString(numberColumnIndex);						
						contactDBId		= cursor.getInt(idColumnIndex);
						// The result of AppUtils.getE164Number2 is stored as it is; if it is null,
						// the row still matches "e164_number IS NULL" the next time this method
						// runs.
						e164Number		= AppUtils.getE164Number2(contactNumber);

						ContentValues value = new ContentValues();
						value.put("e164_number", e164Number);

						// Each row is updated by its _id while the cursor over the same table is
						// still open; the id is turned into a string because selection arguments
						// are bound as strings.
						db.update("user_info", value, "_id = ?", new String[] { "" + contactDBId});
					}
				}
			}
		} catch (Exception ex)
		{
			// Any exception is only logged, not rethrown, so a failure here does not fail the
			// version 7 step: rows updated before the error keep their new value, and the step
			// goes on to rebuild group_info.
			DebugLog.logError("SmartChat:SmartChatDatabaseHelper", ex.toString());
		}
		finally
		{
			// The cursor is closed whether the loop finished or an exception was caught.
			if ( cursor != null )
			{
				cursor.close();
			}
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter onCreate");
		// When an insert leaves out contact_id, it defaults to -1.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS address ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "contact_id INTEGER DEFAULT -1,"
						+ "favorite INTEGER DEFAULT 0);");
		// user_info in its final form, with e164_number (added by the version 5 step) and
		// is_rcs_user (added by the version 17 step).
		db.execSQL("CREATE TABLE IF NOT EXISTS user_info (" + "_id INTEGER PRIMARY KEY,"
				+ "address_id INTEGER," + "number TEXT," + "e164_number TEXT,"  + "type INTEGER,"
				+ "presence_status INTEGER DEFAULT 1," + "status_message TEXT,"
				+ "current_location TEXT," + "current_timestamp INTEGER,"
				+ "is_default_msg_num INTEGER DEFAULT 0,"
				+ "is_default_call_num INTEGER DEFAULT 0,"
				+ "is_smart_chat_user INTEGER DEFAULT 0,"
				+ "is_rcs_user INTEGER DEFAULT 0);");
		db.execSQL("CREATE TABLE IF NOT EXISTS capability_status " + "(_id INTEGER PRIMARY KEY,user_id INTEGER,status INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS status_message (" + "_id INTEGER PRIMARY KEY,"
				+ "address_id INTEGER," + "status_type INTEGER,"
				+ "status_message TEXT);");
		
		// group_info in the form the version 23 step produces, ending with thread_id, which
		// defaults to 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS group_info (" + "_id INTEGER PRIMARY KEY,"
				+ "group_name TEXT," + "is_favorite  INTEGER DEFAULT 0," + "_data TEXT,"
				+ "_conversationid TEXT," + "_conferenceid TEXT," +  "_contributionid TEXT," + "thread_id INTEGER DEFAULT 0);");
		db.execSQL("CREATE TABLE IF NOT EXISTS group_members (" + "_id INTEGER PRIMARY KEY,"
				+ "group_id INTEGER," + "number TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS conversations (" + "_id INTEGER PRIMARY KEY,"
				+ "address_id INTEGER," + "group_id INTEGER,"
				+ "multi_con_addrs TEXT," + "timestamp INTEGER," + "snippet TEXT,"
				+ "event_type INTEGER," + "attachment_type INTEGER,"
				+ "event_direction INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS conversation_detail (" + "_id INTEGER PRIMARY KEY,"
				+ "user_id INTEGER," + "conversation_id INTEGER,"
				+ "event_id INTEGER," + "event_type INTEGER,"
				+ "timestamp INTEGER" + ");");
		// call has the layout the version 20 step rebuilds, with call_path defaulting to 1 when an
		// insert leaves it out.
		db.execSQL("CREATE TABLE IF NOT EXISTS call (" + "_id INTEGER PRIMARY KEY,"
				+ "call_id INTEGER KEY,"
				+ "call_start_timestamp INTEGER,"
				+ "call_duration INTEGER," + "call_type INTEGER,"
				+ "call_path INTEGER DEFAULT 1," + "locked INTEGER," + "number TEXT,"
				+ "read INTEGER);");
		// sms here, and mms below, match createSmsAndMmsTables column for column, so new and
		// upgraded databases agree.
		db.execSQL("CREATE TABLE IF NOT EXISTS sms ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "message_id INTEGER,"
				+ "timestamp INTEGER,"
				+ "status INTEGER,"
				+ "sms_type INTEGER,"
				+ "sms_text TEXT,"
				+ "sms_path INTEGER DEFAULT 1," + "locked INTEGER," + "number TEXT," + "retrycnt INTEGER DEFAULT 0,"
				+ "read INTEGER,"
				+ "group_id INTEGER," + "failed_uri TEXT);");

		// chat keeps both timestamp and timestamp_network, the pair the version 12 step settles
		// on, and locked defaults to 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS chat ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "message_id TEXT,"
				+ "group_id INTEGER,"
				+ "number TEXT,"
				+ "timestamp INTEGER,"
				+ "timestamp_network INTEGER,"
				+ "status INTEGER,"
				+ "chat_text TEXT,"
				+ "chat_type INTEGER," 
				+ "locked INTEGER DEFAULT 0,"
				+ "delivery_required INTEGER,"
				+ "displayed_required INTEGER,"
				+ "delivery_sent INTEGER,"
				+ "displayed_sent INTEGER,"
				+ "retrycnt INTEGER,"
				+ "read INTEGER);");
		// voice_chat includes call_category, which defaults to 1; the version 19 step adds that
		// column.
		db.execSQL("CREATE TABLE IF NOT EXISTS voice_chat ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "number TEXT," 
				+ "call_start_timestamp INTEGER,"
				+ "call_duration INTEGER," 
				+ "locked INTEGER DEFAULT 0,"
				+ "call_type INTEGER,"
				+ "read INTEGER DEFAULT 0," 
				+ "call_category INTEGER DEFAULT 1);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS mms ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "pdu_id TEXT,"
				+ "mms_sub TEXT,"
				+ "mms_text TEXT," 
				+ "timestamp INTEGER,"
				+ "mms_type INTEGER,"
				+ "attachment_ct TEXT,"
				+ "attachment_uri TEXT,"
				+ "status INTEGER,"
				+ "d_status INTEGER,"
				+ "rr_status INTEGER,"
				+ "locked INTEGER,"
				+ "number TEXT,"
				+ "size INTEGER DEFAULT 0,"
				+ "exp_time INTEGER DEFAULT 0,"
				+ "content_loc TEXT," 
				+ "read INTEGER,"
				+ "group_id INTEGER);");
		// long_chat has the same timestamp pair as chat, plus _data, content_type and _size, which
		// defaults to 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS long_chat ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "message_id TEXT,"
				+ "group_id INTEGER,"
				+ "number TEXT,"
				+ "timestamp INTEGER,"
				+ "timestamp_network INTEGER,"
				+ "_data TEXT,"
				+ "content_type TEXT,"
				+ "chat_text TEXT,"
				+ "status INTEGER,"
				+ "chat_type INTEGER,"
				+ "locked INTEGER DEFAULT 0,"
				+ "delivery_required INTEGER,"
				+ "displayed_required INTEGER,"
				+ "delivery_sent INTEGER,"
				+ "displayed_sent INTEGER," 
				+ "read INTEGER,"
				+ " retrycnt INTEGER,"
				+ "_size INTEGER DEFAULT 0);");
		// Same layout that the version 6 step creates.
		db.execSQL("CREATE TABLE IF NOT EXISTS deferred_message ("
				+ "_id INTEGER PRIMARY KEY," + "_data TEXT,"
				+ "number TEXT," + "size INTEGER DEFAULT 0" + ");");
		// The index helpers run only after their tables exist, because CREATE INDEX on a missing
		// table throws and would abort the whole creation.
		createAddressIndex(db);
		createConversationDetailIndex(db);
		createUserInfoIndex(db);
		// These CREATE INDEX statements have no IF NOT EXISTS; they succeed here because onCreate
		// starts without these indexes. The version 4 and 5 steps use the same statements.
		db.execSQL("CREATE INDEX idx_chat_msg_id ON chat ("+"message_id"+");");
		db.execSQL("CREATE INDEX idx_long_chat_msg_id ON long_chat ("+"message_id"+");");
		db.execSQL("CREATE INDEX idx_e164_number ON user_info (e164_number);");
		db.execSQL("CREATE INDEX idx_chat_number ON chat (number);");
		db.execSQL("CREATE INDEX idx_long_chat_number ON long_chat (number);");
		db.execSQL("CREATE INDEX idx_voice_chat_number ON voice_chat (number);");
		// tracker is created before its index, view and trigger, because all three name it.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS tracker ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "category TEXT NOT NULL,"
						+ "action TEXT NOT NULL,"
						+ "label TEXT NOT NULL,"
						+ "value1 REAL,"
						+ "value1_units TEXT,"
						+ "value2 REAL,"
						+ "value2_units TEXT,"
						+ "start_tm INTEGER NOT NULL,"
						+ "end_tm INTEGER," 
						+ "last_update_tm INTEGER," 
						+ " posted_tm INTEGER" + ");");
		createTrackerIndex(db);
		createTrackerView(db);
		createTrackerUpdateTrigger(db);
		// social_user declares a REFERENCES clause to address.contact_id; SQLite checks such a
		// clause only when foreign key enforcement is switched on for the connection, and this
		// class does not switch it on.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS social_user ("
						+ "_id INTEGER PRIMARY KEY NOT NULL,"
						+ "contact_id INTEGER NOT NULL" + " REFERENCES address ("
						+ " contact_id" + " )," + "provider TEXT NOT NULL,"
						+ "provider_user_id INTEGER NOT NULL,"
						+ "display_name TEXT" + ");");
		createSocialUserIndex(db);
		this.createCacheEntryTable(db);
		
		// group_delivery_status must exist before its index is created below.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS group_delivery_status ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "message_id TEXT,"
						+ "member_id INTEGER,"
						+ "delivery_status  INTEGER DEFAULT 0);");
		createGroupDeliveryStatusIndex(db);
		
		// Creating remembered_ap without IF NOT EXISTS is fine here because the table is not yet
		// present in the database being built.
		createRememberedApTable(db);
		
		
		// Same columns as createRegistrationAnalyticsTable, written out inline, so a change to one
		// copy has to be made in the other.
		db
		.execSQL("CREATE TABLE IF NOT EXISTS registrationAnalyticsTracker ("
				+ "_id LONG PRIMARY KEY,"
				+ "info TEXT,"
				+"macro_strength INTEGER,"
				+ "start_tm INTEGER,"
				+ "end_tm INTEGER,"
				+ "status TEXT,"
				+"roaming_status INTEGER,"
				+"wifi_id TEXT,"
				+"mac_id TEXT,"
				+"device_location TEXT,"
				+"connection_type INTEGER);");
		
		// wifiUsageAnalyticsTracker appears only here and in the version 23 step; wifiUsageDate is
		// its only required column besides the key.
		db
		.execSQL("CREATE TABLE IF NOT EXISTS wifiUsageAnalyticsTracker ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "wifiUsageDate TEXT NOT NULL,"
				+ "wifiConnectedTimeTotal INTEGER,"
				+ "registrationTimeTotal INTEGER,"
				+ "wiFiCallMinsTotalMO INTEGER,"
				+ "wiFiCallMinsTotalMT INTEGER,"
				+ "cellularCallMinutesTotalMO INTEGER,"
				+ "cellularCallMinutesTotalMT INTEGER,"
				+ "cellular_calls_num_MO INTEGER,"
				+ "cellular_calls_num_MT INTEGER,"
				+ "wifi_sms_num_MO INTEGER,"
				+ "wifi_sms_num_MT INTEGER,"
				+ "wifi_mms_num_MO INTEGER,"
				+ "wifi_mms_num_MT INTEGER,"
				+ "cellular_mms_num_MO INTEGER,"
				+ "cellular_mms_num_MT INTEGER,"
				+ "wifi_calls_num_MO INTEGER ,"
				+ "wifi_calls_num_MT INTEGER ,"
				+ "connectedAPS TEXT, "
				+ "registeredAPS TEXT);");
		// Inline copy of the layout in createMsgIdMappingTable.
		db.execSQL("CREATE TABLE IF NOT EXISTS msgid_mapping ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "msg_id INTEGER,"
				+ "map_messageid INTEGER,"
				+ "_contactnumber TEXT,"
				+ "_state TEXT,"
				+ "locked INTEGER,"
				+ "thread_id INTEGER DEFAULT 0);");
		
		// wifi_events, which the version 24 step also creates if it is missing.
		db.execSQL("CREATE TABLE IF NOT EXISTS wifi_events ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "is_group INTEGER,"
				+ "event_id INTEGER,"
				+ "status INTEGER);");
		
		// mobileDataUsageAnalyticsTracker, which the version 25, 26 and 27 steps also create if it
		// is missing; mobileUsageDate is required.
		db.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "mobileUsageDate TEXT NOT NULL,"
						+ "mobileConnectedTimeTotal INTEGER,"
						+ "registration3GTimeTotal INTEGER,"
						+ "registrationLTETimeTotal INTEGER,"
						+ "registrationHSPATimeTotal INTEGER,"
						+ "mobileCallMinsTotalMO INTEGER,"
						+ "mobileCallMinsTotalMT INTEGER,"
						+ "mobile_sms_num_MO INTEGER,"
						+ "mobile_sms_num_MT INTEGER,"
						+ "mobile_mms_num_MO INTEGER,"
						+ "mobile_mms_num_MT INTEGER,"
						+ "mobile_calls_num_MO INTEGER ,"
						+ "mobile_calls_num_MT INTEGER );");
		
		// Inline copy of the layout in createCallAnalyticsTable.
		db.execSQL("CREATE TABLE IF NOT EXISTS callsAnalyticsTracker ("
						+ "_id LONG PRIMARY KEY,"
						+ "info TEXT,"
						+ "roaming_status INTEGER,"
						+ "start_tm INTEGER,"
						+ "end_tm INTEGER,"
						+ "endCause TEXT,"
						+ "avgJitter INTEGER,"
						+ "cellular_rssi INTEGER,"
						+ "handlOverAttempts INTEGER,"
						+ "packetLossPercentage INTEGER,"
						+"wifi_id TEXT,"
						+"mac_id TEXT,"
						+"device_location TEXT,"
						+"hold_status TEXT,"
						+"callType TEXT,"
						+"connection_type INTEGER);");
		// The drop inside the helper finds nothing on a new database, so the call only creates
		// multipartsms.
		createMultipartSmsTable(db);
		// regcache matches the version 29 step; expiry_time is declared LONG, which gives it
		// numeric affinity in SQLite rather than integer affinity.
		db
		.execSQL("CREATE TABLE IF NOT EXISTS regcache ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "sip_uri TEXT,"
				+ "expiry_time LONG);");
		// terminateAppTracker matches the version 30 step.
		db.execSQL("CREATE TABLE IF NOT EXISTS terminateAppTracker ("
				+ "_id LONG PRIMARY KEY,"
				+ "restart_status TEXT,"
				+"cause TEXT);");
		// confCallAnalyticsTracker uses the same column order as the version 33 and 34 steps.
		db.execSQL("CREATE TABLE IF NOT EXISTS confCallAnalyticsTracker ("
				+ "_id LONG PRIMARY KEY,"
				+ "start_tm INTEGER,"
				+ "end_tm INTEGER,"
				+ "conf_id TEXT,"
				+ "callType TEXT,"
				+ "endCause TEXT,"
				+ "roaming_status INTEGER,"
				+ "avgJitter INTEGER,"
				+ "cellular_rssi INTEGER,"
				+ "handlOverAttempts INTEGER,"
				+ "packetLossPercentage INTEGER,"
				+ "wifi_id TEXT,"
				+ "mac_id TEXT,"
				+ "device_location TEXT,"
				+ "hold_status TEXT,"
				+ "connection_type INTEGER,"
				+ "info TEXT,"
				+ "number TEXT);");
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"Tables created successfully");
	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"Enter onDowngrade oldVersion: "+oldVersion+" newVersion: "+newVersion);
		AppLibRegistry.appLib.closeDatabase();
		AppLibRegistry.appLib.deleteDatabase();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"Enter onUpgrade. oldVersion=" + oldVersion + "; newVersion=" + newVersion);

		// Version 2 step, showing the pattern the transactional steps share: failed starts true
		// and becomes false only after setTransactionSuccessful, so any Throwable skips that line,
		// is logged, and endTransaction in finally rolls the step back. Because this transaction
		// is nested inside the one SQLiteOpenHelper opened, ending it unmarked also makes the
		// outer one roll back, and the RuntimeException below keeps the version from being stored.
		if (oldVersion < 2) {
			db.beginTransaction();
			boolean failed = true;

			try {
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterGroupInfoTable");
				// group_info and group_members are dropped and recreated, so every existing group
				// and member row is discarded at this step.
				db.execSQL("DROP TABLE IF EXISTS group_info");
				db
						.execSQL("CREATE TABLE IF NOT EXISTS group_info ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "group_name TEXT,"
								+ "is_favorite  INTEGER DEFAULT 0,"
								+ "_data TEXT,"
								+ "_conversationid TEXT,"
								+ "_conferenceid TEXT,"
								+ "_contributionid TEXT,"
								+ "thread_id INTEGER DEFAULT 0);");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterGroupMembersTable");
				db.execSQL("DROP TABLE IF EXISTS group_members");
				db.execSQL("CREATE TABLE IF NOT EXISTS group_members ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "group_id INTEGER," + "number TEXT);");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterChatTable");
				// NULL locked values are set to 0 before the copy because INSERT ... SELECT *
				// supplies a value, NULL included, for every column, so the new table's DEFAULT 0
				// would not apply to copied rows.
				db.execSQL("UPDATE chat SET locked = 0 WHERE locked IS NULL");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTable : data updated");

				// After the rename, chat_temp holds the data and the name chat is free for the new
				// table.
				db.execSQL("ALTER TABLE chat RENAME TO " + chatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTable : table renamed");
				
				db
						.execSQL("CREATE TABLE IF NOT EXISTS chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_network INTEGER,"
								+ "status INTEGER,"
								+ "chat_text TEXT,"
								+ "chat_type INTEGER," 
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER,"
								+ "retrycnt INTEGER,"
								+ "read INTEGER);");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTable : new table created");
				
				// SELECT * copies by position, so the old chat must have sixteen columns, and each
				// value lands in the new column at the same position; a different column count
				// makes the insert throw and fails the step.
				db.execSQL("INSERT INTO chat SELECT * FROM "+ chatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTable : data inserted");
				
				// Dropping chat_temp ends the chat rebuild; voice_chat and long_chat below follow
				// the same update, rename, create, copy and drop order with their own temporary
				// names.
				db.execSQL("DROP TABLE " + chatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTable : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterVoiceChatTable");

				// Same NULL-to-0 reason as for chat, because the voice_chat copy also uses SELECT
				// *.
				db.execSQL("UPDATE voice_chat SET locked = 0 WHERE locked IS NULL");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterVoiceChatTable : data updated");
				
				db.execSQL("ALTER TABLE voice_chat RENAME TO " + voiceChatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterVoiceChatTable : table renamed");
				
				db
						.execSQL("CREATE TABLE IF NOT EXISTS voice_chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "number TEXT," 
								+ "call_start_timestamp INTEGER,"
								+ "call_duration INTEGER," 
								+ "locked INTEGER DEFAULT 0,"
								+ "call_type INTEGER,"
								+ "read INTEGER DEFAULT 0," 
								+ "call_category INTEGER DEFAULT 1);");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterVoiceChatTable : new table created");
				
				// Positional copy: the old voice_chat must have eight columns, and the new
				// call_category gets whatever the old eighth column held, not its default.
				db.execSQL("INSERT INTO voice_chat SELECT * FROM "+ voiceChatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterVoiceChatTable : data inserted");
				
				db.execSQL("DROP TABLE " + voiceChatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterVoiceChatTable : temp table dropped");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterLongChatTable");

				// Same NULL-to-0 reason, ahead of a SELECT * copy of long_chat.
				db.execSQL("UPDATE long_chat SET locked = 0 WHERE locked IS NULL");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTable : data updated");
				
				db.execSQL("ALTER TABLE long_chat RENAME TO " + longChatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTable : table renamed");
				
				db
						.execSQL("CREATE TABLE IF NOT EXISTS long_chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_network INTEGER,"
								+ "_data TEXT,"
								+ "content_type TEXT,"
								+ "chat_text TEXT,"
								+ "status INTEGER,"
								+ "chat_type INTEGER,"
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER," 
								+ "read INTEGER,"
								+ " retrycnt INTEGER,"
								+ "_size INTEGER DEFAULT 0);");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTable : new table created");
				 
				// Positional copy again: the old long_chat must have nineteen columns in the new
				// table's order.
				db.execSQL("INSERT INTO long_chat SELECT * FROM "+ longChatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTable : data inserted");
				
				db.execSQL("DROP TABLE " + longChatTempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTable : temp table dropped");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 2;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);
			} finally {
				db.endTransaction();
			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				// The exception leaves onUpgrade, so no later block runs and SQLiteOpenHelper does
				// not record version 34.
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Upgrading to version 3
		if (oldVersion < 3) {
			// Version 3 adds three indexes; each helper drops its index first, so the step does
			// not fail on a database that already has one.
			db.beginTransaction();
			boolean failed = true;

			try {
				createAddressIndex(db);
				createConversationDetailIndex(db);
				createUserInfoIndex(db);
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 3;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 4 indexes chat and long_chat by message_id. With no IF NOT EXISTS, an index
		// already present under either name fails the step, which deletes the database and throws.
		if (oldVersion < 4) {
			db.beginTransaction();
			boolean failed = true;

			try {
				db.execSQL("CREATE INDEX idx_chat_msg_id ON chat ("+"message_id"+");");
				db.execSQL("CREATE INDEX idx_long_chat_msg_id ON long_chat ("+"message_id"+");");
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 4;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		// Version 5 rebuilds user_info to add e164_number, then indexes user_info's e164_number
		// and the number column of chat, long_chat and voice_chat.
		if (oldVersion < 5) {
			db.beginTransaction();
			boolean failed = true;

			try {
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterUserInfoTable");

				db.execSQL("ALTER TABLE user_info RENAME TO " + tempName);
				db
						.execSQL("CREATE TABLE " +
								"user_info (" 
								+ "_id INTEGER PRIMARY KEY,"
								+ "address_id INTEGER," 
								+ "number TEXT," 
								+ "e164_number TEXT," 
								+ "type INTEGER,"
								+ "presence_status INTEGER DEFAULT 1," 
								+ "status_message TEXT," 
								+ "current_location TEXT," 
								+ "current_timestamp INTEGER,"
								+ "is_default_msg_num INTEGER DEFAULT 0,"
								+ "is_default_call_num INTEGER DEFAULT 0,"
								+ "is_smart_chat_user INTEGER DEFAULT 0);");

				// The insert lists eleven old columns and leaves out e164_number, so that column
				// is NULL in every copied row until the version 7 step fills it in.
				db
						.execSQL("INSERT INTO user_info(_id,address_id,number,type,"
								+ "presence_status,status_message,current_location,"
								+ "current_timestamp,is_default_msg_num,"
								+ "is_default_call_num,is_smart_chat_user)"
								+ " SELECT _id,address_id,number,type,"
								+ "presence_status,status_message,current_location,"
								+ "current_timestamp,is_default_msg_num,"
								+ "is_default_call_num,is_smart_chat_user FROM "
								+ tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterUserInfoTable : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterUserInfoTable : temp table dropped");
				// These four CREATE INDEX statements have no IF NOT EXISTS, so if any of these
				// names already exists, the step fails.
				db.execSQL("CREATE INDEX idx_e164_number ON user_info (e164_number);");
				db.execSQL("CREATE INDEX idx_chat_number ON chat (number);");
				db.execSQL("CREATE INDEX idx_long_chat_number ON long_chat (number);");
				db.execSQL("CREATE INDEX idx_voice_chat_number ON voice_chat (number);");
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 5;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		if (oldVersion < 6) {
			// Version 6 only creates deferred_message if it is missing.
			db.beginTransaction();
			boolean failed = true;

			try {																					
				db.execSQL("CREATE TABLE IF NOT EXISTS deferred_message (" + "_id INTEGER PRIMARY KEY,"
					+ "_data TEXT," + "number TEXT," + "size INTEGER DEFAULT 0" + ");");

				db.setTransactionSuccessful();
				// Finally, set the version
				oldVersion = 6;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}			

		if (oldVersion < 7) {
			// Version 7 fills e164_number and rebuilds group_info. Because
			// saveE164NumbersToUserInfo handles its own exceptions, only a failure in
			// upgradeGroupInfoTable can fail this step.
			db.beginTransaction();
			boolean failed = true;

			try {
				/*
				 * Fill in the e164_number value of all the previously stored
				 * entries in the user_info table.
				 */
				saveE164NumbersToUserInfo(db);
				
				upgradeGroupInfoTable(db);				

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 7;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		// Version 8 adds tracker; its index, view and trigger are created after the table because
		// each of them refers to it.
		if (oldVersion < 8) {
			db.beginTransaction();
			boolean failed = true;

			try {
				db
						.execSQL("CREATE TABLE IF NOT EXISTS tracker ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "category TEXT NOT NULL,"
								+ "action TEXT NOT NULL,"
								+ "label TEXT NOT NULL,"
								+ "value1 REAL,"
								+ "value1_units TEXT,"
								+ "value2 REAL,"
								+ "value2_units TEXT,"
								+ "start_tm INTEGER NOT NULL,"
								+ "end_tm INTEGER," 
								+ "last_update_tm INTEGER," 
								+ " posted_tm INTEGER" + ");");
				createTrackerIndex(db);
				createTrackerView(db);
				createTrackerUpdateTrigger(db);
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 8;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 9 adds timestamp_local to conversation_detail, chat and long_chat, each through
		// the rename to temp, create, copy and drop sequence. The copy fills timestamp_local from
		// the old timestamp, so a row with timestamp 1000 ends with both columns at 1000.
		if (oldVersion < 9) {
			db.beginTransaction();
			boolean failed = true;

			try {

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterConversationDetailForVersion9");

				db.execSQL("ALTER TABLE conversation_detail RENAME TO "
						+ tempName + "; ");

				db
						.execSQL("CREATE TABLE conversation_detail (" + "_id INTEGER PRIMARY KEY,"
								+ "user_id INTEGER," + "conversation_id INTEGER,"
								+ "event_id INTEGER," + "event_type INTEGER,"
								+ "timestamp INTEGER,"
								+ "timestamp_local INTEGER" + ");");

				db
						.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,"
								+ "event_id," + "event_type," + "timestamp,"
								+ "timestamp_local)" + " SELECT _id,user_id,conversation_id,"
								+ "event_id," + "event_type," + "timestamp,"
								+ "timestamp FROM " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterConversationDetailForVersion9 : data inserted");

				// temp has to be dropped here, because chat is renamed to the same name just below
				// and that rename would fail otherwise.
				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterConversationDetailForVersion9 : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterChatTableForVersion9");

				// chat's new layout has no timestamp_network, so whatever that column held is not
				// copied and is gone once temp is dropped.
				db.execSQL("ALTER TABLE chat RENAME TO " + tempName + "; ");

				db
						.execSQL("CREATE TABLE chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_local INTEGER,"
								+ "status INTEGER,"
								+ "chat_text TEXT,"
								+ "chat_type INTEGER," 
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER,"
								+ "retrycnt INTEGER,"
								+ "read INTEGER);");

				// The old timestamp is selected twice, once for the new timestamp and once for
				// timestamp_local.
				db
						.execSQL("INSERT INTO chat(_id,message_id,group_id,"
								+ "number," + "timestamp," + "timestamp_local,"
								+ "status," + "chat_text," + "chat_type,"
								+ "locked," + "delivery_required,"
								+ "displayed_required," + "delivery_sent,"
								+ "displayed_sent," + "retrycnt," + "read)"
								+ " SELECT _id,message_id,group_id," + "number,"
								+ "timestamp," + "timestamp," + "status,"
								+ "chat_text," + "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent,"
								+ "retrycnt," + "read FROM " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion9 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion9 : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterLongChatTableForVersion9");

				// long_chat gets the same change as chat: timestamp_network is left out and
				// timestamp_local is filled from timestamp.
				db.execSQL("ALTER TABLE long_chat RENAME TO " + tempName + "; ");

				db
						.execSQL("CREATE TABLE long_chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_local INTEGER,"
								+ "_data TEXT,"
								+ "content_type TEXT,"
								+ "chat_text TEXT,"
								+ "status INTEGER,"
								+ "chat_type INTEGER,"
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER," 
								+ "read INTEGER,"
								+ " retrycnt INTEGER,"
								+ "_size INTEGER DEFAULT 0);");

				db
						.execSQL("INSERT INTO long_chat(_id,message_id,group_id,"
								+ "number," + "timestamp,"
								+ "timestamp_local,"
								+ "_data,"
								+ "content_type," + "chat_text," + "status,"
								+ "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent," + "read,"
								+ "retrycnt," + "_size)"
								+ " SELECT _id,message_id,group_id," + "number,"
								+ "timestamp," + "timestamp,"
								+ "_data,"
								+ "content_type," + "chat_text," + "status,"
								+ "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent," + "read,"
								+ "retrycnt," + "_size" + " FROM " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTableForVersion9 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion9 : temp table dropped");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 9;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 10 runs the group_info rebuild a second time, with the same four-column copy
		// described on upgradeGroupInfoTable.
		if (oldVersion < 10) {
			db.beginTransaction();
			boolean failed = true;

			try {
				upgradeGroupInfoTable(db);
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 10;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 11 keeps the same columns but rewrites timestamp from timestamp_local in
		// conversation_detail, chat and long_chat. A row with timestamp 900 and timestamp_local
		// 1000 ends with both columns at 1000.
		if (oldVersion < 11) {
			db.beginTransaction();
			boolean failed = true;

			try {
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterConversationDetailForVersion11");

				db.execSQL("ALTER TABLE conversation_detail RENAME TO "
						+ tempName + "; ");

				db
						.execSQL("CREATE TABLE conversation_detail (" + "_id INTEGER PRIMARY KEY,"
								+ "user_id INTEGER," + "conversation_id INTEGER,"
								+ "event_id INTEGER," + "event_type INTEGER,"
								+ "timestamp INTEGER,"
								+ "timestamp_local INTEGER" + ");");

				// Selecting timestamp_local for both target columns is what makes the two values
				// equal.
				db
						.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,"
								+ "event_id," + "event_type," + "timestamp,"
								+ "timestamp_local)" + " SELECT _id,user_id,conversation_id,"
								+ "event_id," + "event_type,"
								+ "timestamp_local," + "timestamp_local FROM "
								+ tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterConversationDetailForVersion11 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterConversationDetailForVersion11 : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterChatTableForVersion11");

				db.execSQL("ALTER TABLE chat RENAME TO " + tempName + "; ");

				db
						.execSQL("CREATE TABLE chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_local INTEGER,"
								+ "status INTEGER,"
								+ "chat_text TEXT,"
								+ "chat_type INTEGER," 
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER,"
								+ "retrycnt INTEGER,"
								+ "read INTEGER);");

				db
						.execSQL("INSERT INTO chat(_id,message_id,group_id,"
								+ "number," + "timestamp," + "timestamp_local,"
								+ "status," + "chat_text," + "chat_type,"
								+ "locked," + "delivery_required,"
								+ "displayed_required," + "delivery_sent,"
								+ "displayed_sent," + "retrycnt," + "read)"
								+ " SELECT _id,message_id,group_id," + "number,"
								+ "timestamp_local," + "timestamp_local,"
								+ "status," + "chat_text," + "chat_type,"
								+ "locked," + "delivery_required,"
								+ "displayed_required," + "delivery_sent,"
								+ "displayed_sent," + "retrycnt," + "read FROM "
								+ tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion11 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion11 : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterLongChatTableForVersion11");

				db.execSQL("ALTER TABLE long_chat RENAME TO " + tempName + "; ");

				db
						.execSQL("CREATE TABLE long_chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_local INTEGER,"
								+ "_data TEXT,"
								+ "content_type TEXT,"
								+ "chat_text TEXT,"
								+ "status INTEGER,"
								+ "chat_type INTEGER,"
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER," 
								+ "read INTEGER,"
								+ " retrycnt INTEGER,"
								+ "_size INTEGER DEFAULT 0);");

				db
						.execSQL("INSERT INTO long_chat(_id,message_id,group_id,"
								+ "number," + "timestamp,"
								+ "timestamp_local,"
								+ "_data,"
								+ "content_type," + "chat_text," + "status,"
								+ "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent," + "read,"
								+ "retrycnt," + "_size)"
								+ " SELECT _id,message_id,group_id," + "number,"
								+ "timestamp_local," + "timestamp_local,"
								+ "_data,"
								+ "content_type," + "chat_text," + "status,"
								+ "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent," + "read,"
								+ "retrycnt," + "_size" + " FROM " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTableForVersion11 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion11 : temp table dropped");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 11;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 12: in chat and long_chat, the old timestamp_local becomes timestamp and the old
		// timestamp becomes timestamp_network, so a row with timestamp 900 and timestamp_local
		// 1000 ends with timestamp 1000 and timestamp_network 900. conversation_detail keeps only
		// timestamp, taken from timestamp_local.
		if (oldVersion < 12) {
			db.beginTransaction();
			boolean failed = true;

			try {
				/* Replace timestamp_local with timestamp_network */

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterConversationDetailForVersion11");

				db.execSQL("ALTER TABLE conversation_detail RENAME TO "
						+ tempName + "; ");

				db
						.execSQL("CREATE TABLE conversation_detail (" + "_id INTEGER PRIMARY KEY,"
								+ "user_id INTEGER," + "conversation_id INTEGER,"
								+ "event_id INTEGER," + "event_type INTEGER,"
								+ "timestamp INTEGER" + ");");

				// conversation_detail.timestamp takes the old timestamp_local; the old timestamp
				// value is not kept.
				db
						.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,"
								+ "event_id," + "event_type," + "timestamp)"
								+ " SELECT _id,user_id,conversation_id,"
								+ "event_id," + "event_type,"
								+ "timestamp_local" + " FROM "
								+ tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterConversationDetailForVersion11 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterConversationDetailForVersion11 : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterChatTableForVersion11");

				db.execSQL("ALTER TABLE chat RENAME TO " + tempName + "; ");

				db
						.execSQL("CREATE TABLE chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_network INTEGER,"
								+ "status INTEGER,"
								+ "chat_text TEXT,"
								+ "chat_type INTEGER," 
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER,"
								+ "retrycnt INTEGER,"
								+ "read INTEGER);");

				// The order in SELECT decides the mapping: the first of the two time columns read
				// goes to timestamp and the second to timestamp_network.
				db
						.execSQL("INSERT INTO chat(_id,message_id,group_id,"
								+ "number," + "timestamp," + "timestamp_network,"
								+ "status," + "chat_text," + "chat_type,"
								+ "locked," + "delivery_required,"
								+ "displayed_required," + "delivery_sent,"
								+ "displayed_sent," + "retrycnt," + "read)"
								+ " SELECT _id,message_id,group_id," + "number,"
								+ "timestamp_local," + "timestamp,"
								+ "status," + "chat_text," + "chat_type,"
								+ "locked," + "delivery_required,"
								+ "displayed_required," + "delivery_sent,"
								+ "displayed_sent," + "retrycnt," + "read FROM "
								+ tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion11 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion11 : temp table dropped");

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterLongChatTableForVersion12");

				db.execSQL("ALTER TABLE long_chat RENAME TO " + tempName + "; ");

				db
						.execSQL("CREATE TABLE long_chat ("
								+ "_id INTEGER PRIMARY KEY,"
								+ "message_id TEXT,"
								+ "group_id INTEGER,"
								+ "number TEXT,"
								+ "timestamp INTEGER,"
								+ "timestamp_network INTEGER,"
								+ "_data TEXT,"
								+ "content_type TEXT,"
								+ "chat_text TEXT,"
								+ "status INTEGER,"
								+ "chat_type INTEGER,"
								+ "locked INTEGER DEFAULT 0,"
								+ "delivery_required INTEGER,"
								+ "displayed_required INTEGER,"
								+ "delivery_sent INTEGER,"
								+ "displayed_sent INTEGER," 
								+ "read INTEGER,"
								+ " retrycnt INTEGER,"
								+ "_size INTEGER DEFAULT 0);");

				// long_chat gets the same swap as chat, with its extra content columns copied
				// unchanged.
				db
						.execSQL("INSERT INTO long_chat(_id,message_id,group_id,"
								+ "number," + "timestamp,"
								+ "timestamp_network,"
								+ "_data,"
								+ "content_type," + "chat_text," + "status,"
								+ "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent," + "read,"
								+ "retrycnt," + "_size)"
								+ " SELECT _id,message_id,group_id," + "number,"
								+ "timestamp_local," + "timestamp,"
								+ "_data,"
								+ "content_type," + "chat_text," + "status,"
								+ "chat_type," + "locked,"
								+ "delivery_required," + "displayed_required,"
								+ "delivery_sent," + "displayed_sent," + "read,"
								+ "retrycnt," + "_size" + " FROM " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterLongChatTableForVersion11 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterChatTableForVersion12 : temp table dropped");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 12;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 13 creates social_user if it is missing, plus its unique index; if existing rows
		// already repeat a contact and provider pair, creating the index fails and so does the
		// step.
		if (oldVersion < 13) {
			db.beginTransaction();
			boolean failed = true;

			try {
				db
						.execSQL("CREATE TABLE IF NOT EXISTS social_user ("
								+ "_id INTEGER PRIMARY KEY NOT NULL,"
								+ "contact_id INTEGER NOT NULL"
								+ " REFERENCES address (" + " contact_id"
								+ " )," + "provider TEXT NOT NULL,"
								+ "provider_user_id INTEGER NOT NULL,"
								+ "display_name TEXT" + ");");
				createSocialUserIndex(db);
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 13;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 14 rebuilds group_info to add _contributionid; the copy names the six older
		// columns, so _contributionid starts NULL.
		if (oldVersion < 14) {
			db.beginTransaction();
			boolean failed = true;

			try {
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterGroupInfoTableForVersion14");
				db.execSQL("ALTER TABLE group_info RENAME TO " + tempName
						+ "; ");

				db.execSQL("CREATE TABLE group_info (" + "_id INTEGER PRIMARY KEY,"
						+ "group_name TEXT," + "is_favorite  INTEGER DEFAULT 0,"
						+ "_data TEXT," + "_conversationid TEXT,"
						+ "_conferenceid TEXT," + "_contributionid TEXT);");

				db.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data,_conversationid,_conferenceid)"
						+ " SELECT _id,group_name,is_favorite,_data,_conversationid,_conferenceid FROM " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterGroupInfoTableForVersion14 : data inserted");

				db.execSQL("DROP TABLE " + tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterGroupInfoTableForVersion14 : temp table dropped");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 14;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 15 empties chat_text in every long_chat row and deletes conversations whose
		// timestamp is zero or less. A NULL timestamp does not satisfy "<= 0" in SQL, so such rows
		// stay.
		if (oldVersion < 15) {
			db.beginTransaction();
			boolean failed = true;

			try {
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter setLongChatMessageAsBlank");
				db.execSQL("UPDATE long_chat SET chat_text =\"\"");
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter deleteConversationForInvalidTimestamp");
				db.execSQL("DELETE from conversations WHERE timestamp <= 0");
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 15;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}

		// Version 16 creates group_delivery_status if it is missing, plus its message_id index.
		if (oldVersion < 16) {
			db.beginTransaction();
			boolean failed = true;

			try {

				db.execSQL("CREATE TABLE IF NOT EXISTS group_delivery_status ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "message_id TEXT,"
						+ "member_id INTEGER,"
						+ "delivery_status  INTEGER DEFAULT 0);");

				createGroupDeliveryStatusIndex(db);
				db.setTransactionSuccessful();
				// Finally, set the version
				oldVersion = 16;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();


			}



			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		// Version 17 rebuilds user_info to add is_rcs_user. The insert leaves that column out of
		// its list, so the DEFAULT 0 applies and every copied row reads 0, unlike a SELECT * copy,
		// which supplies every column.
		if (oldVersion < 17) {
			db.beginTransaction();
			boolean failed = true;

			try {
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterUserInfoTableForVersion17");
				db.execSQL("ALTER TABLE user_info RENAME TO " + tempName
						+ "; ");

				db.execSQL("CREATE TABLE user_info (" 
						+ "_id INTEGER PRIMARY KEY,"
						+ "address_id INTEGER," 
						+ "number TEXT," 
						+ "e164_number TEXT," 
						+ "type INTEGER,"
						+ "presence_status INTEGER DEFAULT 1," 
						+ "status_message TEXT," 
						+ "current_location TEXT," 
						+ "current_timestamp INTEGER,"
						+ "is_default_msg_num INTEGER DEFAULT 0,"
						+ "is_default_call_num INTEGER DEFAULT 0,"
						+ "is_smart_chat_user INTEGER DEFAULT 0,"
						+ "is_rcs_user INTEGER DEFAULT 0);");
			
				
				db.execSQL("INSERT INTO user_info(_id,address_id,number,e164_number,type,"
						+ "presence_status,status_message,current_location,"
						+ "current_timestamp,is_default_msg_num,"
						+ "is_default_call_num,is_smart_chat_user)"
						+ " SELECT _id,address_id,number,e164_number,type,"
						+ "presence_status,status_message,current_location,"
						+ "current_timestamp,is_default_msg_num,"
						+ "is_default_call_num,is_smart_chat_user FROM "
						+ tempName);

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterUserInfoTableForVersion17 : data inserted");

				db.execSQL("DROP TABLE " + tempName);
				

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterUserInfoTableForVersion17 : temp table dropped");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 17;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();


			}



			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		// Version 18 rebuilds social_user with the same columns but leaves display_name out of the
		// copy, so it is NULL in every copied row. Renaming moves the old index along with the
		// table to temp, and dropping temp removes it, so the unique index is created again on the
		// new table afterwards; cache_entry is added in the same step.
		if (oldVersion < 18) {
			db.beginTransaction();
			boolean failed = true;

			try {

				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterSocialUserTableForVersion18");
				
				db.execSQL("ALTER TABLE social_user RENAME TO " + tempName + "; ");
				db
				.execSQL("CREATE TABLE social_user ("
						+ "_id INTEGER PRIMARY KEY NOT NULL,"
						+ "contact_id INTEGER NOT NULL"
						+ " REFERENCES address (" + " contact_id"
						+ " )," + "provider TEXT NOT NULL,"
						+ "provider_user_id INTEGER NOT NULL,"
						+ "display_name TEXT" + ");");
				
				db.execSQL("INSERT INTO social_user(_id,contact_id,provider,provider_user_id) "
		       + "SELECT _id,contact_id,provider,provider_user_id FROM " + tempName);
				db.execSQL("DROP TABLE " + tempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterSocialUserTableForVersion18 : temp table dropped");
				createSocialUserIndex(db);
				
				createCacheEntryTable(db);
				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 18;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		// Version 19 adds remembered_ap, which throws if that table already exists, and rebuilds
		// voice_chat. call_category is not in the copy's column list, so every copied row gets the
		// default of 1 whatever the old table held.
		if (oldVersion < 19) {
			db.beginTransaction();
			boolean failed = true;

			try {
				
				createRememberedApTable(db);
		/*
		 * Recreate voice_chat with the call_category column.
		 */
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterVoiceChatTableForVersion19");
				
				db.execSQL("ALTER TABLE voice_chat RENAME TO " + tempName + "; ");
				db.execSQL("CREATE TABLE voice_chat (" 
						+ "_id INTEGER PRIMARY KEY," 
						+ "number TEXT,"
						+ "call_start_timestamp INTEGER," 
						+ "call_duration INTEGER," 
						+ "locked INTEGER DEFAULT 0," 
						+ "call_type INTEGER," 
						+ "read INTEGER DEFAULT 0," 
						+ "call_category INTEGER DEFAULT 1);");
				
				db.execSQL("INSERT INTO voice_chat (_id,number,call_start_timestamp,call_duration,locked,call_type,read) "
						+ "SELECT _id,number,call_start_timestamp,call_duration,locked,call_type,read FROM " + tempName);
				
				db.execSQL("DROP TABLE " + tempName);
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterVoiceChatTableForVersion19 : temp table dropped");
				

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 19;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();

			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		// Version 20 rebuilds sms and call. The sms copy leaves out sms_path and retrycnt, so they
		// take their defaults of 1 and 0; locked is copied as it is, so its new DEFAULT 0 only
		// affects later inserts. The call copy leaves out call_path, which becomes 1. This sms
		// layout has no group_id or failed_uri; the version 23 step adds them.
		if (oldVersion < 20) {
			db.beginTransaction();
			boolean failed = true;
			try {
				// below code for sms table changes
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","Enter alterSmsTableForVersion20");
				db.execSQL("ALTER TABLE sms RENAME TO " + tempName + "; ");
				db.execSQL("CREATE TABLE sms (" 
						+ "_id INTEGER PRIMARY KEY,"
						+ "message_id INTEGER,"
						+ "timestamp INTEGER,"
						+ "status INTEGER,"
						+ "sms_type INTEGER,"
						+ "sms_text TEXT,"
						+ "sms_path INTEGER DEFAULT 1," 
						+ "locked INTEGER DEFAULT 0," 
						+ "number TEXT," 
						+ "retrycnt INTEGER DEFAULT 0,"
						+ "read INTEGER);");
				
				db.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) "
						+ "SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM " + tempName);
				db.execSQL("DROP TABLE " + tempName);
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterSmsTableForVersion20 : temp table dropped");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","Enter alterCallTableForVersion20");
				// temp was dropped just above, so call can be renamed into the same name.
				db.execSQL("ALTER TABLE call RENAME TO " + tempName + "; ");
				db.execSQL("CREATE TABLE call (" 
						+ "_id INTEGER PRIMARY KEY," 
						+ "call_id INTEGER KEY,"
						+ "call_start_timestamp INTEGER,"
						+ "call_duration INTEGER," 
						+ "call_type INTEGER," 
						+ "call_path INTEGER DEFAULT 1," 
						+ "locked INTEGER," 
						+ "number TEXT," 
						+ "read INTEGER);");
				
				db.execSQL("INSERT INTO call (_id,call_id,call_start_timestamp,call_duration,call_type,locked,number,read) "
						+ "SELECT _id,call_id,call_start_timestamp,call_duration,call_type,locked,number,read FROM " + tempName);
				db.execSQL("DROP TABLE " + tempName);
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterCallTableForVersion20 : temp table dropped");
				

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 20;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e.getMessage() + e);
			} finally {
				db.endTransaction();
			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		// Version 21 rebuilds mms. The copy leaves out timestamp, size, exp_time and content_loc,
		// so copied rows get NULL for timestamp and content_loc and 0 for size and exp_time.
		if (oldVersion < 21) {
			db.beginTransaction();
			boolean failed = true;
			try {
			 DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterMmsTableForVersion21");
				
				db.execSQL("ALTER TABLE mms RENAME TO " + tempName + "; ");
				db.execSQL("CREATE TABLE mms (" 
						+ "_id INTEGER PRIMARY KEY," 
						+ "pdu_id TEXT," 
						+ "mms_sub TEXT," 
						+ "mms_text TEXT," 
						+ "timestamp INTEGER," 
						+ "mms_type INTEGER," 
						+ "attachment_ct TEXT," 
						+ "attachment_uri TEXT," 
						+ "status INTEGER," 
						+ "d_status INTEGER," 
						+ "rr_status INTEGER," 
						+ "locked INTEGER," 
						+ "number TEXT," 
						+ "size INTEGER DEFAULT 0," 
						+ "exp_time INTEGER DEFAULT 0," 
						+ "content_loc TEXT," 
						+ "read INTEGER);");
				
				db.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read) "
						+ "SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read FROM " + tempName);
				db.execSQL("DROP TABLE " + tempName);
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterMmsTableForVersion21 : temp table dropped");
				

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 21;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e.getMessage() + e);
			} finally {
				db.endTransaction();
			}

			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		// Version 22 touches no table. It writes one fixed value to two settings keys through the
		// media stack's settings object, and because it has no try block or transaction of its
		// own, any exception leaves onUpgrade directly, without the delete-and-throw handling the
		// other steps use.
		if (oldVersion < 22) {
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","Enter On Upgrade DbVersion_22");
			final NgnSettings settings = Engine.initMediaStack().getSettings();
			settings.putInt(ConfigKeys.LEVEL_THRESHOLD_PRIMARY, 0xffffff37);
			settings.putInt(ConfigKeys.LEVEL_THRESHOLD_SECONDARY, 0xffffff37);
			oldVersion = 22;
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Upgrade to DB version: " + oldVersion + " successful!");
		}
		// Version 23 rebuilds mms, sms and group_info, then resets msgid_mapping and adds two
		// analytics tables, all in one transaction. mms and sms copy only their older columns, so
		// the new group_id, and failed_uri in sms, are NULL, retrycnt and sms_path take their
		// defaults, and the mms timestamp is left NULL as in version 21.
		if (oldVersion < 23) {
			db.beginTransaction();
			boolean failed = true;
			try {
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterMmsTableForVersion23");
				
				db.execSQL("ALTER TABLE mms RENAME TO " + tempName + "; ");
				db.execSQL("CREATE TABLE mms (" 
						+ "_id INTEGER PRIMARY KEY," 
						+ "pdu_id TEXT," 
						+ "mms_sub TEXT," 
						+ "mms_text TEXT," 
						+ "timestamp INTEGER," 
						+ "mms_type INTEGER," 
						+ "attachment_ct TEXT," 
						+ "attachment_uri TEXT," 
						+ "status INTEGER," 
						+ "d_status INTEGER," 
						+ "rr_status INTEGER," 
						+ "locked INTEGER," 
						+ "number TEXT," 
						+ "size INTEGER DEFAULT 0," 
						+ "exp_time INTEGER DEFAULT 0," 
						+ "content_loc TEXT," 
						+ "read INTEGER,"
						+ "group_id INTEGER);");
				
				db.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read) "
						+ "SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read FROM " + tempName);
				db.execSQL("DROP TABLE " + tempName);
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"alterMmsTableForVersion23 : temp table dropped");
				
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Enter alterSmsTableForVersion23");
					
					db.execSQL("ALTER TABLE sms RENAME TO " + tempName + "; ");
					db.execSQL("CREATE TABLE sms (" 
							+ "_id INTEGER PRIMARY KEY,"
							+ "message_id INTEGER,"
							+ "timestamp INTEGER,"
							+ "status INTEGER,"
							+ "sms_type INTEGER,"
							+ "sms_text TEXT,"
							+ "sms_path INTEGER DEFAULT 1," 
							+ "locked INTEGER," 
							+ "number TEXT," 
							+ "retrycnt INTEGER DEFAULT 0,"
							+ "read INTEGER,"
							+ "group_id INTEGER,"
							+ " failed_uri TEXT);");
					
					db.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) "
							+ "SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM " + tempName);
					db.execSQL("DROP TABLE " + tempName);
					DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
							"alterSmsTableForVersion23 : temp table dropped");
					
					DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
							"Enter alterGroupInfoTableForVersion23");
					db
					.execSQL("ALTER TABLE group_info RENAME TO " + tempName
							+ "; ");

			db
					.execSQL("CREATE TABLE group_info ("
							+ "_id INTEGER PRIMARY KEY,"
							+ "group_name TEXT,"
							+ "is_favorite  INTEGER DEFAULT 0,"
							+ "_data TEXT," + "_conversationid TEXT,"
							+ "_conferenceid TEXT,"
							+ "_contributionid TEXT,"
							+ "thread_id INTEGER DEFAULT 0);");

			// The group_info copy names seven columns and leaves out thread_id, so copied groups
			// get thread_id 0.
			db
					.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data,_conversationid,_conferenceid,_contributionid)"
							+ " SELECT _id,group_name,is_favorite,_data,_conversationid,_conferenceid,_contributionid FROM "
							+ tempName);

			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"alterGroupInfoTableForVersion23 : data inserted");

			db.execSQL("DROP TABLE " + tempName);

			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"alterGroupInfoTableForVersion23 : temp table dropped");
			// msgid_mapping is dropped and recreated empty within this step.
			createMsgIdMappingTable(db);
			// Same columns as createRegistrationAnalyticsTable, created only if the table is
			// absent, so existing rows are kept here.
			db .execSQL("CREATE TABLE IF NOT EXISTS registrationAnalyticsTracker ("
					+ "_id LONG PRIMARY KEY,"
					+ "info TEXT,"
					+"macro_strength INTEGER,"
					+ "start_tm INTEGER,"
					+ "end_tm INTEGER,"
					+ "status TEXT,"
					+"roaming_status INTEGER,"
					+"wifi_id TEXT,"
					+"mac_id TEXT,"
					+"device_location TEXT,"
					+"connection_type INTEGER);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS wifiUsageAnalyticsTracker ("
							+ "_id INTEGER PRIMARY KEY,"
							+ "wifiUsageDate TEXT NOT NULL,"
							+ "wifiConnectedTimeTotal INTEGER,"
							+ "registrationTimeTotal INTEGER,"
							+ "wiFiCallMinsTotalMO INTEGER,"
							+ "wiFiCallMinsTotalMT INTEGER,"
							+ "cellularCallMinutesTotalMO INTEGER,"
							+ "cellularCallMinutesTotalMT INTEGER,"
							+ "cellular_calls_num_MO INTEGER,"
							+ "cellular_calls_num_MT INTEGER,"
							+ "wifi_sms_num_MO INTEGER,"
							+ "wifi_sms_num_MT INTEGER,"
							+ "wifi_mms_num_MO INTEGER,"
							+ "wifi_mms_num_MT INTEGER,"
							+ "cellular_mms_num_MO INTEGER,"
							+ "cellular_mms_num_MT INTEGER,"
							+ "wifi_calls_num_MO INTEGER ,"
							+ "wifi_calls_num_MT INTEGER ,"
							+ "connectedAPS TEXT, "
							+ "registeredAPS TEXT);");

				db.setTransactionSuccessful();

				// Finally, set the version
				oldVersion = 23;
				DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
						"Upgrade to DB version: " + oldVersion + " successful!");
				failed = false;
			} catch (Throwable e) {
				DebugLog.logError("SmartChat:SmartChatDatabaseHelper", e
						.getMessage()
						+ e);

			} finally {
				db.endTransaction();


			}



			// If the upgrade failed, wipe out the old database and abort
			if (failed) {
				AppLibRegistry.appLib.deleteDatabase();
				throw new RuntimeException("DB upgrade failed.");
			}
		}
		
		if (oldVersion < 24) {
			// From here on, the steps have no transaction or try block of their own; they still
			// run inside SQLiteOpenHelper's transaction, so an exception rolls back everything
			// done in this call and the version is not stored. Version 24 empties sms, mms and
			// msgid_mapping and adds wifi_events.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"upgrading to DB_VERSION_24");
			createSmsAndMmsTables(db);
			createMsgIdMappingTable(db);
			db.execSQL("CREATE TABLE IF NOT EXISTS wifi_events ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "is_group INTEGER,"
					+ "event_id INTEGER,"
					+ "status INTEGER);");
					
			oldVersion = 24;
		}
		
		if (oldVersion < 25) {
			// Version 25 empties sms, mms and msgid_mapping again, creates callsAnalyticsTracker
			// and mobileDataUsageAnalyticsTracker if they are absent, and recreates multipartsms
			// empty. A database that starts at version 23 recreates sms and mms at nine steps in
			// all, ending empty with the createSmsAndMmsTables layout.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"upgrading to DB_VERSION_25");
			createSmsAndMmsTables(db);
			
			createMsgIdMappingTable(db);
			db .execSQL("CREATE TABLE IF NOT EXISTS callsAnalyticsTracker ("
					+ "_id LONG PRIMARY KEY,"
					+ "info TEXT,"
					+ "roaming_status INTEGER,"
					+ "start_tm INTEGER,"
					+ "end_tm INTEGER,"
					+ "endCause TEXT,"
					+ "avgJitter INTEGER,"
					+ "cellular_rssi INTEGER,"
					+ "handlOverAttempts INTEGER,"
					+ "packetLossPercentage INTEGER,"
					+"wifi_id TEXT,"
					+"mac_id TEXT,"
					+"device_location TEXT,"
					+"hold_status TEXT,"
					+"callType TEXT,"
					+"connection_type INTEGER);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker ("
									+ "_id INTEGER PRIMARY KEY,"
									+ "mobileUsageDate TEXT NOT NULL,"
									+ "mobileConnectedTimeTotal INTEGER,"
									+ "registration3GTimeTotal INTEGER,"
									+ "registrationLTETimeTotal INTEGER,"
									+ "registrationHSPATimeTotal INTEGER,"
									+ "mobileCallMinsTotalMO INTEGER,"
									+ "mobileCallMinsTotalMT INTEGER,"
									+ "mobile_sms_num_MO INTEGER,"
									+ "mobile_sms_num_MT INTEGER,"
									+ "mobile_mms_num_MO INTEGER,"
									+ "mobile_mms_num_MT INTEGER,"
									+ "mobile_calls_num_MO INTEGER ,"
									+ "mobile_calls_num_MT INTEGER );");
			createMultipartSmsTable(db);
			oldVersion = 25;
		}
		/*
		 * Drop and recreate callsAnalyticsTracker.
		 */
		if (oldVersion < 26) {
			// Besides recreating callsAnalyticsTracker, version 26 again empties sms, mms,
			// msgid_mapping and multipartsms and adds mobileDataUsageAnalyticsTracker if it is
			// missing.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"upgrading to DB_VERSION_26");
			createSmsAndMmsTables(db);
			
			createMsgIdMappingTable(db);
			
			createCallAnalyticsTable(db);
			
			db.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "mobileUsageDate TEXT NOT NULL,"
					+ "mobileConnectedTimeTotal INTEGER,"
					+ "registration3GTimeTotal INTEGER,"
					+ "registrationLTETimeTotal INTEGER,"
					+ "registrationHSPATimeTotal INTEGER,"
					+ "mobileCallMinsTotalMO INTEGER,"
					+ "mobileCallMinsTotalMT INTEGER,"
					+ "mobile_sms_num_MO INTEGER,"
					+ "mobile_sms_num_MT INTEGER,"
					+ "mobile_mms_num_MO INTEGER,"
					+ "mobile_mms_num_MT INTEGER,"
					+ "mobile_calls_num_MO INTEGER ,"
					+ "mobile_calls_num_MT INTEGER );");
		
		createMultipartSmsTable(db);
			oldVersion = 26;
		}
		
	if (oldVersion < 27) {
		// Version 27 repeats the version 26 work exactly, emptying and creating the same tables.
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"upgrading to DB_VERSION_27");
		createSmsAndMmsTables(db);
		createMsgIdMappingTable(db);
		createCallAnalyticsTable(db);
		db.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "mobileUsageDate TEXT NOT NULL,"
				+ "mobileConnectedTimeTotal INTEGER,"
				+ "registration3GTimeTotal INTEGER,"
				+ "registrationLTETimeTotal INTEGER,"
				+ "registrationHSPATimeTotal INTEGER,"
				+ "mobileCallMinsTotalMO INTEGER,"
				+ "mobileCallMinsTotalMT INTEGER,"
				+ "mobile_sms_num_MO INTEGER,"
				+ "mobile_sms_num_MT INTEGER,"
				+ "mobile_mms_num_MO INTEGER,"
				+ "mobile_mms_num_MT INTEGER,"
				+ "mobile_calls_num_MO INTEGER ,"
				+ "mobile_calls_num_MT INTEGER );");
	createMultipartSmsTable(db);
		oldVersion = 27;
	}	
	
	if (oldVersion < 28) {
		// Version 28 empties sms, mms and msgid_mapping and drops and recreates both the
		// registration and the call analytics trackers.
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"upgrading to DB_VERSION_28");
		createSmsAndMmsTables(db);
		createMsgIdMappingTable(db);
		createRegistrationAnalyticsTable(db);
		createCallAnalyticsTable(db);
		oldVersion = 28;
	}
		// Add registration cache table 
		if (oldVersion < 29) {
			// Version 29 repeats the version 28 work before creating regcache if it is missing.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"upgrading to DB_VERSION_29");
			createSmsAndMmsTables(db);
			createMsgIdMappingTable(db);
			createRegistrationAnalyticsTable(db);
			createCallAnalyticsTable(db);
			db
			.execSQL("CREATE TABLE IF NOT EXISTS regcache ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "sip_uri TEXT,"
					+ "expiry_time LONG);");
			
			oldVersion = 29;
		}
		
		// Add the application termination tracker table
		
		if(oldVersion < 30){
			
			// Version 30 only adds terminateAppTracker when it is absent; sms and mms are not
			// touched at this step.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"upgrading to DB_VERSION_30");
			db.execSQL("CREATE TABLE IF NOT EXISTS terminateAppTracker ("
					+ "_id LONG PRIMARY KEY,"
					+ "restart_status TEXT,"
					+"cause TEXT);");
			
			oldVersion = 30;
			
		}
		if(oldVersion < 31){
			
			// Version 31 only recreates callsAnalyticsTracker, emptying it again.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
					"upgrading to DB_VERSION_31");
			createCallAnalyticsTable(db);
			
			oldVersion = 31;
			
		}
		if (oldVersion < 32) {
			// Version 32 empties sms, mms and multipartsms.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","upgrading to DB_VERSION_32");
			createSmsAndMmsTables(db);
			createMultipartSmsTable(db);
			oldVersion = 32;
		}
		if (oldVersion < 33) {
			// Version 33 empties sms and mms and creates confCallAnalyticsTracker if it is absent.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","upgrading to DB_VERSION_33");
			createSmsAndMmsTables(db);
			db.execSQL("CREATE TABLE IF NOT EXISTS confCallAnalyticsTracker ("
						+ "_id LONG PRIMARY KEY,"
						+ "start_tm INTEGER,"
						+ "end_tm INTEGER,"
						+ "conf_id TEXT,"
						+ "callType TEXT,"
						+"endCause TEXT,"
						+ "roaming_status INTEGER,"
						+ "avgJitter INTEGER,"
						+ "cellular_rssi INTEGER,"
						+ "handlOverAttempts INTEGER,"
						+ "packetLossPercentage INTEGER,"
						+ "wifi_id TEXT,"
						+ "mac_id TEXT,"
						+ "device_location TEXT,"
						+ "hold_status TEXT,"
						+ "connection_type INTEGER,"
						+ "info TEXT,"
						+ "number TEXT);");
			oldVersion = 33;
		}
		if (oldVersion < 34) {
			// Version 34 empties sms and mms once more and drops and recreates
			// confCallAnalyticsTracker with the same columns the version 33 step used, so any rows
			// stored in it since version 33 are discarded.
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper","upgrading to DB_VERSION_34");
			createSmsAndMmsTables(db);
			DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper", "Enter alterConfCallAnalyticsTable");
			db.execSQL("DROP TABLE IF EXISTS confCallAnalyticsTracker");
			db.execSQL("CREATE TABLE IF NOT EXISTS confCallAnalyticsTracker ("
					+ "_id LONG PRIMARY KEY,"
					+ "start_tm INTEGER,"
					+ "end_tm INTEGER,"
					+ "conf_id TEXT,"
					+ "callType TEXT,"
					+"endCause TEXT,"
					+ "roaming_status INTEGER,"
					+ "avgJitter INTEGER,"
					+ "cellular_rssi INTEGER,"
					+ "handlOverAttempts INTEGER,"
					+ "packetLossPercentage INTEGER,"
					+ "wifi_id TEXT,"
					+ "mac_id TEXT,"
					+ "device_location TEXT,"
					+ "hold_status TEXT,"
					+ "connection_type INTEGER,"
					+ "info TEXT,"
					+ "number TEXT);");
			oldVersion = 34;
		}

		// The steps above must have brought the schema to version 34
		if (oldVersion < 34) {
			AppLibRegistry.appLib.deleteDatabase();
			throw new RuntimeException("DB upgrade failed.");
		}

		// oldVersion now holds the last version reached; SQLiteOpenHelper records 34 itself once
		// this method returns.
		DebugLog.logInfo("SmartChat:SmartChatDatabaseHelper",
				"Exit onUpgrade. DB version: " + oldVersion);
		
	}
}
