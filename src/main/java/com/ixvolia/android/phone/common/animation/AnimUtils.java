package com.ixvolia.android.phone.common.animation;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared fades and the standard motion curve of the call screens.
 */
public final class AnimUtils {
    public static final Interpolator DEFAULT_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    private static final int FADE_DURATION_MS = 300;

    private AnimUtils() {}

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_DURATION_MS).withLayer();
    }

    public static void fadeOut(final View view) {
        view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withLayer()
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
    }
}
