/*
 * Click handler that asks the fragment's CallButtonPresenter to swap calls; nothing happens
 * without a current call.
 */
package com.ixvolia.android.incallui;

import android.view.View;

final class SwapClickListener implements View.OnClickListener {
    final CallButtonFragment fragment;

    SwapClickListener(CallButtonFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ((CallButtonPresenter) fragment.getPresenter()).swapCalls();
    }
}
