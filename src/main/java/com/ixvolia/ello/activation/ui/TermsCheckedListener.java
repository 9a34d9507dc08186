/*
 * Sets simChangeHandled from the terms checkbox. ActivateClickListener checks that flag before it
 * runs the SIM check and starts activation.
 */
package com.ixvolia.ello.activation.ui;

import android.widget.CompoundButton;

import com.selnevan.ello.debug.DebugLog;

final class TermsCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final ServiceActivationStart activity;
	
	TermsCheckedListener(ServiceActivationStart activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		if(isChecked){
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "isTermsCondPrivPolAccepted accepted");
			activity.simChangeHandled = true;
		}
		else {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "isTermsCondPrivPolAccepted not accepted");
			activity.simChangeHandled = false;
		}
	}
}
