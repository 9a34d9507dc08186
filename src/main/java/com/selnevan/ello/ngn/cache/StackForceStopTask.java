/*
 * Runnable that stops the shared static SIP stack without checking its state.
 */
package com.selnevan.ello.ngn.cache;

final class StackForceStopTask implements Runnable {
    final NgnShimLayerService stack;

    StackForceStopTask(NgnShimLayerService s) {
        this.stack = s;
    }

    @Override
    public final void run() {
        NgnShimLayerService.sipStack.stop();
    }
}
