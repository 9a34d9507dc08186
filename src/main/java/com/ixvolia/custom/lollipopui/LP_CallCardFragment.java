/*
 * Fragment that draws the in-call card: the call-state label and icon, number, subtitle, provider
 * and connection labels, background photo, a second-call row, the end-call button and a handover
 * button. Android drives it in order: onCreate reads durations and sizes from resources,
 * onCreateView inflates one of two layouts, and onViewCreated binds every view and click listener.
 * After that, CallCardPresenter pushes call data through the CallCardUi methods. The static
 * helpers build shrink, reveal and slide animations and take the fragment as an argument, so the
 * listener objects created here can reach its package-visible fields. The isCardHidden and
 * isLandscape fields feed updateBottomOffsets, which places the end-call button.
 */
package com.ixvolia.custom.lollipopui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.android.incallui.AudioModeController;
import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.CallCardPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.CrossFadeHelper;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.phone.common.animation.AnimUtils;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.widget.EndCallButtonController;
import com.ixvolia.custom.CustomHooks;

import java.util.List;

public class LP_CallCardFragment extends CallCardFragment implements CallCardPresenter.CallCardUi
{
    /**
     * Bound to the call-state icon view, not a contact photo; it is shown, hidden and animated
     * together with callStateView.
     */
    ImageView primaryPhotoView;

    /**
     * Loaded in onViewCreated and played on the state label and icon for every state except 2 and
     * 10.
     */
    private Animation labelAnimation;

    /**
     * Milliseconds from resources, read in onCreate and used by getRevealAnimator.
     */
    int revealDuration;
    /**
     * Milliseconds shared by the shrink animator and the slide-in animation.
     */
    int animationDuration;
    private int fadeDuration;
    /**
     * Base offset for the end-call button while the card is shown; updateBottomOffsets subtracts
     * the second-call row's height from it.
     */
    private int collapsedBottomOffset;

    private TextView primaryNameText;
    private ImageView secondaryPhotoView;
    private TextView secondaryLabelText;

    TextView callStateView;

    private ImageView badgeView;
    TextView numberView;
    private TextView formattedNumberView;
    private View secondaryInfoContainer;
    View labelContainer;
    TextView callProviderView;
    private ImageView backgroundPhotoView;
    ViewGroup cardContainer;
    /**
     * Bound to the second-call info view despite its name; setSecondaryCallInfo toggles it and
     * updateBottomOffsets reads its height.
     */
    View primaryInfoContainer;
    View headerView;

    private boolean isLandscape;

    private View primaryIconView;
    private TextView statusView;
    /**
     * Size passed to the end-call button helper while the card is visible; secondaryOffsetPx is
     * used while it is hidden.
     */
    private int primaryOffsetPx;
    private int secondaryOffsetPx;
    private TextView secondaryStatusView;
    private float displayDensity;
    /**
     * Pixel size of one slide step; assignTranslateAnimation multiplies it by its offset argument.
     */
    float slideDistance;

    View primaryCardView;

    private View subSpareView;

    /**
     * True while the call card is hidden.
     */
    boolean isCardHidden;

    long elapsedTimeMillis = 0;

    private TextView subtitleView;
    private TextView connectionLabelView;

    ImageButton endCallButton;

    EndCallButtonController endCallButtonHelper;

    /**
     * Cancelled in onResume if still running, so an old animation does not keep moving views after
     * the fragment comes back.
     */
    AnimatorSet activeAnimatorSet;

    private LinearLayout firstActionLayout;
    private LinearLayout secondActionLayout;
    private LinearLayout incomingVideoLayout;
    View endCallButtonContainer;
    private View detailsToggleView;
    private View conferenceRow;
    private ViewGroup actionsContainer;
    private LinearLayout handoverButton;
    private TextView handoverLabel;

    // Animates the bottom edge of the primary call card between the given positions.
    static Animator getShrinkAnimator(LP_CallCardFragment fragment, int startHeight, int endHeight) {
        Animator animator = ObjectAnimator.ofInt(fragment.primaryCardView, "bottom", startHeight, endHeight);
        animator.setDuration(fragment.animationDuration);
        animator.addListener(new ShrinkAnimatorListener(fragment));
        animator.setInterpolator(AnimUtils.DEFAULT_INTERPOLATOR);
        return animator;
    }

    // Circular reveal over the whole window, centred on the touch point or the screen centre.
    static Animator getRevealAnimator(LP_CallCardFragment fragment, Point touchPoint) {
        Activity activity = fragment.getActivity();
        View view = activity.getWindow().getDecorView();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int startX = size.x / 2;
        int startY = size.y / 2;
        if (touchPoint != null) {
            startX = touchPoint.x;
            startY = touchPoint.y;
        }
        Animator valueAnimator = ViewAnimationUtils.createCircularReveal(view, startX, startY, 0.0F,
                Math.max(size.x, size.y));
        valueAnimator.setDuration(fragment.revealDuration);
        return valueAnimator;
    }

