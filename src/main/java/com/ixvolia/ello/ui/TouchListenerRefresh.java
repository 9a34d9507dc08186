/*
 * Handles touches on the sensitivity radio buttons: when a touch ends, it records the touched
 * button by id, syncs the radio buttons, closes the dialog and refreshes the sensitivity label, in
 * that order.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class TouchListenerRefresh implements View.OnTouchListener {
    final HOSettingsScreen screen;
    
	TouchListenerRefresh(HOSettingsScreen screen) {
		this.screen = screen;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		DebugLog.logDebug("SmartChat:HOSettingsScreen",
				"OnTouchListener touchListner; action : " + action);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "here in rb action down");
			break;
		case MotionEvent.ACTION_UP:

			screen.handleRbSet(v.getId());
			screen.syncRadioButtons();
			screen.dismissSensitivityDialog();
			screen.updateSensitivityLabel();
			break;
		}
		// Every event is consumed, so the buttons' own click handling does not run.
		return true;
	}
}
