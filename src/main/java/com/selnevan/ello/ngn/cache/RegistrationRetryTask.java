/*
 * Runnable that asks the engine's SIP service to retry registration. The static flag is read each
 * time the task runs, not when the task is built.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;

final class RegistrationRetryTask implements Runnable {
    final FeatureFlags.AlarmHandler state;

    RegistrationRetryTask(FeatureFlags.AlarmHandler s) {
        this.state = s;
    }

    @Override
    public final void run() {
        // The retry runs only while FeatureFlags.retryAlarmRunning is false.
        if (!FeatureFlags.retryAlarmRunning) {
            Engine.initMediaStack().getSipService().retryRegistration();
        }
    }
}
