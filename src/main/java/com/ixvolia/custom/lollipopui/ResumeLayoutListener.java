package com.ixvolia.custom.lollipopui;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * After the first layout following a resume, places the end-call button for the new layout.
 */
final class ResumeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LP_CallCardFragment fragment;
    final ViewTreeObserver observer;
    final ViewGroup viewGroup;

    ResumeLayoutListener(LP_CallCardFragment fragment, ViewTreeObserver observer, ViewGroup viewGroup) {
        this.fragment = fragment;
        this.observer = observer;
        this.viewGroup = viewGroup;
    }

    @Override
    public void onGlobalLayout() {
        ViewTreeObserver current = observer.isAlive() ? observer : viewGroup.getViewTreeObserver();
        current.removeOnGlobalLayoutListener(this);
        fragment.updateBottomOffsets();
    }
}
