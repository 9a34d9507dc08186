/*
 * Turns battery-status broadcasts into charging transitions on BatteryMonitor's shared flag. It
 * tells the timer service only when the state actually flips.
 */
package com.selnevan.ello.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;

final class BatteryReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "BatteryUtils";

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		
		// A missing extra gives -1, which matches no case, so the flag stays as it is; any other
		// status without a case does the same.
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
		DebugLog.logDebug(LOG_TAG, "onRecieve status = "+status);
		
		switch (status)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				DebugLog.logDebug(LOG_TAG, "onRecieve BATTERY_STATUS_CHARGING");
				// Only a change from not charging calls onChargingStarted, so repeated charging
				// broadcasts do not call it again.
				if(!BatteryMonitor.charging)
				{
					DebugLog.logDebug(LOG_TAG, "Battery state changing to charging");
					BatteryMonitor.charging = true;
					IxvoliaTimerService.onChargingStarted();
				}
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				DebugLog.logDebug(LOG_TAG, "onRecieve BATTERY_STATUS_DISCHARGING/NOT_CHARGING/UNKNOWN");
				// Likewise, onChargingStopped runs once per change back from charging.
				if(BatteryMonitor.charging)
				{
					DebugLog.logDebug(LOG_TAG, "Battery state changing to discharging");
					BatteryMonitor.charging = false;
					IxvoliaTimerService.onChargingStopped();
				}
				break;
		}
	}
}
