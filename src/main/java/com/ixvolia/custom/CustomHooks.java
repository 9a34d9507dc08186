package com.ixvolia.custom;

import android.os.UserManager;

import com.ixvolia.android.incallui.R;
import com.ixvolia.android.incallui.InCallLogger;

/**
 * The resources and hooks this app gives the in-call screens.
 */
public final class CustomHooks {
    private static final CustomHooks instance = new CustomHooks();

    private CustomHooks() {}

    public static CustomHooks getInstance() {
        return instance;
    }

    /** The screens run for the current user only, so no user manager is consulted. */
    public static UserManager getUserManager() {
        return null;
    }

    public static int getDefaultAvatarResId() {
        return R.drawable.picture_unknown;
    }

    /** The quick replies offered when declining a call with a message. */
    public static int getCannedResponsesArrayId() {
        return R.array.canned_responses;
    }

    /** A restricted caller's row went into the call log; this app keeps no copy of it. */
    public static void onRestrictedCallLogUpdate() {
        InCallLogger.getInstance().debug("InCallUI:CustomHooks", "restricted call logged");
    }
}
