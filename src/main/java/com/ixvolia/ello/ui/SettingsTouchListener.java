/*
 * Passes touch presses and releases on a settings view to SettingsScreen.actionDown and actionUp
 * along with the view's id, so the screen can tell which view was touched.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class SettingsTouchListener implements View.OnTouchListener{

	final SettingsScreen settingsScreen;

	SettingsTouchListener(final SettingsScreen sscreen)
	{
		this.settingsScreen = sscreen;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        DebugLog.logDebug("SmartChat:SettingsScreen", "OnTouchListener touchListner; action : "
                + action);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            settingsScreen.actionDown(v.getId());
            break;
        case MotionEvent.ACTION_UP:
            settingsScreen.actionUp(v.getId());
            break;

        } /* end switch */
        // Returning true consumes every event, including moves and cancels that are only logged,
        // so the view's own click handling never receives them.
        return true;
	}

}
