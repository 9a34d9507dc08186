package com.ixvolia.android.incallui.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that pulses out from the middle of the view. A state change waits for the running
 * pulse to collapse, then is applied.
 */
public class PulseView extends View {
    private static final long PULSE_MS = 1000L;

    /** The ring: scale 0 to 1 of the view's radius, alpha 0 to 1. */
    public static final class PulseDrawable {
        private float scale;
        private float alpha;

        public void setScale(float scale) {
            this.scale = scale;
        }

        public float getScale() {
            return scale;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public float getAlpha() {
            return alpha;
        }
    }

    static final class PulseState {
        final PulseDrawable drawable = new PulseDrawable();
    }

    final PulseState pulseState = new PulseState();
    /** A state waiting for the pulse to collapse; 0 is none. */
    int pendingState;
    private int state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AnimatorSet animator;

    public PulseView(Context context) {
        this(context, null);
    }

    public PulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xFF4CAF50);
    }

    /** Pulses while the state is non-zero. */
    public void setState(int newState) {
        if (animator != null && animator.isRunning()) {
            pendingState = newState;
            collapse();
            return;
        }
        applyState(newState);
        onStateApplied();
        updateViews();
    }

    public int getState() {
        return state;
    }

    void applyState(int newState) {
        state = newState;
        pendingState = 0;
    }

    void onStateApplied() {
        if (state != 0) {
            startPulse();
        }
    }

    void updateViews() {
        invalidate();
    }

    void onAnimationFinished() {
        animator = null;
    }

    private void startPulse() {
        ObjectAnimator scale = ObjectAnimator.ofFloat(pulseState.drawable, "scale", 0f, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(pulseState.drawable, "alpha", 1f, 0f);
        scale.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        scale.addUpdateListener(new ViewInvalidateListener(this));
        animator = new AnimatorSet();
        animator.playTogether(scale, alpha);
        animator.setDuration(PULSE_MS);
        animator.addListener(new ResetEndListener(this));
        animator.start();
    }

    private void collapse() {
        AnimatorSet running = animator;
        ObjectAnimator shrink = ObjectAnimator.ofFloat(pulseState.drawable, "scale",
                pulseState.drawable.getScale(), 0f);
        shrink.addUpdateListener(new ViewInvalidateListener(this));
        shrink.addListener(new CollapseEndListener(this));
        running.cancel();
        animator = new AnimatorSet();
        animator.play(shrink);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f * pulseState.drawable.getScale();
        paint.setAlpha((int) (255 * pulseState.drawable.getAlpha()));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
