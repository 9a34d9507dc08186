/*
 * Reformats the number already typed in the alternate-number screen's msisdn field whenever a
 * country is picked. Spinner position 0 strips all formatting and leaves no formatting watcher
 * attached. Any other position builds a new PhoneNumberFormattingWatcher for a region code, stores
 * it in the screen's shared phoneNumberFormatter field and rewrites the text in that region's
 * format. A country detected in the typed number is preferred over the picked one.
 */
package com.ixvolia.ello.activation.ui;

import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;

import com.ixvolia.ello.ui.PhoneNumberFormattingWatcher;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.activation.PhoneNumberParser;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;

final class CountryCodeSelectedListener implements
		AdapterView.OnItemSelectedListener {
	final ServiceActivationAltNo altNoScreen;

	CountryCodeSelectedListener(ServiceActivationAltNo altNoScreen) {
		this.altNoScreen = altNoScreen;
	}

	@Override
	public final void onItemSelected(AdapterView<?> arg0, View v, int i, long l) {

		// Spinner positions are one ahead of the country table because position 0 is the
		// no-country entry. Position 0 passes -1 here, and that result only reaches the log, since
		// the i == 0 branch never reads it.
		String countryRegionCode = CountryCodeUtils.getCountryCode(i - 1);
		DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Index is : " + i
				+ " selected countryRegionCode is : " + countryRegionCode);
		// An absent or empty field has nothing to reformat, so the current watcher is left
		// attached.
		if (altNoScreen.msisdn == null
				|| altNoScreen.msisdn.getText() == null
				|| altNoScreen.msisdn.getText().toString().equals("")) {
			return;
		}
		// The watcher is detached before the text is replaced, so setText below does not run the
		// old formatter over the new text.
		altNoScreen.msisdn
				.removeTextChangedListener(altNoScreen.phoneNumberFormatter);

		if (i == 0)
		{
			// The cursor is saved before setText moves it. It is then clamped, because stripping
			// shortens the text: "555-1234" with the cursor at 8 becomes "5551234", which has
			// length 7, so the cursor goes to 7.
			int end = altNoScreen.msisdn.getSelectionEnd();
			DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "start :: " + end);
			altNoScreen.msisdn
					.setText(ServiceActivationUtil.stripPhoneFormatting(altNoScreen.msisdn
							.getText().toString()));
			Spannable spn = altNoScreen.msisdn.getText();

			if (spn.length() < end) {
				end = spn.length();
			}
			altNoScreen.msisdn.setSelection(end);
		} else {
			// A detected index of 0 or more maps straight into the table, with no -1 offset. A
			// negative index keeps the spinner's code.
			int currentCode = PhoneNumberParser
					.getCountryIndex(altNoScreen.msisdn.getText().toString());
			if (currentCode >= 0) {
				countryRegionCode = CountryCodeUtils
						.getCountryCode(currentCode);
			}
			if (countryRegionCode != null) {
				altNoScreen.phoneNumberFormatter = new PhoneNumberFormattingWatcher(
						countryRegionCode.toUpperCase());
				altNoScreen.msisdn
						.addTextChangedListener(altNoScreen.phoneNumberFormatter);
				int end = altNoScreen.msisdn.getSelectionEnd();
				DebugLog.logDebug("SmartChat:ServiceActivationAltNo",
						"countryRegionCode is : " + countryRegionCode
								+ " cursorPosition :: " + end);
				// The new watcher is already attached here, so it also sees this replacement text.
				// The cursor is then clamped as in the branch above.
				altNoScreen.msisdn
						.setText(ServiceActivationUtil.formatNumberForRegion(
								altNoScreen.msisdn.getText().toString(),
								countryRegionCode.toUpperCase()));
				Spannable spn = altNoScreen.msisdn.getText();

				if (spn.length() < end) {
					end = spn.length();
				}
				altNoScreen.msisdn.setSelection(end);
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {
		DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Nothing has been selected");

	}
}
