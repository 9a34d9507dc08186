/*
 * Call card screen that supplies its own layout, default images and label format, and reacts to
 * call state changes with background colours, a connecting animation, a spinner and a
 * respond-message action. onViewCreated must run first, since it looks up the views every other
 * method uses. On each state change the base class updates first; then the background is set by
 * state, the animations are started or stopped, and the action container is shown, hidden or left
 * alone. In the connecting states 3, 4 and 5 the spinner runs only while the call's contact has no
 * picture photo, and setPrimaryImage stops it once the call recorded by setPrimaryInfo has one.
 */
package com.ixvolia.custom.samui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.android.incallui.CallAudioManager;
import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.incallui.animation.ViewAnimations;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.CustomHooks;

public class SS_CallCardFragment extends CallCardFragment {

    /**
     * Label of the respond-message action; it is package-visible so the show and hide click
     * listeners can swap its text and icon.
     */
    TextView actionText;
    private ImageView primaryImage;
    private ImageView connectingImage;
    private ImageView spinnerImage;
    private LinearLayout actionContainer;
    /**
     * Spinner animation now running, or null when there is none; stopAnimation uses null to tell
     * whether there is anything to stop.
     */
    AnimationDrawable activeAnimation;
    private RelativeLayout rootLayout;
    /**
     * Id of the call picked in setPrimaryInfo when no image was given; it stays -1 until then, and
     * setPrimaryImage skips its photo check while it is -1.
     */
    private int pendingCallId = -1;


    /**
     * Shows the connecting image and starts its drawable, which must be an AnimationDrawable or
     * the cast fails.
     */
    private void showConnectingAnimation() {

      connectingImage.setVisibility(View.VISIBLE);
      ((AnimationDrawable) connectingImage.getDrawable()).start();
    }


    /**
     * Stops and hides the spinner; when no spinner is active it does nothing, so a second call has
     * no effect.
     */
    private void stopAnimation() {
      if (activeAnimation != null) {
        activeAnimation.stop();
        activeAnimation = null;
        spinnerImage.setVisibility(View.GONE);
      }
    }


    /**
     * Incoming calls reuse the drawable already in the spinner view, while other calls load a
     * fresh spinner_animation drawable and place it in the view before it starts.
     */
    private void startAnimation(boolean isIncoming) {
      spinnerImage.setVisibility(View.VISIBLE);
      if (isIncoming) {
        activeAnimation = (AnimationDrawable) spinnerImage.getDrawable();
      } else {
        activeAnimation = (AnimationDrawable) getResources()
            .getDrawable(R.drawable.spinner_animation);
        spinnerImage.setImageDrawable(activeAnimation);
      }

      activeAnimation.start();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.ss_call_card_fragment;
    }

    @Override
    protected final int getDefaultImageResId() {
        return R.drawable.default_contact_photo;
    }

    /**
     * The isEmergency flag is ignored; the avatar always comes from the resource id CustomHooks
     * returns.
     */
    @Override
    protected final Drawable getDefaultAvatar(boolean isEmergency) {
        return getView().getResources().getDrawable(
                CustomHooks.getDefaultAvatarResId());
    }

