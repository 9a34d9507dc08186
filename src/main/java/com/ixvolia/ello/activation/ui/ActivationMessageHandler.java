/*
 * Runs on the start screen's thread and acts on activation results keyed by msg.what. It covers
 * success (200 or 1001), four groups of HTTP errors, and blacklisting. Each handled case sends
 * message 2 to the activity's uiHandler. Each error case builds a dialog with a try-again button
 * and stores it in the dialog field. The click listeners read that field back to dismiss the
 * dialog before restarting activation. Success and blacklisting both end by broadcasting finish to
 * the activity.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class ActivationMessageHandler extends Handler {
	/**
	 * Holds only the most recent error dialog. Each error case overwrites it, and the retry
	 * listeners dismiss whatever it holds when their button is clicked.
	 */
	AlertDialog dialog;
	final ServiceActivationStart activity;
	
	ActivationMessageHandler(ServiceActivationStart activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {

		DebugLog.logDebug("SmartChat:ServiceActivationStart", "cellularActivationResponseEventHandler called stage 2: msg.what : " + msg.what);

		switch (msg.what) {
		// Both 200 and 1001 take the success path.
		case 200:
		case 1001:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ACTIVATION_COMPLETED");
			Engine.initMediaStack().handleActivationCompleted();
			// Message 2 is sent to uiHandler in each handled case before any dialog or screen
			// change.
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			int connNetTypeCmdTransfer = NetworkService.getNetworkCallType();
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "connNetType " + connNetTypeCmdTransfer);
			AnalyticsUtil.onStartUp(connNetTypeCmdTransfer);
			RegistrationRulesUtil.onActivationCompleted();
			NgnAppInfo.appName = AppUtils.getSelfNumberWithoutCc();

			// The version validity flag is cleared first. The interval is then read with a default
			// of 0L and passed to the timer manager.
			ConfigPullOnVersion.getInstance().setVersionValidityFlag(false);

			long vesionValidityInterval = ConfigPullOnVersion.getInstance().getVersionValidityInterval(0L);

			IxvoliaTimerHandler.getInstance().manageActivationVersionValidityTimer(vesionValidityInterval);
			ServiceActivationStart.startWelcomeScreen(activity);
			com.ixvolia.ello.ui.AppUtils.storeAppVersion(activity);
			// The service activation flag is set only after the main screen and the success handling
			// have run.
			ServiceActivationStart.setServiceActivationFlag();
			
			// Finish is broadcast only after the welcome screen is launched and the activation
			// flag is set.
			ServiceActivationStart.broadcastFinish(activity);
			break;
		case 1004:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			// The listener keeps this handler, not the dialog, so it dismisses whatever the dialog
			// field holds when the button is clicked.
			AuthorizationFailedListener listener = new AuthorizationFailedListener( this);
			dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, R.string.other,
					listener, R.string.try_again, android.R.drawable.ic_dialog_alert, R.string.activation_failed);
			dialog.show();
			break;
		case 1005:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			RequestTimeoutListener listener2 = new RequestTimeoutListener( this);
			dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity,R.string.server_is_down,
					listener2, R.string.try_again, android.R.drawable.ic_dialog_alert, R.string.activation_failed);
			dialog.show();
			break;
		// 1006 and 1007 share one dialog and one retry listener.
		case 1006:
		case 1007:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			HttpErrorListener listener3 = new HttpErrorListener(this);
			dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity,R.string.operation_failed,
					listener3, R.string.try_again, android.R.drawable.ic_dialog_alert, R.string.activation_failed);
			dialog.show();
			break;
		case 1008:
			// Here message 2 goes out before the log line. In the other cases it comes after.
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ERROR_SC_FORBIDDEN");
			ForbiddenListener listener4 = new ForbiddenListener( this);
			dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity,R.string.other,
					listener4, R.string.try_again, android.R.drawable.ic_dialog_alert, R.string.activation_failed);
			dialog.show();
			break;
		case 1009:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ERROR_BLACKLISTED");
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			// The blacklisted setting is saved before the app is terminated. The blacklist screen
			// is started last, after finish is broadcast.
			Engine.initMediaStack().getSettings().setBooleanSetting(ConfigKeys.BLACKLISTED, true, true);
			com.ixvolia.ello.ui.AppUtils.terminateApp(activity, false, false);
			ServiceActivationStart.broadcastFinish(activity);
			Intent intent = new Intent(activity, HandleBlackListActivity.class);
			activity.startActivity(intent);
			break;
		// Any other code, including an unknown one, goes to Handler's default, which does nothing
		// with it.
		default:
			super.handleMessage(msg);
			break;

		}
	}

}
