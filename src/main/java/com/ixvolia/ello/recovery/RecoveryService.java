/*
 * Holds the start-up recovery check and serves as a marker service. If the service is already
 * running, because doAllRecovery started it just before exiting the process, checkAndRecover
 * relaunches MessagesLauncher, stops the service and returns false. Otherwise the start is logged,
 * and when StartLogger reports too many recent starts the recovery screen is shown and true is
 * returned.
 */
package com.ixvolia.ello.recovery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.recovery.impl.RecoveryUtilities;
import com.ixvolia.ello.recovery.impl.StartLogger;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class RecoveryService extends Service {
	public static boolean checkAndRecover() {
		boolean recoveryInitiated = false;
		if (RecoveryUtilities.isServiceRunning(RecoveryService.class)) {
			AppLibRegistry.getAppHost();
			Intent primaryActivity = new Intent(RecoveryUtilities.getContext(), MessagesLauncher.class);
			primaryActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			RecoveryUtilities.getContext().startActivity(primaryActivity);
			RecoveryUtilities.stopRecoveryService();
		} else {
			recoveryInitiated = StartLogger.logStart();
			if (recoveryInitiated) {
				RecoveryOptionUI.isRecoveryPending = true;
				RecoveryOptionUI.askUser();
			}
		}
		return recoveryInitiated;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.logDebug("SmartChat:RecoveryService", "Received start id : " + startId + " : " + intent);
		// START_STICKY asks the system to recreate the service after its process dies.
		return START_STICKY;
	}

}
