/*
 * Click handler for the dialpad button that asks the fragment's CallButtonPresenter to toggle the
 * dialpad.
 */
package com.ixvolia.android.incallui;

import android.view.View;

final class DialpadClickListener implements View.OnClickListener {
    final CallButtonFragment fragment;

    DialpadClickListener(CallButtonFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ((CallButtonPresenter) fragment.getPresenter()).onDialpadClicked();
    }
}
