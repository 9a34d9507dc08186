package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class SimChangeOkListener implements View.OnClickListener {
	final ServiceActivationStart activity;
	
	SimChangeOkListener(ServiceActivationStart activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Acme: displayAlertForSimChange on OK");
		// Without a dialog, the confirmation is skipped as well. the field is cleared only
		// after a dismiss.
		if (activity.simChangeDialog != null) {
			activity.simChangeDialog.dismiss();
			ServiceActivationStart.clearSimChangeDialog(activity);
		}
	}
}
