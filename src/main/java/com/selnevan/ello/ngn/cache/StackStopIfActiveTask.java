/*
 * Runnable that stops the shared static SIP stack directly when it is STARTING or STARTED, so a
 * stack that is still starting is stopped too; STOPPING or STOPPED is left alone.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ngn.sip.SecureSipStack;

final class StackStopIfActiveTask implements Runnable {
    final FeatureFlags.AlarmHandler state;

    StackStopIfActiveTask(FeatureFlags.AlarmHandler s) {
        this.state = s;
    }

    @Override
    public final void run() {
        if (NgnShimLayerService.sipStack.getState() == SecureSipStack.StackState.STARTING ||
            NgnShimLayerService.sipStack.getState() == SecureSipStack.StackState.STARTED) {
            NgnShimLayerService.sipStack.stop();
        }
    }
}
