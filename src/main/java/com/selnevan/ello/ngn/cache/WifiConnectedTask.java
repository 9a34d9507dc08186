/*
 * Runnable for the WiFi connected step: it builds feature caps from a fresh FeatureCaps and sends
 * a registration through the engine's SIP service, or only logs when the caps are null.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class WifiConnectedTask implements Runnable {
    @Override
    public final void run() {
        final RegistrationRulesUtil.FeatureCaps capabilities = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        if (capabilities != null) {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO onWifiConnected: Sending Register");
            Engine.initMediaStack().getSipService().register2(true, NgnAppInfo.getContext(), capabilities);
        } else {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO Skipped Registration, feature tag is null");
        }
        // This is set after either branch, so the handover flag becomes true even when no
        // registration was sent.
        NgnShimLayerService.psHandoverInviteActive = true;
    }
}
