/*
 * Keeps two groups of radio buttons exclusive by hand on the URL change screen. One group sets the
 * provisioning mode to pre or auto. The other sets the preferred activation mode to AOC, AOI or
 * COMBO. Each click sets the field and checks only the clicked radio in its group.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class ModeRadioClickListener implements View.OnClickListener {
	final ServiceActivationURLChangeScreen activity;
	
	ModeRadioClickListener(ServiceActivationURLChangeScreen activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {

		int id = v.getId();

		// Each branch writes the mode string and then sets every radio in its group explicitly, so
		// the group stays exclusive without a RadioGroup.
		if (id == R.id.preProvystioningRadio) {
			activity.provisioningMode = "PRE-PROVISIONING";
			activity.preProvisioningRadio.setChecked(true);
			activity.autoProvisioningRadio.setChecked(false);
		} else if (id == R.id.autoProvisioningRadio) {
			activity.provisioningMode = "AUTO-PROVISIONING";
			activity.preProvisioningRadio.setChecked(false);
			activity.autoProvisioningRadio.setChecked(true);
		} else if (id == R.id.aocRadio) {
			activity.preferredActMode = "AOC";
			activity.aocRadio.setChecked(true);
			activity.aoiRadio.setChecked(false);
			activity.comboRadio.setChecked(false);
		} else if (id == R.id.aoiRadio) {
			activity.preferredActMode = "AOI";
			activity.aoiRadio.setChecked(true);
			activity.aocRadio.setChecked(false);
			activity.comboRadio.setChecked(false);
		} else if (id == R.id.comboRadio) {
			activity.preferredActMode = "COMBO";
			activity.aoiRadio.setChecked(false);
			activity.aocRadio.setChecked(false);
			activity.comboRadio.setChecked(true);
		}
		// This runs for any view id. An unknown id changes nothing but still logs both current
		// values.
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", "Selected Provisioning Mode: "
				+ activity.provisioningMode + " Selected Activation Mode: " + activity.preferredActMode);
	}
}
