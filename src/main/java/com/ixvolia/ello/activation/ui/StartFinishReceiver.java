/*
 * Broadcast receiver that ends the activation start screen. It first posts code 2 to the
 * activity's uiHandler to close the progress dialog, then finishes the activity.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class StartFinishReceiver extends BroadcastReceiver {	 

	private final ServiceActivationStart activity;
	
	StartFinishReceiver(
			final ServiceActivationStart activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		DebugLog.logInfo("SmartChat:ServiceActivationStart", "Enter finishActivityReceiver");
		// The message is only queued here; the handler processes it later on its looper, after
		// onReceive returns and finish has been requested.
		activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
		this.activity.finish();
	}
}
