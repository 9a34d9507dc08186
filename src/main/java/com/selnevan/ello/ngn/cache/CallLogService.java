/*
 * Keeps an in-memory copy of the platform call log in callList and reconciles it with the app's
 * own call store. start creates callList once and starts a dedicated HandlerThread.
 * CallUpdateHandler runs on that thread; for each message it refreshes the missed-call
 * notification state and then calls syncCallsToSmartCache. isConfigured fills callList from the
 * log through loadNewCalls2 and can also reconcile read flags with the SmartChat call table.
 * syncCallsToSmartCache diffs a fresh read of the log against callList by callId, sends the adds,
 * deletes and updates to NgnCallLogService, and merges a pending call record held in settings into
 * its matching entry.
 */
package com.selnevan.ello.ngn.cache;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnCallLogService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.api.Toggleable;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.ContactObservable;
import com.selnevan.ello.ngn.utils.Observable;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mirrors the platform call log into a cache. start starts the worker thread and the observer,
 * isConfigured loads the cache, and stop tears everything down. All three always return true.
 */
public class CallLogService implements Toggleable {
    /**
     * Set to true while isConfigured or syncCallsToSmartCache builds the list. loaded is set once
     * either one finishes, and stop clears both flags.
     */
    protected boolean loading;
    protected boolean loaded;
    private Observable<Object> loadCallback;
    private Observable<Object> loadedCallback;
    protected Looper handlerLooper;
    protected ContentObserver callObserver;
    /**
     * CallUpdateHandler sets this for the length of one message and clears it afterwards;
     * CallUpdateTask clears it when its sync finishes.
     */
    protected boolean updating = false;
    /**
     * This is the cache of platform entries from the last load or sync. Its monitor guards every
     * read and every rewrite. It is null before the first start and after stop, and load and sync
     * depend on it being non-null.
     */
    protected ContactObservable<NgnEventCall> callList;
    protected ContactObservable<NgnEventCall> pendingCallList;
    public CallUpdateTask updateTask = null;
    /**
     * Runs syncCallsToSmartCache on an AsyncTask background thread and then clears the service's
     * updating flag. It reads the service field, so that field must be assigned before the task
     * executes.
     */
    final class CallUpdateTask extends AsyncTask {
        CallLogService service;

        @Override
        protected final Object doInBackground(Object[] params) {
            DebugLog.logInfo("SmartChat:NgnCallService", "CallUpdateTask doInBackground:");
            service.syncCallsToSmartCache();
            service.updating = false;
            return null;
        }
    }
    /**
     * Bound to threadLooper, so it may only be built after start has started the HandlerThread.
     */
    final class CallUpdateHandler extends Handler {
        public CallUpdateHandler() {
            super(threadLooper);
        }

        @Override
        public final void handleMessage(Message msg) {

            updating = true;
            {
                ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
                Cursor nativeMissedCallCursor = null;
                try {
                    // Queries for missed calls that are still flagged NEW. When there are none, or
                    // the query returns a null cursor, ProviderUtil.counter and the missed-call
                    // notification are reset to zero. A positive count leaves both unchanged.
                    nativeMissedCallCursor = resolver.query(Calls.CONTENT_URI, null, "type = "+Calls.MISSED_TYPE+" AND NEW = 1", null,
                            null);
                    if (nativeMissedCallCursor != null) {
                        DebugLog.logInfo("SmartChat:NgnCallService", "nativeMissedCallCursor.getCount() : " + nativeMissedCallCursor.getCount());
                        if (nativeMissedCallCursor.getCount() <= 0) {
                            ProviderUtil.counter = 0;
                            AppLibRegistry.appLib.updateMissedCallNotification(0L, null);
                        }

                    } else {
                        DebugLog.logWarn("SmartChat:NgnCallService", "nativeMissedCallCursor is null");
                        ProviderUtil.counter = 0;
                        AppLibRegistry.appLib.updateMissedCallNotification(0L, null);
                    }
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:NgnCallService", e.toString());
                } finally {
                    if (nativeMissedCallCursor != null) {
                        nativeMissedCallCursor.close();
                    }
                    nativeMissedCallCursor = null;
                }
            }
            syncCallsToSmartCache();
            updating = false;
            // A change reported while a sync was running sets updatePending. Sending one message
            // here covers any number of such changes with a single extra sync on this looper.
            if (updatePending) {
                DebugLog.logDebug("SmartChat:NgnCallService", "Received Call update while update was in progress");
                updatePending = false;
                sendEmptyMessage(updateMessageWhat);
            }

        }
    }

