package com.ixvolia.custom.lollipopui;

import android.animation.AnimatorSet;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Starts the circular reveal of the call screen once it has been laid out.
 */
final class RevealLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LP_CallCardFragment fragment;
    final ViewGroup viewGroup;
    final Point touchPoint;

    RevealLayoutListener(LP_CallCardFragment fragment, ViewGroup viewGroup, Point touchPoint) {
        this.fragment = fragment;
        this.viewGroup = viewGroup;
        this.touchPoint = touchPoint;
    }

    @Override
    public void onGlobalLayout() {
        fragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        AnimatorSet set = new AnimatorSet();
        set.play(LP_CallCardFragment.getRevealAnimator(fragment, touchPoint));
        set.addListener(new ShrinkAnimatorListener(fragment));
        fragment.activeAnimatorSet = set;
        set.start();
    }
}
