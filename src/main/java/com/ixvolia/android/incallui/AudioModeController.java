package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommands;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio route, mute, hold and multi-call actions of the in-call screens, sent to the call
 * service through CallActionHelper's command interface.
 */
public final class AudioModeController {
    private static final AudioModeController instance = new AudioModeController();
    private final Set<Integer> messageShownCalls = new HashSet<Integer>();
    private boolean enabled = true;

    private AudioModeController() {}

    public static AudioModeController getInstance() {
        return instance;
    }

    /** Sets the audio route, one of the AudioMode bits. */
    public void setAudioMode(int mode) {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.pauseCall(mode);
        }
    }

    public void setMode(int mode) {
        setAudioMode(mode);
    }

    public void setMute(boolean on) {
        CallActionHelper.setMute(on);
    }

    public void holdCall(int callId, boolean hold) {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.hold2(callId, hold);
        }
    }

    public void setHold(int callId, boolean hold) {
        holdCall(callId, hold);
    }

    public void addCall() {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.addCall2();
        }
    }

    public void mergeCall(int callId) {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.merge2();
        }
    }

    public void swapCall() {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.swap2();
        }
    }

    /** Ends the outgoing call, else the active or held one. */
    public void endCall() {
        CallList callList = CallList.getInstance();
        Call call = callList.getOutgoingCall();
        if (call == null) {
            call = callList.getActiveOrBackgroundCall();
        }
        if (call != null) {
            CallActionHelper.getInstance().hangUp(String.valueOf(call.getCallId()));
        }
    }

    public void upgradeToVideo(int callId) {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.switchToVideoCall(callId);
        }
    }

    public void startHandover(int callId) {
        CallCommands c = CallActionHelper.commands();
        if (c != null) {
            c.handoutCall2(callId);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        InCallLogger.getInstance().debug("InCallUI:AudioModeController", "enabled: " + enabled);
    }

    /** Records whether the respond-with-message row of a call is open. */
    public void setMessageShown(int callId, boolean shown) {
        if (shown) {
            messageShownCalls.add(callId);
        } else {
            messageShownCalls.remove(callId);
        }
    }
}