    CallUpdateHandler updateHandler = null;
    private Looper threadLooper = null;

    boolean updatePending = false;

    /**
     * This is the what-code for update messages; the handler re-sends it when an update arrived
     * during a sync.
     */
    int updateMessageWhat = 100;

    /**
     * Converts the cursor's current row. It returns null when a logtype column exists and is not
     * 100. If that column is missing, the lookup throws, the error is logged and the row is kept.
     * A null NUMBER makes equals throw here, and loadNewCalls2 catches that and skips the row.
     */
    private static NgnEventCall cursorToCall(Cursor cursor) {
        NgnEventCall mNgnEventCall = new NgnEventCall();
        try {
            int call_type = cursor.getInt(cursor.getColumnIndexOrThrow("logtype"));
            if (call_type != 100) { // non supported call type
                return null;
            }
        } catch (Exception e) {
            DebugLog.logWarn("SmartChat:NgnCallService", " column logType not found");
        }

        mNgnEventCall.callId = cursor.getInt(cursor.getColumnIndex(Calls._ID));
        mNgnEventCall.remoteParty = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
        // Special number values: "-1" becomes "Unknown number". "-2", or text already equal to the
        // private-number label, becomes that label. Any other number is normalized through
        // ProviderUtil.
        if (mNgnEventCall.remoteParty.equals("-1")) {
            mNgnEventCall.remoteParty = "Unknown number";
        } else if (mNgnEventCall.remoteParty.equals("-2") || mNgnEventCall.remoteParty.equals(AppLibRegistry.appLib.getPrivateNumberText())) {
            mNgnEventCall.remoteParty = AppLibRegistry.appLib.getPrivateNumberText();
        } else {
            mNgnEventCall.remoteParty = ProviderUtil.normalizePhoneNumber(mNgnEventCall.remoteParty);

        }

        mNgnEventCall.duration = cursor.getInt(cursor.getColumnIndex(Calls.DURATION));
        mNgnEventCall.date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
        mNgnEventCall.callPath = 1; // cellular call
        int callTypeLabel = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
        // A platform row with NEW = 0 gives read = 1, and NEW = 1 gives read = 0. The switch below
        // then forces read = 1 for every type except missed.
        mNgnEventCall.read = (cursor.getInt(cursor.getColumnIndex(Calls.NEW)) == 0) ? 1 : 0;
        DebugLog.logVerbose("SmartChat:NgnCallService", "mNgnEventCall.read : " + mNgnEventCall.read
                + " callType: " + callTypeLabel);

        // determine call status: 1 incoming, 2 outgoing, 3 missed
        switch (callTypeLabel) {
            case Calls.INCOMING_TYPE:
                mNgnEventCall.callStatus = 1;
                mNgnEventCall.read = 1;
                break;
            case Calls.OUTGOING_TYPE:
                mNgnEventCall.callStatus = 2;
                mNgnEventCall.read = 1;
                break;
            // Only missed calls keep the read value derived from NEW. A missed row with NEW = 1
            // therefore ends up with callStatus 3 and read 0, which makes it the only kind that
            // can stay unread.
            case Calls.MISSED_TYPE:
                mNgnEventCall.callStatus = 3;
                break;
            // Any other platform type is stored as a read incoming call.
            default:
                mNgnEventCall.callStatus = 1;
                mNgnEventCall.read = 1;
                break;
        }
        // The call history (ProviderUtil.insertCallEvent) reads the status and number under these names.
        mNgnEventCall.callType = mNgnEventCall.callStatus;
        mNgnEventCall.number = mNgnEventCall.remoteParty;
        return mNgnEventCall;
    }

