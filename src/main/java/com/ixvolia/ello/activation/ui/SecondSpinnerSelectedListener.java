/*
 * Copies the second spinner's current item, as a string, into the activity's urlPhase2 field
 * whenever the selection changes.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.debug.DebugLog;

final class SecondSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
	final ServiceActivationURLChangeScreen activity;
	
	SecondSpinnerSelectedListener(ServiceActivationURLChangeScreen activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " Spinner 2 item selected");
		// The value is read from phase2Spinner rather than from parent or pos, and is stored
		// through toString.
		activity.urlPhase2 = (String) activity.phase2Spinner.getSelectedItem().toString();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " Spinner 2 no item selected");
		
	}
}
