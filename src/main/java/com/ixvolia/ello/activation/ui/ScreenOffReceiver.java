/*
 * Listens for broadcasts and, on a screen-off event, shows the alternate-number screen's timeout
 * dialog, but only while that screen's taskRunning flag is set.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class ScreenOffReceiver extends BroadcastReceiver {
	
	final ServiceActivationAltNo altNoScreen;
    
    ScreenOffReceiver(ServiceActivationAltNo altNoScreen) {
        this.altNoScreen = altNoScreen;
    }
	

	@Override
	public final void onReceive(Context context, Intent intent) {

		DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter screenLockedReceiver");

		String action = intent.getAction();
		// Only screen-off broadcasts are acted on. Any other action falls through with no effect.
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			if(altNoScreen.taskRunning)
			{
				ServiceActivationAltNo.showTimeoutDialog(altNoScreen);
				DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "isScreenOff :: true");
			}
			// This line is logged for every screen-off event, including directly after the timeout
			// branch.
			DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "isScreenOff :: false");
		}

	}
}
