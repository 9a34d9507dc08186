/*
 * Sets the security screen's dirty flag whenever a watched compound button changes state, ignoring
 * the new checked value.
 */
package com.ixvolia.ello.Screens;

import android.widget.CompoundButton;

final class SecurityCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ScreenSecurity owner;

    SecurityCheckedListener(ScreenSecurity security) {
        this.owner = security;
    }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.owner.dirty = true;
    }
}
