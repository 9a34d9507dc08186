package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;

final class RegisterRetryTask implements Runnable {
    @Override
    public final void run() {
        // Retries unconditionally, unlike RegistrationRetryTask, which first checks
        // FeatureFlags.retryAlarmRunning.
        Engine.initMediaStack().getSipService().retryRegistration();
    }
}
