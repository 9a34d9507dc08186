/*
 * Lets the stack-started callback be queued as a Runnable; run only calls
 * RegistrationRulesUtil.onSipStackStarted.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class UiResetRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;

    UiResetRunnable(FeatureFlags.AlarmHandler _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        RegistrationRulesUtil.onSipStackStarted();
    }
}
