package com.ixvolia.ello.activation.ui;

import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;

import com.ixvolia.ello.ui.PhoneNumberFormattingWatcher;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.activation.PhoneNumberParser;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;

/**
 * Reformats the typed number whenever the country spinner selection changes.
 */
final class CountryCodeSelectedListener implements
		AdapterView.OnItemSelectedListener {
	final ServiceActivationAltNo altNoScreen;

	CountryCodeSelectedListener(ServiceActivationAltNo altNoScreen) {
		this.altNoScreen = altNoScreen;
	}

	@Override
	public final void onItemSelected(AdapterView<?> arg0, View v, int i, long l) {

		// Spinner positions run one ahead of country indexes, so position 5 maps to country 4.
		// Position 0 passes -1.
		String countryRegionCode = CountryCodeUtils.getCountryCode(i - 1);
		DebugLog.debug("SmartChat:ServiceActivationAltNo", "Index is : " + i
				+ " selected countryRegionCode is : " + countryRegionCode);
		if (altNoScreen.msisdnInput == null
				|| altNoScreen.msisdnInput.getText() == null
				|| altNoScreen.msisdnInput.getText().equals("")) {
			return;
		}
		// The formatter is detached before setText, so the rewrite here is not reformatted by the
		// old watcher. At position 0 it is never re-attached, and the number stays unformatted.
		altNoScreen.msisdnInput
				.removeTextChangedListener(altNoScreen.phoneNumberFormatter);

		if (i == 0)
		{
			// Position 0 strips all formatting and keeps the cursor where it was, as far as the
			// text allows.
			int end = altNoScreen.msisdnInput.getSelectionEnd();
			DebugLog.debug("SmartChat:ServiceActivationAltNo", "start :: " + end);
			altNoScreen.msisdnInput
					.setText(ServiceActivationUtil.stripPhoneFormatting(altNoScreen.msisdnInput
							.getText().toString()));
			Spannable spn = altNoScreen.msisdnInput.getText();

			// The cursor is clamped because the rewritten text can be shorter. For example, an end
			// of 12 on 10 characters becomes 10.
			if (spn.length() < end) {
				end = spn.length();
			}
			altNoScreen.msisdnInput.setSelection(end);
		} else {
			int currentCode = PhoneNumberParser
					.getCountryIndex(altNoScreen.msisdnInput.getText().toString());
			// A country recognised from the number's own prefix overrides the country chosen in
			// the spinner.
			if (currentCode >= 0) {
				countryRegionCode = CountryCodeUtils
						.getCountryCode(currentCode);
			}
			// A null region leaves the formatter detached and the text untouched.
			if (countryRegionCode != null) {
				altNoScreen.phoneNumberFormatter = new PhoneNumberFormattingWatcher(
						countryRegionCode.toUpperCase());
				altNoScreen.msisdnInput
						.addTextChangedListener(altNoScreen.phoneNumberFormatter);
				int end = altNoScreen.msisdnInput.getSelectionEnd();
				DebugLog.debug("SmartChat:ServiceActivationAltNo",
						"countryRegionCode is : " + countryRegionCode
								+ " cursorPosition :: " + end);
				altNoScreen.msisdnInput
						.setText(ServiceActivationUtil.formatNumberForRegion(
								altNoScreen.msisdnInput.getText().toString(),
								countryRegionCode.toUpperCase()));
				Spannable spn = altNoScreen.msisdnInput.getText();

				if (spn.length() < end) {
					end = spn.length();
				}
				altNoScreen.msisdnInput.setSelection(end);
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {
		DebugLog.debug("SmartChat:ServiceActivationAltNo", "Nothing has been selected");

	}
}
