package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Started after repeated 4xx-6xx answers to REGISTER: registers again with the current caps.
 */
final class ReRegisterTask implements Runnable {
    @Override
    public final void run() {
        final RegistrationRulesUtil.FeatureCaps capabilities = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        if (capabilities != null) {
            DebugLog.logInfo("SmartChat:NgnSipService", "Re-registering after repeated failures");
            Engine.initMediaStack().getSipService().register2(true, NgnAppInfo.getContext(), capabilities);
        } else {
            DebugLog.logInfo("SmartChat:NgnSipService", "Skipped Registration, feature tag is null");
        }
    }
}
