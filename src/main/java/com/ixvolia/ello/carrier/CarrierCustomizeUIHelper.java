package com.ixvolia.ello.carrier;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.ConversationUiProvider;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.util.WeakHashMap;

/**
 * This carrier's UI hooks: its screens show their optional texts with working links, and keep
 * two flags per activity (keyboard already hidden, input already checked).
 */
public final class CarrierCustomizeUIHelper extends ConversationUiProvider {
    private final WeakHashMap<Activity, Boolean> activityFlags = new WeakHashMap<Activity, Boolean>();
    private final WeakHashMap<Activity, Boolean> activityOptions = new WeakHashMap<Activity, Boolean>();

    private CarrierCustomizeUIHelper() {
    }

    public static ConversationUiProvider getInstance2() {
        return new CarrierCustomizeUIHelper();
    }

    @Override
    public int getMode() {
        return 0;
    }

    /** String resource of the message field's hint when it does not go over Wi-Fi. */
    @Override
    public int getVariant() {
        return R.string.text_message_hint;
    }

    /** The optional explanatory texts are shown. */
    @Override
    public boolean isFeatureAvailable() {
        return true;
    }

    /** The recovery status button is shown only by carriers that run the recovery service UI. */
    @Override
    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public boolean isActivityEnabled(Activity activity) {
        return Boolean.TRUE.equals(activityFlags.get(activity));
    }

    @Override
    public boolean isActivityActive(Activity activity) {
        return Boolean.TRUE.equals(activityOptions.get(activity));
    }

    @Override
    public void setActivityFlag(Activity activity, boolean enabled) {
        activityFlags.put(activity, enabled);
    }

    @Override
    public void setActivityOption(Activity activity, boolean enabled) {
        activityOptions.put(activity, enabled);
    }

    /** Shows a text with its web and phone links clickable. */
    @Override
    public void animateView(Context context, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void showView(Context context, View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideView(Context context, View view) {
        view.setVisibility(View.GONE);
    }

    /** The view (the activation notice, the terms text) shows only while the service is not activated. */
    @Override
    public void setViewVisibility(Context context, View view) {
        view.setVisibility(ServiceActivationUtil.isServiceActivationComplete() ? View.GONE : View.VISIBLE);
    }

    /** The message field reads as a plain text message when it does not go over Wi-Fi. */
    @Override
    public String getTextHint() {
        return NgnAppInfo.getContext().getString(R.string.text_message_hint);
    }

    /** Message, with the carrier name, shown when the SIM fails the activation check. */
    @Override
    public int getSimCheckFailureMessage() {
        return R.string.sim_check_failure_message;
    }

    @Override
    public void setTextPair(Context context, TextView text, TextView value, int index) {
        value.setVisibility(text.getVisibility());
    }
}
