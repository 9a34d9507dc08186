/*
 * Keeps the model of current calls that the in-call screens show, and runs every change to it on
 * one Handler thread. Events from the call sessions and from the user come in through public
 * methods. These either change the model directly or store a new call in callMap and post a
 * message. handleMessage then sets each call's state, focus and capability values, and pushes the
 * whole list to the registered CallModelerListener objects. callMap, conferenceCall, userHungUp,
 * audioMode, the audio routing manager and the line-busy fields are shared across these paths. A
 * call must be in callMap before any message names its id, and a disconnected call stays visible
 * until the MSG_IDLE posted two seconds later removes it.
 */
package com.ixvolia.ello.incallui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.bluetooth.AudioRoutingManager;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.media.NgnCallState;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.CallState;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class CallModeler extends Handler {
    /**
     * Message codes that handleMessage switches on. Most messages carry a call id in arg1. The
     * exceptions: MSG_SET_AUDIO_MODE reads arg2, MSG_PLAY_DTMF carries a tone in arg1,
     * MSG_ADJUST_VOLUME a direction in arg1, MSG_DISCONNECT_LINE_BUSY a Call in obj, and
     * MSG_CONFERENCE_CALL_UPDATED a number in obj.
     */
    private static final int MSG_NEW_OUTGOING_CALL = 1;
    private static final int MSG_MO_CALL_CONNECTED = 2;
    private static final int MSG_NEW_INCOMING_CALL = 3;
    private static final int MSG_ANSWER_CALL = 10;
    private static final int MSG_RELEASE_CALL = 11;
    private static final int MSG_HOLD_CALL = 12;
    private static final int MSG_RESUME_CALL = 13;
    private static final int MSG_MUTE = 14;
    private static final int MSG_UNMUTE = 15;
    private static final int MSG_HANGUP = 16;
    private static final int MSG_DISCONNECT_CALL = 17;
    private static final int MSG_IDLE = 18;
    private static final int MSG_SET_AUDIO_MODE = 19;
    private static final int MSG_PLAY_DTMF = 22;
    private static final int MSG_SWAP_CALLS = 24;
    private static final int MSG_CONFERENCE_THE_CALLS = 25;
    private static final int MSG_HANDOVER_CALL = 26;
    private static final int MSG_CONFERENCE_CALL_CONNECTED = 27;
    private static final int MSG_CHILD_CALL_ENDED = 28;
    private static final int MSG_DISCONNECT_LINE_BUSY = 29;
    private static final int MSG_ADJUST_VOLUME = 30;
    private static final int MSG_SWITCH_TO_VIDEO_CALL = 31;
    private static final int MSG_ACCEPT_VIDEO_CALL = 32;
    private static final int MSG_REJECT_VIDEO_CALL = 33;
    private static final int MSG_SWITCH_VIDEO_TO_AUDIO_CALL = 34;
    private static final int MSG_DISABLE_MICROPHONE = 35;
    private static final int MSG_ENABLE_MICROPHONE = 36;
    private static final int MSG_CONFERENCE_CALL_UPDATED = 37;

    /**
     * Registered observers, called in the order they were added. addListener keeps each listener
     * only once, so one event reaches a listener at most once.
     */
    private final ArrayList<CallModelerListener> listeners = new ArrayList<>();
    /**
     * Calls keyed by the id from createNewCall. SparseArray keeps its keys sorted, so getCallList,
     * getOtherCall and every scan below walk the calls in ascending id order, not in the order
     * they were created.
     */
    private SparseArray<Call> callMap;
    /**
     * Read only by hasActiveCalls, together with callMap.
     */
    private SparseArray<Call> heldCallMap;
    /**
     * Conference call built by the first mergeCalls and reused by later merges. MSG_HANGUP reads
     * its child ids when a conference call without a session is hung up.
     */
    private Call conferenceCall;
    /**
     * Set when the user hangs up a call that has a session. MSG_IDLE reads it to bring a held
     * remaining call back to state 2, and MSG_IDLE, MSG_CHILD_CALL_ENDED and
     * removeDisconnectedCall clear it.
     */
    private boolean userHungUp = false;
    private int holdCounter = 0;

    /**
     * Created once, when the class loads, from NgnAppInfo.getContext(), so that context must exist
     * before the class is first used.
     */
    private static Intent lineBusyTimerIntent = new Intent("com.selnevan.ello.ALARM_LINE_BUSY_TIMER");
    /**
     * MSG_DISCONNECT_LINE_BUSY schedules this same PendingIntent and handleLineBusyTimerExpire
     * cancels it. Because it is the same object, the cancel removes exactly the alarm that was
     * set.
     */
    private final static PendingIntent lineBusyTimerPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0,
            lineBusyTimerIntent, PendingIntent.FLAG_IMMUTABLE);
    public final int lineBusyTimeoutSeconds;
    /**
     * The next three fields hold the call, number and session of a busy-line disconnect.
     * disconnectCall saves them, and handleLineBusyTimerExpire uses them once and resets them to
     * null.
     */
    private Call lineBusyCall = null;
    private String lineBusyNumber = null;
    private AvSession lineBusySession = null;

    /**
     * Created lazily by initAudioRoutingManager. MSG_DISCONNECT_CALL sets it back to null, so the
     * next call gets a fresh manager.
     */
    AudioRoutingManager audioRoutingManager;
    /**
     * Last audio mode, one of the AudioMode constants. It starts as EARPIECE and becomes IDLE once
     * the last call disconnects.
     */
    int audioMode;

    /**
     * Callback passed to AudioPlayer each time MSG_PLAY_DTMF plays its local tone.
     */
    private MediaListener dtmfPlayer = new MediaCallbackListener(this);

    /**
     * Source of call ids. It starts at 1, and createNewCall advances it and wraps it around.
     */
    private final AtomicInteger callIdGenerator = new AtomicInteger(1);

    /**
     * Callers treat a null or empty result as meaning merging is not available, and then call
     * disableMerge on the calls involved.
     */
    public static String getStoredNumber() {
        // The number a merge dials: AvSession.makeCall sends a call to it to the conference URI,
        // so there is none while no conference URI is configured.
        return AppUtils.getConferenceUri() == null ? null
                : Engine.initMediaStack().getConfig().getValue(ConfigKeys.EMERGENCY_NUMBER, ConfigKeys.DEFAULT_EMERGENCY_NUMBER);
    }

    /**
     * Copies only the keys of the child map into a TreeSet and returns it read-only, so the ids
     * come out sorted. For example, children {7:"a", 3:"b"} give [3, 7]. The set is a snapshot, so
     * callers can delete children from callMap while they iterate over it.
     */
    private static SortedSet<Integer> getChildCallIds(final HashMap<Integer, String> childIdList){
        SortedSet<Integer> childCallIds = new TreeSet<Integer>();
        for (final Map.Entry<Integer, String> entry : childIdList.entrySet()) {
            DebugLog.logInfo("SmartChat:CallModeler","mChildCallId get key: "+entry.getKey() + " value Number: "+entry.getValue());
            childCallIds.add(entry.getKey());
        }
        return Collections.unmodifiableSortedSet(childCallIds);
    }

    /**
     * Sends the full current list again. The model itself is not changed.
     */
    public void notifyMuteStatus(){
        DebugLog.logDebug("SmartChat:CallModeler", "notifyMuteStatusToInCallUI");
        notifyUpdateListeners(getCallList());
    }

    /**
     * Sets the state only when the id is in callMap. It always returns a new list, so an unknown
     * id just gives back the list unchanged.
     */
    private ArrayList<Call> updateCallState(int callId, int state) {
        DebugLog.logInfo("SmartChat:CallModeler","updateCallState");
        Call call = getCallByCallId(callId);

        if (call != null) {
            call.setState(state);
        }
        return getCallList();
    }

    /**
     * Stores the mode first, so a listener that reads audioMode during its callback already sees
     * the new value. speakerMode reaches listeners as the second argument of onAudioModeChanged.
     */
    public void notifyAudioModeListeners(int audioMode, boolean speakerMode) {
        DebugLog.logInfo("SmartChat:CallModeler","notifyAudioModeListeners" + " : audioMode : " + audioMode);

        this.audioMode = audioMode;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAudioModeChanged(audioMode, speakerMode);
        }
    }

    /**
     * Incoming calls go to onIncomingCall only. MSG_NEW_INCOMING_CALL does not also send
     * onCallListUpdated.
     */
    private void notifyIncomingCallListeners(Call call) {
        DebugLog.logInfo("SmartChat:CallModeler","notifyIncomingCallListeners");
        for(int i = 0;i<listeners.size();i++){
            listeners.get(i).onIncomingCall(call);
        }
    }

    /**
     * Shared end of a normal disconnect, used by disconnectCall and by handleLineBusyTimerExpire.
     * The call is marked state 9 right away, so hasActiveCall stops counting it and
     * removeDisconnectedCall may drop it. The listener-facing work is posted as
     * MSG_DISCONNECT_CALL and runs after the current message. Afterwards the in-call screen may be
     * brought back to show the end of the call.
     */
    void handleNormalDisconnect(String number,Call disconnectedCall){
        DebugLog.logInfo("SmartChat:CallModeler","Inside handleNormalDisconnect >> ");

        // Any phone-network call state other than idle, such as ringing or off-hook, blocks
        // relaunching the in-call screen below.
        boolean isCellularcall = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getCallState()
                != TelephonyManager.CALL_STATE_IDLE;

        final boolean showIncallUI;
        if(disconnectedCall != null){
            DebugLog.logDebug("SmartChat:CallModeler","disconnectCall : call.getState() : " + disconnectedCall.getState());
            // The in-call UI is relaunched only for calls that were established, held or ringing
            showIncallUI = disconnectedCall.getState() == 2 || disconnectedCall.getState() == 7
                    || disconnectedCall.getState() == 10 || disconnectedCall.getState() == 3;
            // Setting state 9 here, before MSG_DISCONNECT_CALL runs, means a new call created in
            // the meantime sees this call as finished.
            disconnectedCall.setState(9);
            updateCallMap(disconnectedCall);
            sendMessageDelayed(obtainMessage(MSG_DISCONNECT_CALL, disconnectedCall.getCallId(), 0),0);
        } else {
            // A session with no call of its own, such as a leg merged into the conference, closes
            // the in-call UI only when no other call is on it.
            showIncallUI = false;
            if (!hasActiveCalls()) {
                InCallPresenter.getInstance();
                InCallPresenter.finishInCallUi(NgnAppInfo.getContext());
            }
        }

        DebugLog.logInfo("SmartChat:CallModeler","isCellularcall : "+isCellularcall + "   SmsUtils.adHocMessagePending :" + SmsUtils.adHocMessagePending + " showIncallUI: " + showIncallUI);
        // All three conditions must hold. For example, a held call (state 7) that ends while a
        // cellular call rings is not brought back on screen.
        if(showIncallUI && !isCellularcall && !SmsUtils.adHocMessagePending){
            // Closes any open system dialogs, such as the notification shade, before the activity
            // starts.
            Intent intent2 = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            SmartChatApplication.getContext().sendBroadcast(intent2);
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.putExtra("number", number);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(SmartChatApplication.getContext(), InCallActivity.class);
            SmartChatApplication.getContext().startActivity(intent);
        }
    }

    /**
     * A null or empty list is never delivered. So when MSG_IDLE removes the last call, listeners
     * get no onCallListUpdated with an empty list.
     */
    void notifyUpdateListeners(List<Call> calls){
        DebugLog.logInfo("SmartChat:CallModeler","notifyUpdateListeners");
        if(calls == null || calls.size() <= 0){
            return;
        }
        for(int i = 0;i<listeners.size();i++){
            listeners.get(i).onCallListUpdated(calls);
        }
    }

    /**
     * Ends each former leg of a conference that has just connected. Each one is set to focus 0,
     * state 9 and a NORMAL cause, its listeners are told, and MSG_CHILD_CALL_ENDED is posted to
     * remove it from callMap. Ids no longer in callMap are skipped.
     */
    private void disconnectHeldCalls(Integer[] callsInHoldState) {
        for (int i = 0; i < callsInHoldState.length; i++) {
            DebugLog.logInfo("SmartChat:CallModeler","disconnectCall : + callId : " + callsInHoldState[i]);
            Call disconnectedHeldCall = getCallByCallId(callsInHoldState[i].intValue());
            if (disconnectedHeldCall != null) {
                DebugLog.logDebug("SmartChat:CallModeler","disconnectHeldCall : childNumber : "+ disconnectedHeldCall.getNumber());
                disconnectedHeldCall.setCallFocus(0);
                disconnectedHeldCall.setState(9);
                Call.DisconnectCause disconnectedCause = Call.DisconnectCause.NORMAL;
                disconnectedHeldCall.setDisconnectCause(disconnectedCause);
                updateCallMap(disconnectedHeldCall);
                notifyDisconnectCallListeners(disconnectedHeldCall);
                sendMessage(obtainMessage(MSG_CHILD_CALL_ENDED,callsInHoldState[i].intValue(),0));
            }
        }
    }

    /**
     * States 2, 3, 4, 5, 6, 7, 8 and 10 count as active. States 1 and 9, which the release, idle
     * and disconnect paths set, do not count, and neither does any other value. The scan stops at
     * the first match.
     */
    private static boolean hasActiveCall(SparseArray<Call> callMap) {
        boolean hasActiveCall = false;

        for (int i = 0; i < callMap.size(); i++) {
            Call call = callMap.get(callMap.keyAt(i));
            final int state = call.getState();
            if (state == 2
                    || state == 4
                    || state == 10
                    || state == 5
                    || state == 6
                    || state == 3
                    || state == 7
                    || state == 8) {
                hasActiveCall = true;
                break;
            }
        }

        return hasActiveCall;
    }

    private void notifyDisconnectCallListeners(Call disconnectedCall) {
        DebugLog.logInfo("SmartChat:CallModeler","notifyDisconnectCallListeners");
        for(int i = 0;i<listeners.size();i++){
            listeners.get(i).onDisconnected(disconnectedCall);
        }
    }

    /**
     * Only replaces an entry that already exists. A null or unknown call is ignored, so this can
     * never add a call; the creation paths append to callMap themselves.
     */
    private void updateCallMap(Call call) {
        if (call == null) {
            return;
        }

        Call contextCall = callMap.get(call.getCallId());
        if (null != contextCall) {//update map only if call entry already there in map
            // Removing and appending under the same key puts the given object in place of whatever
            // was stored there. When the object is the same one, the content does not change.
            callMap.remove(call.getCallId());
            callMap.append(call.getCallId(), call);
        }
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper. The modeler must
     * therefore be built on a thread with a Looper, and every posted message runs on that thread.
     * The SparseArray capacities are only initial sizes.
     */
    public CallModeler() {
        lineBusyTimeoutSeconds = 30;
        DebugLog.logInfo("SmartChat:CallModeler","CallModeler");
        callMap = new SparseArray<>(3);
        heldCallMap = new SparseArray<>(5);
        audioMode = AudioMode.EARPIECE;
    }

    // Add listeners for CallModelerListener
    public void addListener(CallModelerListener listener) {
        DebugLog.logInfo( "SmartChat:CallModeler","addListener");
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(listeners);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // Remove listeners for CallModelerListener
    public void removeListener(CallModelerListener listener) {
        DebugLog.logInfo( "SmartChat:CallModeler","removeListener");
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(listeners);
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns null for an unknown id. Several handleMessage cases use the result without checking
     * it.
     */
    private Call getCallByCallId(int callId) {
        DebugLog.logInfo("SmartChat:CallModeler","getCallByCallId : callId : "+callId);
        return callMap.get(callId);
    }

    /**
     * Returns the first call in ascending id order whose id is not callId. For ids 4, 5 and 6 with
     * callId 5 it returns 4. It returns null when callMap is empty or holds only that call.
     */
    private Call getOtherCall(int callId) {
        DebugLog.logDebug("SmartChat:CallModeler","getOtherCall"+ " callId: "+ callId+" mCallMap.size(): "+callMap.size());
        for (int i = 0; i < callMap.size(); i++) {
            Call tempCall = callMap.get(callMap.keyAt(i));
            if (tempCall.getCallId() != callId) {
                DebugLog.logDebug("SmartChat:CallModeler","getOtherCall"+ " tempCall.getCallId(): "+ tempCall.getCallId());
                return tempCall;
            }
        }
        return null;
    }

    /**
     * True when AvSession reports no in-call session. Combined with an empty stored number, this
     * turns off merging for a call.
     */
    private static boolean isSessionIdle() {
        return !(AvSession.hasInCallSession());
    }

    /**
     * Retrieve the call list. Generate a new list each time.
     * @return list of call objects.
     */
    final ArrayList<Call> getCallList() {
        // The new list holds the same Call objects as callMap, so a listener that keeps the list
        // sees later changes to those calls, but not calls added or removed later.
        DebugLog.logInfo("SmartChat:CallModeler", "getCallList");

        ArrayList<Call> callList = new ArrayList<Call>(callMap.size());

        for (int i = 0; i < callMap.size(); i++) {
            callList.add(callMap.get(callMap.keyAt(i)));
        }

        DebugLog.logInfo("SmartChat:CallModeler", "callList.size() : " + callList.size());
        return callList;
    }

    /**
     * Public access to getCallList, which is package-private.
     */
    public ArrayList<Call> getCalls() {
        return getCallList();
    }

    /**
     * A call in either map counts.
     */
    public boolean hasActiveCalls() {
        return hasActiveCall(callMap) || hasActiveCall(heldCallMap);
    }

    /**
     * Returns the first call in ascending id order with this session id, or null. Dialing calls
     * and a merged conference call have session id 0, so a lookup with 0 returns whichever of them
     * has the lowest id.
     */
    public Call getCallBySessionId(long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler","getCallBySessionId : sessionId : "+sessionId);

        for (int i = 0; i < callMap.size(); i++) {
            Call call = callMap.get(callMap.keyAt(i));
            if (call.getSessionId() == sessionId) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns the first call in id order whose focus equals the argument, or null. In this class
     * focus 1 marks the call on screen, 2 the call behind it, and 0 a released or disconnected
     * call.
     */
    public Call getCurrentForegroundCall(int callFocusState) {
        DebugLog.logInfo("SmartChat:CallModeler","getCurrentForeGroundCall");
        Call call = null;
        for (int i = 0; i < callMap.size(); i++) {
            call = callMap.get(callMap.keyAt(i));
            if (call.getCallFocus() == callFocusState) {
                DebugLog.logDebug("SmartChat:CallModeler","getCurrentCall"+ " callId: "+ call.getCallId()+" callFocusstate: "+callFocusState);
                return call;
            }
        }
        return null;
    }

    /**
     * Only calls that have no session id yet (0) can match, so a call is no longer found here once
     * a session is attached to it.
     */
    public Call getDialingCall(int callState) {
        DebugLog.logInfo("SmartChat:CallModeler", "getDialingCall size: "+callMap.size());

        Call call = null;
        for (int i = 0; i < callMap.size(); i++) {
            call = callMap.get(callMap.keyAt(i));
            DebugLog.logDebug("SmartChat:CallModeler", "call state: "+call.getState());
            if (call.getSessionId() == 0 && call.getState() == callState) {
                return call;
            }
        }
        return null;
    }

    public void createIncomingCall(String number, long sessionid) {
        DebugLog.logInfo("SmartChat:CallModeler","createIncomingCall");

        Call call = createNewCall();

        // The new call is not in the map yet, so this only sees older calls. A single leftover
        // call in state 9 that is still waiting for its delayed MSG_IDLE is dropped now, and that
        // MSG_IDLE with it.
        removeDisconnectedCall();
        call.setNumber(number);
        call.setSessionId(sessionid);
        call.setPresentation(Call.DEFAULT_PRESENTATION);
        // MSG_NEW_INCOMING_CALL sets state 3 again when it runs. Setting it here already makes the
        // call count as active before the message runs.
        call.setState(3);

        // setHandoverMode is called on the Call class, not on this call object.
        if (HandoverUtil.isHOOk()) {
            DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil is " + HandoverUtil.isHOOk());
            Call.setHandoverMode(1);
        } else {
            DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil is " + HandoverUtil.isHOOk());
            Call.setHandoverMode(0);
        }

        DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil.isWiFiCallingEnabledOverCellular(): " + FeaturesUtil.isWiFiCallingEnabledOverCellular());
        final boolean isWifiOnlyIncoming = FeaturesUtil.isWiFiCallingEnabledOverCellular();
        if (isWifiOnlyIncoming) {
            call.setWifiCallingOverCellular(true);
        } else {
            call.setWifiCallingOverCellular(false);
        }

        // The call must be in callMap before the message is posted, because the handler finds it
        // by id. roveOutCount is kept equal to callMap's size on every add and delete.
        callMap.append(call.getCallId(), call);
        AvCallManager.roveOutCount = callMap.size();
        sendMessage(obtainMessage(MSG_NEW_INCOMING_CALL, call.getCallId(), 0));
    }

    public void createOutgoingCall(String number, long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler","createOutgoingCall" + " : number : " + number +" sessionId : " + sessionId);
        Call call = createNewCall();

        removeDisconnectedCall();
        call.setNumber(number);
        call.setSessionId(sessionId);
        call.setPresentation(Call.DEFAULT_PRESENTATION);
        // State 5 is the outgoing state, and MSG_NEW_OUTGOING_CALL sets it again.
        call.setState(5);
        if (HandoverUtil.isHOOk()) {
            DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil is " + HandoverUtil.isHOOk());
            Call.setHandoverMode(1);
        } else {
            DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil is " + HandoverUtil.isHOOk());
            Call.setHandoverMode(0);
        }

        // Read here because the Wi-Fi-over-cellular flag below depends on it.
        int hoStatus = Engine.initMediaStack().getConfig().getValue(ConfigKeys.HANDOVER_STATUS, 0);

        DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil.isWiFiCallingEnabledOverCellular(): " + FeaturesUtil.isWiFiCallingEnabledOverCellular());
        final CarrierRules carrierRules = AppLibRegistry.getAppHost();
        // && binds tighter than ||, so when hoStatus equals defaultCallState the flag is false if
        // the network call type is 1 or the carrier rules are active. In every other case it is
        // true. For example, a default hoStatus, network type 2 and inactive rules give true.
        if (hoStatus == AvCallManager.defaultCallState
                && (1 != NetworkService.getNetworkCallType() && carrierRules.isActive()
                || 1 == NetworkService.getNetworkCallType())) {
            call.setWifiCallingOverCellular(false);
        } else {
            call.setWifiCallingOverCellular(true);
        }

        // Keyed by the new id. SparseArray.append falls back to a sorted insert if a larger key is
        // already present, for example after the ids wrap around.
        callMap.append(call.getCallId(), call);//call entry shud be there in map before sending to mainloop

        AvCallManager.roveOutCount = callMap.size();
        DebugLog.logInfo("SmartChat:CallModeler", "call.getCallId() : " + call.getCallId());

        sendMessage(obtainMessage(MSG_NEW_OUTGOING_CALL, call.getCallId(), 0));
    }

    /**
     * Called with 0 by handoverCall when no handover number is available.
     */
    public void notifyOnHandoverStatus(int hoStatus) {
        DebugLog.logInfo("SmartChat:CallModeler","notifyOnHandoverStatus hoStatus: "+hoStatus);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onHandoverStatusChanged(hoStatus);
        }
    }

    /**
     * Idempotent. Every case that needs routing calls this first, so the manager is created by
     * whichever of them comes first.
     */
    final void initAudioRoutingManager() {
        DebugLog.logDebug("SmartChat:CallModeler","initAudioRoutingManager called...");
        if(audioRoutingManager == null){
            audioRoutingManager = new AudioRoutingManager(NgnAppInfo.getContext(),this);
        }
    }

    /**
     * Chooses between two endings. If the session reports user busy and its busy tone has not yet
     * played, the busy tone starts, the call is marked busy by MSG_DISCONNECT_LINE_BUSY, and the
     * call, number and session are kept so the alarm or a hang-up can finish the job. The session
     * is not released then. Otherwise the disconnect is normal, an alternate-service session may
     * be redialled over cellular, and the session is released.
     */
    public void disconnectCall(String number, long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler","disconnectCall : number : " +number +" sessionId : " + sessionId);
        final Call existingCall = getCallBySessionId(sessionId);
        AvSession avSession = AvSession.getSessionById(sessionId);
        // A null session, for example an unknown session id, always takes the normal path, where
        // existingCall may also be null.
        if(null != avSession && avSession.isUserBusy() && !avSession.isBusyTonePlayed()){
            DebugLog.logDebug("SmartChat:CallModeler","Handles LineBusy disconnect State for 486 User Busy");
            // Stops the ringback only while an outgoing session exists, before the busy tone
            // starts.
            if(AvSession.hasOutgoingCallSession()){
                Engine.initMediaStack().getMediaManager().stopRingback();
            }
            Engine.initMediaStack().getMediaManager().startBusyTone();
            Message msg = obtainMessage(MSG_DISCONNECT_LINE_BUSY);
            msg.obj = existingCall;
            sendMessage(msg);
            lineBusyCall = existingCall;
            lineBusyNumber = number;
            lineBusySession = avSession;
        }else{
            DebugLog.logDebug("SmartChat:CallModeler","Handles Normal Disconnect State ");
            handleNormalDisconnect(number,existingCall);
            final CarrierRules carrierRules = AppLibRegistry.getAppHost();
            // Redials over cellular only when the session asked for an alternative service, the
            // number is not one of the carrier's special numbers, and the cellular service monitor
            // reports service.
            if((null != avSession) && (avSession.isAlternativeService()) && (!carrierRules.isSpecialNumber(number))) {
                if(CellularStateMonitor.serviceAvailable){
                    if(RegistrationRulesUtil.getPendingDeregistration()){
                        Engine.initMediaStack().getRegistrationService().isRegistered();
                    }
                    com.ixvolia.ello.ui.AppUtils.routeOverCellularNetwork(number, true);
                } else {
                    DebugLog.logDebug("SmartChat:CallModeler", "380 Response received,no cellular Service so not placed call over cellular");
                }
            } else {
                DebugLog.logDebug("SmartChat:CallModeler", "Number is present in ECC list or 380 alternate service is not received");
            }
            // Released last because the check above still reads avSession.
            AvSession.releaseSession(avSession);
        }
    }

    /**
     * Sets the connect time before posting, so MSG_MO_CALL_CONNECTED and the screens already see
     * it. Nothing happens when the session or the call is not found.
     */
    public void createConnectedCall(long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler","createConnectedCall");
        Call connectedCall = getCallBySessionId(sessionId);
        AvSession avSession = AvSession.getSessionById(sessionId);
        if (null == avSession) {
            DebugLog.logInfo("SmartChat:CallModeler", "createConnectedCall failed as av session is null for sessionId = " + sessionId);
        } else if (null != connectedCall) {
            int callId = connectedCall.getCallId();
            connectedCall.setConnectTime(System.currentTimeMillis());
            sendMessageDelayed(obtainMessage(MSG_MO_CALL_CONNECTED, callId, 0),0);
        }
    }

    /**
     * Only acts when CallList reports exactly one active call. It resets the static video flags,
     * starts the video screen as a new task with the call's session, number, connect time and
     * media type, and then sets media state 4 and notifies.
     */
    public void startVideoFragment(long sessionId, Call call) {
        if(CallList.getInstance().getActiveCallCount() == 1) {
            DebugLog.logDebug("SmartChat:CallModeler", "startVideoFragment");
            InCallActivity.sIsVideoCallConnected = true;
            NgnCallState.videoCallStarted = true;
            InCallUiVideoFragment.audioSwitchRequested = false;
            InCallUiVideoFragment.audioMuteRequested = false;
            InCallUiVideoFragment.videoMuteRequested = false;
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("callConnectTime", call.getConnectTime());
            intent.putExtra("number", call.getNumber());
            intent.putExtra("callMediaType", call.getMediaType());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(SmartChatApplication.getContext(), InCallUiVideoFragment.class);
            SmartChatApplication.getContext().startActivity(intent);
            call.setMediaState(4);
            notifyUpdateListeners(getCallList());
        }
    }

    /**
     * Media state 3 together with the presenter flag marks a pending video request from the remote
     * side. It expects a call with this session id to exist.
     */
    public void showIncomingVideoCall(long sessionId) {
        DebugLog.logDebug("SmartChat:CallModeler", "showIncomingVideoCall" + " mAudioMode : " + audioMode);
        Call connectedCall = getCallBySessionId(sessionId);
        connectedCall.setMediaState(3);
        InCallPresenter.getInstance().setIncomingVideoCall(true);
        notifyUpdateListeners(getCallList());
    }

    /**
     * Returns the call to audio. It sets media state 0, tells the video views to go away by
     * broadcast, clears the session's video request, schedules VideoDemoteTask three seconds later
     * on the calling thread's Looper, and brings the in-call screen back. Both the call and the
     * session must exist.
     */
    public void stopVideoFragment(long sessionId){
        DebugLog.logDebug("SmartChat:CallModeler", "stopVideoFragment");
        InCallActivity.sIsVideoCallConnected = false;
        getCallBySessionId(sessionId).setMediaState(0);
        notifyUpdateListeners(getCallList());
        Intent videoCallViewsIntent = new Intent("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW");
        SmartChatApplication.getContext().sendBroadcast(videoCallViewsIntent);
        AvSession avSession = AvSession.getSessionById(sessionId);
        avSession.videoCallRequested = false;
        new Handler().postDelayed(new VideoDemoteTask(this, sessionId), 3000);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(SmartChatApplication.getContext(), InCallActivity.class);
        SmartChatApplication.getContext().startActivity(intent);
    }

    /**
     * The removed number goes to the handler as msg.obj, and MSG_CONFERENCE_CALL_UPDATED matches
     * it against the child numbers.
     */
    public void updateConferenceCall(long sessionId, String numberRemoved) {
        DebugLog.logInfo("SmartChat:CallModeler"," updateConferenceCall "+ "sessionId: "+sessionId+" numRemoved: "+numberRemoved);
        Call currentCall = getCallBySessionId(sessionId);
        int callId;
        if (currentCall != null) {
            callId = currentCall.getCallId();
            sendMessageDelayed(obtainMessage(MSG_CONFERENCE_CALL_UPDATED, callId, 0,numberRemoved),0);
        }
        else {
            DebugLog.logInfo("SmartChat:CallModeler","Didnt find the conference call");
        }
    }

    public void notifyOnSupportedModesListeners(int supportedCallCapabilities) {
        DebugLog.logInfo("SmartChat:CallModeler","notifyOnSupportedModesListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSupportedModesChanged(supportedCallCapabilities);
        }
    }

    public void notifyOnBluetoothConnectedStatus(int bluetoothConnectionStatus){
        DebugLog.logInfo("SmartChat:CallModeler","notifyOnBluetoothConnnectedStatus");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBluetoothStatusChanged(bluetoothConnectionStatus);
        }
    }

    /**
     * Sets the connect time before the conference is marked connected. An unknown session is only
     * logged.
     */
    public void createConferenceCall(long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler", " createConferenceCall");
        Call call = getCallBySessionId(sessionId);
        if (call != null) {
            int callId = call.getCallId();
            call.setConnectTime(System.currentTimeMillis());
            sendMessageDelayed(obtainMessage(MSG_CONFERENCE_CALL_CONNECTED, callId, 0),0);
        }
        else {
            DebugLog.logInfo("SmartChat:CallModeler","Didnt find the conference call");
        }
    }

    /**
     * A listener interface to be notified when a call state change occurs.
     */
    public interface CallModelerListener {
        /**
         * onDisconnected comes from MSG_DISCONNECT_CALL and from disconnectHeldCalls, each time
         * with the call already set to state 9.
         */
        void onDisconnected(Call call);

        void onCallListUpdated(final List<Call> callList);

        void onIncomingCall(Call incomingCall);

        /**
         * The second argument is the speakerMode value given to notifyAudioModeListeners.
         */
        void onAudioModeChanged(int mode, boolean isMuted);

        void onBluetoothStatusChanged(int bluetoothConnectedStatus);

        void onSupportedModesChanged(int supportedCallCapabilities);

        void onHandoverStatusChanged(int hoStatus);
    }

    /**
     * Takes the current value and advances it with compareAndSet, trying again if another thread
     * changed it in between. After Integer.MAX_VALUE it wraps to 1, so 0 and negative ids are
     * never issued. For example, a generator at MAX_VALUE returns MAX_VALUE and leaves 1 for the
     * next call.
     */
    private Call createNewCall() {
        DebugLog.logInfo("SmartChat:CallModeler","createNewCall");
        int callId;
        do {
            callId = callIdGenerator.get();
            int nextKey = (callId == Integer.MAX_VALUE) ? 1 : (callId + 1);
            if (callIdGenerator.compareAndSet(callId, nextKey)) {
                break;
            }
        } while (true);

        final Call call = new Call(callId);
        return call;
    }

    /**
     * Returns the session of the call with focus 1, or null when there is no such call or the
     * session is unknown.
     */
    private AvSession getNgnAvSession(){
        Call activeCall = getCurrentForegroundCall(1);
        long activeCallSessionId;
        AvSession avSession = null;
        if(activeCall != null){
            activeCallSessionId = activeCall.getSessionId();
            avSession = AvSession.getSessionById(activeCallSessionId);
            DebugLog.logDebug("SmartChat:CallModeler","getNgnAvSession" + " sessionId: "+ activeCallSessionId+" avsession : "+avSession);
        }
        return avSession;
    }

    private void removeDisconnectedCall(){
        ArrayList<Call> calls = getCallList();
        // Only a lone leftover call is considered. With two or more calls nothing is removed, even
        // if some are in state 9.
        if (calls.size() == 1) {
            Call disconnectedCall = calls.get(0);
            DebugLog.logDebug("SmartChat:CallModeler","disconnectedCall.getState(): "+disconnectedCall.getState());
            if (disconnectedCall.getState() == 9) {
                DebugLog.logInfo("SmartChat:CallModeler", "remove disconnected call: "+disconnectedCall.getCallId());
                callMap.delete(disconnectedCall.getCallId());
                AvCallManager.roveOutCount = callMap.size();
                // Its pending MSG_IDLE would take the new call for the remaining one.
                removeMessages(MSG_IDLE);
                userHungUp = false;
            }
        }
    }

    /**
     * Finishes a busy-line disconnect using the fields saved by disconnectCall. It runs either
     * when the alarm fires or early from MSG_HANGUP, so it cancels the alarm first to stop it
     * firing later. Afterwards it resets the fields to null.
     */
    public void handleLineBusyTimerExpire(){
        DebugLog.logDebug("SmartChat:CallModeler","handleLineBusyTimerExpire >>");
        final AlarmManager lineBusyAlarmManager = (AlarmManager) NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE);
        lineBusyAlarmManager.cancel(lineBusyTimerPendingIntent);
        Engine.initMediaStack().getMediaManager().stopBusyTone();
        handleNormalDisconnect(lineBusyNumber,lineBusyCall);
        AvSession.releaseSession(lineBusySession);
        lineBusyCall = null;
        lineBusyNumber = null;
        lineBusySession = null;
    }

    /** Shows a change made to a call's media on the screens. */
    void updateCall(long sessionId, Call call) {
        // Replaces the stored entry only if its id is already in callMap, then sends the whole
        // list.
        updateCallMap(call);
        notifyUpdateListeners(getCallList());
    }

    /** A held call was resumed: the screens show it active again. */
    void onLocalResume() {
        notifyUpdateListeners(getCallList());
    }

    /** Routes audio to the speaker or back to the earpiece at once, outside the message queue. */
    void setSpeakerOn(boolean on) {
        // Sets audioMode directly, so the next MSG_SET_AUDIO_MODE or a video switch will overwrite
        // it.
        audioMode = on ? AudioMode.SPEAKER : AudioMode.EARPIECE;
        initAudioRoutingManager();
        audioRoutingManager.setAudioMode(audioMode);
    }

    /**
     * Does nothing beyond logging when no routing manager exists yet. The setting is not kept for
     * a manager created later.
     */
    public void updateAudioRoute(boolean enabled) {
        if (audioRoutingManager != null) {
            audioRoutingManager.setOverridePreviousMode(enabled);
        } else {
            DebugLog.logInfo("SmartChat:CallModeler", "mAudioRoutingManager is null");
        }
    }

    /**
     * The first merge puts the foreground call on hold unless it is already in state 8 or has no
     * session, and stops if that hold fails. It then builds a conference Call with session 0,
     * state 2 and focus 1, and makes each existing call state 10 and a child of it. For example,
     * calls 4 and 5 give conference 6 with children {4, 5}, leaving three entries in callMap. A
     * later merge sends REFER to the conference session and adds every call that is not a
     * conference call as a child.
     */
    private void mergeCalls() {
        DebugLog.logInfo("SmartChat:CallModeler", "mergeCalls NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
        if (!AvSession.isConferenceCallRunning()) {
            // Create a new call to represent the conference call
            AvCallManager.wifiRovingFlag = false;
            Call activeCall = getCurrentForegroundCall(1);
            // A failed hold ends the merge before any conference call is created, so callMap stays
            // as it was.
            if (activeCall.getState() != 8 && activeCall.getSessionId() > 0
                    && !AvCallManager.holdCall2(activeCall.getSessionId(), true)) {
                DebugLog.logDebug("SmartChat:CallModeler", "hold fail");
                return;
            }
            conferenceCall = createNewCall();
            AvCallManager.inCallFlag = true;
            conferenceCall.setState(2);
            conferenceCall.setCallFocus(1);

            for (int i = 0; i < callMap.size(); i++) {
                Call c = callMap.get(callMap.keyAt(i));
                c.setState(10);
                DebugLog.logInfo("SmartChat:CallModeler","call.getNumber(): " + c.getNumber());
                conferenceCall.addChildCall(c.getCallId(), c.getNumber());
            }

            // Session id 0: the conference call has no session of its own, so getCallBySessionId
            // finds it only by looking up 0.
            conferenceCall.setSessionId(0L);
            callMap.append(conferenceCall.getCallId(), conferenceCall);
            AvCallManager.roveOutCount = callMap.size();
            DebugLog.logInfo("SmartChat:CallModeler", "mergeCalls count: " + AvCallManager.roveOutCount);
        } else {
            AvCallManager.wifiRovingFlag = true;
            DebugLog.logDebug("SmartChat:CallModeler", "Adding user to existing conference bridge.Send a SIP REFER for new user");
            AvSession session = AvSession.getConferenceSession();
            if(null != session){
                AvSession.sendReferToConferenceParticipants(session.getId());
            }
            conferenceCall.setCapabilities(81);
            conferenceCall.setState(2);
            conferenceCall.setCallFocus(1);

            for (int i = 0; i < callMap.size(); i++) {
                Call call = callMap.get(callMap.keyAt(i));
                DebugLog.logInfo("SmartChat:CallModeler","call.isConferenceCall(): " + call.isConferenceCall());
                if(!call.isConferenceCall()){
                    conferenceCall.addChildCall(call.getCallId(), call.getNumber());
                }
            }
        }
        // The Wi-Fi flag below is set after listeners have been notified, so they receive the
        // conference call before that flag changes.
        notifyUpdateListeners(getCallList());
        if (conferenceCall != null) {
            DebugLog.logDebug("SmartChat:CallModeler", "FeaturesUtil.isWiFiCallingEnabledOverCellular(): " + FeaturesUtil.isWiFiCallingEnabledOverCellular());
            if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                conferenceCall.setWifiCallingOverCellular(true);
            } else {
                conferenceCall.setWifiCallingOverCellular(false);
            }
        }
    }

    /**
     * Uses the first call in id order whose state is 7 or 2. A null number from prepHandoverCall
     * is reported to listeners as handover status 0.
     */
    public void handoverCall() {
        DebugLog.logInfo("SmartChat:CallModeler", "handoverCall");
        DebugLog.logInfo("SmartChat:CallModeler", "getFirstCall");
        Call firstCall = null;
        for (int i = 0; i < callMap.size(); i++) {
            Call call = callMap.get(callMap.keyAt(i));
            if (call.getState() == 7 || call.getState() == 2) {
                firstCall = call;
                break;
            }
        }
        if (firstCall == null) {
            DebugLog.logInfo("SmartChat:CallModeler", "Call is not in connected state");
        } else {
            String remoteParty = firstCall.getNumber();
            DebugLog.logInfo("SmartChat:CallModeler", "handoverCall remoteParty: " + remoteParty);
            String handoverNumber = HandoverUtil.prepHandoverCall();
            if (handoverNumber != null) {
                HandoverUtil.startHandout(remoteParty, handoverNumber);
            } else {
                notifyOnHandoverStatus(0);
            }
        }
    }

    /**
     * Acts only when the session is a REFER. If there is a held call (state 7) and the number of
     * the focus-2 call matches the session's replaces header, ignoring case, the session goes to
     * that background call. Otherwise it goes to the first call in state 2. Both outcomes return
     * false. A missing session or a session that is not a REFER returns true and changes nothing.
     */
    public boolean updateMtConfDetail(long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler", "updateMtConfDetail");
        DebugLog.logInfo("SmartChat:CallModeler", "getFirstActiveCall");
        Call activeCall = null;
        for (int i = 0; i < callMap.size(); i++) {
            Call call = callMap.get(callMap.keyAt(i));
            if (call.getState() == 2) {
                activeCall = call;
                break;
            }
        }
        AvSession avSession = AvSession.getSessionById(sessionId);
        if (avSession != null && avSession.isRefer) {
            DebugLog.logInfo("SmartChat:CallModeler", "hasActiveBgCall");
            DebugLog.logInfo("SmartChat:CallModeler", "getFirstHeldCall");
            Call heldCall = null;
            for (int i = 0; i < callMap.size(); i++) {
                Call call = callMap.get(callMap.keyAt(i));
                if (call.getState() == 7) {
                    heldCall = call;
                    break;
                }
            }
            if (heldCall == null) {
                DebugLog.logInfo("SmartChat:CallModeler", "Only one call");
            } else {
                Call bgCall = getCurrentForegroundCall(2);
                DebugLog.logInfo("SmartChat:CallModeler", "bgCall number =>" + bgCall.getNumber());
                DebugLog.logInfo("SmartChat:CallModeler", "referredByUri =>" + avSession.replacesHeader);
                if (avSession.replacesHeader.equalsIgnoreCase(bgCall.getNumber())) {
                    bgCall.setSessionId(sessionId);
                    return false;
                }
            }
            activeCall.setSessionId(sessionId);
            return false;
        }
        return true;
    }

    /**
     * Changes only the model: the call becomes state 7 with capability value 76, and no hold
     * request is sent. This happens only for a call in state 2 while at least one other call
     * exists.
     */
    public void placeCallOnHold(long sessionId) {
        DebugLog.logInfo("SmartChat:CallModeler", "Enter placeCallOnHold");
        Call existingCall = getCallBySessionId(sessionId);
        ArrayList<Call> calls = getCallList();
        if (existingCall != null) {
            DebugLog.logInfo("SmartChat:CallModeler", "existingCall.getState " + existingCall.getState());
        }
        DebugLog.logInfo("SmartChat:CallModeler", "callList.size()" + calls.size());
        if (existingCall != null && existingCall.getState() == 2 && calls.size() > 1) {
            DebugLog.logInfo("SmartChat:CallModeler", " existingCall.getCallId() : " + existingCall.getCallId()
                    + " existingCall.getSessionId() : " + existingCall.getSessionId());
            existingCall.setState(7);
            existingCall.setCapabilities(76);
            String number = CallModeler.getStoredNumber();
            if ((number == null || number.isEmpty()) || isSessionIdle()) {
                existingCall.disableMerge();
            }
            updateCallMap(existingCall);
            notifyUpdateListeners(getCallList());
        }
    }

    /**
     * Returns false when there is no foreground call or its session is unknown.
     */
    public boolean getMuteStateForSession() {
        AvSession avSession = getNgnAvSession();
        boolean isMuted = false;
        if (avSession != null) {
            isMuted = avSession.isMuteOn();
            DebugLog.logDebug("SmartChat:CallModeler", "getMuteStateForSession ismute: " + isMuted + " avsession : "
                    + avSession + " activeCallId: " + getCurrentForegroundCall(1).getSessionId());
        }
        return isMuted;
    }

    /**
     * Puts the call back to state 2 and shows a toast. A call with this session id must exist.
     */
    public void resumeCallOnHoldFailure(long sessionId){
        DebugLog.logInfo("SmartChat:CallModeler","Enter resumeCallOnHoldFailure: "+sessionId);
        int callId = getCallBySessionId(sessionId).getCallId();
        DebugLog.logDebug("SmartChat:CallModeler","Enter resumeCallOnHoldFailure: callId: "+callId);
        notifyUpdateListeners(updateCallState(callId, 2));
        Toast.makeText(SmartChatApplication.getContext(),SmartChatApplication.getContext().getString(2131559077), Toast.LENGTH_LONG).show();
    }

    /**
     * hoStatus is read once for each message. Values equal to defaultCallState or toneEnabled
     * choose the larger capability values in the cases below.
     */
    @Override
    public void handleMessage(Message msg) {
        DebugLog.logInfo("SmartChat:CallModeler", "handleMessage "+" msg : "+msg.what);
        int hoStatus = Engine.initMediaStack().getConfig().getValue(ConfigKeys.HANDOVER_STATUS, 0);
        DebugLog.logInfo("SmartChat:CallModeler", "hoStatus : " + hoStatus);

        switch (msg.what) {
            case MSG_NEW_OUTGOING_CALL:{
                // With another call present, that call is put on hold unless it is already in
                // state 7 or 8 or has no session. It goes behind the new call (focus 2) and gets
                // value 76. The new call takes focus 1 and value 65. With no other call, the new
                // call's value depends on hoStatus.
                int callId = msg.arg1;
                Call newCall = getCallByCallId(callId);
                newCall.setState(5);
                Call existingCall = getOtherCall(callId);
                AppLibRegistry.getAppHost();

                if (existingCall != null) {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_NEW_OUTGOING_CALL  multiple calls");
                    DebugLog.logInfo("SmartChat:CallModeler","newCall.getCallId() : " + newCall.getCallId()+ " existingCall.getCallId() : "+existingCall.getCallId());
                    DebugLog.logInfo("SmartChat:CallModeler","newCall.getSessionId() : " + newCall.getSessionId() + " existingCall.getSessionId() : "+existingCall.getSessionId());

                    if (existingCall.getState() != 7
                            && existingCall.getState() != 8
                            && existingCall.getSessionId() > 0) {
                        // The existing call is set to state 7 here whatever holdCall2 returns.
                        AvCallManager.holdCall2(existingCall.getSessionId(), true);
                        existingCall.setState(7);
                    } else {
                        DebugLog.logDebug("SmartChat:CallModeler","Call is already onHold");
                    }

                    existingCall.setCapabilities(76);

                    String number = CallModeler.getStoredNumber();
                    if ((number == null || number.isEmpty()) || isSessionIdle()) {
                        existingCall.disableMerge();
                    }

                    newCall.setCapabilities(65);
                    newCall.setCallFocus(1);
                    existingCall.setCallFocus(2);

                    updateCallMap(existingCall);
                    updateCallMap(newCall);
                } else {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_NEW_OUTGOING_CALL  single call");
                    if(hoStatus == AvCallManager.defaultCallState || hoStatus == AvCallManager.toneEnabled){
                        newCall.setCapabilities(1048577);
                        DebugLog.logDebug("SmartChat:CallModeler", "set call capability to call capabilities manual handout.");
                    }
                    else{
                        newCall.setCapabilities(1);
                    }
                    newCall.setCallFocus(1);
                    updateCallMap(newCall);
                }

                // Creates the routing manager for the first call. For later calls it already
                // exists.
                initAudioRoutingManager();
                notifyUpdateListeners(getCallList());

                break;
            }

            case MSG_MO_CALL_CONNECTED:{
                // Another call present is forced to state 7 behind the connected call, without a
                // hold request, and both get value 76. A lone call gets a value that depends on
                // hoStatus. In both cases the connected call ends in state 2 with focus 1.
                int callId = msg.arg1;

                Call connectedCall = getCallByCallId(callId);
                Call existingCall = getOtherCall(callId);
                if (existingCall != null) {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_MO_CALL_CONNECTED  multiple calls");
                    DebugLog.logInfo("SmartChat:CallModeler","newCall.getCallId() : " + connectedCall.getCallId()+ " existingCall.getCallId() : "+existingCall.getCallId());
                    DebugLog.logInfo("SmartChat:CallModeler","newCall.getSessionId() : " + connectedCall.getSessionId() + " existingCall.getSessionId() : "+existingCall.getSessionId());

                    existingCall.setState(7);
                    existingCall.setCapabilities(76);

                    connectedCall.setCapabilities(76);

                    String number = CallModeler.getStoredNumber();
                    if ((number == null || number.isEmpty()) || isSessionIdle()) {
                        existingCall.disableMerge();
                        connectedCall.disableMerge();
                    }

                    connectedCall.setCallFocus(1);
                    existingCall.setCallFocus(2);

                    updateCallMap(existingCall);
                    updateCallMap(connectedCall);
                } else {
                    DebugLog.logDebug("SmartChat:CallModeler","MSG_MO_CALL_CONNECTED  single call");
                    if(hoStatus == AvCallManager.defaultCallState || hoStatus == AvCallManager.toneEnabled){
                        connectedCall.setCapabilities(1049425);
                    }
                    else {
                        connectedCall.setCapabilities(849);
                    }
                    connectedCall.setCallFocus(1);
                }
                connectedCall.setState(2);

                updateCallMap(connectedCall);

                notifyUpdateListeners(getCallList());

                break;
            }
            case MSG_NEW_INCOMING_CALL:{
                // Capabilities start at 0. 32 is added only when respond-via-SMS is configured and
                // SmsUtils allows it for this call, and 0x200000 is always added. With both
                // conditions true the value is 0x200020.
                Call ringingCall = getCallByCallId(msg.arg1);
                int callCapabilities = 0;
                if(Engine.initMediaStack().getConfig().getValue(ConfigKeys.RESPOND_VIA_SMS, false)) {
                    if(SmsUtils.canRespondViaSms(ringingCall))
                        callCapabilities |= 32;
                }

                callCapabilities |= 0x200000;
                ringingCall.setCapabilities(callCapabilities);
                ringingCall.setState(3);
                ringingCall.onRinging();
                ringingCall.setCallFocus(1);
                updateCallMap(ringingCall);
                initAudioRoutingManager();
                notifyIncomingCallListeners(ringingCall);
                break;
            }
            case MSG_ANSWER_CALL:{
                // A call already in state 9 is treated as absent, so answering while the previous
                // call is still showing as ended takes the single-call path.
                int callId = msg.arg1;

                Call connectedCall = getCallByCallId(callId);
                Call existingCall = getOtherCall(callId);

                // Handle this call if existing call is idle
                if(existingCall != null && existingCall.getState() == 9){
                    existingCall = null;
                }

                if (existingCall != null) {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_ANSWER_CALL  multiple calls");
                    DebugLog.logInfo("SmartChat:CallModeler","newCall.getCallId() : " + connectedCall.getCallId()+ " existingCall.getCallId() : "+existingCall.getCallId());
                    DebugLog.logInfo("SmartChat:CallModeler","newCall.getSessionId() : " + connectedCall.getSessionId() + " existingCall.getSessionId() : "+existingCall.getSessionId());

                    // If the existing call is live with a session, it is put on hold. If it is
                    // already in state 7 or 8, or has no session, the new call is accepted right
                    // away.
                    if (existingCall.getState() != 7
                            && existingCall.getState() != 8
                            && existingCall.getSessionId() > 0) {
                        AvCallManager.holdCall2(existingCall.getSessionId(), true);
                        existingCall.setState(7);
                    } else {
                        AvCallManager.acceptCall2(connectedCall.getSessionId());
                        if(hoStatus == AvCallManager.defaultCallState || hoStatus == AvCallManager.toneEnabled){
                            connectedCall.setCapabilities(1048657);
                        }
                        else{
                            connectedCall.setCapabilities(81);
                        }
                        connectedCall.setCallFocus(1);
                        connectedCall.setState(2);
                    }

                    existingCall.setCapabilities(76);

                    String number = CallModeler.getStoredNumber();
                    if ((number == null || number.isEmpty()) || isSessionIdle()) {
                        existingCall.disableMerge();
                    }
                    existingCall.setCallFocus(2);

                    updateCallMap(existingCall);

                    // Both calls end with value 76 and merge is checked again, so these two lines
                    // replace the value set just above.
                    connectedCall.setCapabilities(76);

                    if ((number == null || number.isEmpty()) || isSessionIdle()) {
                        connectedCall.disableMerge();
                    }
                    connectedCall.setCallFocus(1);

                    notifyUpdateListeners(getCallList());
                } else {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_ANSWER_CALL  single call");

                    AvCallManager.acceptCall2(connectedCall.getSessionId());

                    if(hoStatus == AvCallManager.defaultCallState || hoStatus == AvCallManager.toneEnabled){
                        connectedCall.setCapabilities(1048657);
                    } else {
                        connectedCall.setCapabilities(81);
                    }
                    connectedCall.setCallFocus(1);
                }

                updateCallMap(connectedCall);

                // Set after updateCallMap. Because the stored entry is the same object, the
                // notified list already contains state 2.
                connectedCall.setState(2);
                notifyUpdateListeners(getCallList());
                break;
            }
            case MSG_RELEASE_CALL:{
                // The model is set to state 1 before the session is rejected, so the list captured
                // here shows the released call. The remaining call then takes focus 1.
                int callId = msg.arg1;
                ArrayList<Call> calls = updateCallState(callId, 1);
                Call releasedCall = getCallByCallId(callId);
                if (releasedCall != null) {
                    releasedCall.setCallFocus(0);
                    AvCallManager.rejectCall3(releasedCall.getSessionId());
                }
                Call existingCall = getOtherCall(callId);
                if (existingCall != null) {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_IDLE  single call");
                    existingCall.setState(existingCall.getState());
                    if (hoStatus == AvCallManager.defaultCallState || hoStatus == AvCallManager.toneEnabled) {
                        existingCall.setCapabilities(1048657);
                    } else {
                        existingCall.setCapabilities(81);
                    }
                    existingCall.setCallFocus(1);
                }
                updateCallMap(existingCall);
                notifyUpdateListeners(calls);
                break;
            }
            case MSG_HOLD_CALL:{
                // The model is changed before the hold request. The call must exist, because its
                // session id is read without a check.
                int callId = msg.arg1;
                ArrayList<Call> calls = updateCallState(callId, 7);
                AvCallManager.holdCall2(getCallByCallId(callId).getSessionId(), true);
                notifyUpdateListeners(calls);
                break;
            }
            case MSG_RESUME_CALL:{
                // The reverse of MSG_HOLD_CALL: the model goes to state 2, then holdCall2 is
                // called with false.
                int callId = msg.arg1;
                ArrayList<Call> calls = updateCallState(callId, 2);
                AvCallManager.holdCall2(getCallByCallId(callId).getSessionId(), false);
                notifyUpdateListeners(calls);
                break;
            }
            case MSG_MUTE:{
                // Mute needs both a foreground call and a routing manager. Otherwise the message
                // does nothing.
                if (getCurrentForegroundCall(1) != null) {
                    long sessionId = getCurrentForegroundCall(1).getSessionId();
                    if (audioRoutingManager == null) {
                        DebugLog.logDebug("SmartChat:CallModeler", "MSG_MUTE call is NULL ");
                        break;
                    }
                    audioRoutingManager.setMute(sessionId, true);
                }
                break;
            }
            case MSG_UNMUTE:{
                Call current = getCurrentForegroundCall(1);
                if (current != null) {
                    long sessionId = current.getSessionId();
                    if (audioRoutingManager == null) {
                        DebugLog.logDebug("SmartChat:CallModeler", "MSG_UNMUTE call is NULL ");
                        break;
                    }
                    audioRoutingManager.setMute(sessionId, false);
                }
                break;
            }
            case MSG_HANGUP:{
                // Three paths. A conference call without a session hangs up each child on its own
                // thread. A line busy still pending is finished at once. A call with a session is
                // ended on a worker thread, marked state 8, and userHungUp is set. A call with
                // neither is cleaned up by NormalDisconnectTask 100 ms later on the main Looper.
                final Call call = getCallByCallId(msg.arg1);
                if (call == null) {
                    DebugLog.logDebug("SmartChat:CallModeler","MSG_HANGUP call is NULL ");
                    break;
                }
                AvSession avSession = AvSession.getSessionById(call.getSessionId());

                if ((avSession == null) && call.isConferenceCall()) {
                    DebugLog.logDebug("SmartChat:CallModeler", "avSession is NULL and call.isConferenceCall ");
                    // The children are read from the conferenceCall field, not from the call
                    // looked up by id.
                    for (final Integer childCallId : getChildCallIds(conferenceCall.getChildCalls())) {
                        final Call childCall = getCallByCallId(childCallId.intValue());
                        if (childCall != null) {
                            DebugLog.logDebug("SmartChat:CallModeler", "MSG_HANGUP call is not NULL ");
                            Runnable runnable = new CallDisconnectTask(this, childCall);
                            new Thread(runnable).start();
                            if (call != null) {
                                call.setState(8);
                                call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                            }
                        }
                    }
                    break;
                }

                if (avSession != null && avSession.isUserBusy() && !avSession.isBusyTonePlayed()){
                    DebugLog.logDebug("SmartChat:CallModeler","Handle HangUp before LineBusy timer expires");
                    handleLineBusyTimerExpire();
                    break;
                }

                DebugLog.logDebug("SmartChat:CallModeler","Handle Normal HangUp");
                DebugLog.logDebug("SmartChat:CallModeler","MSG_HANGUP remote party number: "+ " " + call.isConferenceCall());
                long sessionId = call.getSessionId();
                if(sessionId != 0)
                {
                    // The session is ended on a separate thread, so this handler thread is not
                    // blocked. The model shows state 8 until the disconnect event arrives.
                    Runnable runnable = new DelayedTask(this, sessionId);
                    new Thread(runnable).start();
                    userHungUp = true;
                    if (call != null) {
                        call.setState(8);
                        call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                    }
                    notifyUpdateListeners(getCallList());
                    RegistrationRulesUtil.updateRegistrationStatus2();
                    break;
                }
                DebugLog.logDebug("SmartChat:CallModeler", "Received MSG_HANGUP, but no AV session, cleaning up UI");
                new Handler(Looper.getMainLooper()).postDelayed(new NormalDisconnectTask(this, call), 100);
                break;
            }
            case MSG_DISCONNECT_CALL:{
                // If no other call is left, the in-call flags, the conference member list, the
                // routing manager and the audio mode are all reset, and listeners get IDLE.
                // Otherwise the other call takes focus 1. In both cases MSG_IDLE for this id is
                // scheduled two seconds later, even when the id is unknown.
                int callId = msg.arg1;
                Call disconnectedCall = getCallByCallId(callId);
                Call existingCall = getOtherCall(callId);
                if (disconnectedCall != null) {
                    if (existingCall == null) {
                        // Last call is gone: reset the in-call state and audio routing
                        CallButtonFragment.callActive = false;
                        InCallActivity.sIsVideoCallConnected = false;
                        if (AvSession.connectedConfMembers != null && AvSession.connectedConfMembers.size() > 0) {
                            // The members are cleared while holding the list's own lock.
                            synchronized (AvSession.connectedConfMembers) {
                                AvSession.connectedConfMembers.clear();
                            }
                        }
                        audioRoutingManager = null;
                        audioMode = AudioMode.IDLE;
                        notifyAudioModeListeners(audioMode, false);
                    } else {
                        existingCall.setCallFocus(1);
                        updateCallMap(existingCall);
                    }
                    disconnectedCall.setCallFocus(0);
                    disconnectedCall.setState(9);
                    disconnectedCall.setDisconnectCause(Call.DisconnectCause.NORMAL);
                    updateCallMap(disconnectedCall);
                    notifyDisconnectCallListeners(disconnectedCall);
                } else {
                    audioRoutingManager = null;
                }
                RegistrationRulesUtil.updateRegistrationStatus2();
                // The delay keeps the ended call visible on screen for two seconds.
                // removeDisconnectedCall removes this pending message if a new call arrives first.
                sendMessageDelayed(obtainMessage(MSG_IDLE, callId, 0), 2000L);
                break;
            }
            case MSG_IDLE:{
                // Sets the call to state 1 and deletes it. If the user hung up and the remaining
                // call is in state 7, that call goes to state 2 in the model. For example, with A
                // held and B active, hanging up B makes A state 2 with focus 1 once B's MSG_IDLE
                // runs.
                int callIdForIdle = msg.arg1;

                DebugLog.logDebug("SmartChat:CallModeler","MSG_IDLE case "+" callIdForIdle: " + callIdForIdle);

                updateCallState(callIdForIdle, 1);
                callMap.delete(callIdForIdle);
                AvCallManager.roveOutCount = callMap.size();
                DebugLog.logDebug("SmartChat:CallModeler","MSG_IDLE" +" count: " +AvCallManager.roveOutCount);

                Call existingCall = getOtherCall(callIdForIdle);
                if (existingCall != null) {
                    DebugLog.logInfo("SmartChat:CallModeler","MSG_IDLE  single call sessionId: " + existingCall.getSessionId() + " user hangup status: " + userHungUp);

                    if (userHungUp && existingCall.getState() == 7) {
                        existingCall.setState(2);
                    } else {
                        existingCall.setState(existingCall.getState());
                    }
                    if (hoStatus == AvCallManager.defaultCallState || hoStatus == AvCallManager.toneEnabled) {
                        existingCall.setCapabilities(1048657);
                    } else {
                        existingCall.setCapabilities(81);
                    }
                    existingCall.setCallFocus(1);
                }
                userHungUp = false;
                updateCallMap(existingCall);
                notifyUpdateListeners(getCallList());
                // With no calls left, registration and any pending configuration pull are run
                // again.
                if (0 == callMap.size()) {
                    DebugLog.logInfo("SmartChat:CallModeler", "No Calls active..");
                    RegistrationRulesUtil.regDregOnWifiCallEnd();
                    ConfigPullOnVersion.getInstance().retryIfFlagSet();
                }
                Call activeCall = getCurrentForegroundCall(1);

                DebugLog.logDebug("SmartChat:CallModeler","NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
                // If only the conference call remains, it has focus, and no conference is running
                // on the session side, the conference call is ended once every child is gone or in
                // state 9.
                if ((callMap.size() == 1) && (activeCall != null) && activeCall.isConferenceCall()
                        && !AvSession.isConferenceCallRunning()) {
                    DebugLog.logDebug("SmartChat:CallModeler","activeCall.getState(): " + activeCall.getState());
                    final SortedSet<Integer> childCallsIdList = getChildCallIds(activeCall.getChildCalls());
                    DebugLog.logDebug("SmartChat:CallModeler","children.size(): " + childCallsIdList.size());

                    // The conference call is dropped only once all of its children are disconnected
                    Iterator<Integer> iterator = childCallsIdList.iterator();
                    while (iterator.hasNext()) {
                        final Call eachChildCall = getCallByCallId(iterator.next().intValue());
                        if (eachChildCall != null
                                && (eachChildCall.getState() != 9)) {
                            DebugLog.logDebug("SmartChat:CallModeler","c.getState() not DISCONNECTED then RETURN ");
                            // A child still live leaves the conference call in place. This return
                            // has the same effect as the break at the end of the switch.
                            return;
                        }
                    }

                    sendMessageDelayed(obtainMessage(MSG_DISCONNECT_CALL,
                            activeCall.getCallId(), 0),0);
                    return;
                }
                break;
            }
            case MSG_SET_AUDIO_MODE:{
                // The mode comes from arg2, not arg1.
                audioMode = msg.arg2;
                if(audioRoutingManager != null){
                    audioRoutingManager.setAudioMode(audioMode);
                } else {
                    initAudioRoutingManager();
                    audioRoutingManager.setAudioMode(audioMode);
                }
                break;
            }
            case MSG_PLAY_DTMF:{
                // Plays a local tone file through AudioPlayer first, then sends the tone on the
                // active session if one exists.
                int dtmfTone = msg.arg1;
                DebugLog.logInfo("SmartChat:CallModeler", "dtmfTone : " + dtmfTone);
                AudioPlayer.getInstance().play(dtmfPlayer, "hz_tone.wav");
                AvSession session = AvSession.getSessionById(AvCallManager.getActiveCallSessionId2());
                if (session != null) {
                    DebugLog.logInfo("SmartChat:CallModeler", "sending DTMF");
                    session.sendDtmf(dtmfTone);
                }
                break;
            }
            case MSG_SWAP_CALLS:{
                Call currentCall = getCurrentForegroundCall(1);
                Call backgroundCall = getCurrentForegroundCall(2);
                AppLibRegistry.getAppHost();

                // A swap already in progress is refused with a toast, and the model is left
                // unchanged.
                if (AvSession.isSwapRunning()) {
                    DebugLog.logDebug("SmartChat:CallModeler", "Previous swap request is running");
                    Toast.makeText(SmartChatApplication.getContext(),SmartChatApplication.getContext().getString(2131559056), Toast.LENGTH_LONG).show();
                    break;
                }
                // Swaps the states and focus of the two calls in the model at once. A hold is
                // requested only on the session that was active, and the background session is
                // marked as a conference leg.
                if (currentCall != null && backgroundCall != null) {
                    long lchId = currentCall.getSessionId();
                    long schId = backgroundCall.getSessionId();
                    currentCall.setState(7);
                    backgroundCall.setState(2);
                    AvSession lch = AvSession.getSessionById(lchId);//Active
                    AvSession sch = AvSession.getSessionById(schId);//background
                    if (lch != null) {
                        lch.setState(CallState.HOLD_INPROGRESS);
                        AvCallManager.holdCall2(lchId, true);
                    }
                    if (sch != null) {
                        sch.isConfCallLeg = true;
                    }
                    currentCall.setCallFocus(2);
                    backgroundCall.setCallFocus(1);
                    updateCallMap(currentCall);
                    updateCallMap(backgroundCall);
                }
                notifyUpdateListeners(getCallList());
                break;
            }
            case MSG_CONFERENCE_THE_CALLS:{
                // Merging needs exactly two entries in callMap.
                if (callMap.size() != 2) {
                    DebugLog.logDebug("SmartChat:CallModeler", "Call count is less than 2");
                    break;
                }
                mergeCalls();
                break;
            }
            case MSG_HANDOVER_CALL:{
                // A handover already in progress shows a toast instead of starting another.
                if (!HandoverUtil.isHOTriggered()) {
                    handoverCall();
                    break;
                }
                Toast.makeText(SmartChatApplication.getContext(),SmartChatApplication.getContext().getString(2131559068), Toast.LENGTH_LONG).show();
                break;
            }
            case MSG_CONFERENCE_CALL_CONNECTED:{
                // Marks the conference call connected, then ends every former leg using a snapshot
                // of its child ids.
                Call call = getCallByCallId(msg.arg1);
                if (call != null) {
                    call.setCapabilities(81);
                    call.setState(2);
                    call.setCallFocus(1);
                    updateCallMap(call);
                    disconnectHeldCalls(getChildCallIds(call.getChildCalls()).toArray(new Integer[0]));
                }
                notifyUpdateListeners(getCallList());
                break;
            }
            // Child call has ended. So remove it from the maps
            case MSG_CHILD_CALL_ENDED: {
                // Deletes the child at once, with no MSG_IDLE delay. disconnectHeldCalls has
                // already marked it state 9 and told the listeners.
                final int childCallId = msg.arg1;

                DebugLog.logDebug("SmartChat:CallModeler","Child call ended for a conference: " + childCallId);
                updateCallState(childCallId, 1);
                callMap.delete(childCallId);
                userHungUp = false;
                break;
            }
            case MSG_DISCONNECT_LINE_BUSY:{
                // The busy call is marked state 9 with a BUSY cause. Any earlier alarm is
                // cancelled and a single one is set five seconds ahead on elapsed real time.
                Call disconnectedCall = (Call)msg.obj;
                DebugLog.logDebug("SmartChat:CallModeler","Inside handleLineBusyDisconnect >> ");

                if(disconnectedCall != null){
                    disconnectedCall.setState(9);
                    disconnectedCall.setCallFocus(0);
                    final Call.DisconnectCause disconnectedCause = Call.DisconnectCause.BUSY;
                    disconnectedCall.setDisconnectCause(disconnectedCause);
                    updateCallMap(disconnectedCall);
                    notifyUpdateListeners(getCallList());
                }
                AlarmManager lineBusyAlarmManager = (AlarmManager) NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE);
                lineBusyAlarmManager.cancel(lineBusyTimerPendingIntent);

                // setExactAndAllowWhileIdle lets the alarm fire even while the device is idle.
                if(AppUtils.targetsMarshmallowOrLater()){
                    lineBusyAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000L,lineBusyTimerPendingIntent);
                } else {
                    lineBusyAlarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000L,lineBusyTimerPendingIntent);
                }
                break;
            }
            case MSG_ADJUST_VOLUME:{
                AvSession.stopRingingOnKeyPressed();
                // arg1 equal to 1 raises the voice-call volume. Any other value lowers it. Ringing
                // stops first, and the system volume panel is shown.
                int direction = msg.arg1;
                AudioManager audioService = NgnAppInfo.getAudioManager();
                if (direction == 1) {
                    audioService.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    break;
                }
                audioService.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            }
            case MSG_SWITCH_TO_VIDEO_CALL:{
                // The call must exist. The switch itself is requested through AvCallManager.
                Call existingCall = getCallByCallId(msg.arg1);
                final long sessionId = existingCall.getSessionId();
                DebugLog.logInfo("SmartChat:CallModeler", "MSG_SWITCH_TO_VIDEO_CALL :"+" mAudioMode : " + audioMode);
                AvCallManager.switchToVideoCall(sessionId);
                break;
            }
            case MSG_ACCEPT_VIDEO_CALL:{
                // Marks media type 2 before startVideoFragment, which passes that type to the
                // video screen.
                Call existingCall = getCallByCallId(msg.arg1);
                final long sessionId = existingCall.getSessionId();
                AvCallManager.acceptVideoCall(sessionId);
                DebugLog.logInfo("SmartChat:CallModeler", "MSG_ACCEPT_VIDEO_CALL :"+" mAudioMode : " + audioMode);
                existingCall.setMediaType(2);
                startVideoFragment(sessionId, existingCall);
                break;
            }
            case MSG_REJECT_VIDEO_CALL: {
                // Rejecting also turns the speaker off and routes back to the earpiece, but only
                // when the speaker was on.
                Call existingCall = getCallByCallId(msg.arg1);
                final long sessionId = existingCall.getSessionId();
                AvCallManager.rejectVideoCall(sessionId);
                DebugLog.logInfo("SmartChat:CallModeler", "MSG_REJECT_VIDEO_CALL :" + " mAudioMode : " + audioMode);
                if (audioMode == AudioMode.SPEAKER) {
                    AvCallManager.setSpeakerPhoneOn2(false, sessionId);
                    audioMode = AudioMode.EARPIECE;
                    if(audioRoutingManager != null){
                        audioRoutingManager.setAudioMode(audioMode);
                    } else {
                        initAudioRoutingManager();
                        audioRoutingManager.setAudioMode(audioMode);
                    }
                }
                break;
            }
            case MSG_SWITCH_VIDEO_TO_AUDIO_CALL: {
                // The earpiece route is set before the switch to audio is requested.
                final Call existingCall = getCallByCallId(msg.arg1);
                final long sessionId = existingCall.getSessionId();
                DebugLog.logInfo("SmartChat:CallModeler", "MSG_SWITCH_VIDEO_TO_AUDIO_CALL :"+" mAudioMode : " + audioMode);

                audioMode = AudioMode.EARPIECE;
                AvCallManager.setSpeakerPhoneOn2(false, sessionId);

                if(audioRoutingManager != null){
                    audioRoutingManager.setAudioMode(audioMode);
                } else {
                    initAudioRoutingManager();
                    audioRoutingManager.setAudioMode(audioMode);
                }

                AvCallManager.switchVideoToAudioCall(sessionId);
                break;
            }
            case MSG_DISABLE_MICROPHONE: {
                // Mutes the microphone of the foreground call's session.
                getNgnAvSession().setMicrophoneMute(true);
                break;
            }
            case MSG_ENABLE_MICROPHONE: {
                getNgnAvSession().setMicrophoneMute(false);
                break;
            }
            case MSG_CONFERENCE_CALL_UPDATED:{
                DebugLog.logInfo("SmartChat:CallModeler", "MSG_3WC_CALL_UPDATED  called");
                // If several children match the removed number, the last match in iteration order
                // wins. If none matches, id 0 is used, which createNewCall never issues. The
                // conference call is then set to state 2, focus 1 and value 81.
                int callId = msg.arg1;
                String numberRemoved = (String)msg.obj;
                DebugLog.logInfo("SmartChat:CallModeler","numberRemoved: " + numberRemoved +" callId: " + callId);
                Call c = getCallByCallId(callId);

                if(c != null){
                    final HashMap<Integer, String> childIdList = c.getChildCalls();
                    int removedCallId = 0;
                    for (final Map.Entry<Integer, String> entry : childIdList.entrySet()) {
                        DebugLog.logInfo("SmartChat:CallModeler","mChildCallId get key: "+entry.getKey() + " value Number:  "+entry.getValue());
                        if((entry.getValue()).equals(numberRemoved)){
                            removedCallId = entry.getKey();
                        }
                    }
                    c.removeChildCall(removedCallId);

                    c.setCapabilities(81);
                    c.setState(2);
                    c.setCallFocus(1);

                    updateCallMap(c);
                }
                notifyUpdateListeners(getCallList());
                break;
            }
            default:
                break;
        }
    }
}
