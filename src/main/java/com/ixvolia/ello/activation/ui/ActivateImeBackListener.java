/*
 * When the input method's back action completes, it logs and calls setActivityOption with true.
 * This matches what ActivateEnterKeyListener does for the Enter key.
 */
package com.ixvolia.ello.activation.ui;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.SimpleCallback;
import com.selnevan.ello.debug.DebugLog;

final class ActivateImeBackListener implements SimpleCallback {
	final ServiceActivationActivate activity;
	final ConversationUiProvider activationHelper;
	
	ActivateImeBackListener(ServiceActivationActivate activity, ConversationUiProvider activationHelper) {
		this.activity = activity;
		this.activationHelper = activationHelper;
	}
	
	@Override
	public final void onComplete() {
		DebugLog.logDebug("SmartChat:ServiceActivationActivate", "onImeBack");
		activationHelper.setActivityOption(activity, true);
	}
}
