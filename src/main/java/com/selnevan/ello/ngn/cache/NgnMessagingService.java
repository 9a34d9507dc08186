/*
 * Keeps an in-memory snapshot of the device's SMS and MMS stores and reports each change in them
 * to the call log service. start creates the two observables and one HandlerThread per kind; a
 * message posted to SmsChangeHandler or MmsChangeHandler runs loadSmsChange or loadMmsChange. Each
 * load rereads the whole store (loadNewSms or getMmsInformation), compares it with its observable
 * by message id or PDU id, replaces the observable's contents, and then hands adds, deletes and
 * updates to the call log service. Group SMS threads get group ids, and the per-member copies of
 * each group send go into the message-id mapping table. stop unregisters the observers, quits the
 * loopers and nulls the observables, after which both loads return false; the remaining public
 * methods query, update or delete the system and app stores directly.
 */
package com.selnevan.ello.ngn.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.Engine;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnCallLogService;
import com.selnevan.ello.ngn.api.NgnMarker;
import com.selnevan.ello.ngn.utils.ContactObservable;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.UnreadMessageInfo;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.TextAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

public class NgnMessagingService implements NgnMarker {

	/**
	 * Delay in milliseconds before the follow-up MMS load that MmsChangeHandler queues when a
	 * change arrived during a load. It is static, so every instance shares one value.
	 */
	public static int handlerDelayMs = 1000;
	static final String[] smsColumns = { "address", "delivery_status", "read_status" };

	/**
	 * Looper and observer pairs for the SMS and MMS stores. stop unregisters each observer and
	 * quits its looper, and start launches a looper task only when both the observer and its
	 * looper are null.
	 */
	protected Looper smsObserverLooper;
	protected ContentObserver smsObserver;
	/**
	 * Set at the start of every SMS and MMS load; only stop resets it.
	 */
	protected boolean busy;
	/**
	 * running and started are set together at the end of start and cleared together by stop.
	 */
	protected boolean running;
	protected boolean started;
	protected Looper mmsObserverLooper;
	protected ContentObserver mmsObserver;
	/**
	 * Snapshot of the last SMS and MMS loads, used as the baseline for the next comparison. stop
	 * nulls both, which makes a later load return false before it diffs anything.
	 */
	protected ContactObservable<NgnEventSMS> smsObservable;
	protected ContactObservable<NgnEventMms> mmsObservable;
	
	/**
	 * True while the handler thread is inside loadSmsChange or loadMmsChange.
	 */
	protected boolean smsUpdating = false;
	protected boolean mmsUpdating = false;
	/**
	 * True only while a delayed follow-up MMS message sits in mmsHandler's queue, so stop knows to
	 * remove it.
	 */
	protected boolean mmsUpdatePending = false;
	/**
	 * Created by start on fresh handler threads and nulled by stop.
	 */
	SmsChangeHandler smsHandler = null;
	MmsChangeHandler mmsHandler = null;
	private Looper smsLooper = null;
	private Looper mmsLooper = null;
	/**
	 * When still true after an SMS load, SmsChangeHandler clears it and posts one immediate
	 * reload. mmsChangePending plays the same role for MMS but leads to a delayed reload.
	 */
	boolean smsUpdatePending = false;
	boolean mmsChangePending = false;
	/**
	 * what codes of the SMS and MMS load messages, used for both sending and removeMessages.
	 */
	int smsMessageWhat = 100;
	int mmsMessageWhat = 101;

