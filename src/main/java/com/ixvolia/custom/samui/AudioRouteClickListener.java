/*
 * Click handler that toggles the audio route between Bluetooth and the earpiece.
 */
package com.ixvolia.custom.samui;

import android.view.View;
import android.widget.ToggleButton;

import com.ixvolia.android.services.telephony.common.AudioMode;

final class AudioRouteClickListener implements View.OnClickListener {

    final SS_CallButtonFragment fragment;

    AudioRouteClickListener(SS_CallButtonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View bluetoothBtn) {
        // The selected flag reflects the current route: an unselected button switches to
        // Bluetooth, and a selected one falls back to the earpiece.
        if (!((ToggleButton) bluetoothBtn).isSelected()) {
            fragment.setAudioMode(AudioMode.BLUETOOTH);
        } else {
            fragment.setAudioMode(AudioMode.EARPIECE);
        }
    }
}
