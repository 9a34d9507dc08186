package com.ixvolia.custom.lollipopui;

import android.view.ViewTreeObserver;

/**
 * Once the held-call row has been laid out after showing or hiding, places the end-call button
 * for its new height.
 */
final class SecondaryInfoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LP_CallCardFragment fragment;

    SecondaryInfoLayoutListener(LP_CallCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        fragment.primaryInfoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        fragment.updateBottomOffsets();
    }
}
