/*
 * Click handler that asks the fragment's CallButtonPresenter to merge calls; nothing happens
 * without a current call.
 */
package com.ixvolia.android.incallui;

import android.view.View;

final class MergeClickListener implements View.OnClickListener {
    final CallButtonFragment fragment;

    MergeClickListener(CallButtonFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View v) {
        ((CallButtonPresenter) fragment.getPresenter()).mergeCalls();
    }
}
