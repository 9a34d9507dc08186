package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** The first letters of a name on a coloured circle or square. */
public class LetterAvatarView extends View {
    public enum ShapeType {
        CIRCLE, SQUARE
    }

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShapeType shapeType = ShapeType.CIRCLE;
    private String letter = "";
    private int lettersNumber = 1;

    public LetterAvatarView(Context context) {
        this(context, null);
    }

    public LetterAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        setLetterSize(25);
    }

    public void setLettersNumber(int number) {
        lettersNumber = number;
        invalidate();
    }

    /** Letter size in sp. */
    public void setLetterSize(int size) {
        letterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setShapeType(ShapeType type) {
        shapeType = type;
        invalidate();
    }

    public void setShapeColor(int color) {
        shapePaint.setColor(color);
        invalidate();
    }

    public void setLetter(String text) {
        letter = text == null ? "" : text.trim();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (shapeType == ShapeType.CIRCLE) {
            canvas.drawCircle(cx, cy, Math.min(cx, cy), shapePaint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shapePaint);
        }
        String shown = letter.substring(0, Math.min(lettersNumber, letter.length())).toUpperCase();
        canvas.drawText(shown, cx, cy - (letterPaint.descent() + letterPaint.ascent()) / 2, letterPaint);
    }

    public Bitmap createBitmap(LetterAvatarView view) {
        return BitmapImageView.drawToBitmap(view, BitmapImageView.DEFAULT_SIZE);
    }
}
