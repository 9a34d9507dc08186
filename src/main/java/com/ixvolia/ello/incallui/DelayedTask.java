/*
 * Runnable that, when run, passes the long value given at construction to
 * AvCallManager.hangUpCall3.
 */
package com.ixvolia.ello.incallui;

import com.selnevan.ello.ui.util.AvCallManager;

final class DelayedTask implements Runnable {
    final CallModeler callModeler;
    final long waitTime;

    DelayedTask(CallModeler callModeler, long waitTime) {
        this.callModeler = callModeler;
        this.waitTime = waitTime;
    }

    @Override
    public final void run() {
        AvCallManager.hangUpCall3(waitTime);
    }
}
