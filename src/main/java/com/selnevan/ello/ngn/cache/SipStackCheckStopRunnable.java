/*
 * When run, it logs the shim layer's stack state. It asks the media stack's SIP service to stop
 * the stack only if NgnShimLayerService reports the stack as started; otherwise it does nothing.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;

final class SipStackCheckStopRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;

    SipStackCheckStopRunnable(FeatureFlags.AlarmHandler _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        DebugLog.logInfo("SmartChat:NgnSipService", "Inside stack stop thread: StackState = "
                + NgnShimLayerService.getStackState());
        if (NgnShimLayerService.isStackStarted()) {
            DebugLog.logInfo("SmartChat:NgnSipService", "Stopping the stack");
            Engine.initMediaStack().getSipService().stopStack();
        }
    }
}
