/*
 * Marks the network screen as changed whenever a watched checkbox or switch flips, in either
 * direction.
 */
package com.ixvolia.ello.Screens;

import android.widget.CompoundButton;

final class NetworkCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ScreenNetwork owner;

    NetworkCheckedListener(ScreenNetwork network) {
        this.owner = network;
    }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.owner.changed = true;
    }
}
