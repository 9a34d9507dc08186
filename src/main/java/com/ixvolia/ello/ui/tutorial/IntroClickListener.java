/*
 * Forwards a click on the intro's next button to the tutorial listener, and does nothing while the
 * fragment is detached.
 */
package com.ixvolia.ello.ui.tutorial;

import android.view.View;

final class IntroClickListener
        implements View.OnClickListener {

    final IntroFragment fragment;

    IntroClickListener(IntroFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.listener != null) fragment.listener.onNext();
    }
}
