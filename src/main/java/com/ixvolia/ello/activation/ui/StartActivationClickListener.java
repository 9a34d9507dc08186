/*
 * Shuts down the HTTP connection before moving the activation screen on to its next screen.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.HttpUtil;

final class StartActivationClickListener implements View.OnClickListener {
	final ServiceActivationActivate activity;
	
	StartActivationClickListener(ServiceActivationActivate activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// The shutdown comes before proceedToNextScreen, so the next screen starts without this
		// connection still open.
		HttpUtil.shutdownConnection();
		activity.proceedToNextScreen(activity);
	}
}
