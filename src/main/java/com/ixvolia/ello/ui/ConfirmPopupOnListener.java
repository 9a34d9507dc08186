/*
 * Click handler for the on choice of a roaming confirmation dialog. It checks the activity's
 * roaming check box, stores the roaming-enabled setting as true, and logs an error if the settings
 * report they were not saved. It then dismisses the dialog given at construction.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class ConfirmPopupOnListener implements View.OnClickListener	{
	final CallingOverCellularDataActivity activity;
	final Dialog dialog;
	
	ConfirmPopupOnListener(CallingOverCellularDataActivity activity, Dialog dialog){
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		activity.roamingCheckBox.setChecked(true);
		activity.settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, true);
		// A failed save is only logged, so the check box stays checked and the dialog still
		// closes.
		if (!activity.settings.isSaved()) {
			DebugLog
					.logError("SmartChat:CallingOverCellularDataActivity",
							"Failed to Commit() show_confirm_popup_while_roaming enabling/disabling");
		}

		dialog.dismiss();
	}
}
