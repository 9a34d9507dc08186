/*
 * Keeps the country spinner in step with the typed number. beforeTextChanged records the country
 * index detected in the old text. afterTextChanged moves the spinner only when the index changes
 * and is not negative. It adds one to skip the spinner's first entry.
 */
package com.ixvolia.ello.activation.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.selnevan.ello.activation.PhoneNumberParser;

final class CountryCodeTextWatcher implements TextWatcher {

	final ServiceActivationAltNo altNoScreen;
	int previousCode;

	CountryCodeTextWatcher(ServiceActivationAltNo altNoScreen) {
		this.altNoScreen = altNoScreen;
		previousCode = -1;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		int currentCode = PhoneNumberParser.getCountryIndex(s.toString());
		if (previousCode != currentCode) {
			if (currentCode >= 0) {
				altNoScreen.countrySpinner.setSelection(currentCode + 1);
			}
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		previousCode = PhoneNumberParser.getCountryIndex(s.toString());
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
