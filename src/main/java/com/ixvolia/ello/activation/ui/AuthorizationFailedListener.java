/*
 * On click it dismisses the handler's current dialog and then restarts activation through
 * ConfigPullOnVersion. The dialog is read from the handler at click time.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class AuthorizationFailedListener implements View.OnClickListener {
	final ActivationMessageHandler	handler;
	
	AuthorizationFailedListener(ActivationMessageHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(View v) {
		handler.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
