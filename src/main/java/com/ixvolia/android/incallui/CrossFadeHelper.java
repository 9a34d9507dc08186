package com.ixvolia.android.incallui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Cross-fades an image view from one drawable to another.
 */
public final class CrossFadeHelper {
    private static final int DURATION_MS = 300;

    private CrossFadeHelper() {}

    public static void crossFade(ImageView view, Drawable from, Drawable to) {
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {from, to});
        transition.setCrossFadeEnabled(true);
        view.setImageDrawable(transition);
        transition.startTransition(DURATION_MS);
    }
}
