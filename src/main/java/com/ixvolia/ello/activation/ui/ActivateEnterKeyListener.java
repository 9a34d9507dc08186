/*
 * Calls setActivityOption with true when the Enter key reaches the view. It returns false, so the
 * key event still goes on to the view's default handling.
 */
package com.ixvolia.ello.activation.ui;

import android.view.KeyEvent;
import android.view.View;

import com.ixvolia.ello.ui.ConversationUiProvider;

final class ActivateEnterKeyListener implements View.OnKeyListener {
	final ServiceActivationActivate activity;
	final ConversationUiProvider activationHelper;
	
	ActivateEnterKeyListener(ServiceActivationActivate activity, ConversationUiProvider activationHelper) {
		this.activity = activity;
		this.activationHelper = activationHelper;
	}
	
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key code is checked, not the action, so one Enter press can trigger this on
		// both key down and key up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			activationHelper.setActivityOption(activity, true);
		}
		return false;
	}
}