    @Override
    public final void setSecondaryLabel(boolean show, String label) {

        if (show) {

            // The label is animated in only when it is not already visible, so repeated calls do
            // not replay the animation.
            if (secondaryLabel.getVisibility() != View.VISIBLE) {
                ViewAnimations.show(secondaryLabel);
            }
            String callStateLabel;
            // Unless Call.labelMode is 1, the label gets a prefix: the text getLabelText returns
            // for 106 and the prefix resource, followed by a space.
            if (Call.labelMode != 1) {
                callStateLabel = getLabelText(106, R.string.secondary_label_prefix)
                        + " " + label;
            } else {
                callStateLabel = label;
            }
            secondaryLabel.setText(callStateLabel);
        } else {
            secondaryLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the base update first, then three passes keyed on the saved state: background colour,
     * animation start or stop, and the respond-message action.
     */
    @Override
    public final void onCallStateChanged(int savedCallState, int substate,
            int callMode, Call.AudioState audioState, boolean canSwap,
            String emergencyString, Drawable gatewayLabelIcon,
            String callStateLabel, int callId) {

        super.onCallStateChanged(savedCallState, substate, callMode,
                audioState, canSwap, emergencyString, gatewayLabelIcon,
                callStateLabel, callId);
        // The first pass picks only the background colour; state 2 and any unlisted state share
        // the default colour.
        switch (savedCallState) {
        case 2: {
            rootLayout.setBackgroundColor(getResources().getColor(
                    R.color.call_card_background
                            ));
            break;
        }
        case 3:
        // States 3 and 4 use the connecting colour and start the incoming-style spinner only when
        // a contact entry exists and has no picture photo; with no entry at all, no spinner
        // starts.
        case 4: {
            rootLayout.setBackgroundColor(getResources().getColor(
                    R.color.call_card_background_connecting
                            ));
            showConnectingAnimation();
            com.ixvolia.android.incallui.CallAudioManager.ContactEntry entry = CallAudioManager
                    .getInstance(getActivity()).getContactEntry(
                            String.valueOf(callId));
            if (entry != null
                    && (entry.photo == null || !entry.photoIsPicture)) {
                startAnimation(true);
            }
            break;
        }
        // State 5 differs from 3 and 4 only in its colour and in starting the spinner with a
        // freshly loaded drawable.
        case 5: {
            rootLayout.setBackgroundColor(getResources().getColor(
                    R.color.call_card_background_alerting
                            ));
            showConnectingAnimation();
            com.ixvolia.android.incallui.CallAudioManager.ContactEntry entry = CallAudioManager
                    .getInstance(getActivity()).getContactEntry(
                            String.valueOf(callId));
            if (entry != null
                    && (entry.photo == null || !entry.photoIsPicture)) {
                startAnimation(false);
            }
            break;
        }
        case 8:
        case 9: {
            rootLayout.setBackgroundColor(getResources().getColor(
                    R.color.call_card_background_ended
                            ));
            break;
        }
        case 7:
            rootLayout.setBackgroundColor(getResources().getColor(
                    R.color.call_card_background_pending
                            ));
            break;
        default: {
            rootLayout.setBackgroundColor(getResources().getColor(
                    R.color.call_card_background
                            ));
            break;
        }
        }
        InCallLogger.getInstance().info("SS_CallCardFragment",
                "State : " + savedCallState);

        // In the second pass, the connecting states 3, 4 and 5 keep their animations; every other
        // state stops both animations and may reset the primary image.
        switch (savedCallState) {
        case 5:
        case 3:
        case 4: {
            break;
        }
        default: {
            com.ixvolia.android.incallui.CallAudioManager.ContactEntry entry = CallAudioManager
                    .getInstance(getActivity()).getContactEntry(
                            String.valueOf(callId));
            // Unlike the first pass, a missing entry also counts here, so a call without a contact
            // picture falls back to a default image: video calls get the avatar and other calls
            // the default contact photo.
            if (entry == null
                    || (entry.photo == null || !entry.photoIsPicture)) {
                InCallLogger
                        .getInstance()
                        .info("SS_CallCardFragment",
                                "contactEntry == null || (contactEntry.photo == null || !contactEntry.photoIsPicture)");
                final Call call = CallList.getInstance().getCallById(callId);
                if (call != null && call.isVideoCall()) {
                    primaryImage.setImageDrawable(getDefaultAvatar(false));
                } else {
                    primaryImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.default_contact_photo));
                }

            }

            stopAnimation();
            connectingImage.setVisibility(View.GONE);
            ((AnimationDrawable) connectingImage.getDrawable()).stop();
            break;
        }
        }
        final Call call = CallList.getInstance().getCallById(callId);

        // The respond-message action is only managed for calls without property flag 1048576
        if (!(call != null && call.hasCapability(1048576))) {
            // With a single call, state 2 offers to show the respond message and state 7 offers to
            // hide it; each click listener captures the state and call id at this moment.
            if (savedCallState == 2
                    && CallList.getInstance().getCallCount() == 1) {
                actionContainer.setVisibility(View.VISIBLE);
                actionText.setText(R.string.show_respond_message);
                actionText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_show_respond_message, 0, 0, 0);
                actionContainer.setOnClickListener(new ShowRespondMessageClickListener(this, savedCallState, callId));
            } else if (savedCallState == 7
                    && CallList.getInstance().getCallCount() == 1) {

                actionContainer.setVisibility(View.VISIBLE);
                actionText.setText(R.string.hide_respond_message);
                actionText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_hide_respond_message, 0, 0, 0);
                actionContainer.setOnClickListener(new HideRespondMessageClickListener(this, savedCallState, callId));
            } else if (savedCallState == 5
                    || savedCallState == 4
                    || savedCallState == 10
                    || savedCallState == 8
                    || savedCallState == 9
                    || CallList.getInstance().getCallCount() > 1) {
                // The listed states, or more than one call, hide the action; any other
                // combination, such as state 3 with one call, leaves the container as it was.
                actionContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Caches the views used by the other methods, which need this to have run first.
     */
    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        rootLayout = (RelativeLayout) v.findViewById(R.id.call_card_container);
        primaryImage = (ImageView) v.findViewById(R.id.primary_image);
        spinnerImage = (ImageView) v.findViewById(R.id.spinner_image);
        connectingImage = (ImageView) v.findViewById(R.id.connecting_image);
        actionContainer = (LinearLayout) v.findViewById(R.id.action_container);
        actionText = (TextView) v.findViewById(R.id.action_text);
    }

