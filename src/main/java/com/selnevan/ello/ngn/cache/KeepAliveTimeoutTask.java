/*
 * Reads the SIP stack state through the engine and stops the engine's SIP service only when the
 * stack is STARTING or STARTED. In any other state the task does nothing.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

final class KeepAliveTimeoutTask implements Runnable {
    @Override
    public final void run() {
        SecureSipStack.StackState currentState = Engine.initMediaStack().getSipService().getStack().getState();
        if (currentState == SecureSipStack.StackState.STARTING || currentState == SecureSipStack.StackState.STARTED) {
            DebugLog.logInfo("SmartChat:NgnSipService", "handlekeepAliveTimeoutExpiry Stack stop");
            Engine.initMediaStack().getSipService().stop();
        }
    }
}
