/*
 * Listens for the native service's state event broadcast; on that action it stops the launcher's
 * engine start timer and then passes the intent to handleEngineStart.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;

final class StateEventReceiver extends BroadcastReceiver {
	final MessagesLauncher launcher;
	
	StateEventReceiver(MessagesLauncher launcher) {
		super();
		this.launcher = launcher;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String  action = intent.getAction();
		
		DebugLog.logInfo(MessagesLauncher.TAG, "onReceive()");
		// Comparing from the constant side keeps an intent with no action from throwing.
		if (NativeService.stateEventAction.equals(action)) {
			DebugLog.logInfo(MessagesLauncher.TAG, "ACTION_STATE_EVENT");
			MessagesLauncher.stopEngineStartTimer();
			launcher.handleEngineStart(intent);
		}
	}
}
