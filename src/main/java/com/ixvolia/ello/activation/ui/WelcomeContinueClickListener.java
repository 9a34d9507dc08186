package com.ixvolia.ello.activation.ui;

import android.os.Build;
import android.view.View;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;

final class WelcomeContinueClickListener implements View.OnClickListener {
	final ServiceActivationWelcomeScreen activity;
	
	WelcomeContinueClickListener(ServiceActivationWelcomeScreen activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "onClick()");
		
		// Before phase 2 has started, only message 100 is posted. WelcomeProgressDialogHandler shows a
		// progress dialog for it, and this screen stays open.
		if (Engine.initMediaStack().isPhase2Started()) {
			
			
			ServiceActivationWelcomeScreen.roveInSerActEnabled();	
			
			long  vesionValidityInterval = ConfigPullOnVersion.getInstance().getVersionValidityInterval(0L);
			
			IxvoliaTimerHandler.getInstance().manageActivationVersionValidityTimer(vesionValidityInterval);
			
			// The manufacturer is compared case-insensitively. The protected-apps screen opens only when
			// the protect-apps screen exists; otherwise the tutorial opens.
			if (("Huawei".equalsIgnoreCase(Build.MANUFACTURER)) && (ServiceActivationWelcomeScreen.isHuaweiProtectAppsSupported(activity))) {
				
				ServiceActivationWelcomeScreen.startServiceActivationProtectedScreen(activity.activityContext);
			} else {
				ServiceActivationWelcomeScreen.startTutorial(activity);
			}

			// Once phase 2 has started, the welcome screen finishes in both branches.
			activity.finish();
		} else {
			DebugLog.logDebug("SmartChat:ServiceActivationWelcomeScreen", "!Engine.getInstance().isPhase2Started()");
			activity.handler.sendMessage(activity.handler.obtainMessage(100));

		}
	}
}