    /**
     * Compares the SmartChat call table with callList by call_id. newCallsMap gets cached calls
     * that are absent from the table. existingCallsMapToBeUpdated gets table rows absent from the
     * cache, as placeholders holding only a callId. callsToUpdate gets calls present in both whose
     * read values differ. Example: table {5:read 0, 7:read 1} and cache {5:read 1, 9} give new
     * {9}, existing {7} and update [5]. When the table is empty or the cursor is null, nothing is
     * sent.
     */
    private void updateCallsOnReboot() {
        DebugLog.logInfo("SmartChat:NgnCallService", "Enter handleUpdateCallOnReboot");
        Cursor lastInsertedRecentsCursor = null;
        try {
            String SDEBUG_TAG = "Call";
            ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
            lastInsertedRecentsCursor = resolver.query(SmartChatContract.CallContract.uri,
                    null, null, null, null);

            if (lastInsertedRecentsCursor != null && lastInsertedRecentsCursor.getCount() > 0) {
                Map<Integer, Integer> nonModifiedCallsMap = new HashMap<Integer, Integer>();
                HashMap<Integer, NgnEventCall> newCallsMap = new HashMap<Integer, NgnEventCall>();
                HashMap<Integer, NgnEventCall> existingCallsMapToBeUpdated = new HashMap<Integer, NgnEventCall>();
                ArrayList<NgnEventCall> callsToUpdate = new ArrayList<NgnEventCall>();

                while (lastInsertedRecentsCursor.moveToNext()) {

                    int recentsCallId = lastInsertedRecentsCursor
                            .getInt(lastInsertedRecentsCursor
                                    .getColumnIndex("call_id"));
                    int recentsIsNew = lastInsertedRecentsCursor.getInt(lastInsertedRecentsCursor
                            .getColumnIndex("read"));
                    // If a call_id appears twice in the table, the later row's read value wins.
                    nonModifiedCallsMap.put(recentsCallId, recentsIsNew);
                    NgnEventCall tempCall = new NgnEventCall();
                    tempCall.callId = recentsCallId;
                    existingCallsMapToBeUpdated.put(recentsCallId, tempCall);
                }
                // and now compare it with smartChat cache
                synchronized (callList) {
                    for (NgnEventCall call : callList.getList()) {
                        if (nonModifiedCallsMap.containsKey(call.callId)) {
                            // Removing the id from both maps means that after the loop they hold
                            // only the table rows with no cached match.
                            int recentState = nonModifiedCallsMap.remove(call.callId);
                            existingCallsMapToBeUpdated.remove(call.callId);

                            if (recentState != call.read) {
                                callsToUpdate.add(call);

                            }
                        } else {
                            newCallsMap.put(call.callId, call);
                        }
                    }
                }
                DebugLog.logDebug("SmartChat:NgnCallService", "Before deltas (" + SDEBUG_TAG + ") : " + newCallsMap.size() + "; "
                        + existingCallsMapToBeUpdated.size() + "; " + callsToUpdate.size());
                NgnCallLogService ngnCallLogService = Engine.initMediaStack().getCallLogService();
                DebugLog.logInfo("SmartChat:NgnCallService", "Update DB for calls update");
                ngnCallLogService.updateCalls(newCallsMap, existingCallsMapToBeUpdated, callsToUpdate);

            }

        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnCallService", e.toString());
        } finally {
            if (lastInsertedRecentsCursor != null) {
                lastInsertedRecentsCursor.close();
            }
        }
        DebugLog.logInfo("SmartChat:NgnCallService", "Exit handleUpdateCallOnReboot");
    }

