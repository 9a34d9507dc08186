package com.ixvolia.support.compat.util.version;

import android.os.Build;

/**
 * Platform feature checks: the Lollipop (material) UI, view background tints and the newer
 * in-call UI are used only from Android 5.0 on.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isFlagEnabled() {
        return isEnabled();
    }

    public static boolean isMaterialEnabled() {
        return isEnabled();
    }

    public static boolean useLollipopUi() {
        return isEnabled();
    }
}
