/*
 * Handles the SIM-not-ready alert: whichever button is pressed, it logs and asks the launcher to
 * check the engine state again.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class SimNotReadyDialogListener implements DialogInterface.OnClickListener {
    final MessagesLauncher launcher;
    
	SimNotReadyDialogListener(MessagesLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DebugLog.logInfo(MessagesLauncher.TAG, "Kineto: displayAlertForSimStateNotReady OK");
		launcher.checkEngineState();
	}
}
