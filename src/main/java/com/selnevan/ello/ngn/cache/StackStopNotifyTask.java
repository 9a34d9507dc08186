/*
 * Runnable that stops the engine's SIP service unless the stack state read from
 * NgnShimLayerService is already STOPPING or STOPPED, logging which branch it took.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

final class StackStopNotifyTask implements Runnable {
    final FeatureFlags.AlarmHandler state;

    StackStopNotifyTask(FeatureFlags.AlarmHandler s) {
        this.state = s;
    }

    @Override
    public final void run() {
        final SecureSipStack.StackState currentState = NgnShimLayerService.getStackState();
        DebugLog.logInfo("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + currentState);
        // The state is read once into a local, so the log and the check see the same value. Every
        // other state, STARTING included, leads to a stop.
        if (currentState == SecureSipStack.StackState.STOPPING || currentState == SecureSipStack.StackState.STOPPED) {
            DebugLog.logInfo("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
        } else {
            DebugLog.logInfo("SmartChat:NgnSipService", "Stopping the stack");
            Engine.initMediaStack().getSipService().stop();
        }
    }
}
