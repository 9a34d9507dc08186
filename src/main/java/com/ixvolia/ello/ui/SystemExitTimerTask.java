package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

/**
 * Runs the cleanup steps and then exits the process.
 */
final class SystemExitTimerTask implements Runnable {

    @Override
    public final void run() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "System exit Timer fired!!!!");
        UiHelper.clearNotifications();
        UiHelper.stopEngineService();
        UiHelper.closeDatabase();
        UiHelper.resetExitState();

        // Finally kill the process
        System.exit(0);
    }
}
