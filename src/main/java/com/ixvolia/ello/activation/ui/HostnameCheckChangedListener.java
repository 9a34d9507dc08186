package com.ixvolia.ello.activation.ui;

import android.widget.CompoundButton;

import com.selnevan.ello.debug.DebugLog;

/**
 * Mirrors the checkbox state into the activity's disableHostNameCheck field. Ticked sets it to
 * true and unticked sets it to false, with a log line for each.
 */
final class HostnameCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
	final ServiceActivationURLChangeScreen activity;
	
	HostnameCheckChangedListener(ServiceActivationURLChangeScreen activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		if (isChecked) {
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", "disable hostname check: checked");
			activity.disableHostNameCheck = true;
		} else {
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", "disable hostname check: UNchecked");
			activity.disableHostNameCheck = false;
		}

	}
}
