/*
 * Closes the no-service dialog and starts the activation activity again from the same screen,
 * without finishing that screen.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
	final ServiceActivationAltNo altNoScreen;
	
	RetryClickListener(ServiceActivationAltNo altNoScreen) {
		this.altNoScreen = altNoScreen;
	}

	@Override
	public final void onClick(View v) {
		altNoScreen.noServiceDialog.dismiss();
		altNoScreen.startActivationActivity();
	}

}
