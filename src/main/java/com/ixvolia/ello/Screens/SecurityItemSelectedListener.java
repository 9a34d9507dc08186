/*
 * Sets the security screen's dirty flag on any spinner selection, ignoring which position was
 * chosen; clearing the selection leaves the flag unchanged.
 */
package com.ixvolia.ello.Screens;

import android.view.View;
import android.widget.AdapterView;

final class SecurityItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final ScreenSecurity owner;

    SecurityItemSelectedListener(ScreenSecurity security) {
        this.owner = security;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.owner.dirty = true;
    }

    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