    // Puts the animated views back in place once the card animation is over.
    static void restoreViewsAfterAnimation(LP_CallCardFragment fragment, View.OnLayoutChangeListener listener) {
        resetViewState(fragment.headerView);
        resetViewState(fragment.callStateView);
        resetViewState(fragment.numberView);
        resetViewState(fragment.callProviderView);
        resetViewState(fragment.labelContainer);
        resetViewState(fragment.primaryPhotoView);
        fragment.primaryCardView.removeOnLayoutChangeListener(listener);
        fragment.cardContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        fragment.endCallButtonHelper.show();
    }

    // Slides the view in from the given offset while fading it in.
    static void assignTranslateAnimation(LP_CallCardFragment fragment, View view, int offset) {
        view.setTranslationY(fragment.slideDistance * offset);
        view.animate().translationY(0.0F).alpha(1.0F).withLayer().setDuration(fragment.animationDuration)
                .setInterpolator(AnimUtils.DEFAULT_INTERPOLATOR);
    }

    @Override
    public final CallCardPresenter createPresenter()
    {
        // Each call returns a new presenter instance; the superclass decides when to call it.
        return new CallCardPresenter();
    }

    /**
     * While attached, every layout pass puts the view back to the bounds it had before that pass.
     * Bounds set directly on the view, such as the bottom edge the shrink animator drives, then
     * cannot be undone by layout.
     */
    final class LayoutBoundsRestorer implements View.OnLayoutChangeListener
    {

        @Override
        public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            view.setLeft(oldLeft);
            view.setRight(oldRight);
            view.setTop(oldTop);
            view.setBottom(oldBottom);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Resource values are read once per fragment instance and stay fixed for its lifetime.
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        revealDuration = res.getInteger(R.integer.reveal_duration);
        animationDuration = res.getInteger(R.integer.animation_duration);
        fadeDuration = res.getInteger(R.integer.fade_duration);

        collapsedBottomOffset = res.getDimensionPixelOffset(R.dimen.collapsed_bottom_offset);

        primaryOffsetPx = getResources().getDimensionPixelOffset(R.dimen.primary_offset);
        secondaryOffsetPx = getResources().getDimensionPixelOffset(R.dimen.secondary_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "onCreateView() start");
        final Resources res = getResources();
        // Read again on each view creation, so a configuration change that rebuilds the view picks
        // up new values.
        displayDensity = res.getDisplayMetrics().density;
        slideDistance = res.getDimensionPixelSize(R.dimen.slide_distance);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Must come before the orientation and layout work below, so a cancelled animation cannot
        // overwrite the fresh layout.
        if (activeAnimatorSet != null && activeAnimatorSet.isRunning()) {
            activeAnimatorSet.cancel();
        }

