/*
 * When run, it only asks NgnShimLayerService to open the IPsec tunnel; the owner it stores is not
 * read.
 */
package com.selnevan.ello.ngn.cache;

final class SipStackResetRunnable implements Runnable {
    final FeatureFlags.AlarmHandler owner;

    SipStackResetRunnable(FeatureFlags.AlarmHandler _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        NgnShimLayerService.openIpsecTunnel();
    }
}
