package com.ixvolia.ello.activation.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;

/**
 * Checks that the code field is not empty before activation goes on.
 */
final class ValidateInputClickListener implements View.OnClickListener {
	final ServiceActivationActivate activity;

	ValidateInputClickListener(ServiceActivationActivate activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Only an exactly empty string is refused. Whitespace-only input is not trimmed and passes
		// to onActivationButtonClick.
		if (activity.codeInput.getText().toString().equals("")) {
			Toast.makeText(activity, R.string.Toast_1, Toast.LENGTH_SHORT).show();
		} else {
			ServiceActivationActivate.onActivationButtonClick(activity);
		}
	}
}
