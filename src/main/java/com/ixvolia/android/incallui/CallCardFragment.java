package com.ixvolia.android.incallui;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Base of the call card skins. It hands the presenter's updates to the skin's hooks: the
 * Lollipop skin overrides the CallCardUi methods themselves, the other skin fills in
 * onCallStateChanged and setPrimaryInfo, which by default show the state label and name in the
 * card's callStateLabel and name views.
 */
public abstract class CallCardFragment
        extends BasePresenterFragment<CallCardPresenter, CallCardPresenter.CallCardUi>
        implements CallCardPresenter.CallCardUi, View.OnClickListener {
    /** Time of the last accepted prompt click, so a double tap counts once. */
    public long lastClickTime;
    protected TextView secondaryLabel;

    @Override
    public CallCardPresenter createPresenter() {
        return new CallCardPresenter();
    }

    @Override
    final CallCardPresenter.CallCardUi getPresenterView() {
        return getCallCardListener();
    }

    public CallCardPresenter.CallCardUi getCallCardListener() {
        return this;
    }

    protected int getLayoutId() {
        return getLayoutResource();
    }

    protected int getLayoutResource() {
        return R.layout.lp_call_card;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        secondaryLabel = (TextView) view.findViewById(R.id.secondaryCallLabel);
    }

    /** The text for a callout tag, as the app names it, else the string resId. */
    protected final String getLabelText(int tagId, int resId) {
        return InCallLogger.getInstance().getTagString(resId, getActivity());
    }

    /** Shows or hides the video-upgrade prompt. */
    public void setPromptVisible(boolean visible) {
        setIncomingVideoEnabled(visible);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setPrimaryCall(String number, String displayNumber, boolean numberLabelIsRtl,
            String label, Drawable photo, boolean isConference, boolean isGeneric,
            boolean isSipCall) {
        setPrimaryInfo(number, displayNumber, number != null && number.equals(displayNumber),
                label, photo, false, isConference, false);
    }

    public void setPrimaryInfo(String callId, String name, boolean nameIsNumber, String type,
            Drawable image, boolean isVideoCall, boolean isConferenceCall,
            boolean fdnSupportedAndActive) {
        View view = getView();
        TextView nameView = view == null ? null : (TextView) view.findViewById(R.id.name);
        if (nameView != null) {
            nameView.setText(name);
        }
        setPrimaryImage(image != null ? image : getDefaultAvatar(false));
    }

    public void setPrimaryImage(Drawable drawable) {
        View view = getView();
        ImageView photo = view == null ? null : (ImageView) view.findViewById(R.id.photo);
        if (photo != null && drawable != null) {
            setPhotoImage(photo, drawable);
        }
    }

    @Override
    public void updateCallState(int state, int videoState, int sessionModificationState,
            Call.DisconnectCause disconnectCause, boolean isConference, String gatewayDisplayName,
            Drawable callStateIcon, String upgradeToVideoLabel, int callId) {
        onCallStateChanged(state, sessionModificationState, videoState,
                new Call.AudioState(AudioModeProvider.getInstance().getAudioMode()), false,
                gatewayDisplayName, callStateIcon, upgradeToVideoLabel, callId);
    }

    public void onCallStateChanged(int savedCallState, int substate, int callMode,
            Call.AudioState audioState, boolean canSwap, String emergencyString,
            Drawable gatewayLabelIcon, String callStateLabel, int callId) {
        View view = getView();
        TextView label = view == null ? null : (TextView) view.findViewById(R.id.callStateLabel);
        if (label != null) {
            label.setText(callStateLabel);
        }
    }

    public void setSecondaryLabel(boolean show, String label) {
        if (secondaryLabel != null) {
            secondaryLabel.setText(label);
            secondaryLabel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSecondaryCallInfo(boolean show, String name, boolean nameIsRtl, Drawable photo,
            boolean isConference, boolean isGeneric) {
        setSecondaryLabel(show, name);
    }

    protected void setPhotoImage(ImageView view, Drawable image) {
        view.setImageDrawable(image);
    }

    protected int getDefaultImageResId() {
        return getUnknownPhotoResource();
    }

    protected Drawable getDefaultAvatar(boolean isEmergency) {
        return getResources().getDrawable(getDefaultImageResId());
    }

    protected int getUnknownPhotoResource() {
        return R.drawable.picture_unknown;
    }

    protected Drawable getConferencePhoto(boolean canManageConference) {
        return getResources().getDrawable(R.drawable.conference_manageable);
    }

    @Override
    public void setEndCallButtonEnabled(boolean enabled, boolean animate) {
    }

    @Override
    public void setIncomingVideoEnabled(boolean enabled) {
    }

    @Override
    public void setMergeRowVisible(boolean visible) {
    }

    @Override
    public void updateHandoverStatus(int hoStatus) {
    }

    public void revealFromPoint(Point touchPoint) {
    }

    public void setBackgroundPhoto(Drawable photo) {
    }

    public void dispatchAccessibilityText(AccessibilityEvent event) {
    }

    public void setSubtitle(String subtitle) {
    }

    public void setNumberText(String text, boolean isRtl) {
    }

    public void setCardVisible(boolean isVisible) {
    }

    public void setStatusText(boolean isVisible, String text) {
    }

    public void setProviderLabel(String callProviderLabel) {
    }

    public void setFormattedNumber(boolean allowCallerInfoLookup) {
    }

    public void showBackgroundPhoto() {
    }

    public void setCardHidden(boolean hideCallCard) {
    }
}
