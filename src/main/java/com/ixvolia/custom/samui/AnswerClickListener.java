/*
 * Click handler that closes the answer fragment's message list and then rejects the incoming call
 * through its presenter, passing null so no reply message is sent.
 */
package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.android.incallui.AnswerPresenter;

final class AnswerClickListener implements View.OnClickListener {

    final SS_AnswerFragment fragment;

    AnswerClickListener(SS_AnswerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.hideMessageList();
        ((AnswerPresenter) fragment.getPresenter()).rejectWithMessage((String) null);
    }
}
