package com.ixvolia.custom.lollipopui;

import android.view.View;

import com.ixvolia.android.incallui.AudioModeController;

/**
 * The card's end-call button: ends the outgoing, active or held call.
 */
final class EndCallClickListener implements View.OnClickListener {
    final LP_CallCardFragment fragment;

    EndCallClickListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AudioModeController.getInstance().endCall();
    }
}
