/*
 * Used for HTTP errors 1006 and 1007. A click dismisses the handler's current dialog, then
 * restarts activation through ConfigPullOnVersion.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class HttpErrorListener implements View.OnClickListener {
	final ActivationMessageHandler handler;
	
	HttpErrorListener(ActivationMessageHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(View v) {
		handler.dialog.dismiss();
		ConfigPullOnVersion.getInstance().restartActivation();
	}
}
