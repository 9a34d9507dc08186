/*
 * Lets the tunnel-established callback be queued as a Runnable; run only calls
 * RegistrationRulesUtil.onIpSecTunnelEstablished.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class UiUpdateRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;
    UiUpdateRunnable(FeatureFlags.AlarmHandler _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        RegistrationRulesUtil.onIpSecTunnelEstablished();
    }
}
