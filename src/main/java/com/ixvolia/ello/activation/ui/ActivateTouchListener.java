package com.ixvolia.ello.activation.ui;

import android.view.MotionEvent;
import android.view.View;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.selnevan.ello.debug.DebugLog;

/**
 * Logs every touch on the watched view, but calls setActivityOption only on finger lift and passes
 * false, unlike the Enter and back paths.
 */
final class ActivateTouchListener implements View.OnTouchListener {
	final ServiceActivationActivate activity;
	final ConversationUiProvider activationHelper;
	
	ActivateTouchListener(ServiceActivationActivate activity, ConversationUiProvider activationHelper) {
		this.activity = activity;
		this.activationHelper = activationHelper;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		DebugLog.logDebug("SmartChat:ServiceActivationActivate", "typeMessage onTouch");
		if (event.getAction() == MotionEvent.ACTION_UP) {
			activationHelper.setActivityOption(activity, false);
		}
		// Returning false leaves the touch unconsumed, so the view still gets focus and places its
		// cursor as usual.
		return false;
	}
}
