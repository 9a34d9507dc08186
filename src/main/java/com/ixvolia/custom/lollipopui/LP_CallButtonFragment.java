/*
 * Implements the in-call button bar as a fragment. onCreateView inflates the layout, caches twelve
 * ImageButtons and makes onClick their listener, and onClick mostly forwards to
 * CallButtonPresenter or InCallPresenter. The presenter and call-list updates come back through
 * the CallButtonView methods, which show, hide, enable or select buttons; setCallState picks those
 * states from the number and state of calls. Audio routes are read from AudioModeProvider as a bit
 * mask: updateAudioButtons redraws the audio button's layered icon, and when Bluetooth is
 * supported the audio button opens a PopupMenu whose choices go back to the presenter. Every
 * button field stays null until onCreateView has run, so the view methods depend on it running
 * first.
 */
package com.ixvolia.custom.lollipopui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.custom.CustomHooks;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.AudioState;

/**
 * Fragment with buttons for various in-call operation.
 *
 */
public class LP_CallButtonFragment extends CallButtonFragment {
    /**
     * Button views cached by onCreateView, each with this fragment as its click listener; methods
     * below dereference them without null checks.
     */
    private ImageButton audioButton;
    private ImageButton dialpadButton;
    private ImageButton muteButton;
    private ImageButton speakerButton;
    private ImageButton holdButton;
    private ImageButton swapButton;
    private ImageButton changeToVideoButton;
    private ImageButton pauseVideoButton;
    private ImageButton addCallButton;
    private ImageButton mergeButton;
    private ImageButton manageConferenceButton;
    private ImageButton moreButton;

    /**
     * audioPopupMenu is replaced by a new instance on each showAudioPopup2 call. overflowPopupMenu
     * is private and never assigned in this class, so onClick's null check decides whether the
     * more button shows anything.
     */
    private PopupMenu audioPopupMenu;
    private PopupMenu overflowPopupMenu;

    /**
     * True from the moment showAudioPopup2 shows the popup until onDismiss runs; refreshAudioPopup
     * rebuilds the popup only while it is true.
     */
    private boolean audioPopupShowing;

    /**
     * Last mode seen by setAudioMode; the starting 0 means no mode yet, which lets the first real
     * mode be recorded without an announcement.
     */
    private int currentAudioMode = 0;
    /**
     * Set by setEnabled and starts false; updateAudioButtons ANDs it with its own result, so the
     * audio button stays disabled until setEnabled(true) even when routes exist.
     */
    private boolean enabled;

    /**
     * Sets the current audio mode and announces route changes for accessibility.
     */
    @Override
    public final void setAudioMode(int mode) {
        getPresenter();
        AudioModeProvider.getInstance().getSupportedModes();
        // The audio button and any open popup are redrawn before the modes are compared, so they
        // update even when the mode is unchanged.
        updateAudioButtons();
        refreshAudioPopup();

        // Only a change is handled. Example: 0 to 8 stores 8 silently; a later 8 to 2 announces
        // bluetoothSelected and stores 2; a repeated 2 does nothing more.
        if (currentAudioMode != mode) {
            if (currentAudioMode != 0) {
                int newState = 0;

                // A mode outside 1, 2, 4 and 8 leaves newState at 0, so nothing is announced, yet
                // currentAudioMode is still updated.
                switch (mode) {
                    case 1: // earpiece
                        newState = R.string.earpieceSelected;
                        break;
                    case 2: // bluetooth
                        newState = R.string.bluetoothSelected;
                        break;
                    case 4: // wired headset
                        newState = R.string.wiredHeadsetSelected;
                        break;
                    case 8: // speaker
                        newState = R.string.speakerSelected;
                        break;
                }

                if (newState != 0) {
                    announceText(audioButton, newState);
                }
            }
            currentAudioMode = mode;
        }

    }

    /**
     * Builds a new presenter on each call.
     */
    @Override
    public final CallButtonPresenter createPresenter() {
        return new CallButtonPresenter();
    }

