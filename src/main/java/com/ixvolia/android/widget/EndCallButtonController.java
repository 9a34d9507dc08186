package com.ixvolia.android.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * Shows, hides, places and sizes the end-call button's container at the bottom of the card.
 */
public final class EndCallButtonController {
    private static final int ANIMATION_MS = 200;
    private final View container;
    private final ImageButton button;

    public EndCallButtonController(Activity activity, View container, ImageButton button) {
        this.container = container;
        this.button = button;
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
        container.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_MS);
    }

    public void hide() {
        container.animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        container.setVisibility(View.GONE);
                    }
                });
    }

    /** Moves the container up from the bottom by offset px (landscape 1 or portrait 0). */
    public void align(int orientation, int offset) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = Math.max(offset, 0);
            container.setLayoutParams(params);
        }
    }

    /** Sets the button's size in px. */
    public void resize(int size) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params != null && size > 0) {
            params.width = size;
            params.height = size;
            button.setLayoutParams(params);
        }
    }
}
