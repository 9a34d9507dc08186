package com.ixvolia.custom.lollipopui;

import android.view.View;

/**
 * Hides or shows the call card's details.
 */
final class DetailsToggleClickListener implements View.OnClickListener {
    final LP_CallCardFragment fragment;

    DetailsToggleClickListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setCardHidden(!fragment.isCardHidden);
    }
}
