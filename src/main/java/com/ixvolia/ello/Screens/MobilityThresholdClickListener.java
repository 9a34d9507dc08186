/*
 * Launches the threshold settings screen from the owning mobility screen on a preference click;
 * returning true tells the preference framework the click was consumed.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.preference.Preference;

final class MobilityThresholdClickListener implements Preference.OnPreferenceClickListener {
    final ScreenMobility owner;

    MobilityThresholdClickListener(ScreenMobility mobility) {
        this.owner = mobility;
    }

    public final boolean onPreferenceClick(Preference preference) {
        this.owner.startActivity(new Intent(this.owner, ThresholdSettings.class));
        return true;
    }
}
