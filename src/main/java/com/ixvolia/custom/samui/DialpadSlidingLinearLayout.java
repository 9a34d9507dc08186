package com.ixvolia.custom.samui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The dialpad's root layout; slides with its fraction of the parent's height.
 */
public class DialpadSlidingLinearLayout extends LinearLayout {

    public DialpadSlidingLinearLayout(Context context) {
        super(context);
    }

    public DialpadSlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadSlidingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
