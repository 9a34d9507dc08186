/*
 * Copies the first spinner's current item, as a string, into the activity's urlPhase1 field
 * whenever the selection changes.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.debug.DebugLog;

final class FirstSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
	final ServiceActivationURLChangeScreen activity;
	
	FirstSpinnerSelectedListener(ServiceActivationURLChangeScreen activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " Spinner 1 item selected");
		// The value is read from the activity's phase1Spinner, not from parent or pos, and is
		// stored through toString.
		activity.urlPhase1 = (String) activity.phase1Spinner.getSelectedItem().toString();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " Spinner 1 no item selected");
	}
}
