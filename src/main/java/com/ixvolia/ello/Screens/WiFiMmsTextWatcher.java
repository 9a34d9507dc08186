/*
 * Marks the Wi-Fi MMS screen dirty from onTextChanged on every edit to a watched field;
 * beforeTextChanged and afterTextChanged are left empty.
 */
package com.ixvolia.ello.Screens;

import android.text.Editable;
import android.text.TextWatcher;

final class WiFiMmsTextWatcher implements TextWatcher {
    final ScreenWiFiMMS owner;

    WiFiMmsTextWatcher(ScreenWiFiMMS mms) {
        this.owner = mms;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        this.owner.dirty = true;
    }
}
