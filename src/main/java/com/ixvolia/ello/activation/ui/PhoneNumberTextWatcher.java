/*
 * Keeps the country spinner in step with the typed number. beforeTextChanged records the country
 * index parsed from the old text. afterTextChanged parses the new text and moves the spinner only
 * when that index changed to a found country.
 */
package com.ixvolia.ello.activation.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.selnevan.ello.activation.PhoneNumberParser;

final class PhoneNumberTextWatcher implements TextWatcher {

    final ServiceActivationNumberVerification activity;

    int previousIndex;

    PhoneNumberTextWatcher(final ServiceActivationNumberVerification host) {
        activity = host;
        previousIndex = -1;
    }

    @Override
    public void afterTextChanged(final Editable aEditable) {

        // Unless the text contains this fixed code prefix, the cursor is moved to the end of the
        // field after each change.
        if (!aEditable.toString().contains("+84")) {
            Selection.setSelection(activity.msisdnInput.getText(), activity.msisdnInput.getText().length());
        }
        final int index = PhoneNumberParser.parseCountryIndex(aEditable.toString());

        // The spinner position is index + 1 because position 0 is the no-country entry; a parsed
        // index of 3 selects position 4.
        if (previousIndex != index && index >= 0) {
            /*
             * Country index has changed.
             */
            activity.countrySpinner.setSelection(index + 1);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence aEditableText,
            final int aStart,
            final int aCount,
            final int aAfter) {

        previousIndex = PhoneNumberParser.parseCountryIndex(aEditableText.toString());

    }

    @Override
    public void onTextChanged(final CharSequence aEditableText,
            final int aStart,
            final int aBefore,
            final int aCount) {

    }
}
