/*
 * Broadcast receiver that closes a ServiceActivationActivate screen: whenever a broadcast it is
 * registered for arrives, it logs and calls finish on the activity passed to its constructor.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class ActivateFinishActivityReceiver extends BroadcastReceiver {	 
	
	
	private final ServiceActivationActivate activity;
	
	ActivateFinishActivityReceiver(
			final ServiceActivationActivate activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		DebugLog.logInfo("SmartChat:ServiceActivationActivate", "Enter finishActivityReceiver");
		this.activity.finish();
	}
}
