package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LetterAvatarView extends ImageView {
    public LetterAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
