/*
 * Click handler that toggles the speakerphone, routing audio back to the earpiece when the speaker
 * is turned off.
 */
package com.ixvolia.custom.samui;

import android.view.View;
import android.widget.ToggleButton;

import com.ixvolia.android.services.telephony.common.AudioMode;

final class SpeakerClickListener implements View.OnClickListener {

    final SS_CallButtonFragment fragment;

    SpeakerClickListener(SS_CallButtonFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View speakerBtn) {
        // A button that is not yet selected means the speaker is off, so this click turns it on.
        final boolean newState = !((ToggleButton) speakerBtn).isSelected();
        if (newState) {
            fragment.setAudioMode(AudioMode.SPEAKER);
        } else {
            fragment.setAudioMode(AudioMode.EARPIECE);
        }
    }
}
