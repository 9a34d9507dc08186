/*
 * Receives broadcasts for the transparent activity and turns two USSD actions into work on it. A
 * dismiss-progress action becomes handler message code 2, which UssdProgressHandler maps to hiding
 * the USSD progress bar. A USSD-response action has its XML, code and response type unpacked and
 * passed to SCTransparentActivity.handleUSSDResponse. Any other action is only logged.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.config.ussd.ResponseType;
import com.selnevan.ello.debug.DebugLog;

final class UssdEventReceiver extends BroadcastReceiver {

	final SCTransparentActivity activity;

	UssdEventReceiver(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String actionstr = intent.getAction();
		DebugLog.logDebug("SmartChat:SCTransparentActivity",
				"mEventReceiver onReceive : action : " + actionstr);
		if (actionstr.equals("com.selnevan.ello.DISMISS_USSD_PROGRESS")) {
			DebugLog.logDebug("SmartChat:SCTransparentActivity",
					"mEventReceiver onReceive : action USSD Dismiss ");
			activity.handler
					.sendMessage(activity.handler
							.obtainMessage(2));

		} else if (actionstr.equals("com.selnevan.ello.USSD_RESPONSE")) {
			try {
				final String ussdStrResponse = intent
						.getStringExtra("responseXML");
				// The USSD code falls back to 0 when the extra is missing.
				final short ussdCode = intent.getShortExtra("com.selnevan.ello.ussd_code", (short)0);
				// A payload of another type makes this cast throw ClassCastException, which the
				// catch below treats like any other failure.
				final ResponseType ussdResponseType = (ResponseType) intent
						.getSerializableExtra("responseType");
				DebugLog
						.logDebug(
								"SmartChat:SCTransparentActivity",
								"mEventReceiver onReceive : mUssdStrResponse: "
										+ ussdStrResponse
										+ " ussdResponseType: " + ussdResponseType+" mUssdCode: "+ussdCode);
				SCTransparentActivity.handleUSSDResponse(activity, ussdStrResponse,
						ussdResponseType,ussdCode);
			} catch (Exception e) {
				// Any exception, from unpacking or from handleUSSDResponse, is logged and answered
				// through displayUssdByeResponseDialog with the service_unkown string, so the user
				// still gets a response.
				DebugLog.logError("SmartChat:SCTransparentActivity", "exception in handling USSD response "+e.getMessage());
				activity.displayUssdByeResponseDialog(activity.getString(R.string.service_unkown));
			}
		}
	}
}
