package com.ixvolia.custom;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the touched handle; letting go over the target view triggers onTargetReached, anywhere
 * else slides the handle back. A tap without a drag is treated as reaching the target, so the
 * handle also works with a single touch (and for accessibility).
 */
public abstract class SlideTouchListener implements View.OnTouchListener {
    private final View targetView;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean sliding;

    public SlideTouchListener(Context context, View targetView) {
        this.targetView = targetView;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void onSlideStart() {
    }

    public void onSlideReset() {
    }

    public void onTargetReached() {
    }

    public void onAnswerTriggered() {
    }

    public void onDeclineTriggered() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                sliding = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!sliding && Math.hypot(dx, dy) > touchSlop) {
                    sliding = true;
                    onSlideStart();
                }
                if (sliding) {
                    view.setTranslationX(dx);
                    view.setTranslationY(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                if (!sliding || isOverTarget(event)) {
                    if (sliding) {
                        onSlideReset();
                    }
                    onTargetReached();
                } else {
                    onSlideReset();
                }
                sliding = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                if (sliding) {
                    onSlideReset();
                }
                sliding = false;
                return true;
            default:
                return false;
        }
    }

    private boolean isOverTarget(MotionEvent event) {
        Rect bounds = new Rect();
        targetView.getGlobalVisibleRect(bounds);
        return bounds.contains((int) event.getRawX(), (int) event.getRawY());
    }
}
