/*
 * Process-wide coordinator of the in-call screen. It listens to CallList, reduces the current
 * calls to one InCallState, starts or finishes the in-call activity to match, and relays changes
 * to registered listeners. setUp stores the context, list and audio provider, builds the UI
 * delegate and proximity helper, and registers with the list. Each change goes through
 * onCallListChanged, which derives a state, passes it through updateUiState (which can start the
 * activity or undo the change) and then notifies listeners. attemptCleanup releases everything
 * only after tearDown, with no activity and no calls.
 */
package com.ixvolia.android.incallui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.common.base.Preconditions;
import com.ixvolia.support.compat.util.version.FeatureFlags;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.CustomHooks;
import com.ixvolia.custom.lollipopui.LollipopInCallUi;
import com.ixvolia.custom.taquaui.IxvoliaInCallUi;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InCallPresenter implements CallList.CallListListener {
    /**
     * Single shared instance made by getInstance; this class never resets it, so fields released
     * by cleanup come back only through a later setUp.
     */
    private static InCallPresenter instance;
    /**
     * Listener sets are backed by concurrent maps, so notification loops can run while other
     * threads add or remove listeners; a listener added twice is kept once.
     */
    private final Set<CallStateListener> callStateListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<CallStateListener, Boolean>(8, 0.9f, 1));
    /**
     * Copy-on-write list: each notification iterates a snapshot, and unlike the sets it keeps
     * duplicates.
     */
    private final List<CallStateChangeListener> stateChangeListeners =
            new CopyOnWriteArrayList<>();    
    private final Set<UiListener> uiListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<UiListener, Boolean>(8, 0.9f, 1));
    private final Set<InCallOrientationListener> orientationListeners =
            Collections.newSetFromMap(
                    new ConcurrentHashMap<InCallOrientationListener, Boolean>(8, 0.9f, 1));    
    private final Set<VisibilityListener> visibilityListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<VisibilityListener, Boolean>(8, 0.9f, 1));
    private final Set<HandoverListener> handoverListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<HandoverListener, Boolean>(8, 0.9f, 1));
    private final Set<HoldListener> holdListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<HoldListener, Boolean>(8, 0.9f, 1));
    /**
     * Package-visible so DelayedCallAction can read it. It is null before setUp and after cleanup,
     * and the answer, reject and hang-up methods take a null list as the cue to call the decline
     * listeners.
     */
    CallList callList;
    private CallAudioManager audioHelper;
    private InCallUi uiDelegate;
    private AudioModeProvider serviceHelper;
    private ProximitySensorHelper proximityManager;
    private Context context;
    /**
     * Last state accepted by updateUiState; attemptCleanup, setActivity and bringToForeground
     * check it for NO_CALLS.
     */
    private InCallState state = InCallState.NO_CALLS;
    /**
     * Set by setUp and cleared by tearDown; while it is true, attemptCleanup releases nothing.
     */
    private boolean isSetUp = false;
    private InCallActivity inCallActivity;
    /**
     * Set by startActivityTransition and checked by hideInCallUi to suppress the closing
     * animation.
     */
    private boolean transitionPending = false;
    private CameraIdResolver cameraHelper = null;
    private boolean localHold = false;
    private boolean remoteHold = false;
    private boolean localMute = false;
    private boolean incomingVideoCall = false;
    /**
     * Set by updateInCallStatus(true), read through isPendingRestore, and cleared only by
     * attemptCleanup.
     */
    private boolean restorePending = false;
    /**
     * Consulted by the answer, reject and hang-up paths, and by DelayedCallAction, whenever
     * callList is null.
     */
    final Set<DeclineListener> declineListeners = new HashSet<>();    
    private InCallPresenter() {}

    /**
     * Decides whether a state change needs the activity started, shown or finished. It returns the
     * state to keep, which is the old one when the change is undone.
     */
    private InCallState updateUiState(InCallState newState) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "startOrFinishUi: " + state + " -> " + newState);
        boolean showCallUi = false;
        // Pending outgoing moving to outgoing is the same call progressing, so the UI is left as
        // it is.
        final boolean isCallPendingOutgoing = state == InCallState.PENDING_OUTGOING
                && newState == InCallState.OUTGOING;
        if (newState != state && !isCallPendingOutgoing) {
            final boolean isIncoming = InCallState.INCOMING == newState;
            final boolean isWaitingForAccount = InCallState.WAITING_FOR_ACCOUNT == newState;
            // True unless the activity is in the foreground with its main fragment visible.
            boolean hasPendingCallToShow = !(isInCallUiShowing()
                    && (inCallActivity != null ? inCallActivity.getMainFragment().isVisible() : false));

            boolean isPendingOutgoing = (InCallState.PENDING_OUTGOING == newState
                    || InCallState.OUTGOING == newState) && hasPendingCallToShow;
            // An activity that exists but is finishing makes this true; the change is then rolled
            // back and the old state is returned.
            final boolean isButtonClicked = inCallActivity != null && !isInCallUiVisible();
            if (isButtonClicked) {
                InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Undo the state change: " + newState
                        + " -> " + state);
                newState = state;
            } else if (isPendingOutgoing || isWaitingForAccount) {
                InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Start in call UI");
                // Waiting for an account starts the activity with newOutgoingCall false; a pending
                // or outgoing call passes true.
                startInCallActivity(false, !isWaitingForAccount);
            } else if (isIncoming) {
                InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Start Full Screen in call UI");
                if(isInCallUiVisible()) {
                    inCallActivity.prepareForIncomingCall();
                }
                // Both an active call and an incoming call means the new call arrives behind an
                // ongoing one.
                final boolean isAlreadyOngoingCall = (callList.getActiveCall() != null
                        && callList.getIncomingCall() != null);
                if (isAlreadyOngoingCall) {
                    // With the proximity sensor near and the activity alive, the activity is
                    // finished instead, showCallUi stays false, and the old state is returned.
                    if (proximityManager.isProximityNear() && isInCallUiVisible()) {
                        inCallActivity.finish();
                    } else {
                        startInCallActivity(false, false);
                        showCallUi = true;
                    }
                } else {
                    CustomHooks.getInstance();
                    // This branch only informs the delegate; the other branch also starts the
                    // activity and closes open system dialogs before informing it.
                    if (FeatureFlags.useLollipopUi()) {
                        uiDelegate.onStateChange(newState, callList);
                    } else {
                        startInCallActivity(false, false);
                        Intent closeDialog = new Intent(
                                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        context.sendBroadcast(closeDialog);
                        uiDelegate.onStateChange(newState, callList);
                    }
                    showCallUi = true;
                }
                // Only the proximity branch above leaves showCallUi false.
                if (!showCallUi) {
                    newState = state;
                }
            } else if (newState == InCallState.NO_CALLS) {
                // When no calls remain, the activity is finished and cleanup is attempted;
                // attemptCleanup applies its own checks.
                hideInCallUi();
                attemptCleanup();
            }
        }
        return newState;
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static synchronized InCallPresenter getInstance() {
        if (instance == null) {
            instance = new InCallPresenter();
        }
        return instance;
    }

    /**
     * Picks the call the UI treats as primary: incoming first, then outgoing, then active or
     * background. Returns null when the list is null or no such call exists.
     */
    private static Call getPrimaryCall(CallList callList) {
        if (callList == null) {
            return null;
        }

        Call primary = null;

        primary = callList.getIncomingCall();

        if (primary == null) {
            primary = callList.getOutgoingCall();
        }

        if (primary == null) {
            primary = callList.getActiveOrBackgroundCall();
        }

        return primary;
    }

   /**
    * Uses the context stored by setUp, so it needs setUp to have run first.
    */
   final void startInCallActivity(boolean showDialpad, boolean newOutgoingCall) {
        context.startActivity(createInCallIntent(showDialpad, newOutgoingCall));
    }

    /**
     * Acts only while the activity is alive. For a call in state 9 whose upgrade status is not
     * BUSY, it clears the pending upgrade, resets the call's status and shows the status after the
     * reset.
     */
    private void handleCallUpgrade(Call call) {
        if (!isInCallUiVisible()) {
            return;
        }
        if (call.getState() == 9) {
            if (call.getUpgradeStatus() != Call.UpgradeStatus.BUSY) {
                Call.clearPendingUpgrade();
                call.resetUpgradeStatus();
                InCallActivity.showUpgradeStatus(call.getUpgradeStatus());
            }
        }
    }

    /**
     * Cancels notification ids 1001, 1002 and 1003; cancelling an id that is not posted does
     * nothing.
     */
    public static void clearInCallNotification(Context context) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "clearInCallNotification");
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1001);
        nm.cancel(1002);
        nm.cancel(1003);
    }

    /**
     * Hangs up the outgoing call, or else the active or background call.
     */
    public final synchronized void hangUpCall(Context context) {
        if (callList == null) {
            // With no call list, the decline listeners run only when there is no UI delegate
            // either.
            if (uiDelegate == null) {
                for (DeclineListener listener : declineListeners) {
                    listener.onDeclineCall(context);
                }
            }
        } else {
            Call call = callList.getOutgoingCall();
            if (call == null) {
                call = callList.getActiveOrBackgroundCall();
            }
            if (call != null) {
                final CallActionHelper helper = CallActionHelper.getInstance();
                helper.hangUp(String.valueOf(call.getCallId()));
                // Sets the state to 8 and pushes it through updateCall right after the hang-up
                // request, without waiting for a later report.
                call.setState(8);
                callList.updateCall(call);
            }
        }
    }

    /**
     * Handles the incoming call on the main thread.
     */
    public final synchronized void scheduleHangUp(Context context, int status) {
        // The handler is bound to the context's main looper, so the action runs on the main thread
        // after this call returns; the presenter lock is held only while posting.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new DelayedCallAction(this, context, status));
    }

    /**
     * Hide the in-call UI.
     */
    private void hideInCallUi() {
        // Only a live activity is finished; a missing one, or one already finishing, is left
        // alone.
        boolean inCallShowing = (inCallActivity != null && isInCallUiVisible());
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Hide in call UI: " + inCallShowing);
        if (inCallShowing) {
            inCallActivity.finish();
            // overridePendingTransition(0, 0) after finish removes the exit animation when a
            // transition was requested.
            if (transitionPending) {
                inCallActivity.overridePendingTransition(0,0);
            }
        }
    }

    /**
     * Returns if the in-call UI is showing.
     */
    private boolean isInCallUiVisible() {
        return inCallActivity != null && !inCallActivity.isFinishing();
    }

    /**
     * Releases the main pieces of the InCallPresenter once there is no activity,
     * no service connection and no call left.
     */
    private void attemptCleanup() {
        // All three conditions must hold: no activity, no service connection and no calls.
        // Otherwise nothing is released, and a later tearDown, setActivity(null) or dialog
        // dismissal tries again.
        boolean shouldCleanup = (inCallActivity == null) && (!isSetUp) &&
                InCallState.NO_CALLS == state;
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "attemptCleanup? " + shouldCleanup);
        if (shouldCleanup) {
            restorePending = false;

            if (audioHelper != null) {
                audioHelper.release();
            }
            audioHelper = null;

            if (proximityManager != null) {
                // Each helper is removed from the listener set before teardown, so no later state
                // change reaches it.
                removeCallStateListener(proximityManager);
                proximityManager.tearDown();
            }
            proximityManager = null;
            serviceHelper = null;

            if (uiDelegate != null) {
                removeCallStateListener(uiDelegate);
            }
            uiDelegate = null;

            if(callList != null) {
                // Unregistering from the list stops further list callbacks to this presenter.
                callList.removeListener(this);
            }
            callList = null;
            context = null;
            inCallActivity = null;

            // Only call-state and state-change listeners are cleared; UI, hold, visibility,
            // handover, orientation and decline listeners stay registered.
            callStateListeners.clear();
            stateChangeListeners.clear();
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "" +
                    "Finished InCallPresenter.CleanUp");
        }
    }

    /**
     * Builds a new-task intent that is excluded from recents and flagged as not started by user
     * action. The target depends on the primary call's video state.
     */
    public final Intent createInCallIntent(boolean showDialpad, boolean newOutgoingCall) {
        boolean isUpgradedToVideo = false;
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Reads the primary call from the shared CallList instance rather than the callList field.
        Call call = InCallPresenter.getPrimaryCall(CallList.getInstance());
        if (call != null) {
            int state = call.getVideoState();
            // Video state 4 selects a class in another package by name; any other state, or no
            // call, selects InCallActivity.
            if(state == 4) {
                isUpgradedToVideo = true;
            }
        }
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "isUpgradedToVideo : " + isUpgradedToVideo);
        if (!isUpgradedToVideo) {
            intent.setClass(context, InCallActivity.class);
        } else {
            String appPackageName = InCallLogger.getInstance().getAppPackageName();
            InCallLogger.getInstance().info("InCallUI:InCallPresenter", "appPackageName : " + appPackageName);
            intent.setClassName("com.ixvolia.ello",
                    "com.ixvolia.ello.incallui.InCallUiVideoFragment");
        }
        if (showDialpad) {
            intent.putExtra("InCallActivity.show_dialpad", true);
        }
        // new_outgoing_call is always put, true or false; show_dialpad is added only when true.
        intent.putExtra("InCallActivity.new_outgoing_call", newOutgoingCall);
        return intent;
    }

    public final void notifyHandoverStatus(int handoverStatus) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "notifyHandoverStatus handoverStatus " +
                handoverStatus);
        // Passes the status unchanged to every handover listener.
        for (HandoverListener listener : handoverListeners) {
            listener.onHandoverStatus(handoverStatus);
        }
    }

    /**
     * Accepts the call waiting on user input.
     */
    public final synchronized void answerWaitingCall(Context context) {
        final CallList calls = callList;
        if (calls == null) {
            for (DeclineListener listener : declineListeners) {
                listener.onDeclineCall(context);
            }
        } else {
            // Answers the ringing call with argument 0; if no call is ringing, nothing happens.
            Call call = calls.getRingingCall();
            if (call != null) {
                call.answer(0);
            }
        }
    }

    /**
     * Accepts the call waiting on user input.
     */
    public final synchronized void answerIncomingCall(Context context) {
        final CallList calls = callList;
        if (calls == null) {
            for (DeclineListener listener : declineListeners) {
                listener.onDeclineCall(context);
            }
        } else {
            // Same lookup as answerWaitingCall: getRingingCall, not getIncomingCall.
            Call call = calls.getRingingCall();
            if (call != null) {
                call.answer(0);
            }
        }
    }

    public final synchronized void rejectIncomingCall(Context context) {
        final CallList calls = callList;
        if (calls == null) {
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "declineIncomingCall");
            for (DeclineListener listener : declineListeners) {
                listener.onDeclineCall(context);
            }
        } else {
            // Rejects the call from getIncomingCall through CallActionHelper; with no list, the
            // decline listeners handle the context instead.
            Call call = calls.getIncomingCall();
            if (call != null) {
                CallActionHelper helper = CallActionHelper.getInstance();
                helper.reject(String.valueOf(call.getCallId()), false, null);
            }
        }
    }

    /**
     * Wires the presenter to a service connection. A repeated call while already set up creates
     * nothing: checkState throws IllegalStateException unless the same context, call list and
     * audio provider are passed again.
     */
    public final void setUp(Context context, CallList callList,
                            AudioModeProvider audioModeProvider) {
        if (isSetUp) {
            InCallLogger.getInstance().info("InCallUI:InCallPresenter", "New service connection replacing existing one.");
            // retain the current resources, no need to create new ones.
            Preconditions.checkState(context == this.context);
            Preconditions.checkState(callList == this.callList);
            Preconditions.checkState(audioModeProvider == this.serviceHelper);
        } else {
            // A null context throws NullPointerException here, before any field changes.
            Preconditions.checkNotNull(context);
            this.context = context;

            audioHelper = CallAudioManager.getInstance(context);
            CustomHooks.getInstance();
            // The delegate type is fixed at setUp by the feature flag, and the delegate is
            // registered as a call-state listener.
            uiDelegate = FeatureFlags.useLollipopUi() ? new LollipopInCallUi(
                        this.context, audioHelper) : new IxvoliaInCallUi(
                    this.context, audioHelper);
            addCallStateListener(uiDelegate);

            serviceHelper = audioModeProvider;

            proximityManager = new ProximitySensorHelper(context, serviceHelper);
            addCallStateListener(proximityManager);
            this.callList = callList;

            // isSetUp becomes true before the presenter registers with the list, so a callback
            // that reaches attemptCleanup cannot release what was just built.
            isSetUp = true;
            this.callList.addListener(this);
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "Finished InCallPresenter.setUp");
        }
    }

    /**
     * Sets the in-call activity, or clears it when the activity is destroyed.
     */
    public final void setActivity(InCallActivity inCallActivity) {
        boolean updateListeners = false;
        boolean doCleanup = false;

        if (inCallActivity != null) {
            // Only the first activity triggers a listener refresh; a different second activity
            // replaces the reference, with a warning and no refresh.
            if (this.inCallActivity == null) {
                InCallLogger.getInstance().info("InCallUI:InCallPresenter", "UI Initialized");
                updateListeners = true;
            } else if (this.inCallActivity != inCallActivity){
                updateListeners = false;
                InCallLogger.getInstance().warn("InCallUI:InCallPresenter", "Setting a second activity before destroying the first.");
            }

            this.inCallActivity = inCallActivity;
            if (callList != null) {
                // A disconnected call still in the list gets its upgrade handled now that an
                // activity exists.
                if (callList.getDisconnectedCall() != null) {
                    handleCallUpgrade(callList.getDisconnectedCall());
                }
            }

            // If the calls ended before the activity attached, it is finished at once and no
            // refresh runs.
            if (InCallState.NO_CALLS == state) {
                InCallLogger.getInstance().info("InCallUI:InCallPresenter", "UI Intialized, but no calls left.  " +
                        "shut down.");
                hideInCallUi();
                return;
            }
        } else {
            // On destruction, the state is recomputed with the activity gone, and then cleanup is
            // tried.
            updateListeners = true;
            doCleanup = true;
            InCallLogger.getInstance().info("InCallUI:InCallPresenter", "UI Destroyed)");
            this.inCallActivity = null;
        }

        if (updateListeners) {
            // callList may be null here; onCallListChanged then returns at once.
            onCallListChanged(callList);
        }
        if (doCleanup) {
            attemptCleanup();
        }
    }


    @Override
    public final void onCallListChanged(CallList callList) {
        if (callList == null) {
            return;
        }
        // Maps the list to one state by priority: incoming, waiting for account, pending outgoing,
        // outgoing, then INCALL for any active, background, disconnected or disconnecting call. An
        // empty list gives NO_CALLS.
        InCallState newState = InCallState.NO_CALLS;
        if (callList != null) {
            InCallLogger.getInstance().debug("InCallPresenter", "callList.getNumberOfCalls() : " +
                    callList.getNumberOfCalls());
        }
        if (callList == null || callList != null && callList.getNumberOfCalls() == 0) {
            InCallLogger.getInstance().debug("InCallPresenter", "null == callList || " +
                    "null != callList && callList.getNumberOfCalls() == 0");
        } else if (callList.getIncomingCall() != null) {
            // Example: an active call plus a new incoming call yields INCOMING, because the
            // incoming check comes first.
            newState = InCallState.INCOMING;
        } else if (callList.getWaitingForAccountCall() != null) {
            newState = InCallState.WAITING_FOR_ACCOUNT;
        } else if (callList.getPendingOutgoingCall() != null) {
            newState = InCallState.PENDING_OUTGOING;
        } else if (callList.getOutgoingCall() != null) {
            newState = InCallState.OUTGOING;
        } else if (callList.getActiveCall() != null ||
                callList.getBackgroundCall() != null ||
                callList.getDisconnectedCall() != null ||
                callList.getDisconnectingCall() != null) {
            newState = InCallState.INCALL;
        }

        // oldState is captured before updateUiState reads the field, and the field is written only
        // afterwards, so listeners receive the old state and the accepted state.
        InCallState oldState = state;
        InCallState startOrFinishUi = updateUiState(newState);
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Phone switching state: " + oldState + " -> " + startOrFinishUi);
        state = startOrFinishUi;

        // Listeners receive the state that updateUiState returned, which equals oldState when a
        // change was undone.
        for (CallStateListener listener : callStateListeners) {
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "Notify " + listener + " of state " + state
                    .toString());
            listener.onCallStateChanged(oldState, state, callList);
        }

        if (isInCallUiVisible()) {
            // The activity is told whether an active, background or outgoing call remains.
            boolean hasCall = callList.getActiveOrBackgroundCall() != null
                    || callList.getOutgoingCall() != null;

            inCallActivity.onCallStateUpdated(hasCall);
        }
    }

    /**
     * Add methods throw NullPointerException on null through checkNotNull; remove methods ignore
     * null, except removeDeclineListener, which also throws.
     */
    public final void addUiListener(UiListener listener) {
        Preconditions.checkNotNull(listener);
        uiListeners.add(listener);
    }

    public final void addHoldListener(HoldListener listener) {
        Preconditions.checkNotNull(listener);
        holdListeners.add(listener);
    }
    public final void addVisibilityListener(VisibilityListener listener) {
        Preconditions.checkNotNull(listener);
        visibilityListeners.add(listener);
    }
    public final void addHandoverListener(HandoverListener listener) {
        Preconditions.checkNotNull(listener);
        handoverListeners.add(listener);
    }

    public final void removeUiListener(UiListener listener) {
        if (listener != null) {
            uiListeners.remove(listener);
        }
    }

    public final void removeVisibilityListener(VisibilityListener listener) {
        if (listener != null) {
            visibilityListeners.remove(listener);
        }
    }

    public final void removeHandoverListener(HandoverListener listener) {
        if (listener != null) {
            handoverListeners.remove(listener);
        }
    }

    public final void removeHoldListener(HoldListener listener) {
        if (listener != null) {
            holdListeners.remove(listener);
        }
    }

    public final void addCallStateListener(CallStateListener listener) {
        Preconditions.checkNotNull(listener);
        callStateListeners.add(listener);
    }
    public final void addStateChangeListener(CallStateChangeListener listener) {
        Preconditions.checkNotNull(listener);
        stateChangeListeners.add(listener);
    }
    public final void addDeclineListener(DeclineListener listener) {
        Preconditions.checkNotNull(listener);
        declineListeners.add(listener);
    }
    public final void removeCallStateListener(CallStateListener listener) {
        if (listener != null) {
            callStateListeners.remove(listener);
        }
    }

    public final void removeStateChangeListener(CallStateChangeListener listener) {
        if (listener != null) {
            stateChangeListeners.remove(listener);
        }
    }

    public final void removeDeclineListener(DeclineListener listener) {
        Preconditions.checkNotNull(listener);
        declineListeners.remove(listener);
    }

    @Override
    public final void onIncomingCall(Call call) {
        // Forces INCOMING through updateUiState without reading the list, and reports only to the
        // state-change listeners, not to the call-state listeners.
        InCallState newState = updateUiState(InCallState.INCOMING);
        // Reading state after updateUiState still gives the old value, because that method does
        // not write the field.
        InCallState oldState = state;
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Phone switching state: " + oldState + " -> " + newState);
        state = newState;
        for (CallStateChangeListener listener : stateChangeListeners) {
            listener.onStateChanged(oldState, state);
        }
    }

    @Override
    public final void onDisconnect(Call call) {
        // The activity is told about the disconnect before the state is recomputed.
        if (isInCallUiVisible()) {
            inCallActivity.onCallDisconnected();
        }
        handleCallUpgrade(call);
        // Recomputes from the shared CallList instance rather than the stored field.
        onCallListChanged(CallList.getInstance());
        if (isInCallUiVisible()) {
            // Passes false even when other calls remain, after onCallListChanged has already sent
            // its own value.
            inCallActivity.onCallStateUpdated(false);
        }

    }

    /**
     * Re-sends the current state to the delegate and the proximity helper. Passing true also sets
     * restorePending, which stays set until cleanup; false does not clear it.
     */
    public final void updateInCallStatus(boolean restore) {
        if (uiDelegate!= null) {
            uiDelegate.onStateChange(state, callList);
        }
        if (proximityManager != null) {
            proximityManager.onInCallStatusUpdated(restore);
        }
        if (restore) {
            restorePending = true;
        }
    }

    public final InCallState getState() {
        return state;
    }

    /**
     * Brings the in-call UI to the front if it is not showing and there are calls.
     */
    public final void bringToForeground(boolean showDialpad) {
        if (!isInCallUiShowing() && state != InCallState.NO_CALLS) {
            // Does nothing when no calls remain or the activity is already alive and in the
            // foreground.
            startInCallActivity(showDialpad, false);
        }
    }

    public final void notifyHoldChanged(boolean isOnHold) {
        for (HoldListener listener : holdListeners) {
            listener.onHoldChanged(isOnHold);
        }
    }


    public final void notifyVideoStateChanged(boolean vtCall) {
        for (HandoverListener listener : handoverListeners) {
            listener.onVideoStateChanged(vtCall);
        }
    }

    /**
     * Showing means alive and in the foreground; isInCallUiVisible alone also accepts a background
     * activity.
     */
    public final boolean isInCallUiShowing() {
        return isInCallUiVisible() && inCallActivity.isForeground();
    }

    public final boolean isPendingRestore() {
        return restorePending;
    }

    public final void onDialogDismissed() {
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Dialog dismissed");
        // Once a dialog closes with no calls left, the UI is finished and cleanup is attempted.
        if (state == InCallState.NO_CALLS) {
            hideInCallUi();
            attemptCleanup();
        }
    }

    /**
     * Created lazily under the lock on first request, using the stored context; a null context
     * gives a resolver with no camera ids. The same resolver is returned afterwards, even after
     * cleanup.
     */
    public final CameraIdResolver getCameraHelper() {
        synchronized (this) {
            if (cameraHelper == null) {
                cameraHelper = new CameraIdResolver(context);
            }
        }
        return cameraHelper;
    }
    /**
     * Marks the service connection as gone. Resources are released only if the activity is also
     * gone and no calls remain; otherwise setActivity(null) or a later NO_CALLS path completes the
     * cleanup.
     */
    public final void tearDown() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "tearDown");
        isSetUp = false;
        attemptCleanup();
    }

    /**
     * Requests an animation-free finish and hangs up any call still waiting for an account; it
     * reads the callList field that setUp stores.
     */
    public final void startActivityTransition() {
        transitionPending = true;
        Call call = callList.getWaitingForAccountCall();
        if (call != null) {
            String callId = String.valueOf(call.getCallId());
            CallActionHelper helper = CallActionHelper.getInstance();
            helper.hangUp(callId);
        }
    }

    public final boolean isRemoteHold() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getLocalHold , isRemotehold : " + remoteHold);
        return remoteHold;
    }

    public final boolean isLocalHold() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getLocalHold , isLocalhold : " + localHold);
        return localHold;
    }

    public final boolean isLocalMute() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getLocalMute , isLocalMute : " + localMute);
        return localMute;
    }

    public final boolean isIncomingVideoCall() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getIncomingVideoCall is  : " + incomingVideoCall);
        return incomingVideoCall;
    }
    public final void setRemoteHold(boolean isHold) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setRemoteHold is  : " + isHold);
        remoteHold = isHold;
    }

    public final void setLocalHold(boolean isHold) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setLocalHold is  : " + isHold);
        localHold = isHold;
    }

    public final void setLocalMute(boolean isMute) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setLocalMute is  : " + isMute);
        localMute = isMute;
    }

    public final void setIncomingVideoCall(boolean vTCall) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setIncomingVideoCall is  : " + vTCall);
        incomingVideoCall = vTCall;
    }

    private boolean holdState = false;
    private boolean videoRequestPending = false;
    private boolean videoResponsePending = false;
    private boolean videoCallingLocked = false;
    private boolean incomingVideoCallHandled = false;

    /** Any hold in effect, local or remote; the hold button follows it. */
    public final void setHoldState(boolean isHold) {
        holdState = isHold;
        notifyHoldChanged(isHold);
    }

    /** True while one call is held behind another active one. */
    public final boolean isMultiCallHold() {
        return callList != null && callList.getActiveCall() != null
                && callList.getBackgroundCall() != null;
    }

    public final void setVideoRequestPending(boolean pending) {
        videoRequestPending = pending;
    }

    public final void setVideoResponsePending(boolean pending) {
        videoResponsePending = pending;
    }

    public final void setVideoCallingLocked(boolean locked) {
        videoCallingLocked = locked;
    }

    public final void setIncomingVideoCallHandled(boolean handled) {
        incomingVideoCallHandled = handled;
    }

    /** Closes the in-call screen and its notification. */
    public static void finishInCallUi(Context context) {
        // Goes through getInstance, so it creates the presenter if none exists yet.
        getInstance().hideInCallUi();
        clearInCallNotification(context);
    }

    public final void resumeCall() {
        Call call = callList.getWaitingForAccountCall();
        if (call != null) {
            String callId = String.valueOf(call.getCallId());

            final CallActionHelper helper = CallActionHelper.getInstance();
        }
    }

    public final void handleMuteClick() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleMuteClick");
        Call call = InCallPresenter.getPrimaryCall(CallList.getInstance());
        if (call != null) {
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleMuteForNotification call state: " + call.getState() + " callid: " +
                    call.getCallId() + "call number: " + call.getNumber());
            // Toggles mute only when the primary call is in state 2: it reads the current setting
            // through AudioModeProvider and sets the opposite on AudioModeController, so muted
            // true leads to setMute(false).
            if (call.getState() == 2) {
                AudioModeProvider.getInstance();
                boolean isMuteEnabled = AudioModeProvider.isMuted(context);
                InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleMuteForNotification isMuteEnabled: " +
                        isMuteEnabled);
                AudioModeController.getInstance().setMute(isMuteEnabled ? false : true);
            }
        }
    }

    public final void handleUnholdClick() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleUnholdClick called");
        // Releases hold on the active or background call from the shared list; with no such call,
        // nothing is sent.
        Call call = CallList.getInstance().getActiveOrBackgroundCall();
        if (call != null) {
            AudioModeController.getInstance().setHold(call.getCallId(), false);
        }
        InCallUi uiDelegate = this.uiDelegate;
    }

    /**
     * To invoke 'speaker' audio mode when speaker button is clicked
     */
    public final void handleSpeakerClick() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleSpeakerClick");
        Call call = InCallPresenter.getPrimaryCall(CallList.getInstance());
        if (call != null) {
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleSpeakerForNotification call state: " + call.getState() + " callid: " +
                    call.getCallId() + "call number: " + call.getNumber());
            // For state 2 or 5, SpeakerClickTask runs on a new thread, so the audio switch happens
            // off the caller's thread.
            if (call.getState() == 2 || call.getState() == 5) {
                SpeakerClickTask speakerTask = new SpeakerClickTask(this);
                Thread mThread = new Thread(speakerTask);
                mThread.start();
            }
            if (call.getState() == 5) {
                if (uiDelegate != null) {
                }
            }
        }
    }

    public final void notifyOrientationListeners() {
        for (InCallOrientationListener listener : orientationListeners) {
        }
    }

    public final void hangUpAllCalls() {
        // Delegates to the static CallList.hangUpAllCalls, independent of this presenter's list
        // field.
        CallList.hangUpAllCalls();
    }

    public final ProximitySensorHelper getProximityManager() {
        return proximityManager;
    }

    public final CallList getCallList() {
        return callList;
    }

    public enum InCallState {
        NO_CALLS,
        INCOMING,
        INCALL,
        WAITING_FOR_ACCOUNT,

        PENDING_OUTGOING,

        OUTGOING;

        public final boolean isIncoming() {
            return this == INCOMING;
        }

        /**
         * WAITING_FOR_ACCOUNT and PENDING_OUTGOING count as neither active nor incoming.
         */
        public final boolean isActive() {
            return this == INCOMING || this == OUTGOING || this == INCALL;
        }
    }

    public interface InCallOrientationListener {
    }

    public interface UiListener {
    }

    /**
     * Notified from onCallListChanged with the old state, the accepted state and the list.
     */
    public interface CallStateListener {
        void onCallStateChanged(InCallState oldState, InCallState newState,
                                CallList callList);
    }
    /**
     * Notified only from onIncomingCall.
     */
    public interface CallStateChangeListener {
        void onStateChanged(InCallState oldState, InCallState newState);
    }

    /**
     * Called with the context when an answer, reject or hang-up path finds no call list.
     */
    public interface DeclineListener {
        void onDeclineCall(Context context);
    }

    public interface HoldListener {
        void onHoldChanged(boolean on);
    }
    public interface VisibilityListener {
    }

    /**
     * Receives the values passed to notifyHandoverStatus and notifyVideoStateChanged.
     */
    public interface HandoverListener {
        void onHandoverStatus(int status);
        void onVideoStateChanged(boolean isVideoCall);
    }

}
