package com.ixvolia.android.services.telephony.common;

import com.ixvolia.android.incallui.CallActionHelper;

import java.util.HashMap;

/**
 * One call as the in-call screens see it. States: 1 idle, 2 active, 3 incoming, 4 call waiting,
 * 5 dialing, 6 redialing, 7 on hold, 8 disconnecting, 9 disconnected, 10 conferenced,
 * 11 waiting for an account, 12 connecting. Capabilities are bits: 1 hold, 2 support hold,
 * 4 merge, 8 swap, 16 add call, 32 respond via text, 64 mute, 128 generic conference,
 * 256 and 512 video, 0x100000 manual handout, 0x200000 ringing.
 */
public final class Call {
    public static final int PRESENTATION_ALLOWED = 1;
    public static final int PRESENTATION_RESTRICTED = 2;
    public static final int PRESENTATION_UNKNOWN = 3;
    public static final int PRESENTATION_PAYPHONE = 4;
    public static final int DEFAULT_PRESENTATION = PRESENTATION_ALLOWED;

    /** 1 shows the plain "call ended" label for every disconnect cause without its own text. */
    public static int labelMode = 0;
    /** 1 picks the compact call button layout. */
    public static int layoutVariant = 0;
    private static int handoverMode = 0;
    private static boolean upgradePending = false;

    public static final class State {
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
        public static final int INCOMING = 3;
        public static final int CALL_WAITING = 4;
        public static final int DIALING = 5;
        public static final int REDIALING = 6;
        public static final int ONHOLD = 7;
        public static final int DISCONNECTING = 8;
        public static final int DISCONNECTED = 9;
        public static final int CONFERENCED = 10;
        public static final int WAITING_FOR_ACCOUNT = 11;
        public static final int CONNECTING = 12;
        public static final int BUSY = 13;

        private State() {}

        /** A call that is ringing or being set up and not yet connected. */
        public static boolean isInProgress(int state) {
            return state == INCOMING || state == CALL_WAITING || state == DIALING
                    || state == REDIALING || state == CONNECTING;
        }
    }

    public enum DisconnectCause {
        NORMAL, BUSY, CONGESTION, TIMED_OUT, SERVER_UNREACHABLE, NUMBER_UNREACHABLE,
        INVALID_CREDENTIALS, SERVER_ERROR, OUT_OF_NETWORK, LOST_SIGNAL, CDMA_DROP,
        LIMIT_EXCEEDED, POWER_OFF, ICC_ERROR, OUT_OF_SERVICE, INVALID_NUMBER,
        UNOBTAINABLE_NUMBER, HANDOVER, UNKNOWN
    }

    public enum UpgradeStatus {
        NONE, PENDING, BUSY
    }

    /** The audio route a call is in, as an AudioMode bit. */
    public static final class AudioState {
        public final int route;

        public AudioState(int route) {
            this.route = route;
        }
    }

    private final int callId;
    private int state = State.IDLE;
    private long sessionId;
    private String number = "";
    private int presentation = DEFAULT_PRESENTATION;
    private String cnapName;
    private int cnapNamePresentation = DEFAULT_PRESENTATION;
    private int capabilities;
    private int callFocus;
    private DisconnectCause disconnectCause = DisconnectCause.NORMAL;
    private long connectTime;
    private int mediaType;
    private int mediaState;
    private boolean wifiCallingOverCellular;
    private boolean incoming;
    private UpgradeStatus upgradeStatus = UpgradeStatus.NONE;
    private final HashMap<Integer, String> childCalls = new HashMap<Integer, String>();

    public Call(int callId) {
        this.callId = callId;
    }

    public Call(Call call) {
        callId = call.callId;
        state = call.state;
        sessionId = call.sessionId;
        number = call.number;
        presentation = call.presentation;
        cnapName = call.cnapName;
        cnapNamePresentation = call.cnapNamePresentation;
        capabilities = call.capabilities;
        callFocus = call.callFocus;
        disconnectCause = call.disconnectCause;
        connectTime = call.connectTime;
        mediaType = call.mediaType;
        mediaState = call.mediaState;
        wifiCallingOverCellular = call.wifiCallingOverCellular;
        incoming = call.incoming;
        upgradeStatus = call.upgradeStatus;
        childCalls.putAll(call.childCalls);
    }

    public static void setHandoverMode(int mode) {
        handoverMode = mode;
    }

    public static void clearPendingUpgrade() {
        upgradePending = false;
    }

    public int getCallId() {
        return callId;
    }

    public int getId() {
        return callId;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (state == State.INCOMING || state == State.CALL_WAITING) {
            incoming = true;
        }
    }

    /** True for a call that rang here rather than one placed from here. */
    public boolean isIncoming() {
        return incoming;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number == null ? "" : number;
    }

    public void setPresentation(int presentation) {
        this.presentation = presentation;
    }

    public int getNumberPresentation() {
        return presentation;
    }

    public String getCnapName() {
        return cnapName;
    }

    public int getCnapNamePresentation() {
        return cnapNamePresentation;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    public boolean hasCapability(int capability) {
        return (capabilities & capability) == capability;
    }

    /** The call may be handed out to the cellular network by hand. */
    public boolean canHandout() {
        return hasCapability(0x100000);
    }

    public boolean canMerge() {
        return hasCapability(4);
    }

    public boolean canAddCall() {
        return hasCapability(16);
    }

    public void disableMerge() {
        capabilities &= ~4;
    }

    public int getCallFocus() {
        return callFocus;
    }

    public void setCallFocus(int callFocus) {
        this.callFocus = callFocus;
    }

    public DisconnectCause getDisconnectCause() {
        return disconnectCause;
    }

    public void setDisconnectCause(DisconnectCause cause) {
        disconnectCause = cause;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    /** 1 video requested, 2 video call. */
    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isVideoCall() {
        return mediaType == 2;
    }

    /** 3 an incoming video request, 4 upgraded to video, 0 voice. */
    public void setMediaState(int mediaState) {
        this.mediaState = mediaState;
    }

    public int getVideoState() {
        return mediaState;
    }

    public boolean isWifiCallEnabledOverCellular() {
        return wifiCallingOverCellular;
    }

    public void setWifiCallingOverCellular(boolean enabled) {
        wifiCallingOverCellular = enabled;
    }

    public UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    public void resetUpgradeStatus() {
        upgradeStatus = UpgradeStatus.NONE;
    }

    public HashMap<Integer, String> getChildCalls() {
        return childCalls;
    }

    public void addChildCall(int childCallId, String childNumber) {
        childCalls.put(childCallId, childNumber);
    }

    public void removeChildCall(int childCallId) {
        childCalls.remove(childCallId);
    }

    public boolean isConferenceCall() {
        return !childCalls.isEmpty();
    }

    /** A call that starts ringing has no disconnect or upgrade left over. */
    public void onRinging() {
        disconnectCause = DisconnectCause.NORMAL;
        upgradeStatus = UpgradeStatus.NONE;
    }

    public void answer(int videoState) {
        CallActionHelper.getInstance().answer(String.valueOf(callId));
    }

    @Override
    public String toString() {
        return "Call{id=" + callId + ", state=" + state + ", session=" + sessionId
                + ", caps=0x" + Integer.toHexString(capabilities) + ", focus=" + callFocus + "}";
    }
}
