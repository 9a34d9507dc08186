/*
 * Runnable that stops the shared static SIP stack only when its state is STARTED. A stack that is
 * still STARTING, or in any other state, is not touched.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

final class StackStopTask implements Runnable {
    final NgnShimLayerService stack;

    StackStopTask(NgnShimLayerService s) {
        this.stack = s;
    }

    @Override
    public final void run() {
        if (NgnShimLayerService.sipStack.getState() == SecureSipStack.StackState.STARTED) {
            DebugLog.logInfo("NgnShimLayerService", "Calling Stack Stop");
            NgnShimLayerService.sipStack.stop();
        }
    }
}
