/*
 * Gives a view an elevated outline: applyOutline sets the shared basic outline provider and lifts
 * the view by a Z translation, in pixels, read from a dimension resource.
 */
package com.ixvolia.android.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.ixvolia.android.incallui.R;

/**
 * Helper methods for operating on an outlined view.
 */
public final class OutlineHelper {

    private static final ViewOutlineProvider outlineProvider = new BasicOutlineProvider();

    private static final ViewOutlineProvider shadowProvider = new ShadowOutlineProvider();
    
    public static void applyOutline(View view, Resources r) {
        view.setOutlineProvider(outlineProvider);
        view.setTranslationZ(
                r.getDimensionPixelSize(R.dimen.outline_translation_z));
    }
}
