/*
 * Handles result codes for the cellular activation flow of a ServiceActivationStart, reading and
 * writing its serviceTask, activationTask, dialog and cellularPending fields and the static
 * HttpUtil.headerNames list. Success codes build a response task. Timeout code 1101 retries with a
 * new request task while headerNames still has entries. Each error code first posts message 2 to
 * the activity's uiHandler, then shows an alert whose OK listener gets this handler and restarts
 * activation. Every error dialog except the airplane-mode one sets cellularPending, and that flag
 * stops the next success from executing its task.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.debug.DebugLog;

/**
 * msg.what carries the result code. Every dialog listener is built with this handler so it can
 * reach activity.dialog through the activity field.
 */
final class CellularActivationHandler extends Handler {

				/*
				 * Main Handler for Cellular flow.
				 */
	 final ServiceActivationStart activity;
		
	 CellularActivationHandler(
				final ServiceActivationStart activity) {
			this.activity = activity;
		}

		/**
		 * Each case writes shared activity fields (serviceTask, activationTask, dialog,
		 * cellularPending), so any other code that touches them interacts with these cases through
		 * that shared state.
		 */
		@Override
		public final void handleMessage(final Message msg) {
			
			DebugLog
					.logDebug("SmartChat:ServiceActivationStart", "cellularActivationRequestEventHandler stage1 called : msg.what : " + msg.what);
			// The header list is kept only for timeout code 1101, where its size decides whether a
			// retry happens; every other code clears it before the switch.
			if (msg.what != 1101) {
				HttpUtil.headerNames = null;
			}
			switch (msg.what) {
			
			// Success codes 200, 1105 and 0. Example: after an error dialog sets pending to true,
			// the next 200 creates a task without executing it and resets pending to false, so a
			// following 200 would execute its task.
			case 200:
			case 1105:
			case 0:

				DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage Cellular : 200 OK");
				this.activity.serviceTask = this.activity.activationHelper.createResponseTask();

				// createResponseTask may return null; then nothing runs, but cellularPending is
				// still cleared below.
				if (this.activity.serviceTask == null) {
					DebugLog.logDebug("SmartChat:ServiceActivationStart", "No Response Task");
				} else {
					if (!this.activity.cellularPending) {
						this.activity.serviceTask.execute();
					}
					DebugLog.logDebug("SmartChat:ServiceActivationStart", "YES Response Task");
				}
				this.activity.cellularPending = false;
				break;

			// Codes 1102 and 1007 share the not-found dialog, which listener
			// NotFoundDismissListener closes before restarting activation.
			case 1102:
			case 1007:
				DebugLog.logDebug("SmartChat:ServiceActivationStart",
						"handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
				// Message 2 is posted before the alert is built, so the progress indicator is not
				// left showing under the error dialog.
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final NotFoundDismissListener listener = new NotFoundDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_title, listener,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				// The dialog is stored in activity.dialog so the listener can dismiss it. Touches
				// outside the dialog do not close it, so the OK button is the way forward.
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				// Marks an error as pending, so the next success code builds a response task but
				// does not execute it.
				this.activity.cellularPending = true;
				break;

			case 1101: // request timeout
				// A non-empty header list means entries remain to try, so a fresh request task is
				// created and run with no dialog. Example: a list of size 2 leads to a retry,
				// while null or size 0 falls to the timeout dialog.
				if (HttpUtil.headerNames != null
						&& HttpUtil.headerNames.size() > 0) {

					DebugLog.logDebug("SmartChat:ServiceActivationStart", "Request TimeOut. Retry with Another list.");
					this.activity.activationTask = this.activity.activationHelper.createRequestTask();

					// When createRequestTask returns null, no task runs and no dialog appears;
					// nothing further happens for this message.
					if (this.activity.activationTask != null)
						this.activity.activationTask.execute();
				} else {
					// Cleared here as well because the check at the top skips code 1101.
					HttpUtil.headerNames = null;
					DebugLog.logDebug("SmartChat:ServiceActivationStart",
							"handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
					this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
					final TimeoutRestartListener listener2 = new TimeoutRestartListener(this);
					this.activity.dialog = (AlertDialog) DialogFactory
							.getDialogWithPositiveButton(this.activity,
									R.string.iph_timeout_title,
									listener2,
									R.string.iph_connect_timeout,
									android.R.drawable.ic_dialog_alert,
									R.string.ok);
					this.activity.dialog.show();
					this.activity.dialog.setCanceledOnTouchOutside(false);
					this.activity.cellularPending = true;
				}
				break;


			// Codes 1104 and 1012 mean authorization failure. Their listener also sets
			// activity.dialog to null after dismissing it, unlike the other listeners.
			case 1104:
			case 1012:
				DebugLog.logDebug("SmartChat:ServiceActivationStart",
						"handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final AuthFailedDismissListener listener3 = new AuthFailedDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_403_title, listener3,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;

			// Code 1011 shows the same dialog as 1102 and 1007 but returns instead of breaking.
			// Nothing follows the switch, so the effect is the same.
			case 1011:
				DebugLog.logDebug("SmartChat:ServiceActivationStart",
						"handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final NotFoundDismissListener listener4 = new NotFoundDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_title, listener4,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				return;
				
			// Code 1103 gets the same handling as 1102 and 1007.
			case 1103:
				DebugLog.logDebug("SmartChat:ServiceActivationStart",
						"handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final NotFoundDismissListener listener5 = new NotFoundDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_title, listener5,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;
				
			case 1111: // MMS failure
				// Same dialog pattern with the connection-error title; its OK button restarts
				// activation.
				DebugLog.logDebug("SmartChat:ServiceActivationStart",
						"handleMessage : MMS_CONNECTION_FAILURE");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final MmsFailureDismissListener listener6 = new MmsFailureDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_connect_error, listener6,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;

			case 2222: // MMS failure(msisdn)
				DebugLog.logDebug("SmartChat:ServiceActivationStart",
						"handleMessage : MMS_MSISDN_FAILURE");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final MmsMsisdnDismissListener listener7 = new MmsMsisdnDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_error_msisdn, listener7,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;

			// Airplane mode: the OK button opens the wireless settings and restarts activation.
			// cellularPending is left as it was, so if it was false, a following success still
			// executes its response task.
			case 1001:
				DebugLog.logInfo("SmartChat:ServiceActivationStart",
						"handleMessage : ERROR_AIRPLANE_MODE_ON");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final WirelessSettingsClickListener airplaneListener = new WirelessSettingsClickListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.airplane_off_title,
								airplaneListener,
								R.string.iph_airplane_mode_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				break;

			// Missing SIM card shows an informational dialog; its OK button restarts activation
			// without checking the SIM again.
			case 6005:
				DebugLog
						.logDebug("SmartChat:ServiceActivationStart",
								"handleMessage : ERROR_SIM_CARD_NOT_PRESENT");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final SimCardDismissListener listener8 = new SimCardDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_sim_card_open_title, listener8,
								R.string.iph_insert_sim_card,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;
			// As with the other errors, code 2 is sent to the UI handler here, so the progress
			// dialog is dismissed by this case.
			case 5005:
				DebugLog
						.logDebug("SmartChat:ServiceActivationStart",
								"handleMessage : ERROR_IS_ROAMING");
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final RoamingDismissListener listener9 = new RoamingDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_roaming, listener9,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;
			case 1201:// Wi-Fi connected
				DebugLog
						.logDebug("SmartChat:ServiceActivationStart",
								"handleMessage : CELLULAR_ERROR_WIFI_CONNECTED");
				// A connected Wi-Fi network is handled as an error in this flow, with the same
				// dismiss-then-alert pattern.
				this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(2));
				final WifiConnectedDismissListener listener10 = new WifiConnectedDismissListener(this);
				this.activity.dialog = (AlertDialog) DialogFactory
						.getDialogWithPositiveButton(this.activity,
								R.string.iph_wifi_connected, listener10,
								R.string.iph_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok);
				this.activity.dialog.show();
				this.activity.dialog.setCanceledOnTouchOutside(false);
				this.activity.cellularPending = true;
				break;
			// Unknown codes go to the base Handler. headerNames has already been cleared above,
			// since the code is not 1101.
			default:
				super.handleMessage(msg);
			}
		}
}
