/*
 * Click handler for one row of the reply-message list: it rejects the call with the message at its
 * stored index, then tells the answer fragment that a message was sent.
 */
package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.android.incallui.AnswerPresenter;

final class AnswerItemClickListener implements View.OnClickListener {

    final SS_AnswerFragment.MessageListAdapter fragment;
    final int index;
    AnswerItemClickListener(SS_AnswerFragment.MessageListAdapter fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        AnswerPresenter presenter = (AnswerPresenter) this.fragment.answerFragment
                .getPresenter();
        presenter.rejectWithMessage(fragment.answerFragment.mMessageItems.get(index));

        fragment.answerFragment.onMessageSent();
    }
}
