package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Cancelling turns off asking, roaming calls and the confirm popup, and greys out the dependent
 * controls.
 */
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
		activity.config.putBoolean("vodc_ask_enable", false);
		activity.vodcCheckBox.setChecked(false);
		activity.vodcOptionText.setTextColor(activity.getApplicationContext().getResources()
				.getColor(2131296442));
		
		activity.vodcOptionText.setEnabled(false);
		activity.confirmPopupCheckBox.setEnabled(false);
		activity.config.putBoolean(ConfigKeys.vodcRoamingEnable, false);
		
		activity.confirmPopupCheckBox.setChecked(false);
		activity.config.putBoolean(ConfigKeys.showConfirmPopupWhileRoaming, false);
		// All three values are written by one commit. A failed commit is only logged, and the
		// dialog still closes.
		if (!activity.config.commit()) {
			DebugLog
					.logWarn("SmartChat:CallingOverCellularDataActivity",
							"Failed to Commit() configuration disabled onCheckedChanged of VODC Roaming");
		}

		dialog.dismiss();

	}
}
