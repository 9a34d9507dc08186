/*
 * Marks the owning handover screen as changed on every text edit; the before and after callbacks
 * do nothing, so only onTextChanged sets the flag.
 */
package com.ixvolia.ello.Screens;

import android.text.Editable;
import android.text.TextWatcher;

final class HandoverTextWatcher implements TextWatcher {
    final ScreenHandover owner;

    HandoverTextWatcher(ScreenHandover handover) {
        this.owner = handover;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        this.owner.changed = true;
    }
}
