/*
 * Reacts to broadcasts for the screen that created it. On the native service's state-event action
 * it stops the screen's static engine-start timer and passes the intent to handleEngineStart.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;

final class DozeModeReceiver extends BroadcastReceiver {

    /**
     * The screen that receives the intent. The timer call is static and does not go through this
     * reference.
     */
    final AppPermissionsDozeModeRequestScreen screen;

    DozeModeReceiver(AppPermissionsDozeModeRequestScreen permissionsDozeModeRequestScreen) {
        super();
        this.screen = permissionsDozeModeRequestScreen;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "onReceive()");
        // Only the state-event action is handled, and any other action is just logged. stopEngineStartTimer
        // always runs before handleEngineStart.
        if (NativeService.stateEventAction.equals(action)) {
            DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "ACTION_STATE_EVENT");
            AppPermissionsDozeModeRequestScreen
                    .stopEngineStartTimer();
            this.screen.handleEngineStart(intent);
        }
    }
}
