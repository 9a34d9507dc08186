/*
 * Reformats the phone number field when a country is picked in the spinner. Position 0 means no
 * country and strips the formatting; any other position maps to CountryCodeUtils index position
 * minus one, but a country code parsed from the number itself takes precedence. For a country, the
 * host's msisdnWatcher is replaced with a PhoneNumberFormattingWatcher for that region and the
 * text is reformatted. In both cases the cursor is put back and clamped to the new text length; in
 * the no-country case the watcher stays detached.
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

final class CountrySpinnerListener implements AdapterView.OnItemSelectedListener {

    final ServiceActivationNumberVerification activity;

    CountrySpinnerListener(final ServiceActivationNumberVerification host) {
        activity = host;
    }

    @Override
    public void onItemSelected(final AdapterView<?> aParent, final View aView, final int aPosition, final long aId) {

        // For position 0 this asks for index -1; that result is only logged, because position 0
        // takes the strip branch.
        final String countryRegionCode =
                CountryCodeUtils.getCountryRegionCode(aPosition - 1);
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification",
                "Index is : " + aPosition + " selected countryRegionCode is : " + countryRegionCode);
        // An empty field has nothing to reformat, so the selection then changes nothing.
        if (activity.msisdnInput != null && activity.msisdnInput.getText() != null && !activity.msisdnInput.getText().toString().equals("")) {
            /*
             * Ok, user is changing country. If user chooses No country, try to normalize (remove
             * formatting). If user chooses certain country, change formatting for that country
             * immediately.
             */

            activity.msisdnInput.removeTextChangedListener(activity.msisdnWatcher);

            if (aPosition == 0) {
                /*
                 * No country. Remove formatting.
                 */
                final int start = activity.msisdnInput.getSelectionEnd();
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "start :: " + start);
                activity.msisdnInput.setText(ServiceActivationUtil.stripPhoneFormatting(activity.msisdnInput.getText().toString()));
                int cursorPosition = start;
                final Spannable spn = activity.msisdnInput.getText();
                if (spn.length() < cursorPosition) {
                    cursorPosition = spn.length();
                }
                activity.msisdnInput.setSelection(cursorPosition);
            }
            else {
                /*
                 * A country is chosen, format using country's own formatting.
                 */

                /*
                 * We can try to parse country also from inserted number.
                 */
                final int index = PhoneNumberParser.parseCountryIndex(activity.msisdnInput.getText().toString());
                // A country parsed from the typed number overrides the spinner choice; a number
                // whose code parses to index 5 uses region 5, whatever was picked.
                String selectedCountry = countryRegionCode;
                if (index >= 0) {
                    selectedCountry = CountryCodeUtils.getCountryRegionCode(index);
                }

                // A null region code leaves the text as it is, with no watcher attached.
                if (selectedCountry != null) {
                    DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "countryRegionCode is : " + selectedCountry);
                    // Attached before setText, so the new watcher also sees the reformatted text.
                    activity.msisdnWatcher = new PhoneNumberFormattingWatcher(selectedCountry.toUpperCase());
                    activity.msisdnInput.addTextChangedListener(activity.msisdnWatcher);
                    final int selectionEnd = activity.msisdnInput.getSelectionEnd();
                    DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "cursorPosition :: " + selectionEnd);
                    activity.msisdnInput.setText(
                            ServiceActivationUtil.formatNumberForRegion(activity.msisdnInput.getText().toString(), selectedCountry.toUpperCase()));
                    int cursorPosition = selectionEnd;
                    final Spannable spn = activity.msisdnInput.getText();

                    if (spn.length() < cursorPosition) {
                        cursorPosition = spn.length();
                    }
                    activity.msisdnInput.setSelection(cursorPosition);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> aAdapterView) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Nothing has been selected");
    }
}
