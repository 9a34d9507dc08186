package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

/**
 * Handover out of cellular data: stops the stack; once it is stopped and Wi-Fi is connected,
 * onWifiConnected registers again over Wi-Fi.
 */
final class MobileHandoverTask implements Runnable {
    @Override
    public final void run() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO cellular data to Wi-Fi");
        if (NgnShimLayerService.sipStack != null
                && NgnShimLayerService.getStackState() == SecureSipStack.StackState.STARTED) {
            NgnShimLayerService.sipStack.stop();
        }
    }
}
