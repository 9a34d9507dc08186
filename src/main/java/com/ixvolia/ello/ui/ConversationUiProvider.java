/*
 * Abstract provider of carrier-dependent conversation UI behavior, reached through a lazily
 * created process-wide instance. Callers use the abstract queries for mode, variant, feature state
 * and per-activity flags, plus hooks that animate, show or hide views. The concrete behavior comes
 * from the subclass instance the carrier helper returns.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.carrier.CarrierCustomizeUIHelper;

public abstract class ConversationUiProvider {
    /**
     * Set on the first getInstance call that gets a non-null result, and never reset afterwards.
     */
    private static ConversationUiProvider instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; if getInstance2
     * returns null, nothing is cached and the lookup repeats on the next call.
     */
    public static synchronized ConversationUiProvider getInstance() {
        return instance != null ? instance : (ConversationUiProvider.instance = CarrierCustomizeUIHelper.getInstance2());
    }

    public abstract int getMode();
    public abstract int getVariant();
    public abstract boolean isFeatureAvailable();
    public abstract boolean isFeatureEnabled();

    public abstract boolean isActivityEnabled(Activity activity);
    public abstract boolean isActivityActive(Activity activity);
    public abstract void setActivityFlag(Activity activity, boolean enabled);
    public abstract void setActivityOption(Activity activity, boolean enabled);

    public abstract void animateView(Context context, View view);
    public abstract void showView(Context context, View view);
    public abstract void hideView(Context context, View view);
    public abstract void setViewVisibility(Context context, View view);
    public abstract void setTextPair(Context context, TextView text, TextView value, int index);

    /** Hint of the message field when not sending over Wi-Fi. */
    public abstract String getTextHint();

    /** String resource of the SIM-check failure text, formatted with the carrier name. */
    public abstract int getSimCheckFailureMessage();
}
