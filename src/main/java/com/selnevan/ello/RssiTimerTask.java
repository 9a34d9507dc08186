package com.selnevan.ello;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Runs on its own thread once NativeService has started the engine: it applies the registration
 * rules for the start, which rove in (register) when the Wi-Fi signal allows it.
 */
final class RssiTimerTask implements Runnable {
    final Object starter;

    RssiTimerTask(Object starter) {
        this.starter = starter;
    }

    @Override
    public final void run() {
        DebugLog.logInfo("SmartChat:NativeService", "Engine started, apply the registration rules");
        RegistrationRulesUtil.roveInOnStart();
    }
}
