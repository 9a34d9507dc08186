/*
 * Click handler on the call card that sends a swap request straight to AudioModeController rather
 * than through a presenter.
 */
package com.ixvolia.android.incallui;

import android.view.View;

final class RejectCallClickListener implements View.OnClickListener {
    final CallCardFragment fragment;

    RejectCallClickListener(CallCardFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.getPresenter();
        AudioModeController.getInstance().swapCall();
    }
}
