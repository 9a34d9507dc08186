package com.ixvolia.custom.lollipopui;

import android.view.View;

import com.ixvolia.android.incallui.CallCardPresenter;

/**
 * The first action of the video request prompt: accept the video call.
 */
final class FirstActionClickListener implements View.OnClickListener {
    final LP_CallCardFragment fragment;

    FirstActionClickListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((CallCardPresenter) fragment.getPresenter()).acceptVideoCall();
        fragment.setIncomingVideoEnabled(false);
    }
}
