package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class UiResetRunnable implements Runnable {
    final FeatureFlags.Owner owner;

    UiResetRunnable(FeatureFlags.Owner _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        RegistrationRulesUtil.onSipStackStarted();
    }
}
