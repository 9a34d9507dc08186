/*
 * Span that shows how many items are not displayed as a '+N' text view, with the given colour,
 * pixel text size and span width.
 */
package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.widget.TextView;

public class OverflowCountView extends ViewSpan
{

    public String label = "";

    public OverflowCountView(int count, Context context, int textColor, int textSize, int spanWidth)
    {
        super(new TextView(context), spanWidth);
        TextView textView = (TextView)view;
        textView.setTextColor(textColor);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSize is taken in pixels.
        textView.setTextSize(0, textSize);
        setCount(count);
    }

    public final void setCount(int count)
    {
        StringBuilder builder = (new StringBuilder()).append("+");
        // For a count of 5 the label becomes "+5"; label always holds the same string the view
        // shows.
        label = builder.append(count).toString();
        ((TextView)view).setText(label);
    }
}
