package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

final class StackStartTask implements Runnable {
    final NgnShimLayerService stack;

    StackStartTask(NgnShimLayerService s) {
        this.stack = s;
    }

    @Override
    public final void run() {
        // Skips start while the stack is STARTING or STOPPING, and once it has STARTED (a second
        // register that came while it was starting); any other state calls start. One task at a
        // time checks and starts, so a second task sees the first one's STARTING or STARTED.
        synchronized (StackStartTask.class) {
            if (NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STARTING && NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STOPPING
                    && NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STARTED) {
                DebugLog.logInfo("NgnShimLayerService", "Calling Stack Start");
                NgnShimLayerService.sipStack.start();
            }
        }
    }
}
