package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class UiUpdateRunnable implements Runnable {
    final FeatureFlags.Owner owner;
    UiUpdateRunnable(FeatureFlags.Owner _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        RegistrationRulesUtil.onIpSecTunnelEstablished();
    }
}
