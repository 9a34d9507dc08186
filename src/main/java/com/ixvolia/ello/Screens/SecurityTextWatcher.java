/*
 * Marks the security screen dirty from onTextChanged whenever a watched text field is edited;
 * beforeTextChanged and afterTextChanged do nothing, and the flag is never reset here.
 */
package com.ixvolia.ello.Screens;

import android.text.Editable;
import android.text.TextWatcher;

final class SecurityTextWatcher implements TextWatcher {
    final ScreenSecurity owner;

    SecurityTextWatcher(ScreenSecurity security) {
        this.owner = security;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        this.owner.dirty = true;
    }
}
