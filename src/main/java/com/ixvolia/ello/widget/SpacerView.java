/*
 * A blank view whose measured height is capped by a spacing dimension read from its SpacerView XML
 * attributes. The constructors read the attribute once. onMeasure then rewrites the height spec so
 * that both the parent's limit and the cap apply before View's own measuring runs. A spacing of 0
 * leaves the height spec unchanged.
 */
package com.ixvolia.ello.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixvolia.ello.R;

/**
 * Inserts a configurable amount of space.
 *
 * To use, set the height to specify how much space should be inserted, then set the spacing attribute to specify the maximum allowed height.
 */
public class SpacerView extends View {

    /** Specifies the maximum allowed spacing. **/
    private int spacing = 0;

    public SpacerView(Context context) {
        this(context, null);
    }

    public SpacerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpacerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpacerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Views created from code with no attribute set keep spacing at 0, so they are never
        // capped.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpacerView);

            // Index 0 is the styleable's first attribute; when it is missing the value is 0, which
            // turns capping off.
            spacing = typedArray.getDimensionPixelSize(0, 0);

            // The TypedArray is a pooled object, so it is recycled as soon as the value is read.
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the height at the configured spacing.

        if (spacing != 0) {

            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                {
                    // For example, a parent limit of 300px and a spacing of 120px give AT_MOST
                    // 120px.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(parentHeight, spacing), MeasureSpec.AT_MOST);
                } break;

                case MeasureSpec.UNSPECIFIED:
                {
                    // With no parent limit, the spacing itself becomes the upper bound.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(spacing, MeasureSpec.AT_MOST);
                } break;

                case MeasureSpec.EXACTLY:
                {
                    // The spec stays exact but shrinks to the spacing when the parent asked for
                    // more; a 50px parent with 120px spacing keeps 50px.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(parentHeight, spacing), MeasureSpec.EXACTLY);
                } break;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
