package com.ixvolia.custom.lollipopui;

import android.view.View;

import com.ixvolia.android.incallui.InCallActivity;

/**
 * Opens the conference manager from the conference row.
 */
final class ConferenceRowClickListener implements View.OnClickListener {
    final LP_CallCardFragment fragment;

    ConferenceRowClickListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() instanceof InCallActivity) {
            ((InCallActivity) fragment.getActivity()).showConferenceManager(true);
        }
    }
}
