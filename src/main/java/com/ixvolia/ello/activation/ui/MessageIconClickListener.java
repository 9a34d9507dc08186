package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class MessageIconClickListener implements View.OnClickListener {
	final ServiceActivationStart activity;
	
	MessageIconClickListener(ServiceActivationStart activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "MessageIcon clicked ");

		// The first four taps only increment retryCount. Once it reaches 4, the next tap resets the count and opens the
		// URL change screen.
		if (activity.retryCount < 4) {
			activity.retryCount++;
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "MessageIcon clicked ClickCount is "
							+ activity.retryCount);
		} else {
			ServiceActivationStart.resetRetryCount(activity);
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "MessageIcon clicked ClickCount is "
							+ activity.retryCount + " launch Activity");
			Intent launchActivationUrlChangeActivity = new Intent(activity, ServiceActivationURLChangeScreen.class);
			activity.startActivity(launchActivationUrlChangeActivity);
		}
	}
}
