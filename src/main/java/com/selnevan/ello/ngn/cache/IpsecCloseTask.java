package com.selnevan.ello.ngn.cache;


final class IpsecCloseTask implements Runnable {
    @Override
    public final void run() {
        // Closes the IPsec tunnel first, then stops the IPsec dead-peer-detection timer.
        NgnShimLayerService.sipStack.ipsecCloseTunnel();
        FeatureFlags.AlarmHandler.stopIpsecDPDTimer();
    }
}
