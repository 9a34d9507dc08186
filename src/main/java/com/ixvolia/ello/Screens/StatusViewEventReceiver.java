/*
 * Receives broadcasts for the status view and refreshes its status only for the
 * registration-state-changed action; every action is logged first, and all others are ignored.
 */
package com.ixvolia.ello.Screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class StatusViewEventReceiver extends BroadcastReceiver {
    final ServiceStatusView owner;

    StatusViewEventReceiver(ServiceStatusView statusView) {
        this.owner = statusView;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logDebug("SmartChat:StatusView", "mEventReceiver onReceive : action : " + action);
        // Matching is exact and case-sensitive.
        if(action.equals("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED")) {
            this.owner.refreshStatus();
        }

    }
}
