/*
 * Draws a View inline in text as a replacement span. The view is measured to at most the given
 * width with unbounded height, and its width becomes the span's advance. getSize stretches the
 * line's font metrics so the view fits, and draw centers the view vertically in the line.
 */
package com.ixvolia.ello.ui.bubble;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

public class ViewSpan extends ReplacementSpan {
    protected View view;
    private int maxWidth;

    public ViewSpan(View view, int width) {
        this.maxWidth = width;
        this.view = view;
        this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Lays the view out at the origin, so getRight and getBottom equal its measured size; this
     * reruns before every size query and draw.
     */
    private void measureAndLayout() {
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        measureAndLayout();
        canvas.save();
        // Centers the view in [top, bottom]. For example, top 0, bottom 60 and height 50 give
        // transY 5 and an origin of 5, so the view spans 5 to 55.
        int transY = (bottom - top - view.getBottom()) / 2;
        canvas.translate(x, bottom - view.getBottom() - transY);
        view.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        this.measureAndLayout();
        if (fm != null) {
            // Extra height the text lacks, split with the larger half below: 21 extra adds 10
            // above the ascent and 11 below the descent.
            int golden = view.getMeasuredHeight() - (fm.descent - fm.ascent);
            if (golden > 0) {
                int d1 = golden / 2;
                int d2 = golden - d1;        // counteract rounding
                fm.descent = fm.descent + d2;
                fm.ascent = fm.ascent - d1;
                fm.bottom = fm.bottom + d2;
                fm.top = fm.top - d1;
            }
        }
        return view.getRight();
    }

}