	/*==================SMS Messaging methods=======================*/
	
	
	private static void setThreadIdForGroupSms() {
		// Rebuilds the static group-thread sets. Every thread whose recipient_ids holds more than
		// one space-separated id goes into multiRecipientThreadIds; each of those threads that has
		// at least one row in the SMS store goes into groupThreadIds. Both sets only grow, so a
		// thread recorded once stays recorded for the life of the process. Example: recipient_ids
		// "3 7" splits into 2 ids and is recorded, while "3" splits into 1 and is not.
		DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter setThreadIdForGroupSms");
		Cursor messagingAppCursor2 = null;
		Cursor messagingAppCursor1 = null;
		int threadId = -1;
		try {
			messagingAppCursor2 = NgnAppInfo
					.getContext()
					.getContentResolver()
					.query(Uri.parse("content://mms-sms/conversations?simple=true"),
							null, null, null, null);
			// Created once the conversation query has returned, so loadNewSms can test the set
			// even when no conversation was found.
			if(NgnMessagingService.groupThreadIds == null){
				NgnMessagingService.groupThreadIds = new HashSet<Integer>();
			}
			if (messagingAppCursor2 != null
					&& messagingAppCursor2.getCount() > 0) {
				if(NgnMessagingService.multiRecipientThreadIds == null) {
					NgnMessagingService.multiRecipientThreadIds = new HashSet<Integer>();
				}
				while (messagingAppCursor2.moveToNext()) {
					String recipient = messagingAppCursor2.getString(messagingAppCursor2
							.getColumnIndex("recipient_ids"));
					int tempThreadId = messagingAppCursor2.getInt(messagingAppCursor2
							.getColumnIndex("_id"));
					// The ids are separated by single spaces; a count above one means the thread
					// has several other parties.
					String[] arrRecipient = recipient.split(" ");
					if (arrRecipient != null) {
						if(arrRecipient.length > 1) {
							NgnMessagingService.multiRecipientThreadIds.add(tempThreadId);
						}
					} else {
						DebugLog.logDebug("SmartChat:NgnMessagingService",
							"arrRecipient is NULL ");
					}
				}
			} else {
				DebugLog.logDebug("SmartChat:NgnMessagingService",
						"thread table messagingAppCursor1 is NULL ");
			}
			// Second pass: one SMS query per multi-recipient thread. Only the first row is read;
			// its thread_id equals tId because of the selection. An MMS-only thread therefore
			// never enters groupThreadIds.
			if (NgnMessagingService.multiRecipientThreadIds != null && NgnMessagingService.multiRecipientThreadIds.size() > 0) {
				for (Iterator<Integer> iterator = NgnMessagingService.multiRecipientThreadIds.iterator(); iterator.hasNext();) {
					Integer tId = (Integer) iterator.next();
					try {
						messagingAppCursor1 = NgnAppInfo
								.getContext()
								.getContentResolver()
								.query(Uri.parse("content://sms/"),
										null,
										"thread_id = ?",
										new String[] { "" + tId }, null);
						if (messagingAppCursor1 != null
								&& messagingAppCursor1.getCount() > 0) {
							messagingAppCursor1.moveToNext();
							threadId = messagingAppCursor1.getInt(messagingAppCursor1
									.getColumnIndex("thread_id"));
							NgnMessagingService.groupThreadIds.add(threadId);
						}
					} catch (Exception e) {
						DebugLog.logError("SmartChat:NgnMessagingService", e.toString());
					} finally {
						if(messagingAppCursor1 != null) {
							messagingAppCursor1.close();
							messagingAppCursor1 = null;
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:NgnMessagingService", e.toString());
		} finally {
			// The conversation cursor is closed even when a query or read above throws.
			if (messagingAppCursor2 != null)
				messagingAppCursor2.close();
		}
	}


	/**
	 * Runs SMS loads one after another on the SMS handler thread. A change flagged through
	 * smsUpdatePending during a load is answered by one immediate extra message, so several
	 * changes that arrive mid-load collapse into a single reload.
	 */
	final class SmsChangeHandler extends Handler {

		public SmsChangeHandler() {
			// Reads smsLooper at construction time, so start must assign the looper before
			// creating this handler.
			super(smsLooper);
		}

		@Override
		public final void handleMessage(Message msg) {
			smsUpdating = true;
			// Runs on the handler thread while holding this object's monitor, because
			// loadSmsChange is synchronized.
			loadSmsChange();
			smsUpdating = false;
			if (smsUpdatePending) {
				DebugLog.logDebug("SmartChat:NgnMessagingService",
						"Received SMS update while update was in progress");
				smsUpdatePending = false;
				sendEmptyMessage(smsMessageWhat);
			}
		}
	}

	
	/**
	 * Diffs the SMS provider contents against smsObservable and passes adds, deletes, lock/status
	 * updates and read-status updates to the call log service. Returns false when smsObservable is
	 * null, as it is after stop. By then loadNewSms has already run with all its side
	 * effects.
	 */
	public final synchronized boolean loadSmsChange(){
		DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter loadSmsChange");
		busy = true;
		// All four maps are keyed by the SMS _id. mSmsNumberToBeDeleted gathers the address of
		// each removed message, but only its size is logged here.
		HashMap<Integer, NgnEventSMS> mSmsToBeAdded = new HashMap<Integer, NgnEventSMS>();
		HashMap<Integer, NgnEventSMS> mSmsToBeUpdated = new HashMap<Integer, NgnEventSMS>();
		HashMap<Integer, NgnEventSMS> mSmsToBeDeleted = new HashMap<Integer, NgnEventSMS>();
		HashMap<Integer, NgnEventSMS> mSmsToBeUpdatedRead = new HashMap<Integer, NgnEventSMS>();
		ArrayList<NgnPhoneNumber> mSmsNumberToBeDeleted = new ArrayList<NgnPhoneNumber>();
		ArrayList<NgnEventSMS> newSmsList = loadNewSms();
		// Copied into a local so that stop nulling the field mid-load cannot change which object
		// is locked, read and refilled below.
		ContactObservable<NgnEventSMS> smsObservable = this.smsObservable;
		if(smsObservable == null){
			DebugLog.logInfo("SmartChat:NgnMessagingService", "Failed to load SMS Change");
			return false;
		}
		// The lock is held through the comparison and the replacement, so code that synchronizes
		// on the same observable sees either the whole old list or the whole new one.
		synchronized (smsObservable) {
			// Every old message starts out as a deletion candidate. Each id found again in the new
			// list is taken out below, so what remains is in the old snapshot but gone from the
			// store.
			for(NgnEventSMS mOldNgnEventSMS : smsObservable.getList()) {
				DebugLog.logDebug("SmartChat:NgnMessagingService", "mOldNgnEventSms messageId:" + mOldNgnEventSMS.messageId + " read status:" + mOldNgnEventSMS.read + " old sms Path:" + mOldNgnEventSMS.path);
				mSmsToBeDeleted.put(mOldNgnEventSMS.messageId, mOldNgnEventSMS);
			}

			// Nested scan by messageId, with cost proportional to old count times new count.
			for(NgnEventSMS mNgnEventSMS : newSmsList) {
				boolean notavaiblable = true;
				for(NgnEventSMS mOldNgnEventSMS : smsObservable.getList()) {
					if (mNgnEventSMS.messageId == mOldNgnEventSMS.messageId) {
						DebugLog.logDebug("SmartChat:NgnMessagingService", "mNgnEventSMS.messageId == mOldNgnEventSMS.messageId");
						notavaiblable = false;
						// Carries over the path an earlier load gave this message, because the new
						// object replaces the old one in the snapshot.
						mNgnEventSMS.path = mOldNgnEventSMS.path;
						mSmsToBeDeleted.remove(mNgnEventSMS.messageId);
						if(mOldNgnEventSMS.locked != mNgnEventSMS.locked) {
							mSmsToBeUpdated.put(mNgnEventSMS.messageId, mNgnEventSMS);
						}
						// A read change is reported only while the old entry was not read.
						// Example: old 0 and new 1 is reported, but old 1 and new 0 is not.
						if(mOldNgnEventSMS.read != 1 && mOldNgnEventSMS.read != mNgnEventSMS.read) {
							DebugLog.logDebug("SmartChat:NgnMessagingService",
									" mNgnEventSMS.messageId:" + mNgnEventSMS.messageId);
							mSmsToBeUpdatedRead.put(mNgnEventSMS.messageId,
									mNgnEventSMS);
						}
						// Status changes are reported only for path 1. Any id still in
						// ProviderUtil.pendingIds is moved to path 1 and removed from the set, so
						// that switch happens once per message. Status changes of path 2 messages
						// are only logged.
						if(mOldNgnEventSMS.status != mNgnEventSMS.status) {
							// a pending message now goes over the cellular path
							if(ProviderUtil.pendingIds != null
									&& ProviderUtil.pendingIds
											.contains(mNgnEventSMS.messageId)) {
								mNgnEventSMS.path = 1;
								DebugLog.logVerbose(
										"SmartChat:NgnMessagingService",
										" change the path to cellular for msg ID :"
												+ mNgnEventSMS.messageId);
								ProviderUtil.pendingIds
										.remove(mNgnEventSMS.messageId);
							}
							if(mNgnEventSMS.path == 1){
								mSmsToBeUpdated.put(mNgnEventSMS.messageId, mNgnEventSMS);
							}
							else{
								DebugLog
										.logVerbose(
												"SmartChat:NgnMessagingService",
												" Ignore the status change as this is for Wi-Fi SMS messageId: "
														+ mNgnEventSMS.messageId
														+ " smsText : "
														+ mNgnEventSMS.body);
							}
						}
					}
				}
				// Message not seen before. If sentSmsIds holds its id (insertWifiEvent fills that
				// set), it gets path 2 and is not reported as an add. Otherwise it gets path 1 and
				// is reported. Either way the id is removed, so each entry is consumed by one
				// load.
				if(notavaiblable) {
					if(NgnMessagingSession.sentSmsIds != null
							&& NgnMessagingSession.sentSmsIds
									.size() > 0) {
						boolean removed = false;
						// Same monitor insertWifiEvent takes when it adds ids.
						synchronized (NgnMessagingSession.sentSmsIds) {
							if (NgnMessagingSession.sentSmsIds
									.contains(mNgnEventSMS.messageId)) {
								mNgnEventSMS.path = 2;
								DebugLog
										.logVerbose("SmartChat:NgnMessagingService",
												" SMS to be added is of type Wi-Fi SMS , hence ignore/not add to mSmsToBeAdded");
							}
							else {
								mNgnEventSMS.path = 1;
								mSmsToBeAdded.put(mNgnEventSMS.messageId, mNgnEventSMS);
							}
							removed = NgnMessagingSession.sentSmsIds.remove(mNgnEventSMS.messageId);
							if(removed){
								DebugLog
										.logInfo(
												"SmartChat:NgnMessagingService",
												" In loadSmsChange Removed mNgnEventSMS.messageId :"
														+ mNgnEventSMS.messageId
														+ " from mSMSSentUri : "
														+ removed
														+ " smsPath:"
														+ mNgnEventSMS.path);
							}
						}
					}
					else {
						mNgnEventSMS.path = 1;
						mSmsToBeAdded.put(mNgnEventSMS.messageId, mNgnEventSMS);
					}
					DebugLog.logVerbose("SmartChat:NgnMessagingService",
							"mSmsToBeAdded messageId:" + mNgnEventSMS.messageId + "  Path:"
									+ mNgnEventSMS.path);

				}
			}

			// Collects the address of each message queued for deletion.
			Iterator<Integer> it = mSmsToBeDeleted.keySet().iterator();
			while (it.hasNext()) {
				NgnEventSMS mNgnEventSMS = mSmsToBeDeleted.get(it.next());
				NgnPhoneNumber phoneNumber = new NgnPhoneNumber(mNgnEventSMS.address);
				DebugLog.logDebug("SmartChat:NgnMessagingService", "phoneNumber from which SMS deleted : " + phoneNumber.getNumber());
				mSmsNumberToBeDeleted.add(phoneNumber);
			}

			DebugLog.logDebug("SmartChat:NgnMessagingService", "mSmsToBeAdded size : " + mSmsToBeAdded.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mSmsToBeUpdated size : " + mSmsToBeUpdated.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mSmsToBeUpdatedRead size : " + mSmsToBeUpdatedRead.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mSmsNumberToBeDeleted size : " + mSmsNumberToBeDeleted.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mSmsToBeDeleted size : " + mSmsToBeDeleted.size());

			// The new snapshot holds the paths set above. From group sends it holds only the first
			// message of each set, because loadNewSms leaves the member copies out.
			smsObservable.clear();
			smsObservable.addAll(newSmsList);
		}
		// Call log updates run after the observable's lock is released, in the order add, delete,
		// update, read status. An empty map causes no call.
		NgnCallLogService callLogService = Engine.initMediaStack().getCallLogService();
		if (mSmsToBeAdded.size() > 0)
			callLogService.addSmsEvents(mSmsToBeAdded);
		if (mSmsToBeDeleted.size() > 0)
			callLogService.deleteSmsEvents(mSmsToBeDeleted);
		if (mSmsToBeUpdated.size() > 0)
			callLogService.updateSmsEvents(mSmsToBeUpdated);
		if (mSmsToBeUpdatedRead.size() > 0)
			callLogService.updateSmsReadStatus(mSmsToBeUpdatedRead);
		return true;
	}



	/**
	 * Writes member copies of group sends into the mapping table without duplicating earlier
	 * loads. For each parent id, the participant count of the first entry's thread is the target.
	 * Before each insert, the rows already stored for the parent are counted, plus one for the
	 * parent itself. Insertion stops once that sum equals the group size. Example: 3 participants
	 * and 0 rows give 1, so insert; then 1 row gives 2, so insert. A later load finds 2 rows, gets
	 * 3, and breaks without inserting.
	 */
	private static void insertIntoSmsMessageIdMappingTable(HashMap<Integer, ArrayList<GroupSmsEntry>> onMapMsgIdList){
		DebugLog.logDebug("SmartChat:NgnMessagingService", "Enter insertIntoSmsMessageIdMappingTable");
		if (onMapMsgIdList != null && onMapMsgIdList.size() > 0) {
			for (Integer parentMsgId : onMapMsgIdList.keySet()) {
				DebugLog.logDebug("SmartChat:NgnMessagingService", "loadnewSms final parentMsgId : " + parentMsgId);
				ArrayList<GroupSmsEntry> mMsgIdMapList = onMapMsgIdList.get(parentMsgId);
				if (mMsgIdMapList != null && mMsgIdMapList.size() > 0) {
					int tempThreadId = mMsgIdMapList.get(0).threadId;
					DebugLog.logDebug("SmartChat:NgnMessagingService", "Inside mMsgIdMapList  tempThreadId : " + tempThreadId);
					LinkedHashSet<NgnPhoneNumber> mGroupNumberList = ThreadResolver.getThreadParticipants(
							tempThreadId, NgnAppInfo.getContext());
					int tempGrpSize = mGroupNumberList.size();
					DebugLog.logDebug("SmartChat:NgnMessagingService", "Inside mMsgIdMapList  grpSize : " + tempGrpSize);
					Cursor mapMsgIdCursor = null;
					for (GroupSmsEntry mappedMsgId : mMsgIdMapList) {
						try {
							int mapTableGrpSize = -1;
							String mGroupByClause = "msg_id = ?";
							// get the number of MSG ID mapping entries in table for given original msg ID
							mapMsgIdCursor = NgnAppInfo
									.getContext()
									.getContentResolver()
									.query(SmartChatContract.MsgIdMappingContract.uri,
											null,
											mGroupByClause,
											new String[] { "" + parentMsgId }, null);
							// A null cursor leaves the count at -1, which takes the else branch
							// and stops work on this parent.
							if(mapMsgIdCursor != null) {
								mapTableGrpSize = mapMsgIdCursor.getCount();
								DebugLog.logDebug("SmartChat:NgnMessagingService", "mapMsgIdCursor is not null mapTableGrpSize: " + mapTableGrpSize);
							}

							// The increment counts the parent message, which has no mapping row of
							// its own.
							if(mapTableGrpSize != -1 && ++mapTableGrpSize != tempGrpSize){
								DebugLog.logDebug("SmartChat:NgnMessagingService", "INSERT INTO SmsMessageIdMapping Table mappedMsgId.mMsgId: " + mappedMsgId.messageId);
								ContentValues contentValues = new ContentValues();
								contentValues.put("msg_id", parentMsgId);
								contentValues.put("map_messageid",mappedMsgId.messageId);
								contentValues.put("_contactnumber",mappedMsgId.address);
								contentValues.put("_state", mappedMsgId.state);
								Uri mappedsmsId = NgnAppInfo.getContext()
										.getContentResolver()
										.insert(SmartChatContract.MsgIdMappingContract.uri, contentValues);
								// The new row id is only logged. A null uri from insert throws
								// here, and the catch logs it and moves on to the next entry.
								int mappedId = Integer.parseInt(mappedsmsId.getLastPathSegment());
								DebugLog.logDebug("SmartChat:NgnMessagingService", "mappedsmsId value: " + mappedId);
							}else{
								DebugLog.logDebug("SmartChat:NgnMessagingService", "Mapped Group Messages already exists in SmsMessageIdMapping table.Skip the entry");
								break;
							}
						} catch (Exception e) {
							DebugLog.logError("SmartChat:NgnMessagingService", e.toString());
						}finally {
							// Closed and nulled after each entry, because the same variable is
							// reused for every query.
							if(mapMsgIdCursor != null){
								mapMsgIdCursor.close();
								mapMsgIdCursor = null;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds to collectedMembers each number of newmemberList that oldmemberList lacks, using
	 * NgnPhoneNumber's equals and hashCode. It does nothing when either list is null, and it never
	 * removes entries already in collectedMembers.
	 */
	private static void collectNewMembers(LinkedHashSet<NgnPhoneNumber> newmemberList,
            LinkedHashSet<NgnPhoneNumber> oldmemberList,
            HashSet<NgnPhoneNumber> collectedMembers) {
        if (newmemberList == null || oldmemberList == null)
            return;

        for (NgnPhoneNumber number : newmemberList) {
        	if(!oldmemberList.contains(number)){
        		DebugLog.logDebug("SmartChat:NgnMessagingService", "resourceListnumber to be added: " + number.getNumber());
				collectedMembers.add(number);
			}
        }
    }
	/**
	 * Static sets shared by every instance and refreshed by setThreadIdForGroupSms at the start of
	 * each SMS load.
	 */
	private static HashSet<Integer> multiRecipientThreadIds = null;
	private static HashSet<Integer> groupThreadIds = null;
	/**
	 * One member copy of a group send, as written to the mapping table: the copy's SMS id, its
	 * address, its status (stored as _state) and its thread. It is an inner class, so it is
	 * created from instance code such as loadNewSms.
	 */
	public final class GroupSmsEntry {
		public int messageId;
		public String address;
		public int state;
		public int threadId;
	}

	
	/**
	 * Replaced with a new list for every group set, because the previous list may already be
	 * stored as a value in onMapMsgIdList.
	 */
	private static ArrayList<GroupSmsEntry> pendingGroupEntries = null;
	
	/**
	 * Reads every SMS row of the store and gives group ids to messages of group threads, creating
	 * a group or adding new members as needed. It deletes self-test SMS, counts new messages for
	 * analytics, and then collapses each group send into its first message plus mapping rows for
	 * the other copies. The list it returns holds non-group messages and the first message of each
	 * group set, and none of the other copies.
	 */
	private ArrayList<NgnEventSMS> loadNewSms() {

		DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter loadNewSms");
		ArrayList<NgnEventSMS> mgroupSMS = new ArrayList<NgnEventSMS>();
		HashMap<Integer, LinkedHashSet<NgnPhoneNumber>> sortedGroupthreadIdMapList = new HashMap<Integer, LinkedHashSet<NgnPhoneNumber>>();

		setThreadIdForGroupSms();

		// Declared outside the loop, and set again before each use at 515 for messages of group
		// threads.
		int groupId = -1;

		final ArrayList<NgnEventSMS> smsEventsList = new ArrayList<NgnEventSMS>();
		Cursor messagingAppCursor = null;
		NgnEventSMS eventSms = null;
		int newSmsCount = 0;
		// smsTimeStamp is the latest message time already counted. newSmsTime starts at the later
		// of midnight and that time and only moves forward.
		long smsTimeStamp = AnalyticsLogger.getLatestSmsDatetime2();
		long newSmsTime = AnalyticsManager.getMidnightCalendar().getTimeInMillis();
		try
		{
			// Getting SMS messaging app Cursor
			messagingAppCursor = NgnAppInfo.getContext().getContentResolver()
					.query(Uri.parse("content://sms/"), 
				        	null, 
				        	null, 
				        	null, 
				        	null);
			
			newSmsTime = Math.max(newSmsTime, smsTimeStamp);
			
			boolean multiSim = AppUtils.isMultiSim();

			// If Cursor is not null, iterate through sms messages
			if (messagingAppCursor != null
					&& messagingAppCursor.getCount() > 0) {
				
				while (messagingAppCursor.moveToNext())				
				{
					
					eventSms = ThreadResolver.parseSms(messagingAppCursor, multiSim);
					if (eventSms != null) {
						// The thread is matched against groupThreadIds for every message. The
						// participant and group lookups below therefore run once per message of a
						// group thread, not once per thread.
						if (NgnMessagingService.groupThreadIds != null && NgnMessagingService.groupThreadIds.size() > 0) {
							DebugLog.logDebug("SmartChat:NgnMessagingService", "threadId exists for Group SMS threadIdgroupSms.size(): " + groupThreadIds.size());

							for (Iterator<Integer> iterator = NgnMessagingService.groupThreadIds
									.iterator(); iterator
									.hasNext();) {
								Integer thId = (Integer) iterator.next();

								// check for Parent Group SMS
								if (thId.equals(eventSms.threadId)) {
									DebugLog.logDebug("SmartChat:NgnMessagingService", "final threadId for Group SMS: " + thId);
									// Group SMS
									LinkedHashSet<NgnPhoneNumber> phoneNumberList = ThreadResolver.getThreadParticipants(thId, NgnAppInfo.getContext());

									int existingGroupId = ProviderUtil.getGroupIdByThreadId(NgnAppInfo.getContext(), thId);
									DebugLog.logDebug("SmartChat:NgnMessagingService", "existingGroupId for Group SMS: " + existingGroupId);
									if (phoneNumberList != null) {
										// Check if Group exists for Thread Id
										// get the list of participants in
										// group by groupId. Check if the
										// number exists in the list
										// else add in group resource
										// Donot add Group if group alreay
										// exists

										if (existingGroupId > 0 && phoneNumberList != null) {
											DebugLog.logDebug("SmartChat:NgnMessagingService", "Group exist for Thread Id.");
											groupId = existingGroupId;
											
											HashSet<NgnPhoneNumber> newMemberList = new HashSet<NgnPhoneNumber>();
											LinkedHashSet<NgnPhoneNumber> savedGroupList = Engine.initMediaStack().getDataService().getNumbers(groupId);

											if (savedGroupList != null) {
												DebugLog.logDebug("SmartChat:NgnMessagingService", "savedGroupMembersList.size(): "	+ savedGroupList.size());

												collectNewMembers(phoneNumberList, savedGroupList, newMemberList);

												if(newMemberList.size() > 0){
													DebugLog.logDebug("SmartChat:NgnMessagingService", "newMemberList.size(): "	+ newMemberList.size());

													Engine.initMediaStack().getCallLogService().processNumbers(newMemberList, groupId);

													ContactEntry mContactEntry = new ContactEntry();
													mContactEntry.starred = true;
													
													TreeMap<NgnPhoneNumber, Integer> contactNumbers = new TreeMap<NgnPhoneNumber, Integer>();
													for (NgnPhoneNumber number : phoneNumberList) {
														contactNumbers.put(number, 1);
													}
													mContactEntry.numbers = contactNumbers;
													mContactEntry.lastSeen = thId;
													mContactEntry.unreadCount = groupId;
													Engine.initMediaStack().getDataService().removeItem(mContactEntry);
												}
											}
										} else {
											DebugLog.logDebug("SmartChat:NgnMessagingService", "Group does not exist for Thread Id. Create a new Group");
											// Group Does not Exist Create
											// Group and add to Group resource
											// and save to message table
											groupId = ProviderUtil.createGroupForThread(thId, phoneNumberList);
											
										}
										eventSms.groupId = groupId;
										// Only a positive group id marks the message as a group
										// message. sortedGroupthreadIdMapList keeps the last
										// participant set per group.
										if (eventSms.groupId > 0) {
											eventSms.isGroup = 1;
											sortedGroupthreadIdMapList.put(eventSms.groupId, phoneNumberList);
										}
									}
								}
								
							}
						}

						// An SMS whose body equals SmsSender.selfSmsText, ignoring case, is
						// deleted from the store and skipped, so it is neither counted nor
						// returned.
						if(eventSms.body!=null && eventSms.body.equalsIgnoreCase(SmsSender.selfSmsText)){
							DebugLog.logInfo("SmartChat:NgnMessagingService","Self SMS for CS procedure received delete it from native DB");
							int nRowsDel = NgnAppInfo.getContext().getContentResolver().delete(Uri.parse("content://sms/"+eventSms.messageId),null,null);
							DebugLog.logDebug("SmartChat:NgnMessagingService","nRowsDel : "+nRowsDel);
							continue;
						}
						
						// Counts type 1 messages newer than the stored time. Example: with a
						// stored time of 1000 and type 1 messages at 900, 1200 and 1500, the count
						// is 2 and newSmsTime becomes 1500 unless midnight is later.
						if (1 == eventSms.type && eventSms.date > smsTimeStamp) {
							newSmsCount++;
							newSmsTime = Math.max(newSmsTime, eventSms.date);
						}

						// Group messages wait in mgroupSMS for the collapse below; all others are
						// returned as they are.
						if (eventSms.groupId > 0) {
							DebugLog.logDebug("SmartChat:NgnMessagingService", " Added in mgroupSMS mNgnEventSMS.messageId: " + eventSms.messageId);
							mgroupSMS.add(eventSms);
						}
						else {
							smsEventsList.add(eventSms);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logError("SmartChat:NgnMessagingService",e.toString());
		}
		finally
		{
			if (messagingAppCursor != null)
			{
				messagingAppCursor.close();
                // Logged in finally, so a failure mid-scan still reports the counts gathered up to
                // that row. Nothing is logged when the query returned null.
                AnalyticsLogger.logAllMoSms2(newSmsCount, newSmsTime);
			}
		}
		
		DebugLog.logDebug("SmartChat:NgnMessagingService", "smsEventsList.size(): " + smsEventsList.size());

		// Add for Group SMS
		Collections.sort(mgroupSMS, new  SmsTimestampComparator(this));

		HashMap<Integer,ArrayList<GroupSmsEntry>> onMapMsgIdList = new HashMap<Integer,ArrayList<GroupSmsEntry>>();
		// countMap: messages handled in the current set, smsInSetCount: messages seen since the set started
		int countMap = 0, smsInSetCount = -1;
		int msgId = -1;
		// Walks runs of groupSize messages. Example: group size 3 and messages A to F in one
		// thread. At i=0, A is returned and B and C are mapped under A, which makes countMap 3. At
		// i=1 and i=2, smsInSetCount 1 and 2 are below 3, so both are skipped. At i=3 the counts
		// meet and reset, and D is returned with E and F mapped. A final run shorter than
		// groupSize returns its first message and records no mapping for the rest.
		for (int i = 0; i <= mgroupSMS.size() - 1; i++) {
			NgnEventSMS mGroupSms = mgroupSMS.get(i);
			smsInSetCount++;
			if(countMap == smsInSetCount){
				//Initialise for new Group Sms Set
				DebugLog.logDebug("SmartChat:NgnMessagingService", "Initialise for new Groups Sms Set");
				countMap = 0;
				smsInSetCount = 0;
			}else if(countMap > smsInSetCount){
				DebugLog.logDebug("SmartChat:NgnMessagingService", "Set of Group Sms already handled. Skip the loop");
				continue;
			}
			int thId = mGroupSms.threadId;
			
			LinkedHashSet<NgnPhoneNumber> mGroupNumberList = ThreadResolver.getThreadParticipants(thId, NgnAppInfo.getContext());
			int groupSize = mGroupNumberList.size();
			DebugLog.logDebug("SmartChat:NgnMessagingService", "GroupSize: " + groupSize);

			// A thread without participants is skipped; that message is neither returned nor
			// mapped.
			if(groupSize <=0) {
				DebugLog.logDebug("SmartChat:NgnMessagingService", "Condition Inside GroupSize <=0. Skip the entry");
				continue;
			}
			pendingGroupEntries = new ArrayList<GroupSmsEntry>();
			for (int j = i; j <= mgroupSMS.size() - 1; j++) {
				NgnEventSMS mappedMsgId;
				
				NgnEventSMS mGroupSmsAll = mgroupSMS.get(j);
				// The first message of a set is the one returned, and its id becomes the parent
				// key for the copies that follow.
				if(countMap == 0){
					mappedMsgId = mGroupSmsAll;
					smsEventsList.add(mappedMsgId);
					msgId = mappedMsgId.messageId;
					DebugLog.logDebug("SmartChat:NgnMessagingService", "Inside countGroupSms == 0, Add for first entry in smsListCopy. msgId: " + msgId);
					countMap++;
				}else if(countMap < groupSize) {
					GroupSmsEntry mgroupSmsId = new GroupSmsEntry();
					mgroupSmsId.messageId = mGroupSmsAll.messageId;
					mgroupSmsId.address = mGroupSmsAll.address;
					mgroupSmsId.state = mGroupSmsAll.status;
					mgroupSmsId.threadId = mGroupSmsAll.threadId;

					pendingGroupEntries.add(mgroupSmsId);
					DebugLog.logDebug("SmartChat:NgnMessagingService", "Inside countMap < GroupSize msgId: " + mGroupSmsAll.messageId);
					
					countMap++;
					// The set goes into the mapping map only once groupSize entries are taken,
					// which is groupSize - 1 copies.
					if(countMap == groupSize){
						DebugLog.logDebug("SmartChat:NgnMessagingService", "Adding into messageIdMapList");
						onMapMsgIdList.put(msgId, pendingGroupEntries);
					}
				}else if(countMap == groupSize){
					DebugLog.logDebug("SmartChat:NgnMessagingService", "Inside countGroupSms == GroupSize");
					break;
				}
			}
		}
		
		// Here Insert would happen into SmsMessageIdMapping Table 
		insertIntoSmsMessageIdMappingTable(onMapMsgIdList);

		DebugLog.logDebug("SmartChat:NgnMessagingService", "final smsEventsList.size(): " + smsEventsList.size());
		DebugLog.logInfo("SmartChat:NgnMessagingService", "Exit loadNewSms");

		return smsEventsList;
	}

	/*===============Sms Messaging Endss here=======================*/
	
	/*===============Mms Messaging Start here=======================*/

	final class MmsChangeHandler extends Handler {

		/**
		 * Reads mmsLooper at construction time, so start assigns it before creating this
		 * handler.
		 */
		public MmsChangeHandler() {
			super(mmsLooper);
		}

		@Override
		public final void handleMessage(Message msg) {
			DebugLog.logInfo("SmartChat:NgnMessagingService", "LoadMmsChangeHandler : handleMessage");
			// The flags are written on the MMS handler thread; loadMmsChange itself runs under
			// this object's monitor.
			mmsUpdating = true;
			loadMmsChange();
			mmsUpdating = false;
			// Cleared because any queued follow-up is the message now being handled.
			mmsUpdatePending = false;
			// Unlike the SMS handler, a change that arrived during a load is answered with a
			// follow-up delayed by handlerDelayMs. mmsUpdatePending stays true while that message
			// is queued, so stop can remove it.
			if (mmsChangePending) {
				DebugLog.logDebug("SmartChat:NgnMessagingService",
						"Received MMS update while update was in progress");
				mmsChangePending = false;
				mmsHandler.sendEmptyMessageDelayed(mmsMessageWhat, handlerDelayMs);
				mmsUpdatePending = true;
			}
		}
	}
	
	/**
	 * Same steps as loadSmsChange for MMS, keyed by PDU id with an inner map per number. There is
	 * no path handling; a lock change and a status change both count as updates. getMmsInformation
	 * runs before the null check, so its group creation and analytics happen even when this
	 * returns false.
	 */
	public final synchronized boolean loadMmsChange(){
		DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter loadMmsChange");
		busy = true;

		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeAdded = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeUpdated = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>mMmsToBeDeleted = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
		HashMap<Integer, NgnEventMms> mMmsToBeUpdatedRead = new HashMap<Integer, NgnEventMms>();
		HashSet<NgnPhoneNumber> mMmsNumberToBeDeleted = new HashSet<NgnPhoneNumber>();

		DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter loadNewMms");
		ArrayList<NgnEventMms> newMmsList = getMmsInformation(NgnAppInfo.getContext());
		ContactObservable<NgnEventMms> mmsObservable = this.mmsObservable;

		if (mmsObservable == null) {
			DebugLog.logInfo("SmartChat:NgnMessagingService", "Falied to load MMS Change");
			return false;
		}

		synchronized (mmsObservable) {
			// Keyed by pduId, so two old entries with one PDU id collapse to the later one.
			HashMap<Integer, NgnEventMms> existingPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
			for(NgnEventMms mOldNgnEventMms : mmsObservable.getList()){
				DebugLog.logDebug("SmartChat:NgnMessagingService", "existing mNgnEventMms.pduId : " + mOldNgnEventMms.pduId);
				DebugLog.logDebug("SmartChat:NgnMessagingService", "existing mNgnEventMms.groupId : " + mOldNgnEventMms.groupId);
				existingPduIdMMSEventMap.put(mOldNgnEventMms.pduId, mOldNgnEventMms);
			}

			DebugLog.logInfo("SmartChat:NgnMessagingService", "existing PduIdMMSEventMap.size : " + existingPduIdMMSEventMap.size());
			// Every old PDU starts as a deletion candidate. Each inner map holds the single number
			// of that PDU.
			for(Map.Entry<Integer, NgnEventMms> existingPduIdNgnEventMms : existingPduIdMMSEventMap.entrySet()){
				HashMap<NgnPhoneNumber, NgnEventMms> innerMMSEventMapToBeDeleted = mMmsToBeDeleted.get(existingPduIdNgnEventMms.getValue().pduId);
				if(innerMMSEventMapToBeDeleted == null){
					innerMMSEventMapToBeDeleted = new HashMap<NgnPhoneNumber, NgnEventMms>();
				}
				innerMMSEventMapToBeDeleted.put(new NgnPhoneNumber(existingPduIdNgnEventMms.getValue().number),existingPduIdNgnEventMms.getValue());
				mMmsToBeDeleted.put(existingPduIdNgnEventMms.getValue().pduId,innerMMSEventMapToBeDeleted);
			}

			DebugLog.logDebug("SmartChat:NgnMessagingService", "mMmsToBeDeleted size before : " + mMmsToBeDeleted.size());

			HashMap<Integer, NgnEventMms> newPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
			for(NgnEventMms mNewNgnEventMms : newMmsList){
				DebugLog.logDebug("SmartChat:NgnMessagingService", "new mNgnEventMms.pduId : " + mNewNgnEventMms.pduId);
				DebugLog.logDebug("SmartChat:NgnMessagingService", "new mNgnEventMms.groupId : " + mNewNgnEventMms.groupId);
				newPduIdMMSEventMap.put(mNewNgnEventMms.pduId, mNewNgnEventMms);
			}

			DebugLog.logInfo("SmartChat:NgnMessagingService", "newPduIdMMSEventMap.size : " + newPduIdMMSEventMap.size());
			for(Map.Entry<Integer, NgnEventMms> newPduIdNgnEventMms : newPduIdMMSEventMap.entrySet()){
				boolean notavailable = true;
				for(Map.Entry<Integer, NgnEventMms> existingPduIdNgnEventMms : existingPduIdMMSEventMap.entrySet()){
					DebugLog.logDebug("SmartChat:NgnMessagingService", "newPduIdNgnEventMms.getValue().pduId : " + newPduIdNgnEventMms.getValue().pduId
								+ " existingPduIdNgnEventMms.getValue().pduId : " + existingPduIdNgnEventMms.getValue().pduId);
					
					// On a match, the entry for the new number is removed from the deletion
					// candidates, and the PDU is re-queued only if other numbers remain. Example:
					// old pdu 5 with number A and new pdu 5 with number A leaves nothing to
					// delete. With new number B, A stays queued for deletion and B is not added.
					if(newPduIdNgnEventMms.getValue().pduId == existingPduIdNgnEventMms.getValue().pduId){
						notavailable = false;
						
						HashMap<NgnPhoneNumber, NgnEventMms> innerMMSEventMapToBeDeleted = mMmsToBeDeleted.remove(newPduIdNgnEventMms.getValue().pduId);
						if(innerMMSEventMapToBeDeleted != null){
							innerMMSEventMapToBeDeleted.remove(new NgnPhoneNumber(newPduIdNgnEventMms.getValue().number));
						}
						if(innerMMSEventMapToBeDeleted != null && innerMMSEventMapToBeDeleted.size() > 0){
							mMmsToBeDeleted.put(newPduIdNgnEventMms.getValue().pduId, innerMMSEventMapToBeDeleted);
						}
						
						if(existingPduIdNgnEventMms.getValue().locked != newPduIdNgnEventMms.getValue().locked || existingPduIdNgnEventMms.getValue().status != newPduIdNgnEventMms.getValue().status){
							HashMap<NgnPhoneNumber, NgnEventMms> innerMMSEventMapToBeUpdated = mMmsToBeUpdated.get(newPduIdNgnEventMms.getValue().pduId);
							if(innerMMSEventMapToBeUpdated == null){
								innerMMSEventMapToBeUpdated = new HashMap<NgnPhoneNumber, NgnEventMms>();
							}
							innerMMSEventMapToBeUpdated.put(new NgnPhoneNumber(newPduIdNgnEventMms.getValue().number),newPduIdNgnEventMms.getValue());
							mMmsToBeUpdated.put(newPduIdNgnEventMms.getValue().pduId,innerMMSEventMapToBeUpdated);
							DebugLog.logVerbose("SmartChat:NgnMessagingService", "Item has been locked/unlocked");
						}
						// Same read rule as SMS: a change is reported only while the old entry was
						// unread. getMmsInformation sets read to 1 for every message that is not
						// in the inbox.
						if(existingPduIdNgnEventMms.getValue().read != 1 && existingPduIdNgnEventMms.getValue().read != newPduIdNgnEventMms.getValue().read){
							mMmsToBeUpdatedRead.put(newPduIdNgnEventMms.getValue().pduId, newPduIdNgnEventMms.getValue());
						}
					}
				}
					
				if(notavailable){
					HashMap<NgnPhoneNumber, NgnEventMms> innerMMSEventMapToBeAdded = mMmsToBeAdded.get(newPduIdNgnEventMms.getValue().pduId);
					if(innerMMSEventMapToBeAdded == null){
						innerMMSEventMapToBeAdded = new HashMap<NgnPhoneNumber, NgnEventMms>();
					}
					innerMMSEventMapToBeAdded.put(new NgnPhoneNumber(newPduIdNgnEventMms.getValue().number),newPduIdNgnEventMms.getValue());
					mMmsToBeAdded.put(newPduIdNgnEventMms.getValue().pduId,innerMMSEventMapToBeAdded);
				}
			}

			// Collects the numbers of the PDUs queued for deletion; only the set's size is logged.
			Iterator<Integer> itr = mMmsToBeDeleted.keySet().iterator();
			while (itr.hasNext()) {
				HashMap<NgnPhoneNumber, NgnEventMms> ngnEventMms = mMmsToBeDeleted.get(itr.next());
				Iterator<NgnPhoneNumber> itrphoneNumber = ngnEventMms.keySet().iterator();
				while (itrphoneNumber.hasNext())
				{
					NgnPhoneNumber nextNumber = itrphoneNumber.next();
					DebugLog.logVerbose("SmartChat:NgnMessagingService", "phoneNumber from which MMS deleted : " + nextNumber.getNumber());
					mMmsNumberToBeDeleted.add(nextNumber);
				}
			}

			DebugLog.logDebug("SmartChat:NgnMessagingService", "mMmsToBeAdded size : " + mMmsToBeAdded.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mMmsToBeUpdated size : " + mMmsToBeUpdated.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mMmsNumberToBeDeleted size : " + mMmsNumberToBeDeleted.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mMmsToBeDeleted size : " + mMmsToBeDeleted.size());
			DebugLog.logDebug("SmartChat:NgnMessagingService", "mMmsToBeUpdatedRead size : " + mMmsToBeUpdatedRead.size());

			// The snapshot is replaced under the same lock. The call log updates below run after
			// the lock is released, in the order add, delete, update, read.
			mmsObservable.clear();
			mmsObservable.addAll(newMmsList);
		}
		NgnCallLogService callLogService = Engine.initMediaStack().getCallLogService();
		if (mMmsToBeAdded.size() > 0)
			callLogService.addMmsEvents(mMmsToBeAdded);
		if (mMmsToBeDeleted.size() > 0)
			callLogService.deleteMmsEvents(mMmsToBeDeleted);
		if (mMmsToBeUpdated.size() > 0)
			callLogService.updateMmsEvents(mMmsToBeUpdated);
		if (mMmsToBeUpdatedRead.size() > 0)
			callLogService.updateMmsReadStatus(mMmsToBeUpdatedRead);

		return true;
	}
	
	private static ArrayList<NgnEventMms> getMmsInformation(Context ctx){
		DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter getMmsInformation");
		ArrayList<NgnEventMms> eventMmsList = new ArrayList<NgnEventMms>();
		NgnEventMms eventMms = null;
		Cursor cursor = null;
		Cursor cursor2 = null;
		ContentResolver contentResolver = ctx.getContentResolver();
		Uri uri = Uri.parse("content://mms/");
		int newMmsCount = 0;
		// Analytics window for outgoing MMS, kept the same way as the SMS count in loadNewSms.
		long mmsTimeStamp = AnalyticsLogger.getLatestMmsDatetime2();
		long newMmsTime = AnalyticsManager.getMidnightCalendar().getTimeInMillis();
		Uri thisUri;
		Uri pendingUri = Uri.parse("content://mms-sms/pending");
		// set for an inbox MMS that is neither a notification (130) nor a retrieved message (132)
		boolean ignoreMms = false;
		
		// Passed to getMmsParticipants with every row.
		String selfNumber = NgnAppInfo.appName;
		DebugLog.logInfo("SmartChat:NgnMessagingService", "selfNumber : " + selfNumber);

		try {
			cursor = contentResolver.query(uri, null, null, null, null);
			newMmsTime =  Math.max(newMmsTime, mmsTimeStamp);
			
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					eventMms = new NgnEventMms();
					ignoreMms = false;

					int mmsId = -1;
					String ctLocation = null;
					int sMmsType = -1, msgBox = -1, mmsSize = -1;
					long expiryTime = -1;
                    sMmsType = cursor.getInt(cursor.getColumnIndex("m_type"));
                    if (AppUtils.isAllMmsTypesEnabled() || 128 == sMmsType || 132 == sMmsType) {
                        mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                        DebugLog.logDebug("SmartChat:NgnMessagingService", "message id: " + mmsId);
                        ctLocation = cursor.getString(cursor.getColumnIndex("ct_l"));
                        eventMms.pduId = mmsId;
                        eventMms.locked = cursor
                                .getInt(cursor
                                        .getColumnIndex("locked"));
                        DebugLog
                                .logVerbose("SmartChat:NgnMessagingService",
                                        "locked :  " + eventMms.locked);
                        // The MMS store keeps dates in seconds, so they are scaled to
                        // milliseconds.
                        eventMms.timestamp = eventMms.date = cursor
                                .getLong(cursor
                                        .getColumnIndex("date")) * 1000L;
                        eventMms.subject = cursor.getString(cursor
                                .getColumnIndex("sub"));
						mmsSize = cursor.getInt(cursor
								.getColumnIndex("m_size"));
						expiryTime = cursor.getLong(cursor
								.getColumnIndex("exp"));
						msgBox = Integer
								.parseInt(cursor.getString(cursor
										.getColumnIndex("msg_box")));
						DebugLog.logInfo("SmartChat:NgnMessagingService", "messageBox :  " + msgBox);
                        // Maps the box to direction and status: inbox gives mmsType 2 and status
                        // 7, sent gives 1 and 1, outbox gives 1 and 3 (or 2 after a pending
                        // error), and failed gives 1 and 2. Any other box leaves both fields as
                        // the new object had them.
                        switch (msgBox)
                        {
                            case 1: // inbox
                                eventMms.mmsType = 2;

                                eventMms.size = mmsSize;
                                eventMms.expiryTime = expiryTime * 1000L;
                                eventMms.status = 7;
                                eventMms.contentUrl = ctLocation;
                                DebugLog.logInfo("SmartChat:NgnMessagingService", "size :  " +  eventMms.size + " expTime :" + eventMms.expiryTime+ " eventMms.contentUrl :" + ctLocation);
                                if(132 != sMmsType && 130 != sMmsType){
                                    ignoreMms = true;
                                }
                                break;

                            case 2: // sent
                                eventMms.mmsType = 1;

                                eventMms.status = 1;

                                break;

                            case 4: // outbox
                                eventMms.status = 3;
                                eventMms.mmsType = 1;

                                // Outbox rows look up their pending-queue entry; an err_type of 10
                                // or more gives the status that failed rows get.
                                String sql = "msg_id=" + mmsId;
                                Cursor objCursor = null;

                                try
                                {
                                    objCursor = contentResolver.query(pendingUri, null, sql, null,
                                            null);
                                    if (objCursor != null && objCursor.getCount() > 0)
                                    {
                                        objCursor.moveToNext();
                                        int err_type = objCursor.getInt(objCursor
                                                .getColumnIndex("err_type"));
                                        DebugLog.logInfo("SmartChat:NgnMessagingService",
                                                "err_type : " + err_type);
                                        if (err_type >= 10)
                                        {
                                            eventMms.status = 2;
                                        }

                                    }
                                }
                                catch (Exception e)
                                {
                                    DebugLog.logError("SmartChat:NgnMessagingService",
                                            e.toString());
                                }
                                finally
                                {
                                    if (objCursor != null)
                                        objCursor.close();
                                }
                                break;

                            case 5: // failed
                                eventMms.mmsType = 1;
                                eventMms.status = 2;
                                break;
                        }


                        // Outgoing MMS newer than the stored time are counted for analytics, just
                        // as incoming-type SMS are in loadNewSms.
                        if (1 == eventMms.mmsType && eventMms.date > mmsTimeStamp) {
                            newMmsCount++;
                            newMmsTime = Math.max(newMmsTime, eventMms.date);
                        }
                        LinkedHashSet<NgnPhoneNumber> mParticipents = null;
                        mParticipents = ThreadResolver.getMmsParticipants(
                                mmsId,
                                ctx, eventMms.mmsType,selfNumber);

                        // Rows with no participants are not added to the list, even though the
                        // analytics count above already included them.
                        if (mParticipents.size() > 0) {
                            int tempGrpId = -1;
                            int threadId = cursor.getInt(cursor
                                    .getColumnIndex("thread_id"));
                            DebugLog.logInfo("SmartChat:NgnMessagingService", "threadId :  " + threadId);
                            eventMms.threadId = threadId;

                            // More than one participant makes a group message. An existing group
                            // for the thread is used first, then countNumbers; only when both give
                            // 0 or less is a new group created for the thread.
                            if (mParticipents.size() > 1) {
                                DebugLog.logInfo("SmartChat:NgnMessagingService", "Group MMS");

                                eventMms.isGroup = 1;

                                tempGrpId = ProviderUtil.getGroupIdByThreadId(ctx, threadId);

                                if (tempGrpId <= 0) {
                                    tempGrpId = Engine.initMediaStack().getCallLogService()
                                            .countNumbers(ctx, mParticipents);
                                }

                                DebugLog.logInfo("SmartChat:NgnMessagingService", "existingGroupId : "
                                        + tempGrpId);
                                if (tempGrpId <= 0 && mParticipents != null) {
                                    DebugLog.logInfo("SmartChat:NgnMessagingService", "Group does not exist for Thread Id. Create a new Group");

                                    eventMms.groupId = ProviderUtil.createGroupForThread(eventMms.threadId, mParticipents);

                                } else
                                    eventMms.groupId = tempGrpId;

                                // The first participant stands as the message's number, both for
                                // group and for single MMS.
                                eventMms.number = mParticipents.iterator().next()
                                        .getNumber();
                            } else {
                                // Non Group MMS
                                eventMms.number = mParticipents.iterator().next()
                                        .getNumber();
                                eventMms.isGroup = 0;
                                eventMms.groupId = -1;
                            }

                            DebugLog.logInfo("SmartChat:NgnMessagingService",
                                    "eventMms.number : " + eventMms.number);
                            DebugLog.logInfo("SmartChat:NgnMessagingService",
                                    "eventMms.status :  " + eventMms.status);
                            DebugLog.logInfo("SmartChat:NgnMessagingService",
                                    "eventMms.mmsType :  " + eventMms.mmsType);

                            // Outgoing messages get their status refined by getMmsStatus and are
                            // treated as read. Only inbox rows take the read column, so only they
                            // can produce read updates in loadMmsChange.
                            if (eventMms.mmsType != 2) {
                                eventMms.status = ThreadResolver
                                        .getMmsStatus(eventMms.status, mmsId);
                                eventMms.read = 1;

                            } else {
                                eventMms.read = cursor.getInt(cursor
                                        .getColumnIndex("read"));
                                DebugLog.logVerbose(
                                        "SmartChat:NgnMessagingService",
                                        "eventMms.read :  " + eventMms.read);
                            }

                            // Walks the message's parts. A later attachment part replaces an
                            // earlier one, so the last attachment wins. Text parts are joined with
                            // newlines; for example, "Hi" and "there" give "Hi\nthere". An image
                            // is kept only when its model has a uri.
                            String selectionPart = "mid =" + mmsId;
                            StringBuffer buf = new StringBuffer();

                            thisUri = Uri.parse("content://mms/part");
                            try {
                                cursor2 = contentResolver.query(thisUri, null,
                                        selectionPart, null, null);
                                if (cursor2 != null && cursor2.getCount() > 0 && cursor2.moveToFirst()) {
                                    do
                                    {
                                        String partId = cursor2.getString(cursor2
                                                .getColumnIndex("_id"));
                                        String contentType = cursor2.getString(cursor2
                                                .getColumnIndex("ct"));
                                        DebugLog.logDebug("SmartChat:NgnMessagingService", "contentType : "
                                                + contentType);
                                        AttachmentInfo mAttachmentInfo = null;
                                        switch (AttachmentInfo
                                                .getAttachmentType(contentType))
                                        {
                                            case 1: // image
                                                ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(
                                                        partId);
                                                DebugLog
                                                        .logDebug(
                                                                "SmartChat:NgnMessagingService",
                                                                "imageAttachmentModel.getUri(): "
                                                                        + imageAttachmentModel
                                                                        .getUri());

                                                if(imageAttachmentModel.getUri() != null)
                                                {
                                                    mAttachmentInfo = new AttachmentInfo();
                                                    mAttachmentInfo.partId = contentType;
                                                    imageAttachmentModel.setContentType(contentType);
                                                    mAttachmentInfo.attachmentModel = imageAttachmentModel;
                                                    eventMms.attachment = mAttachmentInfo;
                                                }

                                                break;

                                            case 2: // video
                                                VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(
                                                        ctx, partId, contentType);
                                                mAttachmentInfo = new AttachmentInfo();
                                                mAttachmentInfo.partId = contentType;
                                                mAttachmentInfo.attachmentModel = videoAttachmentModel;
                                                eventMms.attachment = mAttachmentInfo;

                                                break;

                                            case 3: // audio
                                                AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(
                                                        ctx, partId, contentType);
                                                mAttachmentInfo = new AttachmentInfo();
                                                mAttachmentInfo.partId = contentType;
                                                mAttachmentInfo.attachmentModel = audioAttachmentModel;
                                                eventMms.attachment = mAttachmentInfo;

                                                break;

                                            case 4: // contact
                                                ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(
                                                        partId);
                                                mAttachmentInfo = new AttachmentInfo();
                                                mAttachmentInfo.partId = contentType;
                                                mAttachmentInfo.attachmentModel = contactAttachmentModel;
                                                eventMms.attachment = mAttachmentInfo;

                                                break;

                                            case 5: // skipped part
                                                break;

                                            case 7: // text
                                                TextAttachmentModel textAttachmentModel = new TextAttachmentModel(
                                                        ctx, partId);
                                                String tempRawBody = textAttachmentModel
                                                        .getText();
                                                if (tempRawBody != null) {
                                                    if (buf.length() > 0) {
                                                        buf.append("\n");
                                                    }

                                                    buf.append(tempRawBody);
                                                }
                                                break;

                                            default:
                                                DebugLog
                                                        .logVerbose(
                                                                "SmartChat:NgnMessagingService",
                                                                "Attachment type is unknown");
                                                break;
                                        }
                                    } while (cursor2.moveToNext());
                                }
                                // Body and text are both set even when no part matched, in which
                                // case they are the empty string.
                                eventMms.text = eventMms.body = buf.toString();

                            } catch (Exception e) {
                                DebugLog.logError(
                                        "SmartChat:NgnMessagingService",
                                        e.toString());
                            } finally {
                                // The part cursor is closed and nulled per message, because the
                                // variable is shared across rows.
                                if (cursor2 != null)
                                    cursor2.close();
                                cursor2 = null;
                            }

                            // Rows dropped here still took part in the analytics count and may
                            // already have created a group.
                            if (msgBox != 3 && !ignoreMms) {
                                eventMmsList.add(eventMms);

                            }
                            else {
                                DebugLog.logDebug("SmartChat:NgnMessagingService","Ignoring Error MT MMS with empty bubble");
                                ignoreMms = false;
                            }
                        }
                    }
				}
			}

		} catch (Exception e) {
			DebugLog.logError("SmartChat:NgnMessagingService", e.toString());
		} finally {
			if (cursor != null)
			{
				cursor.close();
                // Logged in finally, with the counts up to any failure; nothing is logged when the
                // MMS query returned null.
                AnalyticsLogger.logAllMoMms2(newMmsCount, newMmsTime);
			}
		}

		DebugLog.logInfo("SmartChat:NgnMessagingService", "Exit getMmsInformation");
		return eventMmsList;
	}
	
	/*===============Mms Messaging Ends here=======================*/
	
	@Override
	public final boolean start() {
		// Starts the service. Creates the observables if they are absent. Starts one HandlerThread
		// each for SMS and MMS loads and, unless already present, the threads that register the
		// content observers. Each call starts fresh handler threads; previous loopers are quit
		// only by stop.
		DebugLog.logInfo("SmartChat:NgnMessagingService", "starting...");
		// The conversation and group cache the loads below fill (group titles read its groups).
		Engine.initMediaStack().getConfigService().start();
		if (smsObservable == null) {
			DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter getObservableSms");
			smsObservable = new ContactObservable<NgnEventSMS>(true);
		}
		
		// handler threads run with background priority (10)
		HandlerThread smsChangeHandlerThread = new HandlerThread("SmartChat:NgnMessagingServiceSMS", 10);
		// HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
		// looper is never null when the handler is built.
		smsChangeHandlerThread.start();
		smsLooper = smsChangeHandlerThread.getLooper();
		final Looper objLooper = smsLooper;
		smsHandler = new SmsChangeHandler();
		
		HandlerThread mmsChangeHandlerThread = new HandlerThread("SmartChat:NgnMessagingServiceMMS",
	                10);
		mmsChangeHandlerThread.start();
		mmsLooper = mmsChangeHandlerThread.getLooper();
		final Looper objMmsLooper = mmsLooper;
		mmsHandler = new MmsChangeHandler();
		
		// A new looper task starts only while neither the observer nor its looper exists. After
		// stop has nulled both, the next start launches a fresh one.
		if(smsObserver == null && smsObserverLooper == null) {
			MessagingLooperTask messagingLooperTask = new MessagingLooperTask(this);
			new Thread(messagingLooperTask).start();
		}
		if (mmsObservable == null) {
			DebugLog.logInfo("SmartChat:NgnMessagingService", "Enter getObservableMms");
			mmsObservable = new ContactObservable<NgnEventMms>(true);
		}
		if(mmsObserver == null && mmsObserverLooper == null) {
			MmsLooperTask mmsLooperTask = new MmsLooperTask(this);
			new Thread(mmsLooperTask).start();
		}
		// The content observers hand changes on only while the service runs.
		running = true;
		started = true;
		return true;
	}
	
	@Override
	public final boolean stop() {
		DebugLog.logInfo("SmartChat:NgnMessagingService", "stopping...");
		
		try
		{
			// Observers are unregistered before their loopers quit. Each field is nulled so a
			// later start launches new tasks.
			if(smsObserver !=null) {
				NgnAppInfo.getContext().getContentResolver().unregisterContentObserver(smsObserver);
				smsObserver = null;
			}
			
			if(smsObserverLooper != null) {
				smsObserverLooper.quit();
				smsObserverLooper = null;
			}

			if(mmsObserver !=null) {
				NgnAppInfo.getContext().getContentResolver().unregisterContentObserver(mmsObserver);
				mmsObserver = null;
			}
			if(mmsObserverLooper != null) {
				mmsObserverLooper.quit();
				mmsObserverLooper = null;
			}

		}
		catch (Exception e)
		{
			DebugLog.logError("SmartChat:NgnMessagingService", "Exception : " + e.toString());
		}
		
		busy = false;
		running = false;
		started = false;
		// With the observables null, any load that runs later returns false without diffing or
		// reporting.
		smsObservable = null;
		mmsObservable = null;
		smsUpdating = false;
		mmsUpdating = false;
		
		// Removes a queued delayed MMS reload while mmsHandler is still set. Looper.quit below
		// also drops any messages still queued on both handler threads.
		if (mmsUpdatePending) {
			mmsHandler.removeMessages(mmsMessageWhat);
			mmsUpdatePending = false;
		}
		
		smsHandler = null;
		mmsHandler = null;
		
		if (smsLooper != null) {
			smsLooper.quit();
			smsLooper = null;
		}
		
		if (mmsLooper != null) {
			mmsLooper.quit();
			mmsLooper = null;
		}
		
		smsUpdatePending = false;
		mmsChangePending = false;
		return true;
		
	}

	/**
	 * The unread messages of all conversations, as the message notification counts them.
	 */
	public final int getTotalMessageCount() {
		// Sums the per-conversation counts, so each call queries both stores again.
		int total = 0;
		for (UnreadMessageInfo info : getUnreadMessages()) {
			total += info.unreadCount;
		}
		return total;
	}

	/**
	 * Runs the full unread query just to test for an empty result.
	 */
	public final boolean hasUnreadMessages() {
		return !getUnreadMessages().isEmpty();
	}

	/**
	 * One entry per conversation with unread received SMS or MMS in the system store, SMS first,
	 * each newest first, with the number and text of its newest unread message; a conversation
	 * with more than one other party is a group message with its group.
	 */
	public final ArrayList<UnreadMessageInfo> getUnreadMessages() {
		ArrayList<UnreadMessageInfo> list = new ArrayList<UnreadMessageInfo>();
		HashMap<Integer, UnreadMessageInfo> byThread = new HashMap<Integer, UnreadMessageInfo>();
		// Both calls share byThread, so a thread already listed from SMS only has its count raised
		// by its MMS. SMS entries come first in the list.
		addUnreadMessages(list, byThread, "content://sms/", new String[] { "thread_id", "body", "address" }, "type");
		// An MMS keeps no number of its own: its conversation's is taken.
		addUnreadMessages(list, byThread, "content://mms/", new String[] { "thread_id", "sub" }, "msg_box");
		return list;
	}

	private static void addUnreadMessages(ArrayList<UnreadMessageInfo> list, HashMap<Integer, UnreadMessageInfo> byThread,
			String uri, String[] columns, String box) {
		Context context = NgnAppInfo.getContext();
		// Only rows in box 1 that are unread, newest first. The first row seen for a thread
		// therefore sets its snippet and number. Column 0 is thread_id, column 1 is body or
		// subject, and column 2 (address) exists only in the SMS projection.
		Cursor cursor = context.getContentResolver().query(Uri.parse(uri), columns, box + " = ? AND read = ?",
				new String[] { "1", "0" }, "date DESC");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				UnreadMessageInfo info = byThread.get(cursor.getInt(0));
				if (info == null) {
					info = new UnreadMessageInfo();
					info.threadId = cursor.getInt(0);
					info.snippet = cursor.getString(1);
					LinkedHashSet<NgnPhoneNumber> members = ThreadResolver.getThreadParticipants(info.threadId, context);
					// Without an address column, the first participant's number is used, or null
					// when the thread has none. Example: thread 4 with two unread SMS and one
					// unread MMS gives one entry with count 3 and the newer SMS body as snippet.
					info.number = columns.length > 2 ? cursor.getString(2)
							: (members.isEmpty() ? null : members.iterator().next().getNumber());
					if (members.size() > 1) {
						info.isGroupMessage = 1;
						info.groupId = ProviderUtil.getGroupIdByThreadId(context, info.threadId);
					}
					byThread.put(info.threadId, info);
					list.add(info);
				}
				info.unreadCount++;
			}
		} finally {
			cursor.close();
		}
	}

	/** Whether the system store holds this conversation. */
	public final boolean threadExists(int threadId) {
		return countRows(Uri.parse("content://mms-sms/conversations?simple=true"), "_id = ?",
				new String[] { String.valueOf(threadId) }) > 0;
	}

	/** Whether the system store holds any conversation. */
	public final boolean threadExists() {
		return countRows(Uri.parse("content://mms-sms/conversations?simple=true"), null, null) > 0;
	}

	/**
	 * Row count of a query that reads only _id. A null cursor counts as 0.
	 */
	private static int countRows(Uri uri, String selection, String[] args) {
		Cursor cursor = NgnAppInfo.getContext().getContentResolver().query(uri, new String[] { "_id" }, selection,
				args, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** Marks every message read, in the system store and in the app's. */
	public final void markAllAsRead() {
		// Only rows still unread are updated, in the two system stores and three app stores.
		// Messages inserted after the call are not affected.
		ContentValues read = new ContentValues();
		read.put("read", 1);
		ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
		for (Uri uri : new Uri[] { Uri.parse("content://sms/"), Uri.parse("content://mms/"),
				SmartChatContract.SmsContract.uri, SmartChatContract.MmsContract.uri, SmartChatContract.ChatContract.uri }) {
			resolver.update(uri, read, "read = ?", new String[] { "0" });
		}
	}

	/** Records the Wi-Fi send status of an SMS of the system store (32 sending, 64 waiting). */
	public final void insertWifiEvent(int msgId, int status) {
		ContentValues values = new ContentValues();
		// Every row recorded here is marked non-group.
		values.put("is_group", 0);
		values.put("event_id", msgId);
		values.put("status", status);
		NgnAppInfo.getContext().getContentResolver().insert(SmartChatContract.WifiEventsContract.uri, values);
		// The next SMS load records this message as sent over Wi-Fi (path 2).
		if (NgnMessagingSession.sentSmsIds == null) {
			NgnMessagingSession.sentSmsIds = new HashSet<Integer>();
		}
		synchronized (NgnMessagingSession.sentSmsIds) {
			NgnMessagingSession.sentSmsIds.add(msgId);
		}
	}

	/** A new Wi-Fi send status, kept in the SMS row of the system store too. */
	public final void updateWifiEvent(int msgId, int status) {
		// The same status value goes into the provider's Wi-Fi row and into the status column of
		// the SMS row. getThreadMessages reads the latter, where 64 shows as failed.
		ContentValues values = new ContentValues();
		values.put("status", status);
		ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
		resolver.update(SmartChatContract.WifiEventsContract.uri, values, "event_id = ?",
				new String[] { String.valueOf(msgId) });
		resolver.update(Uri.parse("content://sms/"), values, "_id = ?", new String[] { String.valueOf(msgId) });
	}

	/**
	 * The SMS sent to each member of a group, under the id of the first one (the key): member
	 * number and send state (2 sending, 1 sent, 3 failed).
	 */
	public final void insertSmsMessageIdMappings(HashMap<Integer, ArrayList<SmsSender.MessageIdEntry>> mappings,
			int memberCount) {
		// memberCount is only logged. One row is inserted per entry with no check for existing
		// rows, unlike the count check in insertIntoSmsMessageIdMappingTable.
		DebugLog.logDebug("SmartChat:NgnMessagingService", "insertSmsMessageIdMappings members: " + memberCount);
		for (Map.Entry<Integer, ArrayList<SmsSender.MessageIdEntry>> mapping : mappings.entrySet()) {
			for (SmsSender.MessageIdEntry entry : mapping.getValue()) {
				ContentValues values = new ContentValues();
				values.put("msg_id", mapping.getKey());
				values.put("map_messageid", entry.msgId);
				values.put("_contactnumber", entry.number);
				values.put("_state", entry.status);
				NgnAppInfo.getContext().getContentResolver().insert(SmartChatContract.MsgIdMappingContract.uri, values);
			}
		}
	}

	/** The send state of one member's SMS of a group message. */
	public final void updateMsgState(int msgId, int state) {
		ContentValues values = new ContentValues();
		values.put("_state", state);
		// Updates every mapping row whose copy id is msgId.
		NgnAppInfo.getContext().getContentResolver().update(SmartChatContract.MsgIdMappingContract.uri, values,
				"map_messageid = ?", new String[] { String.valueOf(msgId) });
	}

	/**
	 * Contact names show in the conversation screens: the conversations take the contacts' names
	 * now, and the screens are asked to redraw.
	 */
	public final void onContactsUpdated() {
		Engine.initMediaStack().getConfigService().renameConversations();
		Intent intent = new Intent("com.selnevan.ello.ACTION_CACHE_UPDATE");
		intent.putExtra("refresh_required", true);
		NgnAppInfo.getContext().sendBroadcast(intent);
	}

	/**
	 * The messaging settings decide what is read from the system stores, so both are read again,
	 * and how contacts are named, so the conversations are named again and the list reloads.
	 */
	public final void onSettingsChanged() {
		// Both loads run synchronously on the caller's thread under this object's monitor. After
		// stop they return false, and renaming and the broadcast still happen.
		loadSmsChange();
		loadMmsChange();
		Engine.initMediaStack().getConfigService().renameConversations();
		NgnAppInfo.getContext().sendBroadcast(new Intent("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE"));
	}

	/** The conversations the cache service holds, newest first. */
	public final ArrayList<ContactItem> getRecentConversations() {
		ArrayList<ContactItem> conversations = Engine.initMediaStack().getConfigService().getConversations();
		// Sorts by lastContacted, largest first. Collections.sort is stable, so equal times keep
		// their incoming order.
		Collections.sort(conversations, new Comparator<ContactItem>() {
			@Override
			public int compare(ContactItem a, ContactItem b) {
				return Long.compare(b.lastContacted, a.lastContacted);
			}
		});
		return conversations;
	}

	/** The SMS and MMS of one conversation of the system store, oldest first. */
	public final ArrayList<ContactDetails> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {
		// Only threadId decides the result; contactId and number do not.
		return getThreadMessages(threadId);
	}

	public final ArrayList<ContactDetails> getGroupConversationDetail(ArrayList<NgnPhoneNumber> numbers, int threadId) {
		return getThreadMessages(threadId);
	}

	/**
	 * Rows read as the app's own store reads its events: row and system id, time, direction (1 out, 2 in),
	 * status, text, lock, number, and the event type (1 SMS, 3 MMS).
	 */
	/**
	 * The SIM slot (0 or 1) a stored message went through, as the SIM badge reads it: the store's SIM
	 * column holds the slot, or for sub_id the subscription, which is slot 1's or not.
	 */
	private static int simSlot(Cursor cursor) {
		// As SmsSender writes the column: only a dual-SIM phone has the SIM manager.
		if (!AppUtils.hasDualSim()) {
			// A single-SIM phone always reports slot 0.
			return 0;
		}
		DeviceManager sims = DeviceManager.getInstance(NgnAppInfo.getContext());
		// DeviceManager.getMeid supplies the SIM column's name. A null, empty or missing column
		// gives slot 0.
		String column = sims.getMeid();
		int index = column == null || column.isEmpty() ? -1 : cursor.getColumnIndex(column);
		if (index < 0) {
			return 0;
		}
		int value = cursor.getInt(index);
		// Example: with a sub_id column holding the id that getSubIdForSlot(1) returns, the result
		// is 1. Any other id gives 0. Other columns return their stored value directly.
		return "sub_id".equals(column) ? (value == sims.getSubIdForSlot(1) ? 1 : 0) : value;
	}

	private static ArrayList<ContactDetails> getThreadMessages(int threadId) {
		ArrayList<ContactDetails> details = new ArrayList<ContactDetails>();
		ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
		String[] args = { String.valueOf(threadId) };
		// A group message is listed once: the copies sent to the other members are mapped to its first row.
		HashSet<Integer> copies = new HashSet<Integer>();
		// Mapping rows whose copy id differs from the parent id mark copies. Rows written by
		// insertBroadcastFailedMessage use one id for both, so they hide nothing. Copies are
		// gathered from every thread, not just this one.
		Cursor cursor = resolver.query(SmartChatContract.MsgIdMappingContract.uri, null, "msg_id != map_messageid", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				copies.add(cursor.getInt(cursor.getColumnIndex("map_messageid")));
			}
			cursor.close();
		}
		cursor = resolver.query(Uri.parse("content://sms/"), null, "thread_id = ?", args, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					if (copies.contains(cursor.getInt(cursor.getColumnIndex("_id")))) {
						continue;
					}
					ContactDetails detail = new ContactDetails();
					// threadId and groupCount both hold the message's own _id;
					// deleteSelectedMessages later reads groupCount to delete it.
					detail.threadId = cursor.getInt(cursor.getColumnIndex("_id"));
					detail.groupCount = detail.threadId;
					detail.createdAt = cursor.getLong(cursor.getColumnIndex("date"));
					// The system's box and status in the app's terms: direction 1 sent, 2 received;
					// status 2 sending, 3 failed.
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					// Examples: type 1 gives direction 2, types 2, 4, 5 and 6 give 1, and type 3
					// keeps 3.
					detail.addressCount = type == 1 ? 2 : (type == 2 || type >= 4 ? 1 : type);
					int status = cursor.getInt(cursor.getColumnIndex("status"));
					// Examples: type 5 or status 64 gives 3, type 4 or 6 gives 2, and anything
					// else gives 1. A message that handleFailedMtMessage moved to type 5 therefore
					// shows as failed.
					detail.emailCount = type == 5 || status == 64 ? 3 : (type == 4 || type == 6 ? 2 : 1);
					detail.givenName = cursor.getString(cursor.getColumnIndex("body"));
					// photoId holds the locked flag, which deleteSelectedMessages checks before
					// deleting.
					detail.photoId = cursor.getInt(cursor.getColumnIndex("locked"));
					detail.organization = cursor.getString(cursor.getColumnIndex("address"));
					detail.labelType = simSlot(cursor);
					detail.rawContactCount = 1;
					detail.messageType = 1;
					details.add(detail);
				}
			} finally {
				cursor.close();
			}
		}
		cursor = resolver.query(Uri.parse("content://mms/"), null, "thread_id = ?", args, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ContactDetails detail = new ContactDetails();
					detail.threadId = cursor.getInt(cursor.getColumnIndex("_id"));
					detail.groupCount = detail.threadId;
					// The MMS store keeps seconds.
					detail.createdAt = cursor.getLong(cursor.getColumnIndex("date")) * 1000L;
					int box = cursor.getInt(cursor.getColumnIndex("msg_box"));
					// Same direction mapping as SMS, taken from msg_box.
					detail.addressCount = box == 1 ? 2 : (box == 2 || box >= 4 ? 1 : box);
					detail.familyName = cursor.getString(cursor.getColumnIndex("sub"));
					detail.photoId = cursor.getInt(cursor.getColumnIndex("locked"));
					// A notification (m_type 130) is status 7 while still to download and 8 while its
					// download runs (st 0x81); its size, expiry (seconds), PDU id and parts are what
					// the download control reads.
					boolean downloading = cursor.getInt(cursor.getColumnIndex("st")) == 0x81;
					detail.emailCount = cursor.getInt(cursor.getColumnIndex("m_type")) != 130 ? 1 : (downloading ? 8 : 7);
					detail.imCount = cursor.getInt(cursor.getColumnIndex("m_size"));
					detail.lastUpdated = cursor.getLong(cursor.getColumnIndex("exp")) * 1000L;
					detail.sortOrder = detail.threadId;
					detail.lookupUri = Uri.parse("content://mms/" + detail.threadId + "/part");
					detail.labelType = simSlot(cursor);
					detail.rawContactCount = 1;
					detail.messageType = 3;
					details.add(detail);
				}
			} finally {
				cursor.close();
			}
		}
		// Merges SMS and MMS into one list, oldest first; both dates are in milliseconds by now.
		Collections.sort(details, new Comparator<ContactDetails>() {
			@Override
			public int compare(ContactDetails a, ContactDetails b) {
				return Long.compare(a.createdAt, b.createdAt);
			}
		});
		return details;
	}

	/** Deletes one SMS (type 1 or 10) or MMS (type 3) of the system store by its id. */
	public final boolean deleteEvent(int nativeId, int eventType) {
		String uri = eventType == 3 ? "content://mms/" : "content://sms/";
		// Any eventType other than 3 deletes from the SMS store. The result is true when at least
		// one row went.
		return NgnAppInfo.getContext().getContentResolver().delete(Uri.parse(uri + nativeId), null, null) > 0;
	}

	/** A received SMS that failed to be handled is moved to the failed box of the system store. */
	public final void handleFailedMtMessage(String number, int msgId) {
		DebugLog.logDebug("SmartChat:NgnMessagingService", "handleFailedMtMessage : " + number + " msgId : " + msgId);
		ContentValues values = new ContentValues();
		// The number is only logged; the row is found by id alone.
		values.put("type", 5);
		NgnAppInfo.getContext().getContentResolver().update(Uri.parse("content://sms/"), values, "_id = ?",
				new String[] { String.valueOf(msgId) });
	}

	/** Records the member of a group message to whom the SMS msgId failed (state 3). */
	public final void insertBroadcastFailedMessage(String number, int msgId) {
		ContentValues values = new ContentValues();
		values.put("msg_id", msgId);
		// Both ids are msgId, so getThreadMessages does not treat this row as a copy and still
		// shows the message.
		values.put("map_messageid", msgId);
		values.put("_contactnumber", number);
		values.put("_state", 3);
		NgnAppInfo.getContext().getContentResolver().insert(SmartChatContract.MsgIdMappingContract.uri, values);
	}

	/** The numbers of a conversation of the system store, as one recipient list. */
	public final String getMessagingNumber(int threadId) {
		StringBuilder numbers = new StringBuilder();
		// Numbers joined by commas, for example "A,B"; a thread with no addresses gives the empty
		// string.
		for (NgnPhoneNumber number : ThreadResolver.getAddressesForThread(threadId)) {
			if (numbers.length() > 0) {
				numbers.append(',');
			}
			numbers.append(number.getNumber());
		}
		return numbers.toString();
	}

	public final boolean hasConversations() {
		// True when the system store holds at least one conversation.
		return threadExists();
	}

	/** Reads the system stores again, so drafts show in the conversation list. */
	public final void loadRecentsForDrafts() {
		// Same two loads as onSettingsChanged, with the same return-false behaviour after stop.
		loadSmsChange();
		loadMmsChange();
	}

	/**
	 * Deletes the SMS and MMS that match from the system store; locked ones only when deleteLocked
	 * is set. True when any was deleted.
	 */
	private static boolean deleteFromStore(String selection, String[] args, boolean deleteLocked) {
		// The selection is wrapped in parentheses so that an OR inside it cannot get past the
		// locked filter. Both stores get the same where clause and arguments.
		String where = deleteLocked ? selection : "(" + selection + ") AND locked = 0";
		ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
		int deleted = resolver.delete(Uri.parse("content://sms/"), where, args);
		deleted += resolver.delete(Uri.parse("content://mms/"), where, args);
		return deleted > 0;
	}

	public final boolean deleteThreadMessages(HashSet<ContactDetails> selected, int threadId, boolean deleteLocked,
			boolean isGroup) {
		// Removes every matching message of the thread, whatever is in selected.
		return deleteFromStore("thread_id = ?", new String[] { String.valueOf(threadId) }, deleteLocked);
	}

	/** Deletes the selected messages, each by its system id and type (3 MMS, else SMS). */
	public final boolean deleteSelectedMessages(HashSet<ContactDetails> selected, boolean isGroup,
			boolean deleteLocked, String lastId) {
		boolean deleted = false;
		for (ContactDetails detail : selected) {
			// photoId carries the locked flag set by getThreadMessages, so locked messages are
			// skipped unless deleteLocked is set. A failed delete does not stop the loop.
			if (detail.photoId != 0 && !deleteLocked) {
				continue;
			}
			deleted |= deleteEvent(detail.groupCount, detail.messageType);
		}
		return deleted;
	}

	public final boolean deleteAllConversations(boolean deleteLocked) {
		// "1 = 1" matches every row, so only the locked filter can keep messages.
		return deleteFromStore("1 = 1", null, deleteLocked);
	}

	/** Deletes the conversations, each kept by its thread id. */
	public final boolean deleteConversations(HashSet<ContactItem> conversations, boolean deleteLocked) {
		boolean deleted = false;
		for (ContactItem conversation : conversations) {
			// matchCount carries the conversation's thread id.
			deleted |= deleteFromStore("thread_id = ?", new String[] { String.valueOf(conversation.matchCount) },
					deleteLocked);
		}
		return deleted;
	}

	public final boolean hasLockedMessages(HashSet<ContactItem> conversations) {
		for (ContactItem conversation : conversations) {
			String[] args = { String.valueOf(conversation.matchCount) };
			// Returns at the first conversation with a locked SMS or MMS; the MMS count is skipped
			// when the SMS count already found one.
			if (countRows(Uri.parse("content://sms/"), "thread_id = ? AND locked = 1", args) > 0
					|| countRows(Uri.parse("content://mms/"), "thread_id = ? AND locked = 1", args) > 0) {
				return true;
			}
		}
		return false;
	}
}
