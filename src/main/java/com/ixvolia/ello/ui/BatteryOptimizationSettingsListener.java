/*
 * Dialog button handler that opens the system battery optimization settings through an intent with
 * that action. It then finishes the permissions screen, so the screen leaves the back stack.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class BatteryOptimizationSettingsListener implements DialogInterface.OnClickListener
{
	final AppPermissionsDozeModeRequestScreen screen;
	
	BatteryOptimizationSettingsListener(AppPermissionsDozeModeRequestScreen screen)
	{
		this.screen = screen;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		Intent intent = new Intent();
		intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
		this.screen.startActivity(intent);
		this.screen.finish();
	}
}
