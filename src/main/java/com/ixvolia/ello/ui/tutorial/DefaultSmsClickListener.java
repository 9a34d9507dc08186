/*
 * Advances the tutorial if this app is already the default SMS app. Otherwise it opens the system
 * prompt to become default and sets the fragment's flag so its onResume rechecks the choice.
 */
package com.ixvolia.ello.ui.tutorial;

import android.view.View;

final class DefaultSmsClickListener
        implements View.OnClickListener {

    final DefaultSmsFragment fragment;

    DefaultSmsClickListener(DefaultSmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (TutorialActivity.isDefaultSmsApp(fragment.getActivity())) {
            if (fragment.listener != null) {
                fragment.listener.onNext();
            }
        } else {
            TutorialActivity.requestDefaultSms(fragment.getActivity());
            fragment.awaitingDefaultSms = true;
        }
    }
}