    /**
     * Reads the whole platform log through cursorToCall and skips rows that return null or throw;
     * it returns an empty list, never null. It also counts outgoing calls dated strictly after
     * AnalyticsLogger's stored stamp. Example: stamp 1000, midnight value 500 and outgoing dates
     * 900, 1200 and 1500 give a count of 2 and a date of 1500.
     */
    private static ArrayList<NgnEventCall> loadNewCalls2() {
        DebugLog.logDebug("SmartChat:NgnCallService", "loadNewCalls()");

        int newCscallsCount = 0;
        ArrayList<NgnEventCall> list = new ArrayList<NgnEventCall>();
        Cursor cursor = null;
        ContentResolver resolver = NgnAppInfo.getContext().getContentResolver();
        long dateStampOfMostRecentCsCall2 = (AnalyticsLogger.getLatestCsDatetime2());
        long dateOfLatestCsOrMidnightCal = AnalyticsManager.getMidnightCalendar()
                .getTimeInMillis();
        try {

            cursor = resolver.query(Calls.CONTENT_URI, null, null, null, null);
            // The reported date starts at the later of the midnight value and the stored stamp, so
            // it never moves backwards.
            dateOfLatestCsOrMidnightCal = Math.max(dateOfLatestCsOrMidnightCal,
                    dateStampOfMostRecentCsCall2);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    NgnEventCall callLogNgnEventCall = null;
                    try {
                        callLogNgnEventCall = cursorToCall(cursor);
                    } catch (Exception e) {
                        DebugLog.logError("SmartChat:NgnCallService", e.toString());
                    }
                    if (callLogNgnEventCall != null) {
                        if (2 == callLogNgnEventCall.callStatus) { // outgoing
                            // The comparison is strictly greater, so a call dated exactly at the
                            // stored stamp is not counted again.
                            if (callLogNgnEventCall.date > dateStampOfMostRecentCsCall2) {
                                newCscallsCount++;
                                dateOfLatestCsOrMidnightCal = Math.max(dateOfLatestCsOrMidnightCal,
                                        callLogNgnEventCall.date);
                            }
                        }

                        list.add(callLogNgnEventCall);
                        callLogNgnEventCall = null;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnCallService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
                // This runs in finally, so the count gathered so far is still reported when
                // iteration throws partway. It runs only when a cursor was obtained.
                AnalyticsLogger.logAllMoCs2(newCscallsCount, dateOfLatestCsOrMidnightCal);
            }
        }
        return list;
    }

    @Override
    public final boolean start() {
        DebugLog.logInfo("SmartChat:NgnCallService", "starting...");
        // callList survives repeated start calls; only stop sets it back to null.
        if (callList == null) { // one-time operation
            DebugLog.logInfo("SmartChat:NgnCallService", "Enter getObservableCalls");
            callList = new ContactObservable<NgnEventCall>(true);
        }
        {
            HandlerThread th = new HandlerThread("SmartChat:NgnCallService" + "CALL", Process.THREAD_PRIORITY_FOREGROUND);
            th.start();
            // HandlerThread.getLooper waits until the thread's looper is prepared, so
            // CallUpdateHandler can safely bind to threadLooper on the next line.
            threadLooper = th.getLooper();
        }

        // launch the thread that registers for call log changes
        updateHandler = new CallUpdateHandler();
        // stop clears both callObserver and handlerLooper, so this condition holds again after a
        // stop.
        if(callObserver == null && handlerLooper == null) {
            Thread t = new Thread(new CallObserverRunnable(this));
            t.start();
        }
        return true;
    }

    /**
     * Stop.
     *
     * @return always true.
     */
    @Override
    public final boolean stop() {
        // Unregisters the observer and quits both loopers. If unregistering throws, the error is
        // logged and the remaining state is still cleared. callList becomes null, so start must
        // run again before any load or sync.
        DebugLog.logInfo("SmartChat:NgnCallService", "stopping...");
        try {
            if (callObserver != null) {
                NgnAppInfo.getContext().getContentResolver().unregisterContentObserver(callObserver);
                callObserver = null;
            }
            if (handlerLooper != null) {
                handlerLooper.quit();
                handlerLooper = null;
            }
        } catch (Exception exp) {
            DebugLog.logError("SmartChat:NgnCallService", "Exception : " + exp.toString());
        }

        loading = false;
        loaded = false;
        callList = null;
        pendingCallList = null;
        updating = false;
        updateTask = null;
        updateHandler = null;
        // Quitting the looper also drops any queued update messages without handling them.
        if (threadLooper != null) {
            threadLooper.quit();
            threadLooper = null;
        }

        updatePending = false;

        return true;
    }

