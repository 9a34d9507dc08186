/*
 * Keeps a call's audio route (earpiece, speaker, wired headset or bluetooth) in step with device
 * state and user requests, and reports each change to the call model. Events come from bluetooth
 * headset indications, wired headset plug changes, call-model callbacks and a SCO audio state
 * broadcast, and all of them end in setAudioMode or updateAudioMode. setAudioMode switches the
 * hardware through AvCallManager and AudioManager, then updateAudioMode recomputes the
 * supported-mode bitmask, stores the current and previous mode, and notifies the call model when
 * something changed. The handlers share audioMode, previousAudioMode and supportedModes, and a
 * disconnect that leaves no more than one call in the list unregisters everything and nulls the
 * collaborators.
 */
package com.ixvolia.ello.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.incallui.CallModeler;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AvCallManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor registers this instance with its three listener sources and the SCO receiver,
 * and onDisconnected is the only place that undoes those registrations.
 */
public final class AudioRoutingManager implements BluetoothHeadsetProfileManager.BluetoothIndicatorListener,
        WiredHeadsetManager.WiredHeadsetListener, CallModeler.CallModelerListener {
    private static String TAG = "SmartChat:AudioRoutingManager";
    private Context context;
    private BluetoothHeadsetProfileManager bluetoothManager;
    private WiredHeadsetManager wiredHeadsetManager;
    private AudioManager audioManager;
    /**
     * Current route as an AudioMode value. It starts at 0, and onIndicationChanged checks for that
     * value to decide whether to derive the mode from device state.
     */
    private int audioMode = 0;
    /**
     * Route held before the last updateAudioMode call. It is overwritten on every such call, even
     * when the mode is unchanged, and setAudioMode reads it to return from speaker to bluetooth.
     */
    private int previousAudioMode = 0;
    private CallModeler callList;

    /**
     * Cached bitmask from the last updateAudioMode. Comparing it with a fresh
     * calculateSupportedModes result tells whether listeners need a supported-modes notification.
     */
    private int supportedModes = AudioMode.EARPIECE;
    private boolean overridePreviousMode = false;

    public AudioRoutingManager(Context context, CallModeler callList) {
        this.context = context;
        this.bluetoothManager = new BluetoothHeadsetProfileManager(context, callList);
        // scoReceiver is a field initializer, which Java runs before this constructor body, so the
        // receiver already exists when it is registered here.
        context.registerReceiver(scoReceiver, new IntentFilter(
                "android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
        this.wiredHeadsetManager = new WiredHeadsetManager(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callList = callList;
        DebugLog.logDebug(TAG, "AudioroutingManager initcalled.");
        // Registration comes after every field is assigned, because the callbacks read
        // bluetoothManager, wiredHeadsetManager and callList.
        this.bluetoothManager.addListener(this);
        this.wiredHeadsetManager.addListener(this);
        this.callList.addListener(this);
    }

    /**
     * Only forwards to AvCallManager. A sessionId of -1, which getSessionId returns when there is
     * no foreground call, is passed through unchanged.
     */
    private static void setSpeakerOn(boolean switchSpeaker, long sessionId) {
        DebugLog.logDebug(TAG, "turnOnOffSpeaker " + switchSpeaker + " sessionId: "
                + sessionId);
        AvCallManager.setSpeakerPhoneOn2(switchSpeaker, sessionId);
    }

    /**
     * Picks the route by priority: a bluetooth indication first, then the speaker being on for the
     * foreground call, then a plugged wired headset, else the earpiece. For example, with a wired
     * headset plugged and the speaker on, the result is SPEAKER.
     */
    private int calculateModeFromCurrentState() {
        DebugLog.logDebug(TAG, "calculateModeFromCurrentState called..");
        int state = AudioMode.EARPIECE;
        Call call = callList.getCurrentForegroundCall(1);
        // determine the current mode from the state

        if (bluetoothManager.getBluetoothIndication()) {
            state = AudioMode.BLUETOOTH;
        } else if (call != null && AvCallManager.isSpeakerOn2(call.getSessionId())) {
            state = AudioMode.SPEAKER;
        } else if (wiredHeadsetManager.isWiredHeadsetPluggedIn()) {
            state = AudioMode.WIRED_HEADSET;
        }

        DebugLog.logDebug(TAG,
                "mode from current state: " + AudioMode.toString(state));
        return state;
    }

    /**
     * Builds a bitmask that always includes SPEAKER, plus WIRED_HEADSET or EARPIECE depending on
     * the plug state, plus BLUETOOTH when a headset is connected. With a bluetooth headset and
     * nothing plugged in, the result is SPEAKER|EARPIECE|BLUETOOTH.
     */
    private int calculateSupportedModes() {
        DebugLog.logDebug(TAG, "calculateSupportedModes called.. ");
        int modes = AudioMode.SPEAKER;
        if (wiredHeadsetManager.isWiredHeadsetPluggedIn()) {
            modes |= AudioMode.WIRED_HEADSET;
        } else {
            modes |= AudioMode.EARPIECE;
        }
        if (bluetoothManager.isBluetoothHeadsetConnected()) {
            modes |= AudioMode.BLUETOOTH;
        }
        DebugLog.logDebug(TAG, "Supported Modes: " + modes);
        return modes;
    }

    /**
     * Records the new mode and tells the call model about it. A mode outside the supported set is
     * still stored; that case is only logged.
     */
    private void updateAudioMode(int audioMode, boolean isMute) {
        DebugLog.logDebug(TAG, "updateAudioModeTo called.. ");
        int oldSupportedModes = supportedModes;

        supportedModes = calculateSupportedModes();
        DebugLog.logDebug(TAG, "oldSupportedModes: " + oldSupportedModes
                + " mSupportedModes: " + supportedModes);

        // Check that the mode being set is contained in the supportedModes.
        if ((supportedModes & audioMode) == 0) {
            DebugLog.logDebug(TAG,
                    "Setting audio mode to an unsupported mode: "
                            + AudioMode.toString(audioMode) + ", supported ("
                            + AudioMode.toString(supportedModes) + ")");
        }

        // Notify any listeners if the state changed.
        boolean doNotify = oldSupportedModes != supportedModes;
        DebugLog.logDebug(TAG, "SupportedModes, doNotify: " + doNotify);
        DebugLog.logDebug(TAG, "mAudioMode: " + this.audioMode + " mode: "
                + audioMode + " muteStateChanged: " + isMute);
        // isMute forces a notification, so a mute change reaches listeners even though the route
        // stayed the same.
        if (this.audioMode != audioMode || isMute) {
            DebugLog.logDebug(TAG, "change in audio mode or mute state.");
            doNotify = true;
        }

        // Update the state.
        previousAudioMode = this.audioMode;
        this.audioMode = audioMode;

        if (doNotify) {
            DebugLog.logDebug(TAG,
                    "Audio mode changing to " + AudioMode.toString(audioMode));
            DebugLog
                    .logDebug(TAG,
                            "notifying Listeners for mode change");

            DebugLog.logDebug(TAG,
                    "notifyListeners AudioMode: "
                            + AudioMode.toString(this.audioMode));
            DebugLog.logDebug(TAG,
                    "notifyListeners Supported AudioMode: "
                            + AudioMode.toString(supportedModes));
            // The mute value that listeners receive is read from callList; the isMute argument
            // only decides whether they are notified at all.
            boolean muted = callList.getMuteStateForSession();
            DebugLog.logDebug(TAG, "notifyListeners mute state: " + muted);

            // Notify the state change.
            callList.notifyOnSupportedModesListeners(supportedModes);
            callList.notifyAudioModeListeners(this.audioMode, muted);
        }
    }

    /**
     * Watches SCO audio state broadcasts and brings bluetooth audio back when an established SCO
     * link drops. It keeps the last state it saw so that only a drop from connected triggers the
     * restart.
     */
    private final class ScoAudioStateReceiver extends BroadcastReceiver {
        /**
         * Both states start at 0, so the first broadcast can never trigger a restart.
         */
        private int scoState = 0;
        private int previousScoState = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logDebug("SmartChat:ScoAudioStateReceiver",
                    "mReceiver, action: " + action);
            if (action
                    .equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                DebugLog.logDebug("SmartChat:ScoAudioStateReceiver",
                        "ACTION_SCO_AUDIO_STATE_UPDATED");
                scoState = intent.getIntExtra(
                        "android.media.extra.SCO_AUDIO_STATE", 0);
                DebugLog.logDebug("SmartChat:ScoAudioStateReceiver",
                        "new sco audio state: " + scoState
                                + " previous sco audio state: "
                                + previousScoState);
                // When SCO audio drops from connected to disconnected or error,
                // stop bluetooth sco and turn bluetooth audio on again.
                if (previousScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // 0xffffffff is the int -1. A broadcast without the state extra reads as 0, so
                    // after state 1 it also triggers the SCO restart.
                    if (scoState == 0 || scoState == 0xffffffff) {
                        // The setBluetoothOn(true) call below only starts SCO again when a headset
                        // is still connected and isBluetoothAudioConnected reports false.
                        // Otherwise it leaves AudioManager alone.
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        // Update the bluetooth state.
                        setBluetoothOn(true);
                    }
                }

                // Stored for every broadcast of this action, so the drop check always compares
                // against the most recent state.
                previousScoState = scoState;
                DebugLog.logDebug("SmartChat:ScoAudioStateReceiver",
                        "previous sco audio state after update: "
                                + previousScoState);
            }
        }
    }

    private final BroadcastReceiver scoReceiver = new ScoAudioStateReceiver();

    /**
     * Returns the foreground call's session id, or -1 when there is no call list or no foreground
     * call. Callers either check for -1 or pass it on to AvCallManager.
     */
    private long getSessionId() {
        long sessionId = -1L;
        if (callList != null) {
            final Call call = callList
                    .getCurrentForegroundCall(1);
            if (call != null) {
                sessionId = call.getSessionId();
            }
        }
        return sessionId;
    }

    /**
     * Starts or stops SCO routing and reports whether the request could be honoured. Turning off
     * always returns true, and turning on returns false only when no bluetooth headset is
     * connected. When SCO is started, true only means the start was requested:
     * AudioManager.startBluetoothSco works asynchronously, and its outcome arrives through the
     * broadcast handled by ScoAudioStateReceiver.
     */
    private boolean setBluetoothOn(boolean flag) {
        // Change the bluetooth state.
        boolean isSuccess = false;
        DebugLog.logDebug(TAG, "turnOnOffBluetooth: " + flag);
        if (bluetoothManager.isBluetoothHeadsetConnected()) {
            boolean isAudioConnected = bluetoothManager.isBluetoothAudioConnected();
            DebugLog.logDebug(TAG, "isBluetoothAudioConnected: "
                    + isAudioConnected);
            if (flag) {
                DebugLog.logDebug(TAG, "turningBluetooth " + flag);
                if (isAudioConnected) {
                    isSuccess = true;
                } else {
                    // The audio mode is set to 0 before SCO starts and adjusted afterwards
                    // according to the platform level.
                    audioManager.setMode(0);
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    // SDK levels 14 and lower and exactly 15 leave mode 0 in place, while levels
                    // above 15 switch to MODE_IN_CALL. For example, SDK 21 takes the middle
                    // branch.
                    if (Build.VERSION.SDK_INT <= 14) {
                        audioManager
                                .setMode(0);
                    } else if (Build.VERSION.SDK_INT > 15) {
                        audioManager
                                .setMode(AudioManager.MODE_IN_CALL);
                    } else {
                        audioManager
                                .setMode(0);
                    }
                    isSuccess = true;
                }
            } else {
                DebugLog.logDebug(TAG, "turningBluetooth " + flag);
                // SCO is stopped only when audio is currently routed over it. Otherwise nothing
                // changes, but the result is still true.
                if (isAudioConnected) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    isSuccess = true;
                } else {
                    isSuccess = true;
                }
            }
        } else {
            if (flag) {
                DebugLog.logDebug(TAG,
                        "Asking to turn on bluetooth, but there is no bluetooth available.");
                return isSuccess;
            } else {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * True only when a foreground call exists and its state equals 2.
     */
    private boolean hasActiveCall() {
        DebugLog.logDebug(TAG, "hasActiveCall called");
        boolean result = false;
        if (callList != null) {
            Call call = callList.getCurrentForegroundCall(1);
            if (call != null) {
                if (call.getState() == 2) {
                    DebugLog.logDebug(TAG, "has active call.");
                    result = true;
                }
            }
        }

        return result;
    }

    /*
     * Sets whether the previous audio mode is ignored when switching away from
     * the speaker.
     * @see #setAudioMode(int)
     */
    public void setOverridePreviousMode(boolean flag) {
        // When set, this also suppresses the 1003 status that onDismissSettingsScreen sends.
        overridePreviousMode = flag;
    }

    /**
     * The mode is rederived from device state only when there is no active call and audioMode is
     * still 0, or when the update is forced. Otherwise the current mode is handed back to
     * setAudioMode, which then refreshes listeners only if the supported set changed.
     */
    @Override
    public void onIndicationChanged(boolean forceUpdateBluetoothStatus) {
        DebugLog.logDebug(TAG,
                "onBluetoothIndicationChange "
                        + " hasActiveCall: "
                        + hasActiveCall()
                        + " forceUpdateBluetoothStatus: "
                        + forceUpdateBluetoothStatus
                        + " mAudioMode: "
                        + audioMode);

        int newMode = audioMode;
        // if no incoming call or outgoing call, update audiomode when bt
        // indication is set.
        if ((!hasActiveCall()
                && audioMode == 0)
                || forceUpdateBluetoothStatus) {
            newMode = calculateModeFromCurrentState();
        }
        this.setAudioMode(newMode);
    }

    /**
     * Sends status 1003 to the call model unless overridePreviousMode is set.
     */
    @Override
    public void onDismissSettingsScreen() {
        if (!overridePreviousMode) {
            callList.notifyOnBluetoothConnectedStatus(1003);
        }
    }

    /*
     * Sets the audio mode and notifies the call list of the change.
     * @param mode
     */
    public void setAudioMode(int mode) {
        // The steps run in this order: resolve WIRED_OR_EARPIECE, reject unsupported non-bluetooth
        // modes, switch the hardware, then record the result through updateAudioMode.
        DebugLog.logDebug(TAG,
                "setAudioMode, AudioMode: " + AudioMode.toString(mode)
                        + " mAudioMode: " + AudioMode.toString(audioMode));

        long sessionId = getSessionId();
        DebugLog.logDebug(TAG, "sessionId: " + sessionId);
        // A request for the current mode changes no hardware. It only pushes a refresh when the
        // supported set moved, for example when a bluetooth headset connects while the route stays
        // on EARPIECE.
        if (mode == audioMode) {
            DebugLog.logDebug(TAG, "setAudioMode, no change in audiomode");
            int presentSupportedModes = calculateSupportedModes();
            if (presentSupportedModes != supportedModes) {
                DebugLog.logDebug(TAG, "setAudioMode, change in supported modes");
                updateAudioMode(audioMode, false);
            }
            return;
        }

        DebugLog.logDebug(TAG, "selectWiredOrEarpiece: " + mode);
        if (AudioMode.WIRED_OR_EARPIECE == mode) {
            // Resolved against the cached supportedModes rather than a fresh calculation, so a
            // wired headset present at the last update yields WIRED_HEADSET. If neither bit is in
            // the cache, the result falls back to EARPIECE.
            mode = AudioMode.WIRED_OR_EARPIECE & supportedModes;
            if (mode == 0) {
                DebugLog
                        .logDebug(TAG,
                                "One of wired headset or earpiece should always be valid.");
                mode = AudioMode.EARPIECE;
            }
        }

        DebugLog.logDebug(TAG, "WiredOrEarpiece: " + mode);
        // BLUETOOTH is exempt so that a bluetooth request without a connected headset reaches the
        // checks below and sends status 1001 or 1002 instead of returning silently. For example,
        // with nothing connected the fresh set is SPEAKER|EARPIECE, and a WIRED_HEADSET request
        // returns here with no change.
        if (((calculateSupportedModes() & mode) == 0) && AudioMode.BLUETOOTH != mode) {
            DebugLog.logDebug(TAG,
                    "setAudioMode, "
                            + "Asking to set to a mode that is unsupported: "
                            + mode);
            return;
        }

        // Set the mode
        else if (AudioMode.SPEAKER == mode) {
            // SCO is released before the speaker is switched on, so audio is not left on the
            // bluetooth link.
            setBluetoothOn(false);
            setSpeakerOn(true, sessionId);
        } else if (AudioMode.BLUETOOTH == mode) {
            DebugLog.logDebug(TAG,
                    "setAudioMode, isBluetoothTurnedOn: "
                            + bluetoothManager.isBluetoothTurnedOn());

            // Bluetooth being off sends status 1001, and bluetooth on without a connected headset
            // sends 1002. Both return before updateAudioMode, so the recorded mode stays as it
            // was.
            if (!bluetoothManager.isBluetoothTurnedOn()) {
                DebugLog.logDebug(TAG,
                        "setAudioMode, bluetooth is not turned on."
                                + " supportedModes: "
                                + AudioMode
                                        .toString(calculateSupportedModes()));
                callList.notifyOnBluetoothConnectedStatus(1001);
                return;
            }
            DebugLog.logDebug(TAG,
                    "setAudioMode, isBluetoothHeadSetConnected: "
                            + bluetoothManager.isBluetoothHeadsetConnected());
            if (!bluetoothManager.isBluetoothHeadsetConnected()) {
                DebugLog.logDebug(TAG, "setAudioMode, "
                        + "bluetooth headset is not connected.supportedModes: "
                        + AudioMode
                                .toString(calculateSupportedModes()));
                callList.notifyOnBluetoothConnectedStatus(1002);
                return;
            }
            // The speaker goes off before SCO is requested. If setBluetoothOn fails, the failure
            // is only logged and BLUETOOTH is still recorded below.
            setSpeakerOn(false, sessionId);

            if (!setBluetoothOn(true)) {
                DebugLog.logDebug(TAG,
                        "setAudioMode, could not turnon Bluetooth.");
            }
        } else if (AudioMode.EARPIECE == mode || AudioMode.WIRED_HEADSET == mode) {
            setSpeakerOn(false, sessionId);

            DebugLog.logDebug(TAG,
                    "setAudioMode, mOverridePreviousMode: "
                            + overridePreviousMode + " mPreviousMode: "
                            + previousAudioMode
                            + " mAudioMode: "
                            + audioMode);
            // Leaving the speaker restores bluetooth when the mode before the speaker was
            // BLUETOOTH. For example, going BLUETOOTH then SPEAKER leaves previousAudioMode at
            // BLUETOOTH and audioMode at SPEAKER, so an EARPIECE request turns SCO back on and
            // records BLUETOOTH. If overridePreviousMode is set or the headset is gone, EARPIECE
            // is recorded instead, and in the headset-gone case setBluetoothOn(false) is not
            // called.
            if ((previousAudioMode == AudioMode.BLUETOOTH)
                    && (audioMode == AudioMode.SPEAKER)
                    && !overridePreviousMode) {
                // We are trying to switch back to bluetooth.
                DebugLog.logDebug(TAG,
                        "setAudioMode, isBluetoothHeadSetConnected: "
                                + bluetoothManager.isBluetoothHeadsetConnected());

                if (bluetoothManager.isBluetoothHeadsetConnected()) {
                    setBluetoothOn(true);
                    mode = AudioMode.BLUETOOTH;
                }
            } else {
                DebugLog.logDebug(TAG, "setAudioMode, turnoff bluetooth");
                setBluetoothOn(false);
            }
        } else {
            DebugLog.logDebug(TAG, "setAudioMode, Error mode is unsupported: "
                    + mode);
        }

        // This will update the state and notify.
        updateAudioMode(mode, false);
    }

    /*
     * Sets the mute state and notifies the call list when it succeeds.
     */
    public void setMute(long sessionId, boolean mute) {
        DebugLog.logDebug(TAG, "mute: " + mute + " sessionId: "
                + sessionId);

        boolean isSuccess = AvCallManager.setMicrophoneMute2(sessionId,
                mute);
        DebugLog.logDebug(TAG, "mute/unmute isSuccess: " + isSuccess);
        // On success the route is passed back unchanged with isMute true, which forces listeners
        // to be notified.
        if (isSuccess) {
            updateAudioMode(audioMode, true);
        }
    }

    /**
     * Reworks the route after a wired headset is plugged in or unplugged. When bluetooth is both
     * indicated and its headset audio is on, nothing is switched and the current mode is simply
     * recorded again. Off-hook here means the foreground call's state is 2.
     */
    @Override
    public void onWiredHeadsetConnectionChanged(boolean connected) {
        DebugLog.logDebug(TAG, "onWireHeadsetConnection "
                + connected);
        Call call = callList.getCurrentForegroundCall(1);
        boolean isOffHook = call != null
                && call.getState() == 2;

        int newMode = audioMode;
        DebugLog.logDebug(TAG,
                "onWiredHeadsetConnection newMode: " + newMode);

        long sessionId = getSessionId();

        // Only update while bluetooth is not indicated or its headset is not on.
        if (!bluetoothManager.getBluetoothIndication()
                || !bluetoothManager.isBluetoothHeadsetAudioOn()) {
            DebugLog.logDebug(TAG,
                    "onWiredHeadsetConnection sessionId: " + sessionId);
            DebugLog
                    .logDebug(TAG, "onWiredHeadsetConnection isOffhook: "
                            + isOffHook);
            // off-hook and plugged in: turn off the speaker and use the wired
            // headset; unplugged: keep the speaker state or use the earpiece.
            if (isOffHook) {
                DebugLog.logDebug(TAG,
                        "onWiredHeadsetConnection pluggedIn: " + connected);
                if (connected) {
                    // With no session id (-1), nothing is switched and newMode keeps the current
                    // mode.
                    if (sessionId != -1L) {
                        setSpeakerOn(false, sessionId);
                        newMode = AudioMode.WIRED_HEADSET;
                    } else {
                        DebugLog
                                .logDebug(TAG,
                                        "onWiredHeadsetConnection invalid sessionId while setting mode to wiredheadset."
                                                + " Something is wrong here. "
                                                + sessionId);
                    }
                } else {
                    if (sessionId != -1L) {
                        // The speaker state just read is applied to the session again, so an
                        // unplug keeps the speaker on if it was on and otherwise falls back to
                        // EARPIECE.
                        boolean isSpeakerOn = AvCallManager
                                .isSpeakerOn2(sessionId);
                        DebugLog
                                .logDebug(TAG,
                                        "onWiredHeadsetConnection isSpeakerOn: "
                                                + isSpeakerOn);
                        setSpeakerOn(isSpeakerOn, sessionId);
                        if (isSpeakerOn) {
                            newMode = AudioMode.SPEAKER;
                        } else {
                            newMode = AudioMode.EARPIECE;
                        }
                    } else {
                        DebugLog
                                .logDebug(TAG,
                                        "onWiredHeadsetConnection invalid sessionId while setting mode to earpiece/speaker."
                                                + " Something is wrong here. "
                                                + sessionId);
                    }
                }
            } else {
                // With no off-hook call, the mode comes from the same priority rules used
                // elsewhere, so an indicated bluetooth link still wins over a freshly plugged
                // headset.
                newMode = calculateModeFromCurrentState();
                DebugLog.logDebug(TAG,
                        "onWiredHeadsetConnection not of the hook newMode: "
                                + newMode);
            }
        }

        // Update, but don't notify if no change.
        updateAudioMode(newMode, false);
    }

    /**
     * This callback and the three below it do nothing; among the call-model callbacks, only
     * onIncomingCall and onDisconnected affect routing.
     */
    @Override
    public void onAudioModeChanged(int newAudioMode, boolean muted) {

    }

    @Override
    public void onSupportedModesChanged(int supportedAudioModes) {

    }

    @Override
    public void onBluetoothStatusChanged(int status) {

    }

    @Override
    public void onHandoverStatusChanged(int hoStatus) {

    }

    /**
     * Only logs; routing does not follow call list updates.
     */
    @Override
    public void onCallListUpdated(List<Call> callList) {
        DebugLog.logDebug(TAG, "onUpdate called. mAudioMode: " + audioMode);

    }

    @Override
    public void onIncomingCall(Call incomingCall) {
        DebugLog.logDebug(TAG, "onIncoming called.");
        bluetoothManager.updateBluetoothIndication(false);
    }

    @Override
    public void onDisconnected(Call disconnectedCall) {
        // A second disconnect after cleanup finds bluetoothManager null and does nothing. More
        // than one call in the list counts as a multi-call session and keeps all routing in place;
        // otherwise everything the constructor set up is undone.
        DebugLog.logDebug(TAG, "onDisconnect called.");
        if (bluetoothManager != null) {
            boolean isMultiCallSession = false;
            if (callList != null) {
                ArrayList<Call> calls = callList.getCalls();
                if (calls != null && calls.size() > 1) {
                    isMultiCallSession = true;
                    DebugLog.logDebug(TAG, "is in multiCall Session.");
                }
            }
            if (!isMultiCallSession) {
                DebugLog.logDebug(TAG, "AudioRoutingManager cleanup called.");
                // The call-model listener is removed first, so no further callbacks reach this
                // instance during teardown. setBluetoothOn(false) reads bluetoothManager, so it
                // runs before tearDown and before the field is nulled.
                callList.removeListener(this);
                setBluetoothOn(false);
                bluetoothManager.tearDown();
                bluetoothManager.removeListener(this);
                bluetoothManager.unregisterReceiver();
                wiredHeadsetManager.removeListener(this);
                wiredHeadsetManager.release();
                // Releases the SCO receiver registered in the constructor. After the fields below
                // are nulled, methods such as calculateSupportedModes would dereference them
                // without null checks.
                context.unregisterReceiver(scoReceiver);
                wiredHeadsetManager = null;
                bluetoothManager = null;
                callList = null;
            }
        }
    }
}
