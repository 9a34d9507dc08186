/*
 * Click handler for the hold button that asks the fragment's CallButtonPresenter to change the
 * hold state.
 */
package com.ixvolia.android.incallui;

import android.view.View;
import android.widget.ImageButton;

final class HoldClickListener implements View.OnClickListener {
    final CallButtonFragment fragment;

    HoldClickListener(CallButtonFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The request inverts the selected state: a selected button sends false and an unselected
        // one sends true.
        boolean newState = !((ImageButton) view).isSelected();
        ((CallButtonPresenter) fragment.getPresenter()).setCallHold(newState);
    }
}
