package com.selnevan.ello.ngn.cache;

final class SipStackResetRunnable implements Runnable {
    final FeatureFlags.Owner owner;

    SipStackResetRunnable(FeatureFlags.Owner _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        NgnShimLayerService.openIpsecTunnel();
    }
}
