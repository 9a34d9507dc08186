/*
 * Handles the activate button on the start screen. The button is locked for two seconds first. If
 * the terms checkbox is unticked, two messages go to the shared static handler. If it is ticked, a
 * SIM check runs against the carrier's PLMN list, and activation starts only when that check
 * passes.
 */
package com.ixvolia.ello.activation.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

final class ActivateClickListener implements View.OnClickListener {
	final ServiceActivationStart activity;
	final Button button;
	
	ActivateClickListener(ServiceActivationStart activity, Button button) {
		this.activity = activity;
		this.button = button;
	}
	
	@Override
	public final void onClick(View v) {

		// Disable button for 2 seconds
		button.setEnabled(false);
		// The no-argument Handler binds to the calling thread's looper, so the re-enable runs on
		// the UI thread. Every click, accepted or not, keeps the button disabled for the same 2000
		// ms.
		new Handler().postDelayed(new ReEnableButtonRunnable(this), 2000);

		// simChangeHandled is the flag that TermsCheckedListener sets from the terms checkbox.
		if(activity.simChangeHandled == false){
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "T&C and PP not accepted");
			Message alredyAttachedMsg = ServiceActivationStart.messageHandler.obtainMessage(0);
			alredyAttachedMsg.obj = activity;
			ServiceActivationStart.messageHandler.sendMessage(alredyAttachedMsg);
			// Message 0 is sent at once and carries the activity as obj. Message 1 has no payload
			// and arrives 3000 ms later.
			Message alredyAttachedMsg1 = ServiceActivationStart.messageHandler.obtainMessage(1);
			ServiceActivationStart.messageHandler.sendMessageDelayed(alredyAttachedMsg1, 3000);
		}
		else{
			boolean pendingActivation = activity.pendingFlag;
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "T&C and PP  accepted");
			String[] arrPlmnList = CarrierRules.getInstance().getPlmnList(activity);
			// A result of 0 from performSimCheck means failure and shows the alert. Any other
			// value starts activation.
			if(AppUtils.performSimCheck(AppUtils.SimCheckType.ACTIVATION_SIM_CHECK,arrPlmnList) == 0)
				ServiceActivationStart.displayAlertForSimCheckFailure(activity);
			else
				activity.startActivation();
		}
	}
}
