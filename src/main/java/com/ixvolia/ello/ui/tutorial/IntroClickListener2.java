/*
 * Continues from the second intro page: it advances now if isDefaultSmsApp is true, otherwise
 * calls requestDefaultSms first.
 */
package com.ixvolia.ello.ui.tutorial;

import android.view.View;

final class IntroClickListener2 implements View.OnClickListener {
    final IntroFragment2 fragment;

    IntroClickListener2(IntroFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (TutorialActivity.isDefaultSmsApp(fragment.getActivity())) {
            if (fragment.listener != null) {
                fragment.listener.onNext();
            }
        } else {
            TutorialActivity.requestDefaultSms(fragment.getActivity());
            // IntroFragment2.onResume reads this flag and advances once the user comes back.
            fragment.pendingNext = true;
        }
    }
}
