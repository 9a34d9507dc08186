/*
 * Check-change listener that stores the vodc_ask_enable setting to match the box's new state. It
 * logs a warning when the settings report they were not saved.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

import com.selnevan.ello.debug.DebugLog;

final class VodcAskCheckListener implements	CompoundButton.OnCheckedChangeListener	{
	final CallingOverCellularDataActivity activity;
	
	VodcAskCheckListener (CallingOverCellularDataActivity activity)	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)	 {
		// Both branches write the same key; only the stored value and the log message differ.
		if (isChecked) {
			DebugLog
					.logInfo("SmartChat:CallingOverCellularDataActivity",
							"VoDC Ask before Enabling : checked");
			activity.settings.putBoolean("vodc_ask_enable", true);
		} else {
			DebugLog
					.logInfo("SmartChat:CallingOverCellularDataActivity",
							"VoDC Ask before Enabling : Unchecked");
			activity.settings.putBoolean("vodc_ask_enable", false);
		}
		// A failed save is only logged, and the check box keeps its new state.
		if (!activity.settings.isSaved()) {
			DebugLog
					.logWarn("SmartChat:CallingOverCellularDataActivity",
							"Failed to Commit() configuration disabled onCheckedChanged of VODC Roaming");
		}
		
	}
}
