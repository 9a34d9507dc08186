/*
 * Text view that passes its text through StringEvaluator, so #name references to string resources
 * are expanded and CDATA-marked strings are rendered as HTML. The constructors evaluate text
 * inflated from XML, the setText override evaluates later text, and setTextAndEvaluate takes a
 * resource id or text and stores the result as spannable.
 */
package com.ixvolia.ello.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that evaluates #stringResourceNames
 * within string resources and renders
 * CDATA-marked strings as HTML.
 */

public class StringResourceEvaluatingTextView extends TextView {

    public StringResourceEvaluatingTextView(Context context) {
        this(context, null);
    }

    public StringResourceEvaluatingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringResourceEvaluatingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        evaluateText();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StringResourceEvaluatingTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        evaluateText();
    }

    private void evaluateText() {
        // Process the current text.
        if (!TextUtils.isEmpty(getText())) {
            CharSequence text = getText();
            setText(StringEvaluator.evaluate(getContext(), text));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Resolve #references before setting the text
        super.setText(text == null ? null : StringEvaluator.evaluate(getContext(), text), type);
    }

    public void setTextAndEvaluate(@StringRes int id) {
        // This calls super directly because the resource is already expanded; going through the
        // override would scan it a second time.
        super.setText(StringEvaluator.resolveResource(getContext(), id), BufferType.SPANNABLE);
    }

    public void setTextAndEvaluate(CharSequence text) {
        // Super is used for the same reason: the text is evaluated here once and stored as
        // spannable.
        super.setText(StringEvaluator.evaluate(getContext(), text), BufferType.SPANNABLE);
    }
}