    @Override
    public final void setPrimaryImage(Drawable drawable) {
        InCallLogger.getInstance().info("SS_CallCardFragment",
                "setPrimaryImage");
        // Once setPrimaryInfo has recorded a call, a picture photo in that call's contact entry
        // stops the spinner.
        if (pendingCallId != -1) {
            com.ixvolia.android.incallui.CallAudioManager.ContactEntry entry = CallAudioManager
                    .getInstance(getActivity()).getContactEntry(
                            String.valueOf(pendingCallId));

            if (entry != null
                    && (entry.photo != null && entry.photoIsPicture)) {
                stopAnimation();
            }

        }
        // A null drawable leaves the current image in place and is only logged.
        if (drawable != null) {
            InCallLogger.getInstance().info("SS_CallCardFragment",
                    "image != null");
            setPhotoImage(primaryImage, drawable);
        } else {
            InCallLogger.getInstance().info("SS_CallCardFragment",
                    "image == null");
        }

    }

    @Override
    public final void setPrimaryInfo(String callId, String name,
            boolean nameIsNumber, String type, Drawable image,
            boolean isVideoCall, boolean isConferenceCall,
            boolean fdnSupportedAndActive) {
        // Without an image, the incoming call, or else the active call, becomes the pending call
        // for setPrimaryImage.
        if (image == null) {
            Call call = null;
            if ((call = CallList.getInstance().getIncomingCall()) == null) {
                call = CallList.getInstance().getActiveCall();
            }
            if (call != null) {

                pendingCallId = call.getId();
                if (callId != null) {
                    // The identifier is compared with the call's number after stripping
                    // separators, so 1-23 matches 123; on a match, the unknown-contact photo is
                    // passed on instead of null.
                    String number = PhoneNumberUtils
                            .stripSeparators(callId);
                    if (number != null && number.equals(call.getNumber())) {
                        image = (getResources().getDrawable(R.drawable.unknown_contact_photo));
                    }
                }
            }
        }
        // The image, possibly replaced, goes to the base class with all other arguments unchanged.
        super.setPrimaryInfo(callId, name, nameIsNumber, type, image,
                isVideoCall, isConferenceCall, fdnSupportedAndActive);
    }
}
