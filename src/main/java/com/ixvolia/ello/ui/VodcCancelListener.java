/*
 * Click handler for the dialog's cancel choice. It stores false for the ask setting, the
 * voice-over-data setting and its roaming setting, unchecks both boxes, and recolors and disables
 * the roaming controls. It then dismisses the dialog.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class VodcCancelListener implements View.OnClickListener  {
	final CallingOverCellularDataActivity activity;
	final Dialog dialog;
	
	VodcCancelListener(CallingOverCellularDataActivity activity, Dialog dialog)	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		DebugLog
				.logInfo("SmartChat:CallingOverCellularDataActivity",
						"User has choosen Canceled option in  the dialog box");
		// cancel is choosen disable the radio button
		activity.settings.putBoolean("vodc_ask_enable", false);
		// Roaming is cleared along with the main option, both in the UI and in the settings, so
		// the stored values match the unchecked boxes.
		activity.voiceOverDCCheckBox.setChecked(false);
		activity.roamingStatusText.setTextColor(activity.getApplicationContext().getResources()
				.getColor(2131296442));
		
		activity.roamingStatusText.setEnabled(false);
		activity.roamingCheckBox.setEnabled(false);
		activity.settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false);
		
		activity.roamingCheckBox.setChecked(false);
		activity.settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false);
		// This single save check comes after all three writes. A failure is only logged, and the
		// dialog still closes.
		if (!activity.settings.isSaved()) {
			DebugLog
					.logWarn("SmartChat:CallingOverCellularDataActivity",
							"Failed to Commit() configuration disabled onCheckedChanged of VODC Roaming");
		}

		dialog.dismiss();

	}
}
