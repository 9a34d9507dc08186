/*
 * Dismisses whichever dialog the activity holds in its dialog field when the click happens.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class SimCheckFailureDismissListener implements View.OnClickListener {
	final ServiceActivationStart activity;
	
	SimCheckFailureDismissListener(ServiceActivationStart activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.dialog.dismiss();
	}
}
