package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Text field that shows its recipients as bubbles.
 */
public class BubbleEditText extends MultiAutoCompleteTextView {
    public BubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
