package com.ixvolia.android.incallui.animation;

import android.view.View;

/**
 * Fades views in.
 */
public final class ViewAnimations {
    private static final int FADE_MS = 250;

    private ViewAnimations() {}

    public static void show(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_MS);
    }
}
