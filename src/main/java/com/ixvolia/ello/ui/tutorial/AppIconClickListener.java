/*
 * Advances the tutorial when the app-icon page's continue button is clicked, by calling onNext on
 * the fragment's listener if one is attached.
 */
package com.ixvolia.ello.ui.tutorial;

import android.view.View;

final class AppIconClickListener implements View.OnClickListener {
    final AppIconFragment fragment;
    AppIconClickListener(AppIconFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.listener != null) {
            fragment.listener.onNext();
        }
    }
}
