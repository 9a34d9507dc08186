package com.ixvolia.custom.lollipopui;

import android.view.View;

import com.ixvolia.android.incallui.AudioModeController;

/**
 * Tapping the held call's row swaps it with the active one.
 */
final class SecondaryInfoClickListener implements View.OnClickListener {
    final LP_CallCardFragment fragment;

    SecondaryInfoClickListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AudioModeController.getInstance().swapCall();
    }
}
