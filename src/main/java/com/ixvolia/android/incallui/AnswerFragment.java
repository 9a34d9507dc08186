package com.ixvolia.android.incallui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the answer screen skins.
 */
public abstract class AnswerFragment
        extends BasePresenterFragment<AnswerPresenter, AnswerPresenter.AnswerUi>
        implements AnswerPresenter.AnswerUi {

    @Override
    public abstract AnswerPresenter createPresenter();

    public abstract AnswerPresenter.AnswerUi getUi();

    protected abstract int getLayoutResId();

    @Override
    final AnswerPresenter.AnswerUi getPresenterView() {
        return getUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /** A quick reply went out: the call is declined, so the answer screen goes. */
    public void onMessageSent() {
        showAnswerUi(false);
    }
}
