/*
 * Click handler that asks the call button fragment's presenter to swap calls, keeping no state
 * beyond the fragment.
 */
package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.android.incallui.CallButtonPresenter;

final class SwapClickListener implements View.OnClickListener {
    final SS_CallButtonFragment fragment;
    SwapClickListener(SS_CallButtonFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View v) {
        CallButtonPresenter p = (CallButtonPresenter) fragment.getPresenter();
        p.swapCalls();
    }
}
