package com.ixvolia.ello.activation.ui;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.SimpleCallback;
import com.selnevan.ello.debug.DebugLog;

final class ImeBackListener2 implements SimpleCallback {
	final ServiceActivationActivate activity;
	final ConversationUiProvider activationHelper;
	
	ImeBackListener2(ServiceActivationActivate activity, ConversationUiProvider activationHelper) {
		this.activity = activity;
		this.activationHelper = activationHelper;
	}
	
	@Override
	public final void onComplete() {
		DebugLog.logDebug("SmartChat:ServiceActivationActivate", "onImeBack");
		activationHelper.setActivityOption(activity, true);
	}
}
