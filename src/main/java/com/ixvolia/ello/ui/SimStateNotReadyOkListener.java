/*
 * Logs the tap and calls the launcher's checkEngineState4. The button index passed in is not used.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

/**
 * OK button click listener of the SIM-not-ready alert.
 */
final class SimStateNotReadyOkListener implements android.content.DialogInterface.OnClickListener {


    final WiFiCallingLauncher launcher;

    SimStateNotReadyOkListener(WiFiCallingLauncher wificallinglauncher)
    {
        launcher = wificallinglauncher;
    }

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) 
	{
        DebugLog.logInfo(WiFiCallingLauncher.logTag, "Velmora: displayAlertForSimStateNotReady OK");
        launcher.checkEngineState4();
	}
}
