package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Started when a 504 asks for restoration by initial registration: registers anew (not as a
 * re-registration).
 */
final class InitialRegistrationTask implements Runnable {
    @Override
    public final void run() {
        final RegistrationRulesUtil.FeatureCaps capabilities = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        if (capabilities != null) {
            DebugLog.logInfo("SmartChat:NgnSipService", "Initial registration for restoration");
            Engine.initMediaStack().getSipService().register2(false, NgnAppInfo.getContext(), capabilities);
        } else {
            DebugLog.logInfo("SmartChat:NgnSipService", "Skipped Registration, feature tag is null");
        }
    }
}
