package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;

final class IpsecCloseTask implements Runnable {
    @Override
    public final void run() {
        // Closes the IPsec tunnel first, then notifies the callback that it closed.
        Engine.initMediaStack().getSipService().getStack().ipsecCloseTunnel();
        FeatureFlags.Callback.onIpsecClosed();
    }
}
