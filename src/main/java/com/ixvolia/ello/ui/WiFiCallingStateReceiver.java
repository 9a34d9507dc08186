/*
 * Handles engine events for the launcher. The native service's state event stops the engine start
 * timer and passes the intent to handleEngineStart. The engine-not-yet-started alarm calls
 * onEngineStartTimerExpiry instead.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;

final class WiFiCallingStateReceiver extends BroadcastReceiver {
    final WiFiCallingLauncher launcher;

    WiFiCallingStateReceiver(WiFiCallingLauncher wificallinglauncher)
    {
        launcher = wificallinglauncher;
    }

	@Override
	public final void onReceive(Context context, Intent intent) 
	{
        String s = intent.getAction();
        DebugLog.logInfo(WiFiCallingLauncher.logTag, "onReceive()");
        if(NativeService.stateEventAction.equals(s))
        {

            DebugLog.logInfo(WiFiCallingLauncher.logTag, "ACTION_STATE_EVENT");
            // The timer is stopped before the state is handled, so that a reported state ends the
            // wait that the expiry path would otherwise act on.
            WiFiCallingLauncher.stopEngineStartTimer();
            launcher.handleEngineStart(intent);
        } else
        if("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED".equals(s))
            launcher.onEngineStartTimerExpiry();
	}
}
