/*
 * When run, it logs the state of the shim layer's SIP stack. It calls stop only when that state is
 * none of STOPPING, STOPPED or NONE, so no stop is issued to a stack that is idle or already
 * shutting down.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

final class SipStackStopRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;

    SipStackStopRunnable(FeatureFlags.AlarmHandler _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        DebugLog.logInfo("SmartChat:NgnSipService", "Inside stack stop thread: StackState = "
                + NgnShimLayerService.sipStack.getState());
        // getState is called again for each comparison, so the state can change between the
        // checks.
        if (NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STOPPING
                && NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STOPPED
                && NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.NONE) {

            DebugLog.logInfo("SmartChat:NgnSipService", "Stopping the stack");

            NgnShimLayerService.sipStack.stop();
        }
    }
}
