/*
 * Flags the network screen as changed on any spinner selection, without looking at which item was
 * picked.
 */
package com.ixvolia.ello.Screens;

import android.view.View;
import android.widget.AdapterView;

final class NetworkItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final ScreenNetwork owner;

    NetworkItemSelectedListener(ScreenNetwork network) {
        this.owner = network;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.owner.changed = true;
    }

    /**
     * Clearing the selection leaves the flag as it was.
     */
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
