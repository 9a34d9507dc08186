/*
 * When the forbidden-error dialog's button is clicked, the handler's current dialog is dismissed
 * and activation is restarted through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class ForbiddenListener implements View.OnClickListener {
	final ActivationMessageHandler handler;
	
	ForbiddenListener(ActivationMessageHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(View v) {
		handler.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
