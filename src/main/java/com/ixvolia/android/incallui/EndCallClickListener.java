/*
 * Click handler that ends the call through the fragment's CallButtonPresenter, whether or not a
 * current call is set.
 */
package com.ixvolia.android.incallui;

import android.view.View;

final class EndCallClickListener implements View.OnClickListener {
    final CallButtonFragment fragment;

    EndCallClickListener(CallButtonFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View v) {
        ((CallButtonPresenter) fragment.getPresenter()).endCall();
    }
}