    /**
     * With one call it switches on that call's state; with several it checks, in order, for an
     * incoming call, then an outgoing call, then an active call. Several branches push muteState
     * to the mute button through setMute, to the presenter through the static
     * CallButtonPresenter.setMute, or to both; muteState itself is inherited from
     * CallButtonFragment.
     */
    @Override
    public final void setCallState(InCallPresenter.InCallState inCallState, CallList callList) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "setCallState(): inCallState : " + inCallState);
        int numberOfCalls = callList.getCallCount();
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "numberOfCalls : " + numberOfCalls + " muteState : " + muteState);

        // Zero calls only clears muteState; no button or presenter call is made.
        if (numberOfCalls == 0) {
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "setCallState(): Illegal state, number of calls in CallList = 0");
            // This state is illegal.
            muteState = false;
        } else if (numberOfCalls == 1) {
            // A null first call ends the method with buttons unchanged.
            Call call = callList.getFirstCall();
            if (call == null) {
                InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "setCallState(): can't find call to display");
                return;
            }

            int state = call.getState();
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "state : " + state);
            // States not listed in this switch leave every button as it is.
            switch (state) {
                case 2: // active
                    boolean flag = InCallPresenter.getInstance().isIncomingVideoCall();
                    InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "Active state isIncomingVideoCall is" + flag);

                    // An incoming video call disables the audio, hold, mute and add-call buttons
                    // and marks it handled in InCallPresenter; hold and add-call are still made
                    // visible below.
                    if (flag) {
                        audioButton.setEnabled(false);
                        holdButton.setEnabled(false);
                        muteButton.setEnabled(false);
                        addCallButton.setEnabled(false);
                        InCallPresenter.getInstance().setIncomingVideoCallHandled(true);
                    }
                    // Hold and add-call are shown here, and muteState goes to both the presenter
                    // and the button so the two agree.
                    holdButton.setVisibility(View.VISIBLE);
                    addCallButton.setVisibility(View.VISIBLE);
                    if (call != null) {
                        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "state : " + call.getState());
                        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "muteState : " + muteState);
                        getPresenter();
                        CallButtonPresenter.setMute(muteState);
                    }
                    setMute(muteState);
                    break;

                // Clears the pending video request and response flags and the video lock, hides
                // hold but keeps add-call visible, then redraws mute from muteState.
                case 3:
                    InCallPresenter.getInstance().setVideoRequestPending(false);
                    InCallPresenter.getInstance().setVideoResponsePending(false);
                    InCallPresenter.getInstance().setVideoCallingLocked(false);
                    InCallPresenter.getInstance().setVideoRequestPending(false);
                    holdButton.setVisibility(View.GONE);
                    addCallButton.setVisibility(View.VISIBLE);
                    setMute(muteState);
                    break;
                // Hides hold and add-call and disables mute, without changing muteState.
                case 5:
                    holdButton.setVisibility(View.GONE);
                    addCallButton.setVisibility(View.GONE);
                    setMuteEnabled(false);
                    break;
                case 8: // disconnecting
                    // Mute is cleared in both the field and the button, so a later call does not
                    // start from this call's mute state; the video flags are then cleared as in
                    // state 3.
                    InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "Call state is Disconnecting and number of call is 1 so reseting mute state");
                    muteState = false;
                    setMute(muteState);
                    InCallPresenter.getInstance().setVideoRequestPending(false);
                    InCallPresenter.getInstance().setVideoResponsePending(false);
                    InCallPresenter.getInstance().setVideoCallingLocked(false);
                    InCallPresenter.getInstance().setVideoRequestPending(false);
                    break;
                case 9: // disconnected
                    // Only a busy disconnect changes the UI: it hides hold and add-call, disables
                    // audio, speaker and mute and clears the video flags; any other cause leaves
                    // everything as it was.
                    if (call.getDisconnectCause() == Call.DisconnectCause.BUSY) {
                        holdButton.setVisibility(View.GONE);
                        addCallButton.setVisibility(View.GONE);
                        audioButton.setEnabled(false);
                        speakerButton.setEnabled(false);
                        setMuteEnabled(false);
                        InCallPresenter.getInstance().setVideoRequestPending(false);
                        InCallPresenter.getInstance().setVideoResponsePending(false);
                        InCallPresenter.getInstance().setVideoCallingLocked(false);
                        InCallPresenter.getInstance().setVideoRequestPending(false);
                    }
                    break;
            }
        } else {  //more than 1 call
            // An incoming call wins over an outgoing one: hold and add-call are hidden and mute is
            // disabled, though its selection is still redrawn from muteState.
            if (callList.getIncomingCall() != null) {
                holdButton.setVisibility(View.GONE);
                addCallButton.setVisibility(View.GONE);
                getContext().getSystemService(Context.AUDIO_SERVICE);
                setMuteEnabled(false);
                setMute(muteState);
            } else {
                if (callList.getOutgoingCall() != null) {
                    holdButton.setVisibility(View.GONE);
                    addCallButton.setVisibility(View.GONE);
                    setMute(muteState);
                }
                else {
                    // With neither incoming nor outgoing calls, only an active call's mute is
                    // pushed to the presenter; the mute button is not redrawn here.
                    Call call = callList.getActiveCall();
                    if (call != null) {
                        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "state : " + call.getState() + " and muteState : " + muteState);
                        // 2 is the active state, as in the single-call switch; any other state
                        // leaves mute untouched.
                        if (2 == call.getState()) {
                            getPresenter();
                            CallButtonPresenter.setMute(muteState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the flag for updateAudioButtons, makes the fragment view visible and applies the
     * flag to most buttons; hold and change-to-video are not touched. getView() is used unchecked,
     * so the view must already exist.
     */
    @Override
    public final void setEnabled(boolean isEnabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "setEnabled() =>" + isEnabled);
        this.enabled = isEnabled;
        View view = this.getView();
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        audioButton.setEnabled(isEnabled);
        dialpadButton.setEnabled(isEnabled);
        muteButton.setEnabled(isEnabled);
        speakerButton.setEnabled(isEnabled);
        swapButton.setEnabled(isEnabled);
        pauseVideoButton.setEnabled(isEnabled);
        addCallButton.setEnabled(isEnabled);
        // Merge is gated on conference size against the inherited minConfUsers: below it, merge is
        // disabled and dimmed to alpha 100 whatever isEnabled is; otherwise it follows isEnabled
        // at full alpha 255. Example: a count of 2 with a minimum of 3 keeps merge disabled.
        if (InCallLogger.getInstance().getConferenceUserCount() < minConfUsers) {
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "confUsers: " + InCallLogger.getInstance().getConferenceUserCount());
            mergeButton.setEnabled(false);
            mergeButton.setImageAlpha(100);
        } else {
            mergeButton.setEnabled(isEnabled);
            mergeButton.setImageAlpha(255);
        }
        manageConferenceButton.setEnabled(isEnabled);
        moreButton.setEnabled(isEnabled);
    }

    /**
     * Selects the speaker button to match checked, then passes both arguments to the hosting
     * InCallActivity; with another host or none, only the icon changes.
     */
    @Override
    public final void updateSpeakerState(boolean checked, boolean isNewPress) {
        // update speaker icon
        speakerButton.setSelected(checked);
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            InCallActivity inCallActivity = (InCallActivity) getActivity();
            inCallActivity.onSpeakerStateChanged(checked, isNewPress);
        }
    }

    /**
     * The fragment itself is the view object the presenter drives.
     */
    @Override
    public final CallButtonPresenter.CallButtonView getCallButtonView() {
        return this;
    }

    /**
     * Asks the presenter to refresh mute state with the activity context before the superclass
     * resume runs; skipped while no presenter exists.
     */
    @Override
    public void onResume() {
        if (getPresenter() != null) {
            ((CallButtonPresenter) getPresenter()).refreshMuteState(getContext());
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; most cases forward to the presenter, and an unknown id is only
        // logged as an error.
        int id = v.getId();
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onClick(View " + v + ", id " + id + ")...");

        switch (id) {
            case R.id.audioButton:
                getPresenter();
                InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onAudioButtonClicked: " +
                        AudioState.routeToString(AudioModeProvider.getInstance().getSupportedModes()));
                // The audio button will either toggle the speaker or launch
                // the audio options popup
                if (hasAudioRoute(2)) {
                    // Bluetooth support, bit 2 of the supported modes, is what picks the route
                    // popup over a plain speaker toggle.
                    showAudioPopup2();
                } else {
                    ((CallButtonPresenter) getPresenter()).toggleSpeaker();
                }
                break;
            // addCall is called statically on CallButtonPresenter, so the results of getPresenter
            // and getContext are not used.
            case R.id.addCallButton:
                getPresenter();
                getContext();
                CallButtonPresenter.addCall();
                break;
            case R.id.dialpadButton:
                ((CallButtonPresenter) getPresenter()).showDialpad(!isDialpadShowing());
                break;
            case R.id.muteButton:
                // The requested state is the opposite of what the button shows now. It is kept in
                // muteState and in the flag AudioModeProvider.isMuted reports, which selects the button.
                boolean flag = !((ImageButton) v).isSelected();
                getPresenter();
                CallButtonPresenter.setMute(flag);
                muteState = CallButtonFragment.isMuted = flag;
                InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "After mute click. Mute state : " + muteState);

                break;
            case R.id.mergeButton:
                ((CallButtonPresenter) getPresenter()).mergeCalls();
                break;
            case R.id.holdButton:
                // Hold asks for the opposite of the button's current selection; the button's
                // selection is left for setHoldSelected to change.
                ImageButton button = (ImageButton) v;
                // get this button state before click
                flag = !button.isSelected();
                ((CallButtonPresenter) getPresenter()).setCallHold(flag);
                break;
            case R.id.swapButton:
                ((CallButtonPresenter) getPresenter()).swapCalls();
                break;
            case R.id.speakerButton:
                // The speaker is toggled by the presenter rather than set to an explicit state.
                flag = !speakerButton.isSelected();
                ((CallButtonPresenter) getPresenter()).toggleSpeaker();
                break;
            case R.id.changeToVideoButton:
                // The video switch is left entirely to the presenter; this fragment changes no
                // button here.
                CallButtonPresenter callButtonPresenter1 = (CallButtonPresenter) getPresenter();
                callButtonPresenter1.changeToVideo();
                break;
            case R.id.pauseVideoButton:
                getPresenter();
                // Passes the button's current selection to the camera helper, then toggles it.
                boolean is_selected = pauseVideoButton.isSelected();
                InCallPresenter.getInstance().getCameraHelper().setEnabled(is_selected);
                pauseVideoButton.setSelected(!is_selected);
                break;
            case R.id.manageConferenceButton:
                // No action for the manage conference button.
                getPresenter();
                manageConferenceButton.isSelected();
                break;
            // The overflow menu is shown only if one exists; otherwise the click has no effect.
            case R.id.moreButton:
                if (overflowPopupMenu != null) {
                    overflowPopupMenu.show();
                }
                break;
            default:
                InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "onClick: unexpected");
                break;
        }
    }

    /**
     * Has no body; every button is an ImageButton routed through onClick.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Returns the same layout id that onCreateView inflates.
     */
    @Override
    protected final int getLayoutId() {
        CustomHooks.getUserManager();
        return R.layout.callButtonFragment;
    }

    /**
     * Answers whether route equals the current audio mode, not whether it is supported;
     * hasAudioRoute checks support. Example: with mode 8, route 8 gives true and route 2 gives
     * false.
     */
    @Override
    protected final boolean isAudioRouteAvailable(int route) {
        getPresenter();
        final AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
        int audioMode = audioModeProvider.getAudioMode();
        return route == audioMode;
    }

    /**
     * Redraws the audio button, then rebuilds the audio popup if it is open.
     */
    @Override
    public final void refresh() {
        updateAudioButtons();
        refreshAudioPopup();
    }

    /**
     * Selection changes and the holdOn or holdOff announcement are made only when the value
     * actually differs, so repeated calls with the same value stay silent.
     */
    @Override
    public final void setHoldSelected(boolean isSelected) {
        // just select the hold button
        if (holdButton.isSelected() != isSelected) {
            holdButton.setSelected(isSelected);
            announceText(holdButton, isSelected ? R.string.holdOn : R.string.holdOff);
        }
    }

    /**
     * Only the button's selection changes; muteState and the presenter are left alone, and the
     * muteOn or muteOff announcement is made only when the selection flips.
     */
    @Override
    public final void setMute(boolean isSelected) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "setMute : value : " + isSelected +  " mMuteButton.isSelected() : " + muteButton.isSelected());
        if (muteButton.isSelected() != isSelected) {
            muteButton.setSelected(isSelected);
            announceText(muteButton, isSelected ? R.string.muteOn : R.string.muteOff);
        }
    }

    /**
     * A visible swap button or a selected hold button forces flag to true. When true, only
     * change-to-video is disabled and dimmed to 100; when false, the video lock is cleared and
     * audio, mute, add-call, hold and change-to-video are enabled at alpha 255. isVoiceActive is
     * always true, so change-to-video ends up enabled exactly when flag is false.
     */
    @Override
    public final void enableVideoCallingIcon(boolean flag) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "enableVideoCallingIcon() =>" + flag);
        boolean isVoiceActive = true;
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "isIncomingVideoCall is " + InCallPresenter.getInstance().isIncomingVideoCall());
        if (swapButton.getVisibility() == View.VISIBLE || holdButton.isSelected()) {
            flag = true;
        }
        if (flag) {
            changeToVideoButton.setEnabled(flag ? false : isVoiceActive);
            changeToVideoButton.setImageAlpha(100);
        } else {
            InCallPresenter.getInstance().setVideoCallingLocked(false);
            audioButton.setEnabled(!flag);
            audioButton.setImageAlpha(255);
            muteButton.setEnabled(!flag);
            muteButton.setImageAlpha(255);
            addCallButton.setEnabled(!flag);
            addCallButton.setImageAlpha(255);
            holdButton.setEnabled(!flag);
            holdButton.setImageAlpha(255);
            changeToVideoButton.setEnabled(flag ? false : isVoiceActive);
            changeToVideoButton.setImageAlpha(255);
        }
    }

    @Override
    public final void setMuteEnabled(boolean isEnabled) {
        muteButton.setEnabled(isEnabled);
    }

    @Override
    public final void enableHold(boolean isEnabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "enableHold" + isEnabled);
        holdButton.setEnabled(isEnabled);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onInflate()");
    }

    /**
     * Returns the hosting activity, so it is null while the fragment is detached; announceText and
     * several presenter calls use the context unchecked.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onCreate() start");
        // Stores this instance in InCallActivity's static callButtonFragment field, replacing any
        // earlier instance.
        InCallActivity.callButtonFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to container, leaving attachment to the fragment machinery,
        // then finds each button and sets this fragment as its listener. Each id must exist in the
        // layout, or the setOnClickListener call on the null result throws.
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onCreateView() start");
        CustomHooks.getUserManager();
        int layoutId = R.layout.callButtonFragment;
        View parent = inflater.inflate(layoutId, container, false);

        audioButton = (ImageButton) parent.findViewById(R.id.audioButton);
        audioButton.setOnClickListener(this);
        dialpadButton = (ImageButton) parent.findViewById(R.id.dialpadButton);
        dialpadButton.setOnClickListener(this);
        muteButton = (ImageButton) parent.findViewById(R.id.muteButton);
        muteButton.setOnClickListener(this);
        speakerButton = (ImageButton) parent.findViewById(R.id.speakerButton);
        speakerButton.setOnClickListener(this);
        holdButton = (ImageButton) parent.findViewById(R.id.holdButton);
        holdButton.setOnClickListener(this);
        swapButton = (ImageButton) parent.findViewById(R.id.swapButton);
        swapButton.setOnClickListener(this);
        changeToVideoButton = (ImageButton) parent.findViewById(R.id.changeToVideoButton);
        changeToVideoButton.setOnClickListener(this);
        pauseVideoButton = (ImageButton) parent.findViewById(R.id.pauseVideoButton);
        pauseVideoButton.setOnClickListener(this);
        addCallButton = (ImageButton) parent.findViewById(R.id.addCallButton);
        addCallButton.setOnClickListener(this);
        mergeButton = (ImageButton) parent.findViewById(R.id.mergeButton);
        mergeButton.setOnClickListener(this);
        manageConferenceButton = (ImageButton) parent.findViewById(R.id.manageConferenceButton);
        manageConferenceButton.setOnClickListener(this);
        moreButton = (ImageButton) parent.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(this);

        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onCreateView() done");
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onViewCreated()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onActivityCreated()");
    }

    /**
     * Updates the audio button so it reflects the current audio state.
     */
    @Override
    protected final void updateAudioButtons() {
        // The supported-route bits pick one of three modes: Bluetooth support gives popup mode,
        // else speaker support gives toggle mode, else the button is disabled.
        final boolean b_hasRoute = hasAudioRoute(2);
        final boolean speaker_hasRoute = hasAudioRoute(8);

        final boolean showMoreIndicator;
        final boolean audioButtonEnabled;
        final boolean audioButtonChecked;
        final boolean showCompoundBackground;

        boolean showBluetoothIcon = false;
        boolean showHandsetIcon = false;
        boolean showSpeakerphoneIcon = false;

        if (b_hasRoute) {
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "updateAudioButtons - popup menu mode");

            showMoreIndicator = true;
            // The audio button is NOT a toggle in this state.  (And its
            // setChecked() state is irrelevant since we completely hide the
            // btn_compound_audio icon.)
            audioButtonEnabled = true;
            audioButtonChecked = false;
            showCompoundBackground = false;
            // In popup mode the icon shows the current route: Bluetooth for mode 2, speaker for
            // mode 8, handset for anything else, such as 1 or 4.
            if (isAudioRouteAvailable(2)) {
                showBluetoothIcon = true;
            } else if (isAudioRouteAvailable(8)) {
                showSpeakerphoneIcon = true;
            } else {
                showHandsetIcon = true;

            }

        } else if (speaker_hasRoute) {
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "updateAudioButtons - speaker toggle mode");

            // The audio button *is* a toggle in this state, and indicates the
            // current state of the speakerphone.
            audioButtonEnabled = true;
            // Checked exactly when the current mode is 8, the speaker.
            audioButtonChecked = isAudioRouteAvailable(8);
            showCompoundBackground = true;
            showMoreIndicator = false;
            showSpeakerphoneIcon = true;

        } else {
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "updateAudioButtons - disabled...");

            // The audio button is a toggle in this state, but that's mostly
            // irrelevant since it's always disabled and unchecked.
            showMoreIndicator = false;
            audioButtonEnabled = false;
            audioButtonChecked = false;
            showCompoundBackground = true;
            showSpeakerphoneIcon = true;
        }
        InCallLogger.getInstance().info("InCallUI:LP_CallButtonFragment", "audioButtonEnabled : " + audioButtonEnabled);
        InCallLogger.getInstance().info("InCallUI:LP_CallButtonFragment", "audioButtonChecked : " + audioButtonChecked);
        InCallLogger.getInstance().info("InCallUI:LP_CallButtonFragment", "showMoreIndicator : " + showMoreIndicator);
        InCallLogger.getInstance().info("InCallUI:LP_CallButtonFragment", "showBluetoothIcon : " + showBluetoothIcon);
        InCallLogger.getInstance().info("InCallUI:LP_CallButtonFragment", "showSpeakerphoneIcon : " + showSpeakerphoneIcon);
        InCallLogger.getInstance().info("InCallUI:LP_CallButtonFragment", "showHandsetIcon : " + showHandsetIcon);

        // The enabled field from setEnabled also gates the button, so popup or toggle mode still
        // shows it disabled until setEnabled(true) has run.
        audioButton.setEnabled(audioButtonEnabled && enabled);
        audioButton.setSelected(audioButtonChecked);

        // The background must be a LayerDrawable holding the compound background, more-indicator,
        // Bluetooth, handset and speakerphone layers; a missing layer throws. Each layer is shown
        // by alpha 255 and hidden by 0 instead of being swapped. Example: supported 2|8 with
        // current mode 8 shows only the more indicator and speaker layers.
        final LayerDrawable layers =
                (LayerDrawable) audioButton.getBackground();
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "'layers' drawable: " + layers);

        final Drawable compoundBackgroundDrawable = layers.findDrawableByLayerId(
                R.id.compoundBackgroundLayer);
        compoundBackgroundDrawable.setAlpha(
                showCompoundBackground ? 255 : 0);

        // Update the "more" indicator and route icons to reflect the state
        // of the Audio button.

        layers.findDrawableByLayerId(R.id.moreIndicatorLayer)
                .setAlpha(showMoreIndicator ? 255 : 0);

        layers.findDrawableByLayerId(R.id.bluetoothLayer)
                .setAlpha(showBluetoothIcon ? 255 : 0);

        layers.findDrawableByLayerId(R.id.handsetLayer)
                .setAlpha(showHandsetIcon ? 255 : 0);

        layers.findDrawableByLayerId(R.id.speakerphoneLayer)
                .setAlpha(showSpeakerphoneIcon ? 255 : 0);
    }

    /**
     * Refreshes the "Audio mode" popup if it's visible.
     */
    @Override
    public final void refreshAudioPopup() {
        // Nothing to do unless a popup exists and is currently showing.
        if ((audioPopupMenu == null) || !audioPopupShowing) {
            return;
        }

        // Dismiss the previous one
        audioPopupMenu.dismiss();  // safe to call even if already dismissed
        // A new popup is built so its items reflect the current supported routes; showAudioPopup2
        // sets audioPopupShowing to true again after showing it.
        showAudioPopup2();
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "- onDismiss: " + menu);
        // Clearing the flag here stops refreshAudioPopup from rebuilding a popup the user closed.
        audioPopupShowing = false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // 5 is the starting value and also the value for earpiece and wired headset together; it
        // equals 1 | 4, the earpiece and wired-headset values from setAudioMode's switch.
        int mode = 5;
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "- onMenuItemClick: " + item);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "  id: " + item.getItemId());
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "  title: '" + item.getTitle() + "'");

        final int id = item.getItemId();
        // select the route
        switch (id) {
            case R.id.audioModeSpeaker:
                mode = 8;
                break;

            case R.id.audioModeEarpiece:
            case R.id.audioModeWiredHeadset:
                mode = 5;
                break;

            case R.id.audioModeBluetooth:
                mode = 2;
                break;

            // An unknown item keeps mode 5, so a route request is still sent after the warning.
            default:
                InCallLogger.getInstance().warn("InCallUI:LP_CallButtonFragment", "onMenuItemClick:  unexpected View ID " + item.getItemId()
                        + " (MenuItem = '" + item + "')");
                break;
        }
        getPresenter();
        // setAudioMode is called statically on CallButtonPresenter; the getPresenter result above
        // is not used.
        CallButtonPresenter.setAudioMode(mode);

        // Returns true for every item, unknown ones included, so each click counts as handled.
        return true;
    }

    /**
     * Shows the "Audio mode" popup menu.
     */
    private void showAudioPopup2() {
        // Builds a new themed PopupMenu anchored on the audio button each time, replacing the
        // previous instance; this fragment receives both item clicks and dismissal.
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "showAudioPopup()...");

        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.audioPopupTheme);
        audioPopupMenu = new PopupMenu(contextWrapper, audioButton);
        int menuResId = R.menu.audioModeMenu;
        audioPopupMenu.getMenuInflater().inflate(menuResId, audioPopupMenu.getMenu());
        audioPopupMenu.setOnMenuItemClickListener(this);
        audioPopupMenu.setOnDismissListener(this);

        // Update the enabled/disabled state of the popup menu items.
        final Menu menu = audioPopupMenu.getMenu();

        // The "Speaker" menu item is enabled only if the speaker route
        // is supported.
        boolean hasRoute = hasAudioRoute(8);
        menu.findItem(R.id.audioModeSpeaker).setEnabled(hasRoute);

        // Do we need a menu item for EITHER "earpiece" or "wired
        // headset"?  There's only ever going to be one of those devices
        // present, so we don't need both.
        final MenuItem earpieceItem = menu.findItem(R.id.audioModeEarpiece);
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audioModeWiredHeadset);

        // A supported wired headset, bit 4, hides and disables the earpiece item; without it the
        // earpiece item is shown and the headset item hidden.
        boolean hasWiredHeadset = hasAudioRoute(4);

        earpieceItem.setVisible(!hasWiredHeadset);
        earpieceItem.setEnabled(!hasWiredHeadset);

        wiredHeadsetItem.setVisible(hasWiredHeadset);
        wiredHeadsetItem.setEnabled(hasWiredHeadset);

        boolean hasBluetooth = hasAudioRoute(2);
        // The Bluetooth item stays visible and is only enabled or disabled by bit 2.
        menu.findItem(R.id.audioModeBluetooth).setEnabled(hasBluetooth);

        audioPopupMenu.show();
        // Set only after show() so refreshAudioPopup sees the popup as open.
        audioPopupShowing = true;
    }

    /**
     * Sends a TYPE_ANNOUNCEMENT event with the given view as source and the resource string as
     * text, only when accessibility is enabled; otherwise nothing happens. The activity context is
     * used unchecked, so the fragment must be attached.
     */
    private void announceText(View source, int resId) {
        Context context = getActivity();
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        InCallLogger.getInstance().debug("robin", "highlightText maybeSendAccessibilityEvent initForAccessibility");
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setSource(source);
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(getClass().getName());
            event.setPackageName(context.getPackageName());
            event.getText().add(context.getResources().getString(resId));
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /*
     * Whether or not a particular audio route is supported.
     */
    private boolean hasAudioRoute(int route) {
        // True when every bit of route is in the supported-modes mask. Example: supported 10, that
        // is 2|8, gives true for 2 and 8 and false for 4; route 0 always gives true.
        getPresenter();
        final AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
        int supportedAudio = audioModeProvider.getSupportedModes();
        return (route == (route & supportedAudio));
    }

    /**
     * Shows the add call button.
     */
    @Override
    public final void showAddCallButton(boolean showAddCallButton) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "show Add call button: " + showAddCallButton);
        addCallButton.setVisibility(showAddCallButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables or disables the add call button.
     */
    @Override
    public final void enableAddCall(boolean enabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "enableAddCall(+" + enabled + ")");
        addCallButton.setEnabled(enabled);
    }

    /**
     * Shows or hides the merge button.
     */
    @Override
    public final void showMerge(boolean show) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "showMerge(+" + (show ? View.VISIBLE : View.GONE) + ")");
        mergeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables or disables the merge button.
     */
    @Override
    public final void enableMergeCall(boolean enabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "enableMergeCall(+" + enabled + ")");
        mergeButton.setEnabled(enabled);
    }

    /**
     * False unless the host is an InCallActivity, which then reports its own visibility.
     */
    @Override
    public final boolean isCallActivityVisible() {
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            InCallActivity inCallActivity = (InCallActivity) getActivity();
            return inCallActivity.isActivityVisible();
        }
        return false;
    }

    @Override
    public final void showAudioButton() {
        audioButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void showSpeakerButton() {
        speakerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void showHold(boolean show) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "showHold " + show);
        holdButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void showSwapButton(boolean show) {
        // If swap was visible before, enableVideoCallingIcon(false) runs after the change, and it
        // still disables change-to-video when swap stays visible or hold is selected; from hidden,
        // only visibility changes.
        if (swapButton.getVisibility() == View.VISIBLE) {
            swapButton.setVisibility(show ? View.VISIBLE : View.GONE);
            enableVideoCallingIcon(false);
        } else {
            swapButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void showChangeToVideoButton(boolean show) {
        // The show argument is only logged; visibility follows InCallLogger's video-enabled
        // setting.
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "showChangeToVideoButton isVideoEnabled() ==>" + InCallLogger.getInstance().isVideoEnabled() + "showChangeToVideoButton(+" + show + ")");
        if (InCallLogger.getInstance().isVideoEnabled()) {
            changeToVideoButton.setVisibility(View.VISIBLE);
        } else {
            changeToVideoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void hideDialpadButton() {
        dialpadButton.setVisibility(View.GONE);
    }

    @Override
    public final void hidePauseVideoButton() {
        pauseVideoButton.setVisibility(View.GONE);
    }

    @Override
    public final void hideManageConferenceButton() {
        manageConferenceButton.setVisibility(View.GONE);
    }

    /**
     * Applies the flag to mute, audio, hold, speaker, add-call and swap, with the same
     * conference-size gate on merge as setEnabled. The enabled field is not updated, so a later
     * updateAudioButtons can change the audio button's state again.
     */
    @Override
    public final void setCallButtonsForHandover(boolean isEnabled){
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "setCallButtonsforHandover isEnabled: "+ isEnabled);
        muteButton.setEnabled(isEnabled);
        audioButton.setEnabled(isEnabled);
        holdButton.setEnabled(isEnabled);
        speakerButton.setEnabled(isEnabled);
        if (InCallLogger.getInstance().getConferenceUserCount() < minConfUsers) {
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "confUsers: " + InCallLogger.getInstance().getConferenceUserCount());
            mergeButton.setEnabled(false);
            mergeButton.setImageAlpha(100);
        } else {
            mergeButton.setEnabled(isEnabled);
            mergeButton.setImageAlpha(255);
        }
        addCallButton.setEnabled(isEnabled);
        swapButton.setEnabled(isEnabled);
    }
}