    /**
     * Loads the native call log into the cache.
     *
     * @return always true.
     */
    @Override
    public final boolean isConfigured() {
        // Runs synchronously on the calling thread and reads the whole log. start must have run
        // first, because locking a null callList throws.
        DebugLog.logInfo("SmartChat:NgnCallService", "Enter load");
        loading = true;
        if (loadCallback != null) {
            Observable<Object> callback = loadCallback;
        }

        ArrayList<NgnEventCall> list = loadNewCalls2();

        // The list is replaced as a whole under its lock, so other code that locks callList never
        // sees a half-filled cache.
        synchronized (callList) {
            callList.clear();
            callList.addAll(list);
        }

        loading = false;
        loaded = true;

        if (loadedCallback != null) {
            Observable<Object> callback = loadedCallback;
        }

        if (callList != null) {
            DebugLog.logDebug("SmartChat:NgnCallService", "mCallList size : " + callList.getList().size());
        }
        DebugLog.logInfo("SmartChat:NgnCallService", "Update DB for call update on reboot");
        // The table reconciliation runs only when CALL_UPDATE_ON_REBOOT is true; it defaults to
        // false.
        if(Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.CALL_UPDATE_ON_REBOOT, false)) {
            updateCallsOnReboot();
        }
        DebugLog.logInfo("SmartChat:NgnCallService", "Exit load");
        return true;
    }

    /**
     * Diffs the platform log against the cache by callId and sends adds, deletes and read-state
     * changes to NgnCallLogService.loadCalls, then holds the loaded log, less merged calls, in callList.
     */
    public final boolean syncCallsToSmartCache() {

        DebugLog.logInfo("SmartChat:NgnCallService", "loadToSmartCacheAndDB");
        // A local copy is used so that a stop that nulls the field partway through does not affect
        // this run. The method returns false when start has not run or stop has.
        final ContactObservable<NgnEventCall> callList = this.callList;
        if (callList == null) {
            return false;
        }
        loading = true;

        final HashMap<Integer, NgnEventCall> mCallsToBeAdded = new HashMap<Integer, NgnEventCall>();
        final HashMap<Integer, NgnEventCall> mCallsToBeDeleted = new HashMap<Integer, NgnEventCall>();
        final ArrayList<NgnEventCall> mCallsToBeUpdated = new ArrayList<NgnEventCall>();
        final List<NgnPhoneNumber> mCallsNumberToBeDeleted = new ArrayList<NgnPhoneNumber>();
        final List<NgnEventCall> mMergedCalls = new ArrayList<NgnEventCall>();

        List<NgnEventCall> ngnEventCallsList = loadNewCalls2();
        synchronized (callList) {
            DebugLog.logInfo("SmartChat:NgnCallService", "starting call comparison");
            // Every cached call starts out marked for deletion. A match in the fresh log removes
            // the mark, so only calls gone from the platform log are left.
            for (NgnEventCall call : callList.getList()) {
                mCallsToBeDeleted.put(call.callId, call);
            }

            for (NgnEventCall mNgnEventCall : ngnEventCallsList) {
                boolean isNewEntry = true;
                // Each fresh entry is scanned against the whole cache. When read differs, the
                // fresh entry is queued. Example: cached id 12 with read 0 and fresh id 12 with
                // read 1 queue the fresh entry, which carries read 1.
                for (NgnEventCall call : callList.getList()) {
                    if (mNgnEventCall.callId == call.callId) {
                        isNewEntry = false;
                        mCallsToBeDeleted.remove(mNgnEventCall.callId);
                        if (mNgnEventCall.read != call.read) {
                            mCallsToBeUpdated.add(mNgnEventCall);
                            DebugLog.logDebug("SmartChat:NgnCallService", "mNgnEventCall.callId to be updated : "
                                    + mNgnEventCall.callId);
                        }
                    }
                }
                if (isNewEntry) { // call not yet in the cache
                    TelephonyInfo info = TelephonyInfo
                            .getInstance(NgnAppInfo.getContext());
                    String voiceMailNum = info.getVoiceMailNumber();

                    // These three keys describe a pending call record to merge. The settings are
                    // read again for each new entry, so once a merge has cleared them, later
                    // entries take the ordinary path.
                    NgnSettings xcapSettings = Engine.initMediaStack().getSettings();
                    String remotePartyNum = xcapSettings.getString(
                            ConfigKeys.LAST_CALL_REMOTE_PARTY, "");
                    long limitDur = xcapSettings.getLong(
                            ConfigKeys.LAST_CALL_DURATION, 0L);
                    boolean limitDir = xcapSettings.getBoolean(
                            ConfigKeys.LAST_CALL_DIRECTION, ConfigKeys.DEFAULT_LAST_CALL_DIRECTION);

                    DebugLog.logInfo("SmartChat:NgnCallService", "remotePArty: : " + remotePartyNum);
                    DebugLog.logInfo("SmartChat:NgnCallService", "duration : " + limitDur
                            + " Direction: " + limitDir);
                    if (limitDur != 0) {
                        // The stored duration is in milliseconds and becomes whole seconds by
                        // integer division; for example, 65999 becomes 65.
                        limitDur = limitDur / DateUtils.SECOND_IN_MILLIS;
                        DebugLog.logInfo("SmartChat:NgnCallService", "duration : " + limitDur);
                    }

                    // With no pending remote party, the new entry is added unless
                    // PhoneNumberUtils.compare matches it to the voicemail number.
                    if (StringUtils.isNullOrEmpty(remotePartyNum)) {
                        if (!PhoneNumberUtils.compare(mNgnEventCall.remoteParty, voiceMailNum)) {

                            mCallsToBeAdded.put(mNgnEventCall.callId,
                                    mNgnEventCall);

                            DebugLog.logDebug("SmartChat:NgnCallService", "mCallsToBeAdded.size() : "
                                    + mCallsToBeAdded.size());
                        } else {
                            DebugLog.logInfo("SmartChat:NgnCallService",
                                    "newCall is voiceMailNum do not add to recent list");
                        }
                    } else if (mNgnEventCall.remoteParty.equalsIgnoreCase(remotePartyNum)) {

                        // This stays 0 when the query fails or finds no row, and the duration then
                        // comes from the pending value alone.
                        int durInteger = 0;
                        ContentResolver resolverDur = NgnAppInfo.getContext()
                                .getContentResolver();
                        Cursor contactCursor = null;
                        String[] columns = new String[]{Calls.DURATION,
                                Calls._ID};
                        String selection = Calls._ID + " = ?";

                        String[] args = new String[1];
                        args[0] = mNgnEventCall.callId + "";

                        try {
                            contactCursor = resolverDur.query(
                                    Calls.CONTENT_URI, columns, selection
                                            , args, Calls.DEFAULT_SORT_ORDER);
                            if (contactCursor != null) {
                                if (contactCursor.getCount() > 0) {
                                    DebugLog.logInfo("SmartChat:NgnCallService",
                                            "contactCursor.getCount() found : "
                                                    + contactCursor.getCount()
                                                    + " colom count: "
                                                    + contactCursor.getColumnCount());
                                    contactCursor.moveToNext();
                                    durInteger = contactCursor
                                            .getInt(contactCursor
                                                    .getColumnIndex(Calls.DURATION));
                                    DebugLog.logInfo("SmartChat:NgnCallService",
                                            "dur : " + durInteger);
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.logError("SmartChat:NgnCallService", e.toString());
                        } finally {
                            if (contactCursor != null) {
                                contactCursor.close();
                            }
                        }
                        // The delete is outside the try, so a failure here is not caught inside
                        // this method.
                        NgnAppInfo
                                .getContext()
                                .getContentResolver()
                                .delete(Calls.CONTENT_URI,
                                        Calls._ID + " = ?", new String[]{mNgnEventCall.callId + ""});

                        mNgnEventCall.duration = (int) (durInteger + limitDur);
                        if (limitDir) {
                            mNgnEventCall.callStatus = 1; // incoming
                        } else {
                            mNgnEventCall.callStatus = 2; // outgoing
                        }
                        mNgnEventCall.callType = mNgnEventCall.callStatus;

                        DebugLog.logInfo("SmartChat:NgnCallService", "Cellular Call duration before update: "
                                + durInteger + " modify duration: " + limitDur);
                        DebugLog.logInfo("SmartChat:NgnCallService", "Call duration before update: "
                                + mNgnEventCall.duration);

                        ProviderUtil.insertCallEvent(mNgnEventCall);
                        // Merged entries never go into mCallsToBeAdded. They are also removed from
                        // the new cache below, matching their deleted platform rows.
                        mMergedCalls.add(mNgnEventCall);
                        xcapSettings
                                .putString(ConfigKeys.LAST_CALL_DURATION, null);
                        xcapSettings
                                .putString(ConfigKeys.LAST_CALL_REMOTE_PARTY, null);
                        xcapSettings
                                .putString(ConfigKeys.LAST_CALL_DIRECTION, null);
                        xcapSettings.reset();
                    } else if (!PhoneNumberUtils.compare(mNgnEventCall.remoteParty, voiceMailNum)) {

                        mCallsToBeAdded.put(mNgnEventCall.callId,
                                mNgnEventCall);

                        DebugLog.logDebug("SmartChat:NgnCallService", "mCallsToBeAdded.size() : "
                                + mCallsToBeAdded.size());
                    } else {
                        DebugLog.logInfo("SmartChat:NgnCallService",
                                "newCall is voiceMailNum do not add to recent list");
                    }
                }
            }
            Set<Integer> callIds = mCallsToBeDeleted.keySet();
            for (Integer callId : callIds) {
                mCallsNumberToBeDeleted.add(new NgnPhoneNumber(mCallsToBeDeleted.get(callId).remoteParty));
            }
            // The cache becomes the fresh log minus the merged entries, so the next sync diffs
            // against the log as it stands after the delete.
            ngnEventCallsList.removeAll(mMergedCalls);
            callList.clear();
            callList.addAll(ngnEventCallsList);

            DebugLog.logDebug("SmartChat:NgnCallService", "mCallsToBeAdded size : " + mCallsToBeAdded.size());
            DebugLog.logDebug("SmartChat:NgnCallService", "mCallsNumberToBeDeleted size : "
                    + mCallsNumberToBeDeleted.size());
            DebugLog.logDebug("SmartChat:NgnCallService", "mCallsToBeDeleted size : " + mCallsToBeDeleted.size());
            DebugLog.logDebug("SmartChat:NgnCallService", "mCallsToBeUpdated size : " + mCallsToBeUpdated.size());

        }
        NgnCallLogService ngnCallLogService = Engine.initMediaStack().getCallLogService();
        // NgnCallLogService is called only when at least one of the three sets is non-empty. The
        // delete map holds cached entries, while the add and update sets hold fresh ones.
        if (mCallsToBeAdded.size() > 0 || mCallsToBeDeleted.size() > 0
                || mCallsToBeUpdated.size() > 0) {
            ngnCallLogService.loadCalls(mCallsToBeAdded,
                    mCallsToBeDeleted, mCallsToBeUpdated);
        } else {
            DebugLog.logInfo("SmartChat:NgnCallService", "Do not send Call update");
        }

        loading = false;
        loaded = true;

        if (loadedCallback != null) {
            Observable<Object> callback = loadedCallback;
        }
        return true;
    }
}
