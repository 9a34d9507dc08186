package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Avatar image drawn over a filled circle of one colour. */
public class ColorAvatarView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorAvatarView(Context context) {
        super(context);
    }

    public ColorAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        super.onDraw(canvas);
    }

    /** Draws the view into a square bitmap of the given size. */
    public Bitmap createBitmap(ColorAvatarView view, int size) {
        return BitmapImageView.drawToBitmap(view, size);
    }
}
