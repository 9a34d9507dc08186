package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorAvatarView extends ImageView {
    public ColorAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
