/*
 * Opens the handover sensitivity dialog when a touch on the sensitivity row ends.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class SensitivityTouchListener implements View.OnTouchListener {
    final HOSettingsScreen screen;
    
	SensitivityTouchListener(HOSettingsScreen screen) {
		this.screen = screen;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		DebugLog.logDebug("SmartChat:HOSettingsScreen",
				"OnTouchListener on sensitivity_ll action = " + action);
		switch (action) {
		case MotionEvent.ACTION_UP:
			screen.showHandoverSensitivityDialog();
			break;
		}
		// Returning true consumes every touch event, so the view's own click handling does not
		// run.
		return true;

	}
}
