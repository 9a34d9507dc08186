package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

final class StackRestartTask implements Runnable {
    final NgnShimLayerService stack;

    StackRestartTask(NgnShimLayerService s) {
        this.stack = s;
    }

    @Override
    public final void run() {
        // Calls start only, never stop. It is skipped while the stack is STARTING or STOPPING. It
        // checks and starts under StackStartTask's lock, one start at a time.
        synchronized (StackStartTask.class) {
            if (NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STARTING && NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STOPPING) {
                DebugLog.logInfo("NgnShimLayerService", "Calling Stack Start");
                NgnShimLayerService.sipStack.start();
            }
        }
    }
}
