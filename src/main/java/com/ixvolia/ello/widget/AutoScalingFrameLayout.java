package com.ixvolia.ello.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout which can scale down its children automatically.
 *
 * The layout scales its drawing down so that the largest child fits the measured width and height, and
 * centers the scaled content horizontally within any leftover space. The height measure is reduced to the
 * scaled height of the children. The scale is never greater than 1.
 *
 * No support for scrolling or user interactions is considered.
 */
public class AutoScalingFrameLayout extends FrameLayout {

    /**
     * Uniform factor for both axes in onDraw. It is recomputed on every measure and never exceeds
     * 1 there.
     */
    private float scale = 1.0f;

    /** True if the measure step is up to date **/
    private boolean measureValid = false;

    /** The maximum height of any child view. Calculated during the measure step**/
    private int maxChildHeight = 0;

    /** The maximum width of any child view. Calculated during the measure step**/
    private int maxChildWidth = 0;

    /**
     * Width of the widest child after scaling, used to center the drawing horizontally.
     */
    private int scaledWidth;

    public AutoScalingFrameLayout(Context context) {
        this(context, null);
    }

    public AutoScalingFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScalingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A ViewGroup skips onDraw by default. Without this call, the translate and scale below
        // would never run.
        setWillNotDraw(false);
    }

    /**
     * Every add and remove invalidates the cached child maxima. A child that changes size without
     * being added or removed keeps the old cached size.
     */
    @Override
    public void addView(View child) {
        measureValid = false;
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        measureValid = false;
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        measureValid = false;
        super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        measureValid = false;
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        measureValid = false;
        super.addView(child, params);
    }

    /**
     * Returns the current scale factor.
     */
    public float getScale() {
        return scale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Example: measured width 400, children 500 wide, scale 0.5. scaledWidth is 250, so the
        // shift is 200 - 125 = 75. At scale 0.8, scaledWidth is 400 and there is no shift.
        if (scaledWidth < getMeasuredWidth()) {
            float widthDelta = getMeasuredWidth()/2.0f - scaledWidth/2.0f;
            canvas.translate(widthDelta, 0);
        }
        // Translate comes before scale so the centering offset is in unscaled layout pixels.
        canvas.scale(scale, scale);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Natural child sizes are reused across measure passes until a child is added or removed,
        // even when the incoming specs change.
        if (!measureValid) {
            // Determine the max width and height of all the children

            int childCount = getChildCount();
            maxChildHeight = 0;
            maxChildWidth = 0;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);

                // Children are measured with unspecified specs to get their natural size.
                if (child.getVisibility() != GONE) {
                    // A spec value of 0 decodes as UNSPECIFIED with size 0, so the parent's size
                    // does not limit the child.
                    measureChildWithMargins(child, 0, 0, 0, 0);

                    // Adjust the max dimensions.
                    maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
                    maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
                }
            }

            measureValid = true;
        }

        // Calculate the scale we're going to use. Allow the width and height to calculate their own scale and choose the smaller one.

        float scaleWidth = Float.MAX_VALUE;
        // With no measured width, the width scale stays at MAX_VALUE and the height alone decides.
        // If both are zero, the cap below yields 1.
        if (maxChildWidth != 0) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                {
                    // Example: 360 available over a child 480 wide gives 0.75.
                    scaleWidth = parentWidth / (float)maxChildWidth;
                } break;

                case MeasureSpec.UNSPECIFIED:
                {
                    // An unbounded width never forces scaling down.
                    scaleWidth = 1.0f;
                } break;
            }
        }

        float scaleHeight = Float.MAX_VALUE;
        if (maxChildHeight != 0) {
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                {
                    // AT_MOST and EXACTLY both fit the content to the available height.
                    scaleHeight = parentHeight / (float)maxChildHeight;
                } break;

                case MeasureSpec.UNSPECIFIED:
                {
                    scaleHeight = 1.0f;
                } break;

                case MeasureSpec.EXACTLY:
                {
                    scaleHeight = parentHeight / (float)maxChildHeight;
                } break;
            }
        }

        // The smaller axis wins so the content fits both ways. Example: 0.75 wide and 0.9 tall
        // gives 0.75.
        scale = Math.min(scaleWidth, scaleHeight);

        // Never scale up.
        scale = Math.min(scale, 1.0f);

        // Example: children 500 wide at scale 0.75 give 375, rounded to the nearest pixel.
        scaledWidth = Math.round(maxChildWidth * scale);

        // Adjust the height measure to match what the scaled children will need.

        int height = Math.round(maxChildHeight * scale);
        // Zero when no child has height. The height spec then passes through unchanged.
        if (height != 0) {

            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                {
                    // The reported height shrinks to the scaled content. Example: maxChildHeight
                    // 800 at scale 0.75 with 1000 available gives AT_MOST 600.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(parentHeight, height), MeasureSpec.AT_MOST);
                } break;

                case MeasureSpec.UNSPECIFIED:
                {
                    // An unbounded height is capped at the scaled content height.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                } break;

                case MeasureSpec.EXACTLY:
                {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(parentHeight, height), MeasureSpec.EXACTLY);
                } break;
            }
        }

        // Only the height spec is adjusted. The width spec is passed to FrameLayout as received.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Same cache reset as in addView.
     */
    @Override
    public void removeAllViews() {
        measureValid = false;
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        measureValid = false;
        super.removeAllViewsInLayout();
    }

    @Override
    public void removeView(View view) {
        measureValid = false;
        super.removeView(view);
    }

    @Override
    public void removeViewAt(int index) {
        measureValid = false;
        super.removeViewAt(index);
    }

    @Override
    public void removeViewInLayout(View view) {
        measureValid = false;
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViews(int start, int count) {
        measureValid = false;
        super.removeViews(start, count);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        measureValid = false;
        super.removeViewsInLayout(start, count);
    }

    /**
     * A scale set here lasts only until the next measure, which recomputes it. scaledWidth keeps
     * the last measured value, so centering is not updated.
     */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }
}
