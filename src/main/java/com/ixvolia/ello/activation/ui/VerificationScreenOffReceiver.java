/*
 * Stops the host's running task when the screen turns off, but only while the host's taskRunning
 * flag is set; other actions are ignored. AlternateNumberApproveListener clears that flag, so
 * after approval a screen-off stops nothing.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class VerificationScreenOffReceiver extends BroadcastReceiver {

    final ServiceActivationNumberVerification activity;

    VerificationScreenOffReceiver(final ServiceActivationNumberVerification host) {
        super();
        activity = host;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Enter screenLockedReceiver");
        final String action = intent.getAction();
        // Calls equals on the action, so an intent with a null action would throw here.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            if (activity.taskRunning) {
                ServiceActivationNumberVerification.stopRunningTask(activity);
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "isScreenOff :: true");
            }
            else {
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "isScreenOff :: false");
            }
        }

    }

}
