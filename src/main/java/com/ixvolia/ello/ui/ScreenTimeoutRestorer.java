/*
 * Runnable that writes HackView.originalScreenTimeout back into the system screen-off timeout
 * setting and then finishes the view.
 */
package com.ixvolia.ello.ui;

import android.provider.Settings;

import com.selnevan.ello.debug.DebugLog;

final class ScreenTimeoutRestorer implements Runnable {
	final HackView view;

	ScreenTimeoutRestorer(HackView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		// Stays -1 if the setting is missing; the value read here is only logged and plays no part
		// in the restore.
		int value = -1;
		try {
			value = Settings.System.getInt(view.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		DebugLog.logDebug("SmartChat:HackView", "Screen timeout from = " + value);
		Settings.System.putInt(view.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, HackView.originalScreenTimeout);
		DebugLog.logDebug("SmartChat:HackView", "Screen timeout2= " + HackView.originalScreenTimeout);
		view.finish();
	}
}
