/*
 * Acts on choosing the first SIM, slot 0, for a dialed string. A string that GsmMmiCodeParser
 * parses goes to routeMmiCommand. Otherwise the call is routed over Wi-Fi when
 * RegistrationRulesUtil.RegFeatureTags.mmtel and FeatureFlags.wifiRegistered are both true, or
 * else slot 0 becomes the default SMS subscription for the number and an alarm is scheduled. Every
 * path sets the pending value to 0, dismisses the activity's dialog and finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.debug.DebugLog;

final class Sim1ClickListener implements View.OnClickListener{

	final String number;

	final SCTransparentActivity activity;

	Sim1ClickListener(final SCTransparentActivity sctransparentactivity, final String n) 
	{
		this.activity = sctransparentactivity;
		this.number = n;
	}

	@Override
	public void onClick(final View v) {
		DebugLog.logDebug("SmartChat:SCTransparentActivity", "sim1Listener");
        NgnAppInfo.getContext();

        final GsmMmiCodeParser mmiCodeParser = GsmMmiCodeParser
                .fromDialString(number);

        if (mmiCodeParser != null) {
            DebugLog.logDebug("SmartChat:SCTransparentActivity",
                    "GsmMmiParser is NOT Null, SIM-0 is selected ");
            // routeMmiCommand and routeCallOverWifi come from this package's AppUtils, while
            // setPendingValue and scheduleAlarm come from the imported util AppUtils; they are
            // separate classes with the same name.
            com.ixvolia.ello.ui.AppUtils.routeMmiCommand(
                    activity, number, mmiCodeParser);

            AppUtils.setPendingValue(0);
            // activity.dialog is dismissed without a null check, so it must be set when this
            // listener fires.
            activity.dialog.dismiss();
            activity.finish();
        } else {

            if (RegistrationRulesUtil.RegFeatureTags.mmtel
                    && FeatureFlags.wifiRegistered) {
                com.ixvolia.ello.ui.AppUtils.routeCallOverWifi(number);

            } else {
                final DeviceManager deviceManager = DeviceManager
                        .getInstance(activity);
                deviceManager.setDefaultSmsSubscription(activity,
                        number, 0);
                AppUtils.scheduleAlarm(activity);
            }
            AppUtils.setPendingValue(0);

            activity.dialog.dismiss();
            activity.finish();

        }
	}
}
