package com.ixvolia.custom.samui;

import android.view.View;
import android.widget.ToggleButton;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.InCallLogger;

final class MuteClickListener implements View.OnClickListener {

    final SS_CallButtonFragment fragment;

    MuteClickListener(SS_CallButtonFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View muteBtn) {
        // The new state inverts the button's selected flag, not its checked state. The static
        // CallButtonFragment.isMuted is set after the presenter call, so it mirrors the requested
        // state.
        boolean newState = !((ToggleButton) muteBtn).isSelected();
        CallButtonPresenter p = (CallButtonPresenter) fragment.getPresenter();
        p.setMute(newState);
        CallButtonFragment.isMuted = newState;
        InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "After mute click. Mute state : " + CallButtonFragment.isMuted);
    }
}
