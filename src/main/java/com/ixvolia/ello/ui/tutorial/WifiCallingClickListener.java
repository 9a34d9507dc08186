/*
 * Advances the tutorial when the Wi-Fi calling page's continue button is clicked, by calling
 * onNext on the fragment's listener if one is set.
 */
package com.ixvolia.ello.ui.tutorial;

import android.view.View;

final class WifiCallingClickListener implements View.OnClickListener {
    final WifiCallingFragment fragment;
    WifiCallingClickListener(WifiCallingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.listener != null) {
            fragment.listener.onNext();
        }
    }
}
