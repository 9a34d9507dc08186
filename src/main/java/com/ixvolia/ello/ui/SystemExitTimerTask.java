package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

/**
 * Runs the cleanup steps and then exits the process.
 */
final class SystemExitTimerTask implements Runnable {

    @Override
    public final void run() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "System exit Timer fired!!!!");
        UiHelper.access$2700();
        UiHelper.access$2800();
        UiHelper.access$2900();
        UiHelper.access$3000();

        // Finally kill the process
        System.exit(0);
    }
}
