package com.ixvolia.custom.lollipopui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Pins the primary card's bounds while the card animates and puts every animated view back when
 * it ends.
 */
final class ShrinkAnimatorListener extends AnimatorListenerAdapter {
    final LP_CallCardFragment fragment;
    private View.OnLayoutChangeListener restorer;

    ShrinkAnimatorListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        restorer = fragment.new LayoutBoundsRestorer();
        fragment.primaryCardView.addOnLayoutChangeListener(restorer);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (restorer != null) {
            LP_CallCardFragment.restoreViewsAfterAnimation(fragment, restorer);
            restorer = null;
        }
    }
}
