package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Started when the stack is up again during a PS-PS handover: registers over the new network
 * and marks the handover INVITE as due, as the connected tasks do.
 */
final class HandoverRegisterTask implements Runnable {
    final NgnShimLayerService.SipEventHandler callback;

    HandoverRegisterTask(NgnShimLayerService.SipEventHandler s) {
        this.callback = s;
    }

    @Override
    public final void run() {
        final RegistrationRulesUtil.FeatureCaps capabilities = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        if (capabilities != null) {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO stack started: Sending Register");
            Engine.initMediaStack().getSipService().register2(true, NgnAppInfo.getContext(), capabilities);
        } else {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO Skipped Registration, feature tag is null");
        }
        NgnShimLayerService.psHandoverInviteActive = true;
    }
}
