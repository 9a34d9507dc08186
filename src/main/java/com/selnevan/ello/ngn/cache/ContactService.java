/*
 * Keeps an in-memory copy of the device address book's phone rows, grouped into one contact per
 * contact id, and answers lookups by id and by phone number from it. Full reads come from
 * loadNewContacts and run on background HandlerThreads. load() posts one initial read to a load
 * thread. Address-book change notices are debounced by scheduleUpdate, turned into a run by
 * triggerDeltaCalc, and handled on a change thread that also compares the fresh contacts with the
 * previous map and broadcasts an ACTION_CONTACT_UPDATE intent. Each read rebuilds the shared
 * contactCache, contactMap and numberContactMap. The updateInProgress, updatePending and
 * stopPending flags make stop() and further notices wait until a running read ends, and start()
 * must run before the change path because it creates the change handler.
 */
package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigListener;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnContactService;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.ContactFinder;
import com.selnevan.ello.ngn.utils.ContactObservable;
import com.selnevan.ello.ngn.utils.Observable;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactService implements NgnContactService {

	/**
	 * Static, so a stop deferred by one instance is seen by every instance's handlers; start() and
	 * clearStopPending() reset it.
	 */
	private static boolean stopPending = false;
	/**
	 * Set to true after each delta run; this class only ever sets it and never clears it.
	 */
	public static boolean cacheUpdated = false;

	/**
	 * stop() unregisters the observer and quits this looper, and start() launches
	 * ContactLooperTask only while both are null.
	 */
	protected Looper contactLooper;
	protected ContentObserver contactObserver;
	/**
	 * loading is true from the start of loadContacts until loadNewContacts returns; loaded becomes
	 * true only after a read completes without exception, and it gates triggerDeltaCalc and the
	 * delta handling.
	 */
	protected volatile boolean loading;
	protected volatile boolean loaded;
	/**
	 * Shared contact list; code that takes both locks takes this one before contactMap.
	 */
	protected ContactObservable<NgnContact> contactCache;
	/**
	 * Phone number to the ids of contacts holding it; loadNewContacts refills this same map object
	 * in place under its own lock, so references returned by getNumberMap stay current.
	 */
	protected HashMap<NgnPhoneNumber, List<Integer>> numberContactMap;
	/**
	 * True while a handler thread is reading contacts; stop() defers itself while it is set, and
	 * triggerDeltaCalc then only marks updatePending.
	 */
	protected boolean updateInProgress = false;
	/**
	 * Records a change notice that arrived during a read; ChangeHandler replays it once with
	 * message 100 after finishing.
	 */
	protected boolean updatePending = false;
	private ConfigListener settings = null;

	private Observable<Object> refreshObservable;
	private Observable<String> nameObservable;
	private Observable<Object> contactsObservable;
	/**
	 * Contact id to contact, cleared and refilled after each read; created lazily by
	 * getContactCache together with the cache.
	 */
	private HashMap<Integer, NgnContact> contactMap = null;

	/**
	 * Bound to changeLooper; start() creates it and stop() nulls it, so scheduleUpdate and
	 * triggerDeltaCalc depend on start() having run.
	 */
	ChangeHandler changeHandler = null;
	private Looper changeLooper;
	private LoadHandler loadHandler = null;
	private Looper loadLooper = null;
	/**
	 * True while a debounce message 1001 is queued, so stop() knows to remove it.
	 */
	protected boolean scheduled = false;
	/**
	 * Last sorted list returned by getAllContacts.
	 */
	private List<NgnContact> uiContacts;

	// create a Contact
	private static NgnContact createContact(int id, String name) {
		return new NgnContact(id, name);
	}

	// delays the delta calculation so that bursts of address book changes are handled once
	static void scheduleUpdate(ContactService service) {
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : schedule enter @ "
						+ System.currentTimeMillis());
		// Removing the queued 1001 before posting a new one restarts the five-second wait each
		// time, so changes at 0 s, 2 s and 4 s lead to a single trigger at about 9 s.
		service.changeHandler.removeMessages(1001);
		service.scheduled = true;
		service.changeHandler.sendEmptyMessageDelayed(1001, 5000L);
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : schedule exit @ "
						+ System.currentTimeMillis());
	}

	/**
	 * Compares a freshly read contact list with the previous contactMap, installs the fresh list
	 * as the new cache and map, and broadcasts what changed. It runs on the change thread after
	 * loadNewContacts, which has already refreshed numberContactMap for the same read.
	 */
	static void handleDatabaseUpdate(ContactService service,
			List<NgnContact> contactsCopy) {
		long startTime = System.currentTimeMillis();
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : handleDatabaseUpdate enter @ "
						+ startTime);

		ArrayList<NgnContact> addedPhoneNumberList = new ArrayList<NgnContact>();
		ArrayList<Integer> deletedContactList = new ArrayList<Integer>();
		HashMap<Integer, ArrayList<NgnPhoneNumber>> addedNumbersTable = new HashMap<Integer, ArrayList<NgnPhoneNumber>>();
		HashMap<Integer, ArrayList<NgnPhoneNumber>> deletedNumbersTable = new HashMap<Integer, ArrayList<NgnPhoneNumber>>();
		HashMap<Integer, ArrayList<NgnPhoneNumber>> modifiedNumbersTable = new HashMap<Integer, ArrayList<NgnPhoneNumber>>();
		// Shared by all contacts in the loop, so its contactId and numberList keys end up holding
		// only the values from the last contact that wrote them.
		Bundle mSingleContactBundle = new Bundle();
		HashMap<Integer, Integer> modifiedSortOrderTable = new HashMap<Integer, Integer>();
		HashMap<Integer, String> modifiedDisplayName = new HashMap<Integer, String>();
		// Replaced by a new bundle for each renamed contact, so only the last rename is sent; it
		// stays null when no display name changed.
		Bundle mModifiedContactBundle = null;

		DebugLog.logDebug("SmartChat:NgnContactService",
				"Before deltas (Contact) : "
						+ addedNumbersTable.size() + " "
						+ deletedNumbersTable.size() + " "
						+ modifiedSortOrderTable.size() + " "
						+ modifiedNumbersTable.size() + " "
						+ addedPhoneNumberList.size() + " "
						+ deletedContactList.size());
		// The cache lock is held for the whole comparison and swap, so readers that lock
		// contactCache see either the old or the new list.
		synchronized (service.contactCache) {
			// copy of the contact map
			HashMap<Integer, NgnContact> mContactMapCopy = new HashMap<Integer, NgnContact>();

			// Every cached id starts as a deletion candidate; ids found again in the fresh list
			// are removed below, so what remains are contacts no longer in the address book.
			for (NgnContact contact : service.contactCache.getItems()) {
				deletedContactList.add(contact.getContactId());
			}

			for (NgnContact contact : contactsCopy) {
				// Looks up the previous version of this contact by id; a miss means the contact is
				// new and falls through to the added branch.
				NgnContact s = service.contactMap.get(contact.getContactId());
				boolean added = true;

				if (s != null) {

					int cId = contact.getContactId();
					DebugLog.logDebug("SmartChat:NgnContactService", "contactId : "
							+ cId);
					added = false;
					// contact entry exists, compare it with the previous contact map
					deletedContactList.remove(new Integer(s.getContactId()));
					// Sort order is filled from the STARRED column by loadNewContacts, so this
					// records starring and unstarring.
					if (s.getSortOrder() != contact.getSortOrder()) {
						modifiedSortOrderTable.put(cId,
								contact.getSortOrder());
					}

					// True when exactly one side is null, or both are set and differ, for example
					// null versus "Ann"; two nulls count as unchanged.
					if ((s.getDisplayName() != null && contact.getDisplayName() == null)
							|| (s.getDisplayName() == null && contact.getDisplayName() != null)
							|| (s.getDisplayName() != null && !s.getDisplayName().equals(
									contact.getDisplayName()))) {

						String displayName = contact
								.getDisplayNameByOrder() != null ? contact
								.getDisplayNameByOrder() : "";
						modifiedDisplayName.put(cId, displayName);
						ArrayList<NgnPhoneNumber> phoneNumList = (ArrayList<NgnPhoneNumber>) contact
								.getPhoneNumbers();
						mModifiedContactBundle = new Bundle();
						mModifiedContactBundle.putInt("contactId", cId);
						mModifiedContactBundle.putParcelableArrayList(
								"numberList", phoneNumList);

					}

					ArrayList<NumberEntry> updatedPhoneNumberList = new ArrayList<NumberEntry>();
					ArrayList<NumberEntry> oldPhoneNumberList = new ArrayList<NumberEntry>();
					ArrayList<NumberEntry> newPhoneNumberList = new ArrayList<NumberEntry>();
					ArrayList<NgnPhoneNumber> phoneNumList;

					// On Jelly Bean and later each entry also carries the NORMALIZED_NUMBER value,
					// held in NumberEntry.label by the three-argument constructor.
					if (AppUtils.isJellyBeanOrLater()) {
						for (NgnPhoneNumber isdnNumber : s.getPhoneNumbers()) {
							oldPhoneNumberList.add(service.new NumberEntry(
									isdnNumber.getNumber(), isdnNumber.getE164Number(),
									isdnNumber.getType()));
						}
						for (NgnPhoneNumber number : contact
								.getPhoneNumbers()) {
							newPhoneNumberList.add(service.new NumberEntry(number
									.getNumber(), number.getE164Number(), number.getType()));
						}

						// After the diff, newPhoneNumberList holds only added numbers,
						// oldPhoneNumberList only removed ones, and updatedPhoneNumberList numbers
						// whose type changed; diffNumbers shows a traced example.
						diffNumbers(newPhoneNumberList,
								oldPhoneNumberList, updatedPhoneNumberList);

						if (newPhoneNumberList.size() > 0) {
							ArrayList<NgnPhoneNumber> tempList = new ArrayList<NgnPhoneNumber>();
							DebugLog.logDebug(
									"SmartChat:NgnContactService",
									"Contact id : " + cId
											+ " has added numbers");
							for (NumberEntry v : newPhoneNumberList) {
								// v.label is the E.164 number taken from the cursor, passed back
								// as the third argument.
								tempList.add(new NgnPhoneNumber(v.type,
										v.number, v.label, null));
								DebugLog.logDebug("SmartChat:NgnContactService",
										"number : " + v.number + " type: "
												+ v.type);
							}
							addedNumbersTable.put(cId, tempList);
							mSingleContactBundle.putParcelableArrayList(
									"numberList", tempList);
							mSingleContactBundle.putInt("contactId",
									contact.getContactId());

						}

						if (oldPhoneNumberList.size() > 0) {
							phoneNumList = new ArrayList<NgnPhoneNumber>();
							for (NumberEntry v : oldPhoneNumberList) {
								phoneNumList.add(new NgnPhoneNumber(v.type,
										v.number, v.label, null));
							}
							deletedNumbersTable.put(cId, phoneNumList);
							ArrayList<NgnPhoneNumber> numberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							// If any current number of the contact is not an active CDV number,
							// numberList in the shared bundle is set to null; if all of them are,
							// it keeps its earlier value.
							for (NgnPhoneNumber number : numberList) {
								if (AppUtils.isActiveCdvNumber(number
										.getNumber())) {
									continue;
								}
								mSingleContactBundle.putParcelableArrayList(
										"numberList", null);
							}
						}

						// For a type change the whole current number list is reported, not only
						// the changed entries.
						if (updatedPhoneNumberList.size() > 0) {
							phoneNumList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();

							modifiedNumbersTable.put(cId, phoneNumList);
							mSingleContactBundle.putParcelableArrayList(
									"numberList", phoneNumList);
							mSingleContactBundle.putInt("contactId",
									contact.getContactId());
							added = false;
						}

					}
					else{
						// pre-JellyBean handling, without E.164 numbers
						for (NgnPhoneNumber isdnNumber : s.getPhoneNumbers()) {
							// Two-argument entries leave label null, since no normalized number is
							// read before Jelly Bean.
							oldPhoneNumberList.add(service.new NumberEntry(
									isdnNumber.getNumber(),
									isdnNumber.getType()));
						}
						for (NgnPhoneNumber number : contact
								.getPhoneNumbers()) {
							newPhoneNumberList.add(service.new NumberEntry(number
									.getNumber(), number.getType()));
						}

						diffNumbers(newPhoneNumberList,
								oldPhoneNumberList, updatedPhoneNumberList);
						if (newPhoneNumberList.size() > 0) {
							ArrayList<NgnPhoneNumber> tempList = new ArrayList<NgnPhoneNumber>();
							DebugLog.logDebug(
									"SmartChat:NgnContactService",
									"Contact id : " + cId
											+ " has added numbers");
							for (NumberEntry v : newPhoneNumberList) {
								tempList.add(new NgnPhoneNumber(v.type,
										v.number, null));
								DebugLog.logDebug("SmartChat:NgnContactService",
										"number : " + v.number + " type: "
												+ v.type);
							}
							addedNumbersTable.put(cId, tempList);
							mSingleContactBundle.putParcelableArrayList(
									"numberList", tempList);
							mSingleContactBundle.putInt("contactId",
									contact.getContactId());

						}
						if (oldPhoneNumberList.size() > 0) {
							phoneNumList = new ArrayList<NgnPhoneNumber>();
							for (NumberEntry v : oldPhoneNumberList) {
								phoneNumList.add(new NgnPhoneNumber(v.type,
										v.number, null));
							}
							deletedNumbersTable.put(cId, phoneNumList);
							ArrayList<NgnPhoneNumber> numberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							for (NgnPhoneNumber number : numberList) {
								if (AppUtils.isActiveCdvNumber(number
										.getNumber())) {
									continue;
								}
								mSingleContactBundle.putParcelableArrayList(
										"numberList", null);
							}
						}
						if (updatedPhoneNumberList.size() > 0) {
							phoneNumList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();

							modifiedNumbersTable.put(cId, phoneNumList);
							mSingleContactBundle.putParcelableArrayList(
									"numberList", phoneNumList);
							mSingleContactBundle.putInt("contactId",
									contact.getContactId());
						}
					}
				}
				// A contact with no previous entry is reported whole, with all its numbers, in the
				// shared bundle.
				if (added) {
					ArrayList<NgnPhoneNumber> phoneNumList = (ArrayList<NgnPhoneNumber>) contact
							.getPhoneNumbers();

					addedPhoneNumberList.add(contact);
					mSingleContactBundle.putParcelableArrayList(
							"numberList", phoneNumList);
					mSingleContactBundle.putInt("contactId",
							contact.getContactId());
				}
				// we keep working off the new copies..
				mContactMapCopy.put(contact.getContactId(), contact);
			}
			// update new Contact Map
			synchronized (service.contactMap) {
				// Cleared and refilled rather than reassigned, so anything holding this map object
				// sees the new contents.
				service.contactMap.clear();
				service.contactMap.putAll(mContactMapCopy);
			}
			// update the contactCache with the latest set of contacts
			service.contactCache.clear();
			service.contactCache.setItems(contactsCopy);
		}

		DebugLog.logInfo("SmartChat:NgnContactService", "Call handleUpdatedContacts");

		// Any recorded difference sends the change bundles; otherwise the else branch sends only
		// contact_picture=true.
		if (addedNumbersTable.size() > 0
				|| deletedNumbersTable.size() > 0
				|| modifiedSortOrderTable.size() > 0
				|| modifiedDisplayName.size() > 0
				|| addedPhoneNumberList.size() > 0
				|| deletedContactList.size() > 0) {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"Update cache for contact update");
			Intent intent = new Intent(
					"com.selnevan.ello.ACTION_CONTACT_UPDATE");
			intent.putExtra("contact_update",
					mSingleContactBundle);
			intent.putExtra("display_name_update",
					mModifiedContactBundle);
			NgnAppInfo.getContext().sendBroadcast(intent);

		} else {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"Probably contact picture has changed");
			Intent intent = new Intent(
					"com.selnevan.ello.ACTION_CONTACT_UPDATE");
			intent.putExtra("contact_picture", true);
			NgnAppInfo.getContext().sendBroadcast(intent);
		}

		cacheUpdated = true;
		ThreadResolver.refresh(false, false, false);

		DebugLog.logDebug("SmartChat:NgnContactService",
				"After deltas : " + addedNumbersTable.size() + " "
						+ deletedNumbersTable.size() + " "
						+ modifiedSortOrderTable.size() + " "
						+ modifiedNumbersTable.size() + " "
						+ addedPhoneNumberList.size() + " "
						+ deletedContactList.size());
		DebugLog.logInfo("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : Total time in method handleDatabaseUpdate = "
						+ (System.currentTimeMillis() - startTime));
	}

	/**
	 * Sends message 100 only when a read has succeeded and none is running; otherwise it leaves
	 * updatePending set. Only ChangeHandler replays that flag, so a notice that arrives during the
	 * initial load waits until a later delta run ends.
	 */
	static void triggerDeltaCalc(ContactService service) {
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : triggerDeltaCalc @ "
						+ System.currentTimeMillis());
		if (service.loaded && !service.updateInProgress) {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"CONTACTS MODIFY  : Native address book changed");
			service.changeHandler.sendEmptyMessage(100);
		} else {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"CONTACTS MODIFY  : Update already in progress");
			service.updatePending = true;
		}
	}

	// resets the pending stop request once the delayed stop has run
	static boolean clearStopPending() {
		stopPending = false;
		return false;
	}

	/**
	 * Processes messages one at a time on the single change thread: 1001 ends the debounce wait,
	 * and any other code (100 in this class) runs a full read plus delta, so two delta runs on
	 * this handler never overlap.
	 */
	final class ChangeHandler extends Handler {
		public ChangeHandler() {
			// changeLooper must already be set; start() assigns it just before constructing this
			// handler.
			super(changeLooper);
		}

		@Override
		public final void handleMessage(Message message) {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"CONTACTS MODIFY  : LoadChangeHandler = " + message.what);
			if (message.what == 1001) {
				// Cleared first so that stop() no longer tries to remove a message that has
				// already been delivered.
				scheduled = false;
				triggerDeltaCalc(ContactService.this);
			} else {
				// Set before the read so a stop() or change notice arriving meanwhile is deferred
				// instead of acted on.
				updateInProgress = true;
				DebugLog.logInfo("SmartChat:NgnContactService",
						"CONTACTS MODIFY  : start delta calc = "
								+ message.what);
				List<NgnContact> contactsCopy = loadNewContacts();
				// A failed reload leaves the cache as it was instead of reporting every contact as deleted.
				if (loaded) {
					handleDatabaseUpdate(ContactService.this, contactsCopy);
				}
				DebugLog.logInfo("SmartChat:NgnContactService",
						"CONTACTS MODIFY  : end delta calc + db update = "
								+ message.what);

				AppLibRegistry.getAppHost();
				// Runs whether or not the reload succeeded.
				Engine.getInstance().getMessagingService().onContactsUpdated();

				updateInProgress = false;
				// A deferred stop takes precedence over a pending update; stop() resets
				// updatePending, so the queued notice is dropped.
				if (stopPending == true) {
					DebugLog.logInfo("SmartChat:NgnContactService",
							"Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
					// stop() quits changeLooper, but the current message still finishes;
					// clearStopPending then resets the static flag.
					stop();
					clearStopPending();
				} else if (updatePending == true) {
					DebugLog.logInfo(
							"SmartChat:NgnContactService",
							"CONTACTS MODIFY  : Received update while contacts update was in progress");
					updatePending = false;
					// Replays notices received during the run as one more full delta; several
					// notices collapse into this single replay.
					sendEmptyMessage(100);
				}
			}
		}
	}

	/**
	 * Runs the initial read for message 1002 on loadLooper, a thread separate from the change
	 * thread; other message codes are ignored.
	 */
	final class LoadHandler extends Handler {
		public LoadHandler() {
			super(loadLooper);
		}

		@Override
		public final void handleMessage(Message message) {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"CONTACTS LOADED  : LoadContactsHandler = " + message.what);
			if (message.what == 1002) {
				updateInProgress = true;
				loadContacts();
				updateInProgress = false;
				if (stopPending == true) {
					DebugLog.logInfo("SmartChat:NgnContactService",
							"Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
					stop();
					clearStopPending();
				}
			}
		}
	}

	/**
	 * Initial read: installs the returned list as cache and map without computing deltas or
	 * broadcasting, then notifies the messaging service. The list is installed even when the read
	 * failed, in which case it is empty.
	 */
	private boolean loadContacts() {
		DebugLog.logInfo("SmartChat:NgnContactService",
				"Enter loadContactsOnBackgroundThread");
		loading = true;

		List<NgnContact> contactsCopy = loadNewContacts();
		DebugLog.logDebug("SmartChat:NgnContactService", " load contactsCopy size : "
				+ contactsCopy.size());
		// contactCache is null after stop(), so it is fetched from the engine's contact service
		// before it is locked.
		if(contactCache == null){
			contactCache = Engine.getInstance().getContactService().getContactCache();
		}

		synchronized (contactCache) {
			// Same lock order as handleDatabaseUpdate: contactCache, then contactMap.
			synchronized (contactMap) {
				contactMap.clear();
				// copy the new contacts into the current ones
				for (NgnContact contact : contactsCopy) {
					contactMap.put(contact.getContactId(), contact);
				}
			}
			contactCache.clear();
			contactCache.setItems(contactsCopy);
		}

		if (refreshObservable != null) {
			Observable<Object> observable = refreshObservable;
		}

		DebugLog.logInfo("SmartChat:NgnContactService", "ContactsLoaded SEND REFRESH for UI");
		AppLibRegistry.getAppHost();
		Engine.getInstance().getMessagingService().onContactsUpdated();
		return true;
	}

	@Override
	public final NgnContact getContactById(int contactId) {
		// Returns null for an unknown id, and also when the map does not exist yet (before
		// getContactCache has run) or after stop().
		if (contactMap == null) {
			DebugLog.logWarn("SmartChat:NgnContactService", "mContactMap == null");
			return null;
		}

		synchronized (contactMap) {
			return contactMap.get(contactId);
		}
	}

	@Override
	public final NgnContact getContactByName(String contactName) {

		// getContactCache creates the cache (and contactMap) when missing, so the lock below
		// always has an object.
		if (contactCache == null) {
			DebugLog.logInfo("SmartChat:NgnContactService", "mContact == null");
			contactCache = getContactCache();
		}

		synchronized (contactCache) {
			// Matching is delegated to ContactFinder.findMatch with a
			// NgnContact.ContainsPhoneNumberMatcher built from the given string.
			return ContactFinder.findMatch(contactCache.getItems(),
					new NgnContact.ContainsPhoneNumberMatcher(contactName));
		}
	}

	// ids of all contacts that have the given number
	@Override
	public final ArrayList<Integer> getContactIds(NgnPhoneNumber pn) {
		DebugLog.logInfo("SmartChat:NgnContactService", "Enter getContactsByNumber");
		ArrayList<Integer> cIds = null;
		// Unlike getContacts, this scans every cached number with NgnPhoneNumber.equals instead of
		// using numberContactMap. A contact that stores the number twice has its id added twice.
		// Returns null for a null number and an empty list when nothing matches.
		if (pn != null) {
			cIds = new ArrayList<Integer>();

			ContactObservable<NgnContact> localContact = getContactCache();

			synchronized (localContact) {
				
				for (NgnContact contact : localContact.getItems()) {
					for (NgnPhoneNumber number : contact.getPhoneNumbers()) {
						if (number.equals(pn)) {
							cIds.add(contact.getContactId());
						}
					}
				}
			}
		}
		return cIds;
	}

	@Override
	public final boolean start() {
		DebugLog.logInfo("SmartChat:NgnContactService", "starting...");
		stopPending = false;

		if (numberContactMap == null) {
			numberContactMap = getNumberMap();
		}

		// Each start() creates a new background change thread; stop() quits its looper.
		HandlerThread handlerThread = new HandlerThread("SmartChat:NgnContactService",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		changeLooper = handlerThread.getLooper();
		changeHandler = new ChangeHandler();

		// The observer task starts only when no observer and no contact looper remain from an
		// earlier start(); stop() clears both.
		if (contactObserver == null && contactLooper == null) {
			ContactLooperTask looper = new ContactLooperTask(this);
			new Thread(looper).start();
		}

		contactCache = Engine.getInstance().getContactService().getContactCache();

		return true;
	}

	@Override
	public final NgnContact findContact(String phoneNumber) {
		DebugLog.logDebug("SmartChat:NgnContactService",
				"Enter  getContactFromMSISDN : number : " + phoneNumber);

		// Goes through the engine's contact service and takes the first entry of getContacts,
		// whose order follows the ids stored for the number; null when the number has no contacts.
		ArrayList<NgnContact> contactMatches = Engine.getInstance().getContactService()
				.getContacts(new NgnPhoneNumber(phoneNumber));

		DebugLog.logDebug("SmartChat:NgnContactService", "Enter  contacts : "
				+ contactMatches);

		return (contactMatches == null) ? null : contactMatches.get(0);
	}

	// contacts that have the given number
	@Override
	public final ArrayList<NgnContact> getContacts(NgnPhoneNumber pn) {
		DebugLog.logInfo("SmartChat:NgnContactService", "Enter getContactListByNumber");
		ArrayList<NgnContact> contactList = null;

		// Resolves ids through numberContactMap and maps each to its contact through contactMap.
		// Returns null for a null number, a missing index, or a number without ids. Otherwise the
		// list follows the stored id order, e.g. a number first read for contact 7 and then for
		// contact 3 gives [contact 7, contact 3].
		if (pn != null && numberContactMap != null) {
			contactList = new ArrayList<NgnContact>();

			// Lock order here is numberContactMap, then contactMap.
			synchronized (numberContactMap) {
				List<Integer> cIds = numberContactMap.get(pn);

				if (cIds == null || cIds.size() == 0) {
					return null;
				}

				synchronized (contactMap) {
					for (Integer cId : cIds) {
						contactList.add(contactMap.get(cId));
					}
				}
			}
		} else {
			DebugLog.logInfo("SmartChat:NgnContactService",
					"number or mNumberContactMap is null");
		}
		return contactList;
	}

	@Override
	public final List<NgnPhoneNumber> getNumbers(int contactId) {
		DebugLog.logDebug("SmartChat:NgnContactService",
				"Enter getContactInformation contactId : " + contactId);
		NgnContact c = getContactById(contactId);
		// Null when the id is unknown or the map has not been created.
		return (c != null) ? c.getPhoneNumbers() : null;
	}

	@Override
	public final boolean stop() {
		DebugLog.logInfo("SmartChat:NgnContactService", "stopping...");

		// While a read runs, stop only records stopPending and returns false; the handler that
		// owns the read calls stop() again when it finishes.
		if (updateInProgress) {
			DebugLog.logWarn(
					"SmartChat:NgnContactService",
					"OOPS... Contact Cache update is inProgress and trying to stop "
							+ "the service. Stop the service after Contact Cache update");
			stopPending = true;
			return false;
		}

		// Drops the queued debounce message so no delta run starts after shutdown.
		if (scheduled) {
			changeHandler.removeMessages(1001);
			scheduled = false;
		}

		// Failures while unregistering the observer or quitting its looper are logged and do not
		// interrupt the rest of the shutdown.
		try {
			if (contactObserver != null) {
				NgnAppInfo.getContext().getContentResolver()
						.unregisterContentObserver(contactObserver);
				contactObserver = null;
			}

			if (contactLooper != null) {
				contactLooper.quit();
				contactLooper = null;
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:NgnContactService", "Exception : " + e.toString());
		}
		// After this, getContactById and getContacts return null until the structures are rebuilt.
		contactCache = null;
		contactMap = null;
		numberContactMap = null;
		loading = false;
		loaded = false;
		updateInProgress = false;
		updatePending = false;

		// Quitting the loopers ends both handler threads; the handlers are nulled, so a later
		// start() or load() must create new ones.
		if (changeLooper != null) {
			changeLooper.quit();
			changeLooper = null;
		}

		if (loadLooper != null) {
			loadLooper.quit();
			loadLooper = null;
		}

		changeHandler = null;
		loadHandler = null;
		return true;
	}

	@Override
	public final boolean load() {
		DebugLog.logInfo("SmartChat:NgnContactService", "Enter load");
		// Each call starts a new load thread and replaces loadLooper; the method returns true
		// before any contact has been read.
		HandlerThread handlerThread = new HandlerThread(
				"SmartChat:NgnContactService_LoadContacts",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		loadLooper = handlerThread.getLooper();

		loadHandler = new LoadHandler();
		loadHandler.removeMessages(1002);
		loadHandler.sendEmptyMessage(1002);

		DebugLog.logInfo("SmartChat:NgnContactService", "Exit load");
		return true;
	}

	@Override
	public final boolean isLoading() {
		return loading;
	}

	@Override
	public final boolean isLoaded() {
		return loaded;
	}

	@Override
	public final ContactObservable<NgnContact> getContactCache() {
		DebugLog.logInfo("SmartChat:NgnContactService", "Enter getObservableContacts");
		// The cache and contactMap are created together, so callers that got the cache here can
		// also lock contactMap.
		if (contactCache == null) {
			contactCache = new ContactObservable<NgnContact>(true);
			contactMap = new HashMap<Integer, NgnContact>();
		}
		return contactCache;
	}

	@Override
	public final HashMap<NgnPhoneNumber, List<Integer>> getNumberMap() {
		if (numberContactMap == null) {
			numberContactMap = new HashMap<NgnPhoneNumber, List<Integer>>();
		}
		return numberContactMap;
	}

	@Override
	public final List<NgnContact> getAllContacts() {
		List<NgnContact> result = new ArrayList<NgnContact>();
		DebugLog.logInfo("SmartChat:NgnContactService", "Enter updateContactCacheForUI");
		// Sorts the current cache items with AppUtils.sortContacts under the cache lock and
		// remembers the result in uiContacts.
		synchronized (contactCache) {
			List<NgnContact> contactsCopy = contactCache.getItems();
			DebugLog.logInfo("SmartChat:NgnContactService",
					"updateContactCacheForUI contactList size"
							+ contactCache.getItems().size());
			result = AppUtils.sortContacts(contactsCopy);
			uiContacts = result;
		}
		DebugLog.logDebug("SmartChat:NgnContactService", "Exit updateContactCacheForUI");
		return result;
	}

	/**
	 * Reads every phone row from ContactsContract, folds the rows into one NgnContact per
	 * CONTACT_ID, then adds structured name parts from the Data table. It also replaces the
	 * contents of numberContactMap and sets loading and loaded. On any exception loaded is false
	 * and the returned list is empty, because the list is filled only at the very end.
	 */
	public final List<NgnContact> loadNewContacts() {
		Long startTime = System.currentTimeMillis();
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : loadNewContacts enter @ " + startTime);
		Cursor managedCursor = null;
		Cursor displayDetailCursor = null;
		Context context = NgnAppInfo.getContext();
		List<NgnContact> contactList = new ArrayList<NgnContact>();
		// This local map hides the field of the same name; the shared contactMap is updated only
		// by the callers.
		HashMap<Integer, NgnContact> contactMap = new HashMap<Integer, NgnContact>();
		// Raw contact id to contact id, needed because the Data query below returns names per raw
		// contact.
		HashMap<Integer, Integer> rawContactIds = new HashMap<Integer, Integer>();
		HashMap<NgnPhoneNumber, List<Integer>> contactNumMap = new HashMap<NgnPhoneNumber, List<Integer>>();

		if (contactsObservable != null) {
			Observable<Object> observable = contactsObservable;
		}

		try {
			Resources r = NgnAppInfo.getContext().getResources();
			String[] columns;

			// Jelly Bean and later also read NORMALIZED_NUMBER and the account_type_and_data_set
			// column.
			if (AppUtils.isJellyBeanOrLater()) {
				columns = new String[] {
						CommonDataKinds.Phone._ID,
						CommonDataKinds.Phone.NUMBER,
						CommonDataKinds.Phone.NORMALIZED_NUMBER,
						CommonDataKinds.Phone.TYPE,
						CommonDataKinds.Phone.LABEL,
						CommonDataKinds.Phone.DISPLAY_NAME,
						CommonDataKinds.Phone.PHOTO_ID,
						CommonDataKinds.Phone.STARRED,
						CommonDataKinds.Phone.CONTACT_ID,
						"account_type_and_data_set",
						CommonDataKinds.Phone.RAW_CONTACT_ID };

				managedCursor = context.getContentResolver().query(
						CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null);

				// A null or empty cursor skips straight to the name query, so no contacts are
				// built.
				if (managedCursor != null && managedCursor.getCount() > 0) {
					DebugLog.logDebug("SmartChat:NgnContactService",
							"managedCursor.getCount() > 0"
									+ managedCursor.getCount());

					int idColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
					int rawContactIdColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID);
					int typeColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.TYPE);
					int labelColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.LABEL);
					int numberColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.NUMBER);
					int e164Column = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.NORMALIZED_NUMBER);
					int photoIdColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID);
					int starredColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.STARRED);
					int displayNameColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
					int accountTypeColumn = managedCursor
							.getColumnIndex("account_type_and_data_set");

					managedCursor.moveToFirst();

					while (!managedCursor.isAfterLast()) {

						final int id = managedCursor.getInt(idColumn);
						final int rawContactId = managedCursor
								.getInt(rawContactIdColumn);
						final int phoneType = managedCursor.getInt(typeColumn);
						final String label = managedCursor.getString(labelColumn);
						String phoneNumber = managedCursor
								.getString(numberColumn);
						final String e164Number = managedCursor
								.getString(e164Column);
						final int photoId = managedCursor
								.getInt(photoIdColumn);
						final int starred = managedCursor
								.getInt(starredColumn);
						final String accountType = managedCursor
								.getString(accountTypeColumn);
						String displayName;

						new AppUtils();
						// Rows with no number, or one rejected by AppUtils.isPhoneNumber, are
						// skipped; the cursor is advanced before continue because the loop
						// otherwise advances only at its end.
						if (phoneNumber == null
								|| !AppUtils.isPhoneNumber(phoneNumber)) {
							managedCursor.moveToNext();
							DebugLog.logVerbose("SmartChat:NgnContactService",
									"phoneNumber : " + phoneNumber
											+ " not added");
							continue;
						}

						// A custom label wins; otherwise the platform's localized label for the
						// type code is used.
						final String typeStr = StringUtils.isNullOrEmpty(label) ? r
								.getString(CommonDataKinds.Phone
										.getTypeLabelResource(phoneType)) : label;
						// Each row is one number, so a contact with three numbers arrives as three
						// rows sharing CONTACT_ID; the first row creates the contact and the rest
						// only add numbers.
						NgnContact contact = contactMap.get(id);

						if (contact == null) {
							// The sentinels "-1" and "-2" and the system contact name pick fixed
							// display names and are stored unnormalized; any other number is
							// normalized with ProviderUtil before being stored and indexed.
							if (phoneNumber.equals("-1")) {
								displayName = "Unknown Number";
							} else if (phoneNumber.equals("-2")
									|| phoneNumber
											.equals(AppLibRegistry.appLib.getSystemContactName())) {
								displayName = AppLibRegistry.appLib.getSystemContactName();
							} else {
								phoneNumber = ProviderUtil
										.normalizePhoneNumber(phoneNumber);
								displayName = managedCursor
										.getString(displayNameColumn);
							}
							contact = createContact(id, displayName);
							if (photoId != 0) {
								contact.setPhotoId(photoId);
							}
							DebugLog.logVerbose("SmartChat:NgnContactService",
									"displayName : " + displayName);
						} else if (!phoneNumber.equals("-1")
								&& !phoneNumber.equals("-2")
								&& !phoneNumber
										.equals(AppLibRegistry.appLib.getSystemContactName())) {
							phoneNumber = ProviderUtil
									.normalizePhoneNumber(phoneNumber);
						}

						DebugLog.logDebug("SmartChat:NgnContactService",
								"ACCOUNT_TYPE_AND_DATA_SET: " + accountType);
						contact.addPhoneNumberWithE164Number(
								NgnPhoneNumber.typeFromCode(phoneType),
								phoneNumber, e164Number, typeStr);

						// The index key is built from the normalized number and its E.164 form; if
						// one contact stores the same number twice, its id is added twice.
						NgnPhoneNumber pn = new NgnPhoneNumber(phoneNumber, e164Number);
						List<Integer> numberList = contactNumMap.get(pn);

						if (numberList == null) {
							numberList = new ArrayList<Integer>();
						}

						numberList.add(id);
						contactNumMap.put(pn, numberList);

						if (nameObservable != null) {
							Observable<String> observable = nameObservable;
						}

						// The STARRED value becomes the sort order; for a contact with several
						// rows, the last row's value stays.
						contact.setSortOrder(starred);
						contactMap.put(id, contact);
						DebugLog.logVerbose(
								"SmartChat:NgnContactService",
								"id : " + id + " rawConId : " + rawContactId
										+ " displayName : "
										+ contact.getDisplayNameByOrder());

						// Links each raw contact to its aggregate contact so the name pass can
						// find the contact.
						rawContactIds.put(rawContactId, id);
						managedCursor.moveToNext();
					}// end while loop
				}
			} else {
				// Before Jelly Bean there is no normalized number, so the index key is built from
				// the number string alone.
				columns = new String[] { CommonDataKinds.Phone._ID,
						CommonDataKinds.Phone.NUMBER,
						CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL,
						CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.PHOTO_ID,
						CommonDataKinds.Phone.STARRED,
						CommonDataKinds.Phone.CONTACT_ID,
						CommonDataKinds.Phone.RAW_CONTACT_ID };

				managedCursor = context.getContentResolver().query(
						CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null);

				if (managedCursor != null && managedCursor.getCount() > 0) {
					DebugLog.logDebug("SmartChat:NgnContactService",
							"managedCursor.getCount() > 0"
									+ managedCursor.getCount());

					int idColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
					int rawContactIdColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID);
					int typeColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.TYPE);
					int labelColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.LABEL);
					int numberColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.NUMBER);
					int photoIdColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID);
					int starredColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.STARRED);
					int displayNameColumn = managedCursor
							.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);

					managedCursor.moveToFirst();

					while (!managedCursor.isAfterLast()) {

						final int id = managedCursor.getInt(idColumn);
						final int rawContactId = managedCursor
								.getInt(rawContactIdColumn);
						final int phoneType = managedCursor.getInt(typeColumn);
						final String label = managedCursor.getString(labelColumn);
						String phoneNumber = managedCursor
								.getString(numberColumn);
						final int photoId = managedCursor
								.getInt(photoIdColumn);
						final int starred = managedCursor
								.getInt(starredColumn);
						String displayName;

						new AppUtils();
						if (phoneNumber == null
								|| !AppUtils.isPhoneNumber(phoneNumber)) {
							managedCursor.moveToNext();
							DebugLog.logVerbose("SmartChat:NgnContactService",
									"phoneNumber : " + phoneNumber
											+ " not added");
							continue;
						}

						DebugLog.logVerbose("SmartChat:NgnContactService", "phoneNumber : "
								+ phoneNumber);

						final String typeStr = StringUtils.isNullOrEmpty(label) ? r
								.getString(CommonDataKinds.Phone
										.getTypeLabelResource(phoneType)) : label;
						NgnContact contact = contactMap.get(id);

						if (contact == null) {
							if (phoneNumber.equals("-1")) {
								displayName = "Unknown Number";
							} else if (phoneNumber.equals("-2")
									|| phoneNumber
											.equals(AppLibRegistry.appLib.getSystemContactName())) {
								displayName = AppLibRegistry.appLib.getSystemContactName();
							} else {
								phoneNumber = ProviderUtil
										.normalizePhoneNumber(phoneNumber);
								displayName = managedCursor
										.getString(displayNameColumn);
							}
							contact = createContact(id, displayName);
							if (photoId != 0) {
								contact.setPhotoId(photoId);
							}
							DebugLog.logVerbose("SmartChat:NgnContactService",
									"displayName : " + displayName);
						} else if (!phoneNumber.equals("-1")
								&& !phoneNumber.equals("-2")
								&& !phoneNumber
										.equals(AppLibRegistry.appLib.getSystemContactName())) {
							phoneNumber = ProviderUtil
									.normalizePhoneNumber(phoneNumber);
						}

						contact.addPhoneNumber(
								NgnPhoneNumber.typeFromCode(phoneType),
								phoneNumber, typeStr);

						NgnPhoneNumber pn = new NgnPhoneNumber(phoneNumber);
						List<Integer> numberList = contactNumMap.get(pn);

						if (numberList == null) {
							numberList = new ArrayList<Integer>();
						}

						numberList.add(id);
						contactNumMap.put(pn, numberList);

						if (nameObservable != null) {
							Observable<String> observable = nameObservable;
						}

						contact.setSortOrder(starred);
						contactMap.put(id, contact);
						DebugLog.logVerbose(
								"SmartChat:NgnContactService",
								"id : " + id + " rawConId : " + rawContactId
										+ " displayName : "
										+ contact.getDisplayNameByOrder());

						rawContactIds.put(rawContactId, id);
						managedCursor.moveToNext();
					}// end while loop
				}
			}

			DebugLog.logDebug("SmartChat:NgnContactService", "contactMap.size() before update : "
					+ contactMap.size());

			// Second query returns one row per structured-name entry, selected by MIMETYPE; names
			// attach through rawContactIds, so raw contacts without any accepted phone row are
			// ignored.
			String[] args = {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
			displayDetailCursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.MIMETYPE + " = ?", args,
					null);

			if (displayDetailCursor != null && displayDetailCursor.getCount() > 0) {
				DebugLog.logDebug("SmartChat:NgnContactService",
						"displayDetailCursor.getCount() > 0"
								+ displayDetailCursor.getCount());

				int rawContactIdColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.RAW_CONTACT_ID);
				int structureDisplayNameColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME);
				int prefixColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.PREFIX);
				int firstNameColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME);
				int midleNameColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME);
				int lastNameColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME);
				int suffixColumn = displayDetailCursor
						.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX);

				displayDetailCursor.moveToFirst();

				while (!displayDetailCursor.isAfterLast()) {

					int rawContactId = displayDetailCursor.getInt(rawContactIdColumn);
					String tempPrefix = displayDetailCursor.getString(prefixColumn);
					String tempFirstName = displayDetailCursor.getString(firstNameColumn);

					String tempLastName = displayDetailCursor.getString(lastNameColumn);
					String tempMidleName = displayDetailCursor.getString(midleNameColumn);
					String tempSuffix = displayDetailCursor.getString(suffixColumn);

					String tempStructureDisplayName = displayDetailCursor
							.getString(structureDisplayNameColumn);
					// entries whose name parts are all the string "null" are skipped
					if (tempPrefix != null
							&& tempPrefix.equalsIgnoreCase("null")
							&& tempFirstName != null
							&& tempFirstName.equalsIgnoreCase("null")
							&& tempLastName != null
							&& tempLastName.equalsIgnoreCase("null")
							&& tempMidleName != null
							&& tempMidleName.equalsIgnoreCase("null")
							&& tempSuffix != null
							&& tempSuffix.equalsIgnoreCase("null")) {
						DebugLog.logVerbose("SmartChat:NgnContactService",
								"display entry is null. Continue the loop");
					} else if (rawContactIds.get(rawContactId) != null) {
						// If several raw contacts of one contact have names, the last row read
						// sets the name parts.
						int tempId = rawContactIds.get(rawContactId);
						NgnContact contact = contactMap.get(tempId);
						DebugLog.logVerbose("SmartChat:NgnContactService", "contactId : "
								+ tempId + " rawContactId : " + rawContactId
								+ " prefix : " + tempPrefix + " firstName : "
								+ tempFirstName + " middleName : "
								+ tempMidleName + " lastName : " + tempLastName
								+ " suffix : " + tempSuffix
								+ " structureDisplayName : "
								+ tempStructureDisplayName);
						if (contact != null) {
							// The prefix column is passed to setOrganization.
							contact.setOrganization(tempPrefix);
							contact.setFirstName(tempFirstName);
							contact.setMiddleName(tempMidleName);
							contact.setFamilyName(tempLastName);
							contact.setSuffix(tempSuffix);
							contactMap.put(tempId, contact);
						}
					}

					displayDetailCursor.moveToNext();
				}
			} else {
				DebugLog.logDebug("SmartChat:NgnContactService",
						"displayDetailCursor.getCount() less than 0");
			}

			DebugLog.logDebug("SmartChat:NgnContactService", "contactMap.size() after update : "
					+ contactMap.size());
			// Published under its own lock so getContacts, which locks numberContactMap, does not
			// see a half-filled index.
			synchronized (numberContactMap) {
				numberContactMap.clear();
				numberContactMap.putAll(contactNumMap);
			}

			// Order follows HashMap iteration, not cursor order; getAllContacts sorts for display.
			for (Integer contactId : contactMap.keySet()) {
				contactList.add(contactMap.get(contactId));
			}

			loading = false;
			loaded = true;
		} catch (SQLiteException e) {
			DebugLog.logError("SmartChat:NgnContactService", "SQLiteException : " + e);
			e.printStackTrace();
			loading = false;
			loaded = false;
		} catch (Exception e) {
			DebugLog.logError("SmartChat:NgnContactService", "Exception : " + e.toString());
			e.printStackTrace();
			loading = false;
			loaded = false;
		} finally {
			// release native handle(s)
			if (displayDetailCursor != null) {
				displayDetailCursor.close();
			}

			if (managedCursor != null) {
				managedCursor.close();
			}
		}
		Long endTime = System.currentTimeMillis();
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : loadNewContacts exit @ " + endTime);
		DebugLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : Total time in method loadNewContacts = "
						+ (endTime - startTime));
		return contactList;
	}

	/**
	 * Comparison key for diffNumbers. Equality uses the number string and type only, so the same
	 * number with a different E.164 form counts as equal, and an entry with a null number equals
	 * nothing.
	 */
	private final class NumberEntry {
		String number;
		NgnPhoneNumber.PhoneNumberType type;
		String label;

		NumberEntry(String num, NgnPhoneNumber.PhoneNumberType t) {
			number = num;
			type = t;
		}

		NumberEntry(String num, String num164, NgnPhoneNumber.PhoneNumberType t) {
			number = num;
			type = t;
			// label holds the E.164 number here, which callers pass back as the third
			// NgnPhoneNumber argument.
			label = num164;
		}

		@Override
		public boolean equals(Object o) {

			if (o == null) {
				return false;
			}

			if (getClass() != o.getClass()) {
				return false;
			}

			if (number == null || ((NumberEntry) o).number == null) {
				return false;
			}

			return number.equals(((NumberEntry) o).number)
					&& type.equals(((NumberEntry) o).type);
		}
	}

	/**
	 * Splits two number lists in place. Entries equal in both lists are removed from both. A fresh
	 * entry whose number matches an old entry of another type moves to updatedNumberList, and both
	 * are removed. What remains in freshNumberList was added and what remains in oldNumberList was
	 * removed. Example: old [A mobile, B home] and fresh [A mobile, B work, C mobile] end as fresh
	 * [C mobile], old [] and updated [B work].
	 */
	private static void diffNumbers(
			ArrayList<NumberEntry> freshNumberList,
			ArrayList<NumberEntry> oldNumberList,
			ArrayList<NumberEntry> updatedNumberList) {

		// Iterating over copies lets the loops remove from the caller's lists without a
		// ConcurrentModificationException.
		List<NumberEntry> freshNumbers = new ArrayList<NumberEntry>();
		List<NumberEntry> oldNumbers = new ArrayList<NumberEntry>();

		for (NumberEntry str : freshNumberList) {
			freshNumbers.add(str);
		}
		for (NumberEntry str : oldNumberList) {
			oldNumbers.add(str);
		}

		for (NumberEntry freshNumber : freshNumbers) {
			DebugLog.logDebug("SmartChat:NgnContactService", "New number: "
					+ freshNumber.number + " type: " + freshNumber.type);
			for (NumberEntry oldNumber : oldNumbers) {
				DebugLog.logDebug("SmartChat:NgnContactService", "Old number: "
						+ oldNumber.number + " type: " + oldNumber.type);
				// Skips fresh entries already consumed as matched or updated.
				if (freshNumberList.contains(freshNumber)) {
					if (freshNumberList.contains(oldNumber)) {
						// The numbers and the types are same both in the new
						// and the old list. Nothing to do.
						freshNumberList.remove(oldNumber);
						oldNumberList.remove(oldNumber);
					} else if (oldNumber.number.equals(freshNumber.number)) {
						// The numbers are the same but the type is changed
						DebugLog.logDebug("SmartChat:NgnContactService", "Type updated");
						// break moves on to the next fresh number once its old counterpart has
						// been consumed.
						updatedNumberList.add(freshNumber);
						freshNumberList.remove(freshNumber);
						oldNumberList.remove(oldNumber);
						break;
					}
				}
			}
		}
	}
}
