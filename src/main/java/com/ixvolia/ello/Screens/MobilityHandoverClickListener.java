/*
 * Opens the handover screen from the owning mobility screen, which serves as the intent's context,
 * when its preference is clicked, and reports the click as handled.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class MobilityHandoverClickListener implements Preference.OnPreferenceClickListener {
    final ScreenMobility owner;

    MobilityHandoverClickListener(ScreenMobility mobility) {
        this.owner = mobility;
    }

    public final boolean onPreferenceClick(Preference preference) {
        this.owner.startActivity(new Intent(this.owner, ScreenHandover.class));
        return true;
    }
}
