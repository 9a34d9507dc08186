package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommands;

/**
 * Sends the screens' call actions to the call service's command interface, which the service
 * hands over when it starts. Actions sent before that are logged and dropped.
 */
public final class CallActionHelper {
    private static final String TAG = "InCallUI:CallActionHelper";
    private static final CallActionHelper instance = new CallActionHelper();
    private static CallCommands commands;

    private CallActionHelper() {}

    public static CallActionHelper getInstance() {
        return instance;
    }

    public static synchronized void setCommands(CallCommands callCommands) {
        commands = callCommands;
    }

    static synchronized CallCommands commands() {
        if (commands == null) {
            InCallLogger.getInstance().warn(TAG, "No call service connected");
        }
        return commands;
    }

    public static void logCallAction() {
        InCallLogger.getInstance().debug(TAG, "call action from the in-call screen");
    }

    public static void setMute(boolean on) {
        CallCommands c = commands();
        if (c != null) {
            c.mute2(on);
        }
    }

    public static void unhold(String callId) {
        CallCommands c = commands();
        if (c != null) {
            c.hold2(Integer.parseInt(callId), false);
        }
    }

    public void hangUp(String callId) {
        CallCommands c = commands();
        if (c != null) {
            c.disconnectCall(Integer.parseInt(callId));
        }
    }

    public void answer(String callId) {
        CallCommands c = commands();
        if (c != null) {
            c.answerCall(Integer.parseInt(callId));
        }
    }

    public void reject(String callId, boolean withMessage, String message) {
        CallCommands c = commands();
        Call call = CallList.getInstance().getCallById(callId);
        if (c != null && call != null) {
            c.rejectCall2(call, withMessage, message);
        }
    }
}
