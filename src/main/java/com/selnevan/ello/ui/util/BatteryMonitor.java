/*
 * Tracks whether the device is charging through one shared receiver registered for battery
 * broadcasts. BatteryReceiver writes the flag and isCharging reads it.
 */
package com.selnevan.ello.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnevan.ello.debug.DebugLog;

public final class BatteryMonitor
{
	private static final String LOG_TAG = "BatteryUtils";

	static boolean charging = false;
	static BroadcastReceiver receiver = new BatteryReceiver();
	
	public static void startMonitoring(Context context) 
	{
		DebugLog.logDebug(LOG_TAG, "Started monitoring battery");
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public static boolean isCharging()
	{
		return charging;
	}

	public static void stopMonitoring(Context context) 
	{
		DebugLog.logDebug(LOG_TAG, "Stopped monitoring battery");
		// Android throws IllegalArgumentException if the receiver is not currently registered, so
		// each stop must follow a start.
		context.unregisterReceiver(receiver);
	}

}
