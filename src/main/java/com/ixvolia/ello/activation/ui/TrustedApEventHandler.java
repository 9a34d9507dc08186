/*
 * Handles result codes for the trusted access point activation flow, sharing
 * ServiceActivationStart fields the same way CellularActivationHandler does. A 200 builds a
 * response task and may run it. Codes 1007, 1203 and 1202 retry with a new request task while
 * HttpUtil.headerNames has entries, and show a restart dialog once it is empty. Code 1012 hands
 * control to the activity's handleAoiMode.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.debug.DebugLog;

final class TrustedApEventHandler extends Handler {
	   /*
     * Main Handler for TrustedAP flow.
     */
	final ServiceActivationStart activity;
	
	TrustedApEventHandler(
			final ServiceActivationStart activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {

		DebugLog.logDebug("SmartChat:ServiceActivationStart", "TrustedAPActivationEventHandler stage1 called : msg.what : " + msg.what);
		// Only 200 and 1012 close the progress dialog and clear the header list up front. The
		// retry codes keep the list so the size check below can see what remains.
		if (msg.what == 200 || msg.what == 1012) {
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
			HttpUtil.headerNames = null;
		}
		switch (msg.what) {
		// Same success rule as the cellular handler: the task runs only when cellularPending is
		// false, and the flag is reset afterwards either way.
		case 200:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage Cellular : 200 OK");
			this.activity.serviceTask = activity.activationHelper.createResponseTask();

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
		// Here 1007 leads to a retry, while the cellular handler shows a dialog for it. Example: a
		// list of size 3 triggers a new request task and no dialog; a null or empty list falls to
		// the error dialog.
		case 1007:
		case 1203:			
		case 1202:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "ERROR_TRUSTEDAP_TIMEOUT_NOTFOUND. Received 404/408 error Starting AOC activation");
			
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
			if (HttpUtil.headerNames != null
					&& HttpUtil.headerNames.size() > 0) {
					DebugLog.logDebug("SmartChat:ServiceActivationStart", "Request TimeOut.Retry with another mDnsIpAddressList. mDnsIpAddressList.size(): " + 
							HttpUtil.headerNames.size());
					// Retry with another set of IP Address
					this.activity.activationTask = this.activity.activationHelper.createRequestTask();
					if (this.activity.activationTask != null) {
						this.activity.activationTask.execute();
				}
			} else {
				DebugLog.logDebug("SmartChat:ServiceActivationStart", "DnsIpAddressList list is exhausted.Treating it as a timeout error");
				HttpUtil.headerNames = null;
				activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
				final TrustedApErrorRestartListener listener = new TrustedApErrorRestartListener(this);
				// Unlike the cellular dialogs, this one keeps the default outside-touch behavior
				// and leaves cellularPending unchanged.
				this.activity.dialog = (AlertDialog) DialogFactory
				.getDialogWithPositiveButton(this.activity, R.string.iph_title,
						listener, R.string.iph_error,
						android.R.drawable.ic_dialog_alert, R.string.ok);
		        this.activity.dialog.show();
			}
			break;
		// Authentication failure leaves this flow entirely; what follows depends on handleAoiMode.
		case 1012:
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "ERROR_NETWORK_AUTHENTICATION.Received 511 error Starting AOI activation");
			this.activity.handleAoiMode();
            break;
		default:
			super.handleMessage(msg);
		}
	}
}
