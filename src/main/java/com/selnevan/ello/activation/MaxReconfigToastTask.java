/*
 * Runnable that shows toast code 125 through the registered app library for the stored context, or
 * only logs when none is registered.
 */
package com.selnevan.ello.activation;

import android.content.Context;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

final class MaxReconfigToastTask implements Runnable {

    final int messageCode = 125;

    final Context context;

    MaxReconfigToastTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // Checked at run time, so a library registered after construction is still used.
        if (AppLibRegistry.appLib != null) {
            DebugLog.logInfo("SmartChat:ConfigurationPullOnVersion",
                    "showToastForMaxReconfigurationsError call toast");
            AppLibRegistry.appLib.showToast(messageCode, context);
        } else {
            DebugLog.logInfo("SmartChat:ConfigurationPullOnVersion",
                    "AppLibIntf.mAppInstance == null, cannot display toast");
        }
    }
}
