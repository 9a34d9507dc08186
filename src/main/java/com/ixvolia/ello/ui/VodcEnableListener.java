/*
 * Click handler for the dialog's enable choice. It recolors and enables the roaming text and check
 * box, checks the voice-over-data box, stores that setting as true and dismisses the dialog.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class VodcEnableListener implements View.OnClickListener {
	final CallingOverCellularDataActivity activity;
	final Dialog dialog;
	
	VodcEnableListener(CallingOverCellularDataActivity activity, Dialog dialog)	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)	{
		DebugLog
				.logInfo("SmartChat:CallingOverCellularDataActivity",
						"User has choosen enable in Dialog box ");
		// user has enabled radio button change the color of the text
		activity.roamingStatusText.setTextColor(activity.getApplicationContext().getResources().getColor(2131296485));
		activity.roamingStatusText.setEnabled(true);
		// Roaming is only made selectable here; its checked state and its setting are left as they
		// were.
		activity.roamingCheckBox.setEnabled(true);
		activity.voiceOverDCCheckBox.setChecked(true);
		activity.settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, true);
		// A failed save is only logged, so the UI shows enabled even if the stored value did not
		// change.
		if (!activity.settings.isSaved()) {
			DebugLog
					.logWarn("SmartChat:CallingOverCellularDataActivity",
							"Failed to Commit() configuration disabled onCheckedChanged of VODC Roaming");
		}

		dialog.dismiss();
	
	}
}
