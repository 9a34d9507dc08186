/*
 * Sets mChanged on the threshold settings screen whenever a watched text field changes, from
 * onTextChanged only; the before and after callbacks are empty, and the flag is never cleared
 * here.
 */
package com.ixvolia.ello.Screens;

import android.text.Editable;
import android.text.TextWatcher;

final class ThresholdTextWatcher implements TextWatcher {
    final ThresholdSettings owner;

    ThresholdTextWatcher(ThresholdSettings settings) {
        this.owner = settings;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        this.owner.mChanged = true;
    }
}
