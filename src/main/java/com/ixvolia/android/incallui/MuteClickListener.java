/*
 * Click handler for the mute button. It sends the inverse of the selected state through
 * CallButtonPresenter.setMute and records it in CallButtonFragment.isMuted, the value
 * AudioModeProvider.isMuted reports.
 */
package com.ixvolia.android.incallui;

import android.view.View;
import android.widget.ImageButton;

final class MuteClickListener implements View.OnClickListener {
    final CallButtonFragment fragment;

    MuteClickListener(CallButtonFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View v) {
        boolean newState = !((ImageButton) v).isSelected();
        fragment.getPresenter();
        CallButtonPresenter.setMute(newState);
        // Written after setMute, so the shared flag matches the request just sent.
        CallButtonFragment.isMuted = newState;
        InCallLogger.getInstance().debug("InCallUI:CallButtonFragment",
                "After mute click. Mute state : "
                        + CallButtonFragment.isMuted);
    }
}