        // Recomputed on every resume because rotation can happen while paused; updateBottomOffsets
        // turns it into align mode 1 for landscape and 0 for portrait.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Needs primaryCardView from onViewCreated. The listener gets the observer captured here
        // so it can remove itself from that same observer later.
        ViewGroup viewGroup = (ViewGroup) primaryCardView.getParent();
        final ViewTreeObserver observer = viewGroup.getViewTreeObserver();
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                new ResumeLayoutListener(this, observer, viewGroup));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "onViewCreated() start");
        // The same Animation object is shared by the state label and the icon, so both run in
        // step.
        labelAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.label_animation);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        numberView = (TextView) view.findViewById(R.id.number);
        connectionLabelView = (TextView) view.findViewById(R.id.connectionLabel);

        primaryInfoContainer = view.findViewById(R.id.secondaryCallInfo);
        secondaryInfoContainer = view.findViewById(R.id.secondaryCallDetails);
        backgroundPhotoView = (ImageView) view.findViewById(R.id.backgroundPhoto);
        primaryPhotoView = (ImageView) view.findViewById(R.id.callStateIcon);
        badgeView = (ImageView) view.findViewById(R.id.badge);
        callStateView = (TextView) view.findViewById(R.id.callStateLabel);
        labelContainer = view.findViewById(R.id.labelContainer);
        callProviderView = (TextView) view.findViewById(R.id.callProvider);
        statusView = (TextView) view.findViewById(R.id.statusText);
        primaryCardView = view.findViewById(R.id.primaryCallCard);
        cardContainer = (ViewGroup) view.findViewById(R.id.cardContainer);
        headerView = view.findViewById(R.id.callButtonFragment);
        formattedNumberView = (TextView) view.findViewById(R.id.formattedNumber);
        subSpareView = (View) view.findViewById(R.id.subSpare);
        secondaryStatusView = (TextView) view.findViewById(R.id.secondaryStatus);
        endCallButtonContainer = view.findViewById(R.id.endCallContainer);
        endCallButton = (ImageButton) view.findViewById(R.id.endCallButton);
        // The end-call button and its container must both exist in the inflated layout; they are
        // used without null checks from here on.
        endCallButton.setOnClickListener(new EndCallClickListener(this));

        endCallButtonHelper = new EndCallButtonController(getActivity(), endCallButtonContainer,
                endCallButton);

        primaryInfoContainer.setOnClickListener(new SecondaryInfoClickListener(this));

        detailsToggleView = view.findViewById(R.id.detailsToggle);

        detailsToggleView.setOnClickListener(new DetailsToggleClickListener(this));

        conferenceRow = view.findViewById(R.id.conferenceRow);

        conferenceRow.setOnClickListener(new ConferenceRowClickListener(this));

        numberView.setElegantTextHeight(false);
        callStateView.setElegantTextHeight(false);
        actionsContainer = (ViewGroup) view.findViewById(R.id.actionsContainer);
        handoverButton = (LinearLayout) view.findViewById(R.id.handoverButton);
        handoverLabel = (TextView) view.findViewById(R.id.handoverLabel);
        // The handover button may be missing from the inflated layout, so it is null-checked here
        // and everywhere else it is used. Its clicks go to this fragment's onClick.
        if(handoverButton != null) {
            handoverButton.setOnClickListener(this);
        }
        incomingVideoLayout = (LinearLayout) view.findViewById(R.id.incomingVideoLayout);
        // Starts INVISIBLE so it keeps its layout space until setIncomingVideoEnabled switches it.
        incomingVideoLayout.setVisibility(View.INVISIBLE);
        firstActionLayout = (LinearLayout) view.findViewById(R.id.firstAction);
        firstActionLayout.setOnClickListener(new FirstActionClickListener(this));
        secondActionLayout = (LinearLayout) view.findViewById(R.id.secondAction);
        secondActionLayout.setOnClickListener(new SecondActionClickListener(this));
        FragmentManager fm = getChildFragmentManager();
        // Runs queued child transactions so that a child fragment declared in the layout can be
        // found by id on the next line; the result is only logged.
        boolean pendingTransactions = fm.executePendingTransactions();
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "pendingTransactions = " +
                pendingTransactions);
        CallButtonFragment callButtonFragment = (CallButtonFragment)
                fm.findFragmentById(R.id.callButtonFragment);
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "callButtonFragment = " +
                callButtonFragment);
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "onViewCreated() done");
    }

    /**
     * Example: with collapsedBottomOffset 100 and a shown second-call row 40 px tall, the offset
     * is 60. With the row gone it is 100, and with the card hidden it is 0. isShown also checks
     * ancestors, so a visible row inside a hidden parent adds nothing.
     */
    final void updateBottomOffsets()
    {
        int offset = 0;
        if (!isCardHidden) {
            offset = collapsedBottomOffset;
            if (primaryInfoContainer.isShown()) {
                offset -= primaryInfoContainer.getHeight();
            }
        }
        endCallButtonHelper.align(isLandscape ? 1 : 0, offset);
        endCallButtonHelper.resize(isCardHidden ? secondaryOffsetPx : primaryOffsetPx);
    }

    /**
     * Puts back the rest values that assignTranslateAnimation and the card animation change.
     */
    private static void resetViewState(View view)
    {
        view.setTranslationY(0);
        view.setAlpha(1.0f);
    }

    /**
     * Each non-null view fills one slot in the event's text list. If a view adds no text, a null
     * is added in its place so later entries keep their positions. A null view is skipped and
     * takes no slot.
     */
    private static void appendAccessibilityText(AccessibilityEvent event, View view)
    {
        if (view != null) {
            List<CharSequence> list = event.getText();
            int oldSize = list.size();
            view.dispatchPopulateAccessibilityEvent(event);
            if (oldSize == list.size()) {
                list.add(null);
            }
        }
    }

    private String getConferenceLabel(boolean canManageConference) {
        InCallLogger.getInstance().verbose("InCallUI:LP_CallCardFragment", "canManageConferenceString: " + canManageConference);
        // Picks the managed or unmanaged conference string according to the flag.
        int label = canManageConference ?
                R.string.conference_call :
                R.string.conference_call_unmanaged;
        return getView().getResources().getString(label);
    }

    final void addLayoutListener() {
        // The listener is registered on the second-call row's own observer, so it runs on the
        // layout pass that follows a visibility change.
        primaryInfoContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SecondaryInfoLayoutListener(this));
    }

    @Override
    public final CallCardPresenter.CallCardUi getCallCardListener() {
        // The fragment is its own CallCardUi, so the presenter calls straight back into this
        // object.
        return this;
    }

    /**
     * Status 0 or 3 hides the button. Status 1 enables it with the not-allowed label but leaves
     * its visibility as it was. Status 2 shows and enables it with the available label. Any other
     * value changes nothing in the button.
     */
    @Override
    public final void updateHandoverStatus(int hoStatus) {

        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "updateHandoverStatus hoStatus: " + hoStatus);
        if(handoverButton != null && handoverLabel != null) {
            if(hoStatus == 0 || hoStatus == 3){
                handoverButton.setVisibility(View.GONE);
            } else if(hoStatus == 1) {
                handoverButton.setEnabled(true);
                handoverButton.setBackground(getResources().getDrawable(R.drawable.handover_button_background));
                handoverLabel.setText(R.string.handover_not_allowed);
                handoverLabel.setTextColor(getResources().getColor(R.color.handover_label_enabled));
            } else if(hoStatus == 2) {
                handoverButton.setVisibility(View.VISIBLE);
                handoverButton.setEnabled(true);
                handoverButton.setBackground(getResources().getDrawable(R.drawable.handover_button_background));
                handoverLabel.setText(R.string.handover_available);
                handoverLabel.setTextColor(getResources().getColor(R.color.handover_label_enabled));
            }
        }
        // This notification depends only on the status; it is sent even when the layout has no
        // handover button.
        if(hoStatus == 0 || hoStatus == 1) {
            InCallPresenter.getInstance().notifyVideoStateChanged(false);
        }
    }

    @Override
    public final void updateCallState(int state, int videoState, int sessionModificationState,
                                            Call.DisconnectCause disconnectCause,
                                            boolean isConference, String gatewayDisplayName,
                                            Drawable callStateIcon, String upgradeToVideoLabel, int callId) {
        // A non-empty upgradeToVideoLabel marks a gateway call. useLabel is true only when a
        // gateway name is present and there is no upgrade label. Example: state 3 with name "X"
        // and an empty upgrade label gives the incoming-via-X string, while a non-empty upgrade
        // label gives the plain incoming string.
        final boolean isGatewayCall = !TextUtils.isEmpty(upgradeToVideoLabel);
        final Context context = getView().getContext();

        CustomHooks.getInstance();
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "getCallStateLabelFromState label: "
                + gatewayDisplayName + " isGatewayCall: " + isGatewayCall);
        final boolean hasLabel = gatewayDisplayName != null;
        final boolean useLabel = hasLabel && !isGatewayCall;
        String callStateLabel;
        // Each state maps to one label. State 2 starts as the active label; then the gateway name
        // wins, then session state 2 (modifying), then 1 (modify requested). States 5 and 12 check
        // hasLabel rather than useLabel, so a dialing call shows the gateway name even when an
        // upgrade label is set.
        switch (state) {
            case 1:
                callStateLabel = null;
                break;
            case 2:
                callStateLabel = context.getString(R.string.call_state_active);
                if (useLabel) {
                    callStateLabel = gatewayDisplayName;
                    break;
                }
                if (sessionModificationState == 2) {
                    callStateLabel = context.getString(R.string.call_state_modifying);
                    break;
                }
                if (sessionModificationState == 1) {
                    callStateLabel = context.getString(R.string.call_state_modify_requested);
                }
                break;
            case 3:
            case 4:
                if (useLabel) {
                    callStateLabel = context.getString(R.string.incoming_via_label, gatewayDisplayName);
                    break;
                }
                callStateLabel = context.getString(R.string.call_state_incoming);
                break;
            case 5:
            case 12:
                if (hasLabel) {
                    callStateLabel = context.getString(R.string.dialing_via_label, gatewayDisplayName);
                    break;
                }
                callStateLabel = context.getString(R.string.call_state_dialing);
                break;
            case 6:
                callStateLabel = context.getString(R.string.call_state_retrying);
                break;
            case 7:
                callStateLabel = context.getString(R.string.call_state_on_hold);
                break;
            case 8:
                callStateLabel = context.getString(R.string.call_state_ending);
                break;
            // The disconnect cause picks a specific message; any cause not listed keeps the
            // generic ended string. disconnectCause must be non-null here and in the logging
            // below, since it is dereferenced on both paths.
            case 9:
                {
                    int resId = R.string.call_state_ended;
                    switch (disconnectCause) {
                        case BUSY:
                            resId = R.string.disconnect_busy;
                            break;
                        case CONGESTION:
                            resId = R.string.disconnect_congestion;
                            break;
                        case TIMED_OUT:
                            resId = R.string.disconnect_timed_out;
                            break;
                        case SERVER_UNREACHABLE:
                            resId = R.string.disconnect_server_unreachable;
                            break;
                        case NUMBER_UNREACHABLE:
                            resId = R.string.disconnect_number_unreachable;
                            break;
                        case INVALID_CREDENTIALS:
                            resId = R.string.disconnect_invalid_credentials;
                            break;
                        case SERVER_ERROR:
                            resId = R.string.disconnect_server_error;
                            break;
                        case OUT_OF_NETWORK:
                            resId = R.string.disconnect_out_of_network;
                            break;
                        case LOST_SIGNAL:
                        case CDMA_DROP:
                            resId = R.string.disconnect_lost_signal;
                            break;
                        case LIMIT_EXCEEDED:
                            resId = R.string.disconnect_limit_exceeded;
                            break;
                        case POWER_OFF:
                            resId = R.string.disconnect_power_off;
                            break;
                        case ICC_ERROR:
                            resId = R.string.disconnect_icc_error;
                            break;
                        case OUT_OF_SERVICE:
                            resId = R.string.disconnect_out_of_service;
                            break;
                        case INVALID_NUMBER:
                        case UNOBTAINABLE_NUMBER:
                            resId = R.string.disconnect_invalid_number;
                            break;
                        default:
                            if (Call.labelMode != 1) {
                                resId = R.string.call_state_ended;
                            }
                            break;
                    }
                    callStateLabel = getView().getContext().getString(resId);
                    break;
                }
            case 10:
                callStateLabel = context.getString(R.string.conference_call);
                break;
            default:
                InCallLogger.getInstance()
                        .warn("InCallUI:LP_CallCardFragment", "updateCallStateWidgets: unexpected call: " + state);
                callStateLabel = null;
                break;
        }
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "setCallState " + callStateLabel);
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "DisconnectCause " + disconnectCause.toString());
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "gateway " + gatewayDisplayName + upgradeToVideoLabel);


        // Everything below runs only when the label text actually changes. The icon, badge,
        // secondary status, animation and handover button are therefore refreshed only on a label
        // change, not on every presenter update.
        if (!TextUtils.equals(callStateLabel, callStateView.getText())) {
            if (!TextUtils.isEmpty(callStateLabel)) {
                // A label equal to the literal "Incall" is hidden like an empty label. Unlike the
                // empty case, the icon, status and animation logic below still runs.
                if (callStateLabel.equals("Incall")) {
                    // Should be display nothing
                    callStateView.setText(null);
                    callStateView.setAlpha(0.0f);
                    callStateView.setVisibility(View.GONE);
                } else {
                    callStateView.setText(callStateLabel);
                    callStateView.setAlpha(1);
                    callStateView.setVisibility(View.VISIBLE);
                }

                if (callStateIcon == null) {
                    primaryPhotoView.setVisibility(View.GONE);
                } else {
                    primaryPhotoView.setVisibility(View.VISIBLE);
                    primaryPhotoView.setAlpha(1);
                    primaryPhotoView.setImageDrawable(callStateIcon);
                }

                badgeView.setVisibility(View.GONE);
                // The secondary status is shown for states 5 and 2 on network type 1. It is hidden
                // for state 9 or network type 2, and left as it was in every other case.
                if ((5 == state || 2 == state) && CallList.getInstance().getNetworkType() == 1) {
                    if (secondaryStatusView != null) {
                        secondaryStatusView.setVisibility(View.VISIBLE);
                        String displayText = getLabelText(108, R.string.secondary_status_label);
                        secondaryStatusView.setText(displayText);
                    }
                } else if((9 == state || CallList.getInstance().getNetworkType() == 2)
                        && secondaryStatusView != null) {
                    secondaryStatusView.setVisibility(View.GONE);
                }

                // States 2 and 10 show a still label and icon; every other state keeps the label
                // animation playing.
                if (2 == state || 10 == state) {
                    callStateView.clearAnimation();
                    primaryPhotoView.clearAnimation();
                } else {
                    callStateView.startAnimation(labelAnimation);
                    primaryPhotoView.startAnimation(labelAnimation);
                }
            } else {
                // Cancel any running animation and hide the state views.
                Animation anim = callStateView.getAnimation();
                if (anim != null) {
                    anim.cancel();
                }
                callStateView.setText(null);
                callStateView.setAlpha(0.0f);
                callStateView.setVisibility(View.GONE);

                primaryPhotoView.setAlpha(0.0f);
                primaryPhotoView.setVisibility(View.GONE);

                badgeView.setVisibility(View.GONE);
            }
            if (actionsContainer != null && handoverButton != null) {
                // This flag only decides whether layout transitions pause while the button is
                // updated, so it shows or hides at once without animating. The button's visibility
                // itself comes from the call's capability flag below.
                boolean showHandoverButton = Call.State.isInProgress(state)
                        || (state == 9 && disconnectCause != Call.DisconnectCause.BUSY)
                        || state == 8;
                LayoutTransition layoutTrans = null;
                if (showHandoverButton) {
                    // Disable layout animation while updating the Handover button
                    layoutTrans = actionsContainer.getLayoutTransition();
                    actionsContainer.setLayoutTransition(null);
                }
                // The call is looked up by id. If none is found, the handover button is left
                // exactly as it was.
                final Call call = CallList.getInstance().getCallById(callId);
                boolean showVTOption = call == null ? false :
                    call.hasCapability(1048576);
                InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "manualHandoverAllowed : " + showVTOption);
                if(call != null) {
                    InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", " call.isWifiCallEnabledOverCellular(): " +
                            call.isWifiCallEnabledOverCellular());
                    // The call id goes into the tag so onClick can find the call again. The button
                    // appears for state 2, or for state 7 on network type 1. Either way the
                    // capability flag must be set and the call must not have wifi calling enabled
                    // over cellular.
                    if(showVTOption == true && 2 == state && !call.isWifiCallEnabledOverCellular()) {
                        handoverButton.setTag(callId);
                        handoverButton.setVisibility(View.VISIBLE);
                    } else if(showVTOption == true && state == 7 &&
                            CallList.getInstance().getNetworkType() == 1 && !call.isWifiCallEnabledOverCellular()) {
                        handoverButton.setTag(callId);
                        handoverButton.setVisibility(View.VISIBLE);
                    } else {
                        handoverButton.setVisibility(View.GONE);
                    }
                }
                // Restore layout animation after finish updating Handover button state
                if (showHandoverButton) {
                    actionsContainer.setLayoutTransition(layoutTrans);
                }
            }
        }
    }

    @Override
    public final void revealFromPoint(Point touchPoint) {
        // The parent group and touch point are handed to a global layout listener, so the reveal
        // starts only after the next layout, when view sizes are known.
        final ViewGroup viewGroup = (ViewGroup) primaryCardView.getParent();

        final ViewTreeObserver observer = getView().getViewTreeObserver();
        // CHANGING transitions stay off until restoreViewsAfterAnimation turns them back on, so
        // automatic size animations do not fight the reveal.
        cardContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);

        observer.addOnGlobalLayoutListener(new RevealLayoutListener(this, viewGroup, touchPoint));
    }

    @Override
    public final void setBackgroundPhoto(Drawable photo) {
        // A null photo is ignored and the previous photo stays. setPrimaryCall instead passes null
        // through, and setPhotoImage swaps in the unknown picture.
        if(photo != null) {
            setPhotoImage(backgroundPhotoView, photo);
        }
    }

    @Override
    public final void dispatchAccessibilityText(AccessibilityEvent event)
    {
        // A window-state change reports only the state, number and subtitle. Other events also add
        // the provider label and the two second-call texts. Those two stay null until
        // setSecondaryCallInfo binds them, and null views take no slot.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            appendAccessibilityText(event, callStateView);
            appendAccessibilityText(event, numberView);
            appendAccessibilityText(event, subtitleView);
        } else {
            appendAccessibilityText(event, callStateView);
            appendAccessibilityText(event, numberView);
            appendAccessibilityText(event, subtitleView);
            appendAccessibilityText(event, callProviderView);
            appendAccessibilityText(event, primaryNameText);
            appendAccessibilityText(event, secondaryLabelText);
        }
    }

    @Override
    protected final void setPhotoImage(ImageView view, Drawable image)
    {
        // A null image becomes the unknown-caller drawable. It is auto-mirrored so it flips in
        // right-to-left layouts.
        if (image == null) {
            image = view.getResources().getDrawable(getUnknownPhotoResource());
            image.setAutoMirrored(true);
        }

        Drawable existingDrawable = view.getDrawable();

        // With no image yet, the first one is set at once and statusView fades in. Later images
        // cross-fade from the current drawable, and the view is made visible in case it was
        // hidden.
        if (existingDrawable == null) {
            view.setImageDrawable(image);
            AnimUtils.fadeIn(statusView);
        } else {
            CrossFadeHelper.crossFade(view, existingDrawable, image);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void setSubtitle(String subtitle)
    {
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(null);
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            // Forced left-to-right so a phone number keeps its digit order inside right-to-left
            // text.
            subtitleView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    @Override
    public final void setPrimaryCall(String number, String displayNumber, boolean numberLabelIsRtl,
                               String label, Drawable photo, boolean isEmergencyUri, boolean isGeneric,
                               boolean isSipCall) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "Setting primary call : number : " + number +
                " label : " + label);

        // When isEmergencyUri is true, the shown number and photo are replaced by the conference
        // label and photo chosen by isGeneric. The provider label is then left untouched.
        if(isEmergencyUri) {
            displayNumber = getConferenceLabel(isGeneric);
            photo = getConferencePhoto(isGeneric);
            photo.setAutoMirrored(true);
            labelContainer.setVisibility(View.VISIBLE);
            numberLabelIsRtl = false;
        } else {
            // The label row hides only when both the raw number and the label are empty; either
            // one alone keeps it visible.
            if (TextUtils.isEmpty(number) && TextUtils.isEmpty(label)) {
                labelContainer.setVisibility(View.GONE);
            } else {
                labelContainer.setVisibility(View.VISIBLE);
            }
            setProviderLabel(label);
        }

        // The number view gets displayNumber, while the subtitle gets the raw number.
        setNumberText(displayNumber, numberLabelIsRtl);
        setSubtitle(number);

        if(isSipCall){
            final String displayName = getView().getContext().getString(R.string.call_provider_label);

            callProviderView.setVisibility(View.VISIBLE);
            callProviderView.setText(displayName);
        } else {
            callProviderView.setVisibility(View.GONE);
        }

        // Unlike setBackgroundPhoto, a null photo here reaches setPhotoImage and is replaced by
        // the unknown picture.
        setPhotoImage(backgroundPhotoView, photo);
    }

    @Override
    public final void setNumberText(String text, boolean isRTL) {
        if (TextUtils.isEmpty(text)) {
            numberView.setText(null);
        } else {
            numberView.setText(text);

            // 3 is the value of View.TEXT_DIRECTION_LTR. A true isRTL flag forces left-to-right;
            // false inherits from the parent. Empty text clears the view but keeps the direction
            // set last time.
            final int TEXT_DIRECTION_LTR = 3;
            int textDirection = View.TEXT_DIRECTION_INHERIT;
            if(isRTL) {
                textDirection = TEXT_DIRECTION_LTR;
            }

            numberView.setTextDirection(textDirection);
        }
    }

    @Override
    public final void setCardVisible(boolean isVisible) {
        if (isVisible) {
            getView().setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the card keeps its space and the layout around it
            // does not move.
            getView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void setStatusText(boolean isVisible, String text) {
        if (isVisible) {
            // Fades in only when not already visible, so repeated updates change the text without
            // restarting the fade. Hiding fades out but keeps the old text.
            if(statusView.getVisibility() != View.VISIBLE) {
                AnimUtils.fadeIn(statusView);
            }
            statusView.setText(text);
        } else {
            AnimUtils.fadeOut(statusView);
        }

    }

    @Override
    public final void setSecondaryCallInfo(boolean showCallCard,String secondaryCallName,
                                     boolean numberLabelIsRtl, Drawable contactPhoto, boolean isEmergencyUri,
                                     boolean isGeneric) {
        final boolean isVisible = showCallCard;
        // The layout listener is added only when the requested visibility differs from what is
        // shown now. isShown also counts hidden ancestors.
        if(isVisible != primaryInfoContainer.isShown()) {
            addLayoutListener();
        }

        if(isVisible) {
            final boolean hasSecondaryCall = !TextUtils.isEmpty((String) null);

            primaryInfoContainer.setVisibility(View.VISIBLE);
            // The name and icon views are looked up on the first visible call and kept for later
            // calls. dispatchAccessibilityText reads primaryNameText, so it stays null until then.
            if(primaryNameText == null) {
                // First time call, initialize variables
                primaryNameText = (TextView) getView().findViewById(R.id.secondaryCallName);
                primaryIconView = (View) getView().findViewById(R.id.secondaryCallConferenceIcon);
                if(hasSecondaryCall) {
                    secondaryInfoContainer.setVisibility(View.VISIBLE);
                    secondaryLabelText = (TextView) getView().findViewById(R.id.secondaryCallLabel);
                    secondaryPhotoView = (ImageView) getView().findViewById(R.id.secondaryCallPhoto);
                }
            }

            if(isEmergencyUri) {
                secondaryCallName = getConferenceLabel(isGeneric);
                primaryIconView.setVisibility(View.VISIBLE);
                numberLabelIsRtl = false;
            } else {
                primaryIconView.setVisibility(View.GONE);
            }

            primaryNameText.setText(secondaryCallName);
            if(hasSecondaryCall) {
                secondaryLabelText.setText(null);
                secondaryPhotoView.setImageDrawable(contactPhoto);
            }

            // Same rule as setNumberText: a true flag forces left-to-right (3), otherwise the
            // direction is inherited.
            final int TEXT_DIRECTION_LTR = 3;
            int textDirection = View.TEXT_DIRECTION_INHERIT;
            if(numberLabelIsRtl) {
                textDirection = TEXT_DIRECTION_LTR;
            }

            primaryNameText.setTextDirection(textDirection);
        } else {
            primaryInfoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public final void setEndCallButtonEnabled(boolean enabled, boolean animate) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "setEndCallButtonEnabled enabled : " + enabled + " animate : " + animate);
        // The button's enabled flag is the stored state, so a repeat call with the same value does
        // nothing, not even an offset update.
        if (enabled != endCallButton.isEnabled()) {
            if (animate) {
                if (enabled) {
                    endCallButtonHelper.show();
                } else {
                    endCallButtonHelper.hide();
                }
            } else {
                if (enabled) {
                    // Without animation, the scale is set back to 1 so the container appears at
                    // full size even if an earlier animated hide left it scaled.
                    endCallButtonContainer.setScaleX(1.0f);
                    endCallButtonContainer.setScaleY(1.0f);
                    endCallButtonContainer.setVisibility(View.VISIBLE);
                }else {
                    endCallButtonContainer.setVisibility(View.GONE);
                }
            }
            endCallButton.setEnabled(enabled);

            // Showing or hiding the button changes the space below the card, so offsets are
            // recomputed after every real change.
            updateBottomOffsets();
        }
    }

    @Override
    protected final Drawable getConferencePhoto(boolean canManageConference) {
        InCallLogger.getInstance().verbose("InCallUI:LP_CallCardFragment", "canManageConferencePhoto: " + canManageConference);
        // Chooses the manageable or unmanageable conference drawable from the flag, as
        // getConferenceLabel does for text.
        final int photoResId = canManageConference ?
                R.drawable.conference_manageable :
                R.drawable.conference_unmanageable;
        return getView().getResources().getDrawable(photoResId);
    }

    @Override
    public final void setProviderLabel(String callProviderLabel) {
        // An empty or null label hides the connection label view but leaves its previous text in
        // place.
        if (!TextUtils.isEmpty(callProviderLabel)) {
            connectionLabelView.setText(callProviderLabel);
            connectionLabelView.setVisibility(View.VISIBLE);
        } else {
            connectionLabelView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final int getLayoutResource() {
        CustomHooks.getInstance();
        InCallLogger.getInstance().info("InCallUI:LP_CallCardFragment", "getLayoutResource");
        String str = null;
        InCallLogger localInCallLogger = InCallLogger.getInstance();
        if (localInCallLogger != null)
            str = localInCallLogger.getPackageName();
        InCallLogger.getInstance().info("InCallUI:LP_CallCardFragment", "package name = " + str);
        // One specific package name selects the variant layout; every other package gets the
        // default card layout. The result is used in onCreateView.
        return str.equals("com.example.voiceapp") ? R.layout.lp_call_card_variant : R.layout.lp_call_card;
    }

    @Override
    public final void setFormattedNumber(boolean allowCallerInfoLookup) {
        // Nothing happens when the layout has no formatted-number view. Otherwise an empty number
        // hides it, and a non-empty one is formatted and wrapped in the lookup or no-lookup
        // string.
        if (formattedNumberView != null) {
            final String TelecomBypassNumber = null;

            if (TextUtils.isEmpty(TelecomBypassNumber)) {
                formattedNumberView.setVisibility(View.GONE);
            } else {
                String formattedNumber = PhoneNumberUtils.formatNumber(TelecomBypassNumber);

                String displayTelecomBypassNumber = allowCallerInfoLookup ?
                        getString(R.string.formatted_number_lookup, formattedNumber) :
                        getString(R.string.formatted_number_no_lookup, formattedNumber);

                formattedNumberView.setText(displayTelecomBypassNumber);
                formattedNumberView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected final int getUnknownPhotoResource()
    {
        InCallLogger.getInstance().verbose("InCallUI:LP_CallCardFragment", "returning picture_unknown");
        // Fallback drawable that setPhotoImage uses when it is given a null image.
        return R.drawable.picture_unknown;
    }

    @Override
    public final void setIncomingVideoEnabled(boolean enabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "setIncomingVideoCallViewEnabled enabled : "
                + enabled);
        // The incoming-video layout and the end-call container are switched together, so exactly
        // one is visible. The presenter gets the same flag as a hold change.
        if(enabled) {
            incomingVideoLayout.setVisibility(View.VISIBLE);
            endCallButtonContainer.setVisibility(View.GONE);
            InCallPresenter.getInstance().notifyHoldChanged(enabled);
        } else {
            incomingVideoLayout.setVisibility(View.GONE);
            endCallButtonContainer.setVisibility(View.VISIBLE);
            InCallPresenter.getInstance().notifyHoldChanged(enabled);
        }
    }

    @Override
    public final void showBackgroundPhoto() {
        backgroundPhotoView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setMergeRowVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden merge row gives up its space.
        conferenceRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void setCardHidden(boolean hideCallCard) {
        // Only the stored flag changes here; updateBottomOffsets then moves and resizes the
        // end-call button to match it.
        isCardHidden = hideCallCard;
        updateBottomOffsets();
    }

    @Override
    public void onClick(View view) {
        int containerId = view.getId();
        if (containerId == R.id.handoverButton) {
            // The tag holds the call id stored by updateCallState when it showed the button, and
            // the cast unboxes it to int.
            final Call call = CallList.getInstance().getCallById((int) view.getTag());
            AudioModeProvider.getInstance();
            // The checks run in order: a blocked handover shows a toast first, then a call in
            // state 7 shows the on-hold toast, and only after both pass can a handover start.
            if (AudioModeProvider.isHandoverBlocked(getActivity())) {
                final Toast toast = Toast.makeText(getActivity(),
                        R.string.handover_blocked,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if(call.getState() == 7) {
                final Toast toast = Toast.makeText(getActivity(),
                        R.string.handover_unavailable_on_hold,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                if (handoverButton != null && handoverLabel != null) {
                    // Even after the earlier checks pass, the handover stops here if allowHandover
                    // returns false. The button then stays enabled and no presenter or audio call
                    // is made.
                    if(!InCallLogger.getInstance().allowHandover(getActivity())) {
                        InCallLogger.getInstance().debug("InCallUI:LP_CallCardFragment", "did not handover as app said don't");
                        return;
                    }
                    // The button is disabled with an in-progress label, so a second tap cannot
                    // start another handover. updateHandoverStatus turns it back on later.
                    handoverButton.setBackgroundColor(getResources().getColor(R.color.handover_button_disabled_background));
                    handoverLabel.setText(R.string.handover_in_progress);
                    handoverLabel.setTextColor(getResources().getColor(R.color.handover_label_disabled));
                    handoverButton.setEnabled(false);
                }
                // The presenter is told about the video-state change before the handover begins;
                // updateHandoverStatus sends false again for status 0 or 1.
                InCallPresenter.getInstance().notifyVideoStateChanged(true);
                AudioModeController.getInstance().startHandover(call.getCallId());
            }
        } else {
            // The handover button is the only view that routes clicks to this method; any other id
            // is logged and ignored.
            InCallLogger.getInstance().warn("InCallUI:LP_CallCardFragment", "onClick() from unexpected view");
        }
    }
}
