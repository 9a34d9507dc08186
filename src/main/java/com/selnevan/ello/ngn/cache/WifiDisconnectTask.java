package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Handles WiFi loss: updates the registration rules, recomputes the registration retry interval,
 * then stops the SIP stack.
 */
final class WifiDisconnectTask implements Runnable {
    @Override
    public void run() {
        DebugLog.logInfo("SmartChat:NgnNetworkService", "handleWiFiDisconnected() ");
        // Discard event if engine not started
        if (!Engine.initMediaStack().isPhase2Started()) {
            // Any event that arrives before phase 2 starts is dropped, not queued.
            DebugLog.logWarn("SmartChat:NgnNetworkService", "Engine is not started...return from here");
            return;
        }
        RegistrationRulesUtil.onWifiLost();
        IxvoliaTimerHandler timerHandler = IxvoliaTimerHandler.getInstance();
        timerHandler.updateRegRetryInterval();
        Engine.initMediaStack().getRegistrationService().stop();
    }
}
