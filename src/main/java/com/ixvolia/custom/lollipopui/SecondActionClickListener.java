package com.ixvolia.custom.lollipopui;

import android.view.View;

import com.ixvolia.android.incallui.CallCardPresenter;

/**
 * The second action of the video request prompt: stay on a voice call.
 */
final class SecondActionClickListener implements View.OnClickListener {
    final LP_CallCardFragment fragment;

    SecondActionClickListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((CallCardPresenter) fragment.getPresenter()).stayOnVoiceCall();
        fragment.setIncomingVideoEnabled(false);
    }
}
