/*
 * Marks the Wi-Fi MMS screen dirty whenever a watched compound button toggles, whatever its new
 * state.
 */
package com.ixvolia.ello.Screens;

import android.widget.CompoundButton;

final class WiFiMmsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ScreenWiFiMMS owner;

    WiFiMmsCheckedListener(ScreenWiFiMMS mms) {
        this.owner = mms;
    }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.owner.dirty = true;
    }
}
