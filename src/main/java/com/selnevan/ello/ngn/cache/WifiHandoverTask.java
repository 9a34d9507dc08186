package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.SecureSipStack;

/**
 * Handover out of Wi-Fi: brings up the cellular data connection and stops the stack; once both
 * are there, onPsDataConnected registers again over cellular data.
 */
final class WifiHandoverTask implements Runnable {
    @Override
    public final void run() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO Wi-Fi to cellular data");
        NetworkService.startPsConnection();
        if (NgnShimLayerService.sipStack != null
                && NgnShimLayerService.getStackState() == SecureSipStack.StackState.STARTED) {
            NgnShimLayerService.sipStack.stop();
        }
    }
}
