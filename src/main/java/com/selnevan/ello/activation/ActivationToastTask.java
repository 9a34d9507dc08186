/*
 * Runnable that asks the registered app library to show toast code 123 for the given context, and
 * only logs when no library is registered.
 */
package com.selnevan.ello.activation;

import android.content.Context;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

final class ActivationToastTask implements Runnable {
    
    final int messageCode = 123;

    final Context context;

    ActivationToastTask(Context context) {
        this.context = context;
    }
    
    @Override
    public final void run() {
        // The registry is read when run executes, not when the task is built.
        if (AppLibRegistry.appLib != null) {
          DebugLog.logInfo("SmartChat:ConfigurationDetails", "showToastForActivationVersion call toast");
          AppLibRegistry.appLib.showToast(messageCode, context);
        } else {
            DebugLog.logInfo("SmartChat:ConfigurationDetails", "AppLibIntf.mAppInstance == null, cannot display toast");
        }
    }
}
