package com.ixvolia.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A panel that opens over the answer screen to show the quick replies. Its first child is the
 * handle, always shown; the rest is the content, shown while open.
 */
public class SlidingDrawer extends LinearLayout {
    private boolean open;

    public SlidingDrawer(Context context) {
        super(context);
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Closes the drawer down to its handle, ready to be pulled open. */
    public void c() {
        close();
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        this.open = open;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOpen(!open);
                }
            });
        }
        setOpen(false);
    }
}
