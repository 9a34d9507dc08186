package com.ixvolia.android.util;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.CustomHooks;

/**
 * This class is the presenter for the temporary contacts that are used to display caller id of
 * calls that can be handed over.
 *
 * It is registered as a CallListListener.  For CNAP, private and payphone callers a background
 * thread creates a temporary contact in the Contacts database that holds just the caller id
 * information.  When the call log changes, the matching temporary contact is deleted and the
 * call log entry is updated with the call type, the total duration and the number presentation.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class HandoverCallerIdPresenter implements CallList.CallListListener {

    private static HandoverCallerIdPresenter instance = null;

    // Application context is initialized in the constructor.
    static Context appContext;

    // Local lock to be used when accessing the handoverCalls list.
    static Object lock = new Object();

    // State about the calls being handled by this HandoverCallerIdPresenter instance,
    // keyed by call id.
    static HandoverCallList handoverCalls;

    private static CallLogObserver callLogObserver;

    // Note: This variable is false until release() is called.  From then on,
    // the resources are released as soon as the handoverCalls list is empty.
    private static boolean shuttingDown;
    /**
     * This method is invoked to create and get the instance of the presenter.
     * The context argument must not be null.
     */
    public static synchronized HandoverCallerIdPresenter getInstance(Context context) {
        // The context is checked only when the instance is first built; later calls return the
        // existing instance and ignore their argument.
        if (instance == null) {
            // This reads as (context != null) == false, so only a null context throws.
            if (context != null == false) {
                throw new IllegalArgumentException();
            }
            instance = new HandoverCallerIdPresenter(context);
        }
        return instance;
    }

    /**
     * The InCallUI calls this method when it is shutting down.  The resources are
     * released right away if no handover calls remain, otherwise once the last one
     * is removed.
     */
    public static void release() {
        if (instance != null) {
            // Set before the size check so that, if calls remain, the HandoverCallList delete of
            // the last one still sees it and runs reset().
            shuttingDown = true;

            synchronized (HandoverCallerIdPresenter.lock) {
                if (handoverCalls != null) {
                    if (handoverCalls.size() == 0) {
                        reset();
                    }
                }
            }
        }
    }

    /**
     * Returns whether any handover call has a temporary contact.
     */
    public static boolean hasContactUris() {
        boolean result = false;
        synchronized (HandoverCallerIdPresenter.lock) {
            // After reset() the list is null, and the answer is false.
            if (handoverCalls == null) {
                result = false;
            }
            else {
                for (HandoverCallInfo info : handoverCalls) {
                    if (info.contactUri != null) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Private constructor to be called by the getInstance factory method.
     * Initializes the fields of the presenter and registers for call log
     * changes.
     */
    private HandoverCallerIdPresenter(Context context) {
        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter", "constructor");

        // The application context is kept rather than the one passed in because every static
        // helper and background thread uses it after the caller may be gone.
        appContext = context.getApplicationContext();
        shuttingDown = false;

        handoverCalls = new HandoverCallList();

        callLogObserver = new CallLogObserver();
        // notifyForDescendants is true, so changes to single call log row uris also reach the
        // observer.
        context.getContentResolver().registerContentObserver(
                CallLog.CONTENT_URI,
                true,
                callLogObserver);
    }

    /**
     * This method is called when this object is done being used.  It releases
     * all limited resources.
     */
    private static void reset() {
        // Unregistering needs appContext, so it must run before appContext is cleared below.
        if (callLogObserver != null) {
            appContext.getContentResolver().unregisterContentObserver(callLogObserver);
        }
        callLogObserver = null;
        handoverCalls = null;
        appContext = null;

        // Clearing the instance lets a later getInstance build a fresh presenter with a new list
        // and observer.
        instance = null;
    }


    /**
     * Every removal goes through delete so that, once release() has been called, dropping the last
     * call releases the presenter. Callers hold the lock, so reset() runs under it.
     */
    final class HandoverCallList extends IterableSparseArray<HandoverCallInfo> {
        @Override
        public void delete(int key) {
            super.delete(key);

            if (size() == 0) {
                if (HandoverCallerIdPresenter.shuttingDown) {
                    reset();
                }
            }
        }

        @Override
        public void remove(int key) {
            // Routed through delete so that remove also runs the shutdown check.
            this.delete(key);
        }
    }

    final class HandoverCallInfo {
        public Call call;
        // For calls that get a temporary contact, this field is set by the thread
        // running in the background that creates it.
        public Uri contactUri = null;
        // For calls with a handover disconnect, the time of that event is saved in this field.
        public long disconnectTime;

        public HandoverCallInfo(Call call) {
            this.call = new Call(call);
            // Zero means no handover disconnect has been recorded for the call.
            this.disconnectTime = 0;
        }
    }

    @Override
    public void onIncomingCall(Call call) {
        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                "onIncomingCall() callId=" + call.getCallId());

        // Only calls that can hand out are tracked, and only they get a temporary contact.
        if (call.canHandout() == false) {
            InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                    "onIncomingCall() call cannot handout, returning");
            return;
        }

        synchronized (HandoverCallerIdPresenter.lock) {
            if (handoverCalls != null) {
                // The entry is stored before the lookup thread starts, so that the thread's get
                // finds it when it stores the contact uri.
                handoverCalls.put(call.getCallId(), new HandoverCallInfo(call));
            }
        }

        // Start a thread that creates a temporary contact for the caller id.
        if (call.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED &&
                TextUtils.isEmpty(call.getCnapName()) == false) {
            // Caller id from the CNAP name.
            InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                    "handleCnapCallerId() callId=" + call.getCallId());
            Thread handler = new CnapLookup(this, call);
            handler.start();
        }
        else if (call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
            // Private caller id.
            InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                    "handlePrivateCallerId() callId=" + call.getCallId());
            Thread handler = new PrivateLookup(this, call);
            handler.start();
        }
        else if (call.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
            InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                    "handlePayphoneCallerId() callId=" + call.getCallId());
            Thread handler = new PayphoneLookup(this, call);
            handler.start();
        }
    }


    @Override
    public void onCallListChanged(CallList callList) {
        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter", "onCallListChange()");

        // Capture outgoing calls here.
        Call call = callList.getOutgoingCall();
        if (call != null && call.canHandout()) {
            if (handoverCalls != null) {
                synchronized (HandoverCallerIdPresenter.lock) {
                    HandoverCallInfo temp = handoverCalls.get(call.getCallId());
                    // An existing entry is kept, so repeated list changes don't drop a contact uri
                    // or a disconnect time already stored on it.
                    if (temp == null) {
                        handoverCalls.put(call.getCallId(), new HandoverCallInfo(call));
                    }
                    else {
                        InCallLogger.getInstance().info("InCallUI:HandoverCallerIdPresenter",
                                "Outgoing call Id=" + call.getCallId() +
                                        " is already on list of HandoverCalls");
                    }
                }
            }
        }
    }
    private static boolean hasCallerIdLookup(Call call) {
        return (call.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED &&
                TextUtils.isEmpty(call.getCnapName()) == false) ||
                call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED ||
                call.getNumberPresentation() == Call.PRESENTATION_PAYPHONE;
    }

    @Override
    public void onDisconnect(Call call) {
        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                "onDisconnect() callId=" + call.getCallId() + " reason="
                        + call.getDisconnectCause().name());

        if (handoverCalls == null) {
            InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                    "null == sHandoverCalls");
        }
        else {
            HandoverCallInfo info;
            synchronized (HandoverCallerIdPresenter.lock) {
                info = handoverCalls.get(call.getCallId());
            }

            // After a handover disconnect of a call with a temporary contact caller id, the entry
            // stays on the list. The saved time later gives the wifi part of the call log duration.
            if (call.getDisconnectCause() == Call.DisconnectCause.HANDOVER && hasCallerIdLookup(call)) {
                if (info != null) {
                    synchronized (HandoverCallerIdPresenter.lock) {
                        info.disconnectTime = System.currentTimeMillis();
                    }
                }
                else {
                    // A handover disconnect for a call that isn't tracked yet.
                    InCallLogger.getInstance().info("InCallUI:HandoverCallerIdPresenter",
                            "onDisconnect()call Id=" + call.getCallId() +
                                    " not on list of HandoverCalls");
                    synchronized (HandoverCallerIdPresenter.lock) {
                        // The entry has no temporary contact, so a later call log change can't
                        // match it.
                        info = new HandoverCallInfo(call);
                        info.disconnectTime = System.currentTimeMillis();
                        handoverCalls.put(call.getCallId(), info);
                    }
                }
            }
            else {
                if (info != null) {
                    // The contact is deleted on a background thread, which then removes the entry.
                    if (info.contactUri != null) {
                        Thread contactDeleter = new ContactDeleter(this, info, call);
                        contactDeleter.start();
                    }
                    else {
                        // Note:  If there was no temporary contact for the
                        // call, there is nothing to update in the call log.
                        synchronized (HandoverCallerIdPresenter.lock) {
                            // This may be the last entry. During shutdown that runs reset().
                            handoverCalls.remove(call.getCallId());
                        }
                    }
                }
                else {
                    // Note:  Calls that are not tracked need no work.
                }
            }
        }
    }



    private static final class CallLogObserver extends ContentObserver {

        public CallLogObserver () {
            // With no Handler, onChange is not posted to a Looper thread, and the database work is
            // moved onto a new thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both framework callbacks share one path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes this process made through the same observer are ignored.
            if (selfChange == false) {
                boolean hasuris = hasContactUris();
                if (hasuris) {
                    // Look for a call log entry that matches a temporary contact.
                    CallLogDeleter cleanup = new CallLogDeleter(appContext);
                    cleanup.start();
                }
                else {
                    synchronized(HandoverCallerIdPresenter.lock) {
                        if (handoverCalls != null) {
                            int listsize = handoverCalls.size();
                        }
                    }
                }
            }
        }
    }

    private static final class CallLogDeleter extends Thread {

        private Context context;

        public CallLogDeleter(Context context) {
            this.context = context;
        }

        public final void run() {
            CallLogCursor cursor = CallLogCursor.query(context);
            if (cursor == null) {
                InCallLogger.getInstance().error("InCallUI:HandoverCallerIdPresenter",
                        "BackgroundDeleter: CallLog query returned a null cursor.");
            }
            else {
                cursor.moveToFirst();
                // Anything other than exactly one row is logged and left untouched.
                if (cursor.getCount() != 1) {
                    InCallLogger.getInstance().error("InCallUI:HandoverCallerIdPresenter",
                            "BackgroundDeleter: CallLog query returned unexpected number of rows in the cursor. count="
                                    + cursor.getCount());
                    cursor.close();
                }
                else {
                    CallLogReader.logEntry("InCallUI:HandoverCallerIdPresenter", cursor);

                    String peerName = "";
                    String peerNumber = "";

                    HandoverCallInfo payload = null;
                    // The lock is held for the whole scan. The loop breaks before anything is
                    // removed, so iteration over the list stays valid.
                    synchronized (HandoverCallerIdPresenter.lock) {
                        if (HandoverCallerIdPresenter.handoverCalls != null) {
                            for (HandoverCallInfo info : handoverCalls) {
                                if (info.contactUri != null) {
                                    InCallLogger.getInstance().info("InCallUI:HandoverCallerIdPresenter",
                                            "BackgroundDeleter some temp contacts to be deleted");

                                    if (info.call.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED &&
                                            TextUtils.isEmpty(info.call.getCnapName()) == false) {
                                        peerName = info.call.getCnapName();
                                        peerNumber = info.call.getNumber();
                                    }
                                    else if (info.call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                                        peerName = context.getString(ContactHelper.ContactLabelType.PRIVATE.labelResId);
                                        peerNumber = "0000000000";
                                    }
                                    else if (info.call.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
                                        peerName = context.getString(ContactHelper.ContactLabelType.PAYPHONE.labelResId);
                                        peerNumber = info.call.getNumber();
                                    }

                                    InCallLogger.getInstance().info("InCallUI:HandoverCallerIdPresenter",
                                            "BackgroundDeleter name=" + peerName +
                                                    "  number=" + peerNumber);
                                    // The call log entry must match the temporary contact's
                                    // name and number.
                                    if (2 == cursor.getCallType() &&
                                            cursor.getCachedNumberType() == 0 &&
                                            " ".equals(cursor.getCachedNumberLabel()) &&
                                            peerName.equals(cursor.getCachedName()) &&
                                            PhoneNumberUtils.compare(peerNumber, cursor.getNumber())) {
                                        InCallLogger.getInstance().info(
                                                "InCallUI:HandoverCallerIdPresenter",
                                                "BackgroundDeleter found a match");
                                        payload = info;
                                        break;
                                    }
                                    InCallLogger.getInstance().info(
                                            "InCallUI:HandoverCallerIdPresenter",
                                            "BackgroundDeleter no match for name=" +
                                                    peerName + "  number=" + peerNumber);
                                }
                            }
                        }
                    }

                    if (payload != null) {
                        InCallLogger.getInstance().info("InCallUI:HandoverCallerIdPresenter",
                                "BackgroundDeleter deleting contact=" + payload.contactUri);
                        // The contact is deleted outside the lock, so other callbacks are not held
                        // up by the content provider.
                        ContactHelper.deleteContact(context, payload.contactUri);
                        synchronized (HandoverCallerIdPresenter.lock) {
                            InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                    "BackgroundDeleter() removing CallInfo from sHandoverCalls");
                            if (HandoverCallerIdPresenter.handoverCalls != null) {
                                // This removal may be the last one and reset the presenter during
                                // shutdown. Only the local payload is used below.
                                HandoverCallerIdPresenter.handoverCalls.remove(
                                        payload.call.getCallId());
                            }
                        }

                        long callLogRowId = cursor.getId();
                        long cellularDuration = cursor.getDuration();
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "callLogRowId=" + callLogRowId + "  incoming=" +
                                        payload.call.isIncoming() + " numberPresentation=" +
                                        payload.call.getNumberPresentation() +
                                        " cellularDuration=" + cellularDuration);

                        Uri callLogTableUri = Uri.withAppendedPath(CallLog.Calls.CONTENT_URI,
                                Long.toString(callLogRowId));
                        // Up to three values are put: type, duration and, on KitKat and later,
                        // number presentation.
                        ContentValues values = new ContentValues(4);
                        int callType;
                        if (payload.call.isIncoming()) {
                            callType = CallLog.Calls.INCOMING_TYPE;
                        } else {
                            callType = CallLog.Calls.OUTGOING_TYPE;
                        }
                        values.put(CallLog.Calls.TYPE, callType);

                        // Times are in milliseconds and are truncated to whole seconds. Example:
                        // connect 1,000,000 and disconnect 1,125,500 gives 125 s. With a cellular
                        // duration of 40 s, the total is 165 s.
                        long wifiDuration = (payload.disconnectTime - payload.call.getConnectTime())/1000L;
                        long totalDuration = cellularDuration + wifiDuration;
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "updateCallLog()  callConnectTime=" + payload.call.getConnectTime());
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "updateCallLog()  callDiconnectTime=" + payload.disconnectTime);
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "updateCallLog()  wifiDuration=" + wifiDuration);
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "updateCallLog()  cellularDuration=" + cellularDuration);
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "updateCallLog()  totalDuration=" + totalDuration);

                        values.put(CallLog.Calls.DURATION, totalDuration);

                        if (payload.call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                            CustomHooks.onRestrictedCallLogUpdate();
                        }

                        // The call log NUMBER_PRESENTATION column exists only from KitKat on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (payload.call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                                values.put(CallLog.Calls.NUMBER_PRESENTATION,
                                        CallLog.Calls.PRESENTATION_RESTRICTED);
                            }
                            else if (payload.call.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
                                values.put(CallLog.Calls.NUMBER_PRESENTATION,
                                        CallLog.Calls.PRESENTATION_PAYPHONE);
                            }
                            else {
                                values.put(CallLog.Calls.NUMBER_PRESENTATION,
                                        CallLog.Calls.PRESENTATION_ALLOWED);
                            }
                        }

                        int updatedRows = context.getContentResolver().update(
                                callLogTableUri, values, null, null);
                        InCallLogger.getInstance().debug("InCallUI:HandoverCallerIdPresenter",
                                "updateCallLog() updated rows=" + updatedRows +
                                        "  for _ID=" + callLogRowId);

                        // Queried again only to log the entry after the update.
                        CallLogCursor cursor2 = CallLogCursor.query(context);

                        if (cursor2 == null) {
                            InCallLogger.getInstance().error("InCallUI:HandoverCallerIdPresenter",
                                    "BackgroundCallLogUpdater() CallLog query returned a null cursor.");
                        }
                        else {
                            cursor2.moveToFirst();
                            CallLogReader.logEntry("InCallUI:HandoverCallerIdPresenter", cursor2);
                            cursor2.close();
                        }
                    }
                    else {
                        // Note:  If this code fires it means there were no temporary
                        // contacts in the handoverCalls list that corresponded to the
                        // log entry found in the CallLog query.
                        InCallLogger.getInstance().info("InCallUI:HandoverCallerIdPresenter",
                                "BackgroundDeleter didn't find a match with any temp contacts");
                    }

                    // This closes the cursor on every path that passed the row count check. The
                    // other path closes it above.
                    cursor.close();
                }
            }
        }
    }
}
