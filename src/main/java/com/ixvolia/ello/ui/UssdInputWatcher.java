/*
 * Keeps the USSD submit button enabled only while the input field holds text.
 */
package com.ixvolia.ello.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class UssdInputWatcher implements TextWatcher{

	final SCTransparentActivity activity;

	UssdInputWatcher(final SCTransparentActivity sctransparentactivity)
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Checks the final text after each edit; for example, typing "1" enables the button and
		// deleting it disables it again, and a lone space counts as text.
		if (s == null || s.toString().isEmpty()) {
            activity.ussdSubmitButton.setEnabled(false);
        } else {
            activity.ussdSubmitButton.setEnabled(true);
        }
	}

	/**
	 * This callback and onTextChanged are left empty because only the finished text decides the
	 * button state.
	 */
	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
	}
}
