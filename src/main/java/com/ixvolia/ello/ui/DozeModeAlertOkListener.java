/*
 * Alert OK handler on the doze-mode permission screen. It logs the choice and asks the screen to
 * check its engine state again through checkEngineState2.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class DozeModeAlertOkListener implements DialogInterface.OnClickListener
{
	final AppPermissionsDozeModeRequestScreen screen;
	
	DozeModeAlertOkListener(AppPermissionsDozeModeRequestScreen screen)
	{
		this.screen = screen;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "Kineto: displayAlertForSimStateNotReady OK");
		this.screen.checkEngineState2();
	}
}
