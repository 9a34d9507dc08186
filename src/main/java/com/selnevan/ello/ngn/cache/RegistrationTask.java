/*
 * Runnable that asks RegistrationRulesUtil for WiFi or cellular data feature caps and, when the
 * result is not null, sends a registration through the engine's SIP service; null caps are only
 * logged. Unlike the PS handover tasks, it sets no handover flag.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class RegistrationTask implements Runnable {
    final NgnShimLayerService callback;

    RegistrationTask(NgnShimLayerService s) {
        this.callback = s;
    }

    @Override
    public final void run() {
        final RegistrationRulesUtil.FeatureCaps capabilities = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        if (capabilities != null) {
            Engine.initMediaStack().getSipService().register2(true, NgnAppInfo.getContext(), capabilities);
        } else {
            DebugLog.logInfo("NgnShimLayerService", "Skipped Registration, feature tag is null");
        }
    }
}
