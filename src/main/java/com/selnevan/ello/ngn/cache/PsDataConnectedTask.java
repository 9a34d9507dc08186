/*
 * Runnable for the PS data connected step: it builds feature caps from a fresh FeatureCaps and
 * sends a registration through the engine's SIP service, or only logs when the caps are null.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class PsDataConnectedTask implements Runnable {
    @Override
    public final void run() {
        final RegistrationRulesUtil.FeatureCaps capability = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        if (capability != null) {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO onPSDataConnected: Sending Register");
            Engine.initMediaStack().getSipService().register2(true, NgnAppInfo.getContext(), capability);
        } else {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO Skipped Registration, feature tag is null");
        }
        // This is set after either branch, so the flag becomes true even when registration was
        // skipped.
        NgnShimLayerService.psHandoverInviteActive = true;
    }
}
