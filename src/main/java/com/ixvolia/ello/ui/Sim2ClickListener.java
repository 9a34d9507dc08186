/*
 * Acts on choosing the second SIM, slot 1. If exactly one AV session exists, it shows a toast
 * refusing the call and closes. Otherwise it makes slot 1 the default SMS subscription for the
 * number, schedules an alarm, sets the pending value to 1 and closes.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.debug.DebugLog;

final class Sim2ClickListener implements View.OnClickListener{

	final String number;

	final SCTransparentActivity activity;

	Sim2ClickListener(final SCTransparentActivity sctransparentactivity, final String n)
	{
		this.activity = sctransparentactivity;
		this.number = n;
	}

	@Override
	public void onClick(final View v) {
		DebugLog.logDebug("SmartChat:SCTransparentActivity", "sim2Listener");
        // Only a count of exactly one blocks; with zero sessions, or with two or more, the slot 1
        // path runs.
        if (AvSession.getSessionCount() == 1) {
            DebugLog.logDebug("SmartChat:SCTransparentActivity",
                    "Cannot place a call on SIM1 while there is a call on SIM0");
            Toast.makeText(activity,
                    activity.getString(R.string.cannot_place_call_on_sim1),
                    Toast.LENGTH_LONG).show();
            if (activity.dialog != null) {
                activity.dialog.dismiss();
            }
            activity.finish();
        } else {
            final DeviceManager deviceMngr = DeviceManager
                    .getInstance(activity);
            deviceMngr.setDefaultSmsSubscription(activity, number, 1);

            AppUtils.scheduleAlarm(activity);
            // Pending value 1 pairs with slot 1 here, as Sim1ClickListener pairs 0 with slot 0.
            AppUtils.setPendingValue(1);
            activity.dialog.dismiss();
            activity.finish();
        }
	}
}
