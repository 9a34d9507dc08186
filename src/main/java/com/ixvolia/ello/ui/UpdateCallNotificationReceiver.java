/*
 * Forwards the broadcast's connected-call and call-count integer extras to
 * Notifications.updateCallNotification, using 0 for either extra when it is missing.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

public class UpdateCallNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebug("SmartChat:UpdateCallNotificationReceiver", "Enter onReceive : Action : " + intent.getAction());
        Notifications.updateCallNotification(
                intent.getIntExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", 0),
                intent.getIntExtra("com.ixvolia.ello.NUMBER_OF_CALLS", 0));
    }
}
