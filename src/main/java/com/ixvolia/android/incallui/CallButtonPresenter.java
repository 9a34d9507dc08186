/*
 * Drives the call button panel. It turns call-state, hold, handover and audio notifications into
 * updates on a CallButtonView, and turns button actions into requests on AudioModeController,
 * CallActionHelper and InCallPresenter. onUiReady registers this presenter with AudioModeProvider
 * and with InCallPresenter's listener lists, and onUiTearDown removes it from the same lists, so
 * callbacks reach the view only between those two calls. onCallStateChanged picks currentCall from
 * the new state, and the hold, merge, swap and video actions all act on that call. The mute state
 * is shared with CallButtonFragment through its static isMuted field, which refreshMuteState
 * writes when it undoes an automatic mute.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.ixvolia.android.util.VoicemailNumbers;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.AudioState;

/**
 * Logic for call buttons.
 */
public final class CallButtonPresenter
        extends Presenter<Ui> implements InCallPresenter
        .UiListener, InCallPresenter.HoldListener, InCallPresenter.HandoverListener,
        InCallPresenter.CallStateListener, InCallPresenter.CallStateChangeListener, AudioModeProvider
        .AudioModeListener {
    /**
     * Call the buttons act on. It is reset on every call-state change and is null for incoming and
     * all other non-outgoing, non-in-call states; while null, merge, swap, hold and video requests
     * are skipped.
     */
    private Call currentCall;
    /**
     * Marks an automatic mute. While it is true, onMuteStateChanged leaves the mute button alone.
     * refreshMuteState clears it on every path except the one where no view is attached.
     */
    private boolean autoMuted = false;
    /**
     * Mute state that refreshMuteState restores when an automatic mute is undone.
     */
    private boolean previousMuteState = false;

    public CallButtonPresenter() {}

    /**
     * Static, so button code can change the route without a presenter instance. The route value is
     * logged and passed on to AudioModeController unchanged.
     */
    public static void setAudioMode(int mode) {
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                "Sending new Audio Mode: " + AudioState.getRouteName(mode));
        CallActionHelper.logCallAction();
        InCallLogger.getInstance().debug("InCallUI:TelecomAdapter",
                "Sending new Audio Mode: " + mode);
        AudioModeController.getInstance().setAudioMode(mode);
    }

    /**
     * Turning mute on only sets the local mute flag. Turning it off may first tell hold listeners
     * that hold is off, and then clears the flag. Either way the action is logged and the request
     * goes to CallActionHelper.
     */
    public static void setMute(boolean on) {
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter", "turning on mute: " + on);
        if (on) {
            InCallPresenter.getInstance().setLocalMute(true);
        } else {
            boolean isLocalHold = InCallPresenter.getInstance().isLocalHold();
            boolean isRemoteHold = InCallPresenter.getInstance().isRemoteHold();
            boolean isIncomingVideoCall = InCallPresenter.getInstance().isIncomingVideoCall();
            // Local hold, remote hold or an incoming video call keeps hold listeners from being
            // told that hold ended when the call is unmuted.
            if (isLocalHold || isRemoteHold || isIncomingVideoCall) {
                // Do nothing.
            } else {
                InCallPresenter.getInstance().notifyHoldChanged(false);
            }
            InCallPresenter.getInstance().setLocalMute(false);
        }
        CallActionHelper.logCallAction();
        CallActionHelper.setMute(on);
    }

    /**
     * Logs the action, then asks AudioModeController to start adding a call.
     */
    public static void addCall() {
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "addCallClicked ");
        CallActionHelper.logCallAction();
        AudioModeController.getInstance().addCall();
    }

    /**
     * Speaker toggling is refused while the supported-mode mask has the value 2 set, and the view
     * only refreshes its speaker button. Otherwise a current mode of 8 switches to 5 and any other
     * mode switches to 8. For example, mode 1 becomes 8 and mode 8 becomes 5.
     */
    public final void toggleSpeaker() {
        // Bit 2 of the supported modes marks bluetooth support.
        if ((AudioModeProvider.getInstance().getSupportedModes() & 2) != 0){
            InCallLogger.getInstance().warn("InCallUI:CallButtonPresenter",
                    "toggling speakerphone not allowed when bluetooth supported.");
            final CallButtonPresenter.CallButtonView ui = (CallButtonPresenter.CallButtonView)
                    getUi();
            int audioRouteMask = AudioModeProvider.getInstance().getSupportedModes();
            ui.refreshSpeakerState();
        } else {
            boolean useSpeaker = AudioModeProvider.getInstance().getAudioMode()
                    == 8;
            setAudioMode(useSpeaker ? 5 : 8);
        }
    }

    /**
     * Undoes an automatic mute only when autoMuted is set and the microphone state now differs
     * from previousMuteState. The previous state is then pushed through setMute, the AudioManager
     * and CallButtonFragment.isMuted. For example, with autoMuted true, previous false and the
     * microphone muted, all three go back to false. If autoMuted is false or the states already
     * match, only the flag is cleared.
     */
    public final void refreshMuteState(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean muteState = audioManager.isMicrophoneMute();
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                "refreshMuteState : "
                        + "mAutomaticallyMuted : " + autoMuted
                        + " mPreviousMuteState : " + previousMuteState
                        + " muteState : " + muteState);
        if (!autoMuted
                || muteState == previousMuteState) {
            autoMuted = false;
            return;
        }

        final CallButtonPresenter.CallButtonView ui = (CallButtonPresenter.CallButtonView) getUi();
        // With no view the flag stays set, so a later call can still restore the state.
        if (ui == null) {
            return;
        }

        // Restore the previous mute state
        setMute(previousMuteState);
        audioManager.setMicrophoneMute(previousMuteState);
        CallButtonFragment.isMuted = previousMuteState;
        autoMuted = false;
    }

    @Override
    public final void onStateChanged(InCallPresenter.InCallState state, InCallPresenter.InCallState
            newState) {
        // Routes the plain state callback to the full handler with the shared CallList.
        onCallStateChanged(state, newState, CallList.getInstance());
    }

    /**
     * Chooses currentCall for the new state and adjusts the dialpad. It rebuilds the buttons from
     * the call's capability bits only for an active, non-incoming state with a call, and then
     * hands the state to the view. When no view is attached, only currentCall changes.
     */
    @Override
    public final void onCallStateChanged(InCallPresenter.InCallState state, InCallPresenter
            .InCallState newState, CallList callList) {
        final CallButtonPresenter.CallButtonView ui = (CallButtonPresenter.CallButtonView) getUi();
        if (newState == InCallPresenter.InCallState.OUTGOING) {
            currentCall = callList.getOutgoingCall();
        } else if (newState == InCallPresenter.InCallState.INCALL) {
            /* Check whether the incoming call is busy */
            Call tempCall = callList.getIncomingCall();
            // A busy incoming call makes the panel target the call returned by findCall instead of
            // the active call, and mute is not refreshed.
            if (tempCall != null && tempCall.getState() == Call.State.BUSY) {
                currentCall = findCall(callList, null, false);
            } else {
                if (ui != null) {
                    refreshMuteState(ui.getContext());
                }
                currentCall = callList.getActiveCall();
                if (ui != null) {
                    try {
                        TelephonyManager manager =
                                (TelephonyManager) ui.getContext()
                                        .getSystemService(Context.TELEPHONY_SERVICE);
                        // The dialpad opens on its own only on the step from OUTGOING to INCALL,
                        // and only when the active call's number is a voicemail number.
                        if (state == InCallPresenter.InCallState.OUTGOING && currentCall != null
                                && VoicemailNumbers.isVoicemailNumber(currentCall.getNumber(),
                                manager)) {
                            ui.setDialpadVisible(true, true);
                        }
                    } catch (Exception ex) {
                        InCallLogger.getInstance().warn("InCallUI:CallButtonPresenter",
                                "Exception while calling " +
                                        "isVoiceMailNumber" + ex.getMessage());
                    }
                }
            }
        } else if (newState == InCallPresenter.InCallState.INCOMING) {
            if (ui != null) {
                // An incoming call hides the dialpad and leaves the panel with no current call.
                ui.setDialpadVisible(false, true);
            }
            currentCall = null;
        } else {
            currentCall = null;
        }

        final Call call = currentCall;
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                "Updating call UI for call : " + call);

        final CallButtonPresenter.CallButtonView ui2 = (CallButtonPresenter.CallButtonView) getUi();
        if (ui2 != null) {
            boolean enabled;
            // In every other case voice mode is switched off and no button is reconfigured.
            if ((newState.isActive()) && !newState.isIncoming() && call != null) {
                enabled = true;
            } else {
                enabled = false;
            }
            ui2.setVoiceMode(enabled);
            if (enabled) {
                final Context context = ui2.getContext();
                InCallLogger.getInstance().verbose("InCallUI:CallButtonPresenter",
                        "Showing buttons for voice call.");

                final CallButtonView ui3 = (CallButtonView) getUi();
                // Reset all the buttons first, then set each one to its state for this call.
                ui3.resetCallButtons();
                ui3.hideSwapButton();
                ui3.hideMergeButton();
                ui3.hideCallOptions();
                ui3.hideDialpadButton();
                // The capability bits map to the local flags: 4 merge, 16 add call, 128 generic
                // conference, 1 hold, 8 swap, 2 hold support and 64 mute. Video needs both 256 and
                // 512.
                boolean canMerge = call.hasCapability(4);
                boolean canAdd = call.hasCapability(16);
                boolean isGenericConference = call.hasCapability(128);
                boolean canHold = call.hasCapability(1);
                boolean canSwap = call.hasCapability(8);
                boolean supportHold = call.hasCapability(2);
                boolean canMute = call.hasCapability(64);
                boolean canVideoCall = (call.hasCapability(256) && call.hasCapability(512));
                InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                        "Call Caps "
                                + "Call ID = " +  call.getId()
                                + "Enabled Caps " + Integer.toHexString(
                                call.getCapabilities())
                                + " Show add call " + canAdd
                                + " Show Merge " + canMerge
                                + " Show hold " + canHold
                                + " isGenericConference " + isGenericConference
                                + " Show swap " + canSwap
                                + " Show mute " + canMute
                                + " supportHold : " + supportHold
                                + " canVideoCall : " + canVideoCall
                );
                ui3.setVideoCallEnabled(canVideoCall);
                // Merge and add call take turns. A mergeable call shows merge, enabled by
                // canMerge(), and hides add call. Otherwise add call is shown, enabled by
                // canAddCall().
                if (canMerge) {
                    ui3.setMergeVisible(true);
                    ui3.setMergeEnabled(call.canMerge());
                    ui3.setAddCallVisible(false);
                } else {
                    ui3.setMergeVisible(false);
                    ui3.setAddCallVisible(true);
                    ui3.setAddCallEnabled(call.canAddCall());
                }
                // Hold wins over swap, and swap wins over plain hold support. Both hold branches
                // enable the hold button only when the status is 7 and keep swap hidden, and
                // differ only in whether swap is enabled. With none of the three capabilities,
                // hold and swap are both hidden.
                if (canHold) {
                    ui3.setHoldVisible(true);
                    boolean isOnHold = call.getStatus() == 7;
                    ui3.setHoldEnabled(isOnHold);
                    ui3.setSwapEnabled(true);
                    ui3.setSwapVisible(false);
                } else if (canSwap) {
                    ui3.setHoldVisible(false);
                    ui3.setSwapVisible(true);
                } else if (supportHold) {
                    ui3.setHoldVisible(true);
                    ui3.setSwapEnabled(false);
                    boolean isOnHold = call.getStatus() == 7;
                    ui3.setHoldEnabled(isOnHold);
                    ui3.setSwapVisible(false);
                } else {
                    ui3.setHoldVisible(false);
                    ui3.setSwapVisible(false);
                }
                ui3.setMuteVisible(call.hasCapability(64));

                // Re-apply the speaker route by switching away from it and back.
                if (AudioModeProvider.getInstance().getAudioMode() == 8) {
                    InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                            "retoggleSpeakerPhoneMode()");
                    AudioModeController.getInstance().setAudioMode(1);
                    AudioModeController.getInstance().setAudioMode(8);
                }

                ui2.setMuteVisible(call.hasCapability(64));
            }
        }
        // The view receives the new state even when the buttons were not rebuilt.
        if (getUi() != null) {
            ((CallButtonPresenter.CallButtonView) getUi()).updateCallState(newState, callList);
        }
    }

    /**
     * Leaves the same six listener lists that onUiReady joined. AudioModeProvider ignores a
     * listener it does not hold.
     */
    @Override
    public final void onUiTearDown(Ui ui) {
        super.onUiTearDown((CallButtonView) ui);
        InCallPresenter.getInstance().removeCallStateListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeStateChangeListener(this);
        InCallPresenter.getInstance().removeUiListener(this);
        InCallPresenter.getInstance().removeHandoverListener(this);
        InCallPresenter.getInstance().removeHoldListener(this);
    }

    /**
     * While autoMuted is set the button keeps its state, so an automatic mute does not flip the
     * mute button.
     */
    @Override
    public final void onMuteStateChanged(boolean isMuted) {
        final CallButtonPresenter.CallButtonView ui = (CallButtonPresenter.CallButtonView) getUi();
        if (ui != null && !autoMuted) {
            ui.setMuteChecked(isMuted);
        }
    }

    /**
     * Merges the calls.
     */
    public final void mergeCalls() {
        // The merge request carries the current call's id and is skipped when there is no current
        // call.
        if (currentCall != null) {
            AudioModeController.getInstance().mergeCall(currentCall.getId());
        }
    }

    /**
     * Forwards the new route to the view when one is attached.
     */
    @Override
    public final void onAudioModeChanged(int mode) {
        if (getUi() != null) {
            ((CallButtonPresenter.CallButtonView) getUi()).setAudioRoute(mode);
        }
    }

    /**
     * super.onUiReady runs first because AudioModeProvider.addListener at once sends the supported
     * modes, the audio mode and the mute state to this presenter, and those callbacks reach the
     * view through getUi.
     */
    @Override
    public final void onUiReady(Ui ui) {
        final CallButtonPresenter.CallButtonView callbackView = (CallButtonPresenter.CallButtonView) ui;
        super.onUiReady(callbackView);
        AudioModeProvider.getInstance().addListener(callbackView.getContext(), this);
        InCallPresenter.getInstance().addCallStateListener(this);
        InCallPresenter.getInstance().addStateChangeListener(this);
        InCallPresenter.getInstance().addUiListener(this);
        InCallPresenter.getInstance().addHandoverListener(this);
        InCallPresenter.getInstance().addHoldListener(this);
    }

    /**
     * Shows a hold change on the hold button; it is ignored when no view is attached.
     */
    @Override
    public final void onHoldChanged(boolean checked) {
        final CallButtonView ui = (CallButtonView) getUi();
        if (ui != null) {
            ui.setHoldChecked(checked);
        }
    }

    /**
     * Leaves it to the view whether the dialpad opens or closes.
     */
    public final void onDialpadClicked() {
        final CallButtonPresenter.CallButtonView ui = (CallButtonPresenter.CallButtonView) getUi();
        ui.toggleDialpad();
    }

    /**
     * The mask itself is not read here; the view refreshes its speaker button instead.
     */
    @Override
    public final void onSupportedModesChanged(int modeMask) {
        if (getUi() != null) {
            ((CallButtonView) getUi()).refreshSpeakerState();
        }
    }

    /**
     * Swaps only when there is a current call; the swap request itself carries no call id.
     */
    public final void swapCalls() {
        if (currentCall != null) {
            InCallLogger.getInstance().info("InCallUI:CallButtonPresenter",
                    "Swapping the call: " + currentCall);
            CallActionHelper.logCallAction();
            String.valueOf(currentCall.getId());
            AudioModeController.getInstance().swapCall();
        }
    }

    /**
     * Passes the route mask straight to the view.
     */
    @Override
    public final void onAudioRouteChanged(int audioRouteMask) {
        ((CallButtonPresenter.CallButtonView) getUi()).setAudioRouteState(audioRouteMask);
    }

    /**
     * Putting a call on hold looks the current call up again in CallList by its id and sends the
     * hold request only if the call is found. Taking it off hold goes through
     * CallActionHelper.unhold with the id as a string. Without a current call, neither happens.
     */
    public final void setCallHold(boolean onHold) {
        if (currentCall != null) {
            if (onHold) {
                InCallLogger.getInstance().info("InCallUI:CallButtonPresenter",
                        "Putting the call on hold: " + currentCall);

                CallActionHelper.logCallAction();
                final String callId = String.valueOf(currentCall.getId());

                final Call rcall = CallList.getInstance().getCallById(callId);
                if (rcall != null) {
                    InCallLogger.getInstance().debug("InCallUI:TelecomAdapter",
                            "holding: " + callId);
                    // The string id is parsed back to an int for the controller.
                    AudioModeController.getInstance().holdCall(Integer.parseInt(callId), true);
                }
            } else {
                InCallLogger.getInstance().info("InCallUI:CallButtonPresenter",
                        "Removing the call from hold: " + currentCall);
                CallActionHelper.logCallAction();
                CallActionHelper.unhold(String.valueOf(currentCall.getId()));
            }
        }
    }

    /**
     * Ends a call.
     */
    public final void endCall() {
        // The end request is sent even when there is no current call.
        CallActionHelper.logCallAction();
        if (currentCall != null) {
            String.valueOf(currentCall.getId());
        }
        AudioModeController.getInstance().endCall();
    }

    /**
     * The status value is ignored; the handover button follows onVideoStateChanged instead.
     */
    @Override
    public final void onHandoverStatus(int status) {
    }

    /**
     * Shows the dialpad fragment
     */
    public final void showDialpad(boolean shouldShow) {
        // Shows or hides the dialpad as asked, with true as the second flag, like the other
        // setDialpadVisible calls in this class.
        InCallLogger.getInstance().verbose("InCallUI:CallButtonPresenter",
                "Show dialpad " + String.valueOf(shouldShow));
        final CallButtonPresenter.CallButtonView ui = (CallButtonPresenter.CallButtonView) getUi();
        ui.setDialpadVisible(shouldShow, true);
    }

    /**
     * The handover button is hidden while a handover is triggered and shown otherwise.
     */
    @Override
    public final void onVideoStateChanged(boolean isHandoverTriggered) {
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                "onHandoverCalled " + "isHandoverTriggered : " + isHandoverTriggered);

        if (isHandoverTriggered) {
            final CallButtonPresenter.CallButtonView ui =
                    (CallButtonPresenter.CallButtonView) getUi();
            ui.setHandoverVisible(false);
        } else {
            final CallButtonPresenter.CallButtonView ui =
                    (CallButtonPresenter.CallButtonView) getUi();
            ui.setHandoverVisible(true);
        }
    }

    /**
     * Requests an upgrade to video for the current call's id, parsed to an int. No request is sent
     * without a current call.
     */
    public final void changeToVideo() {
        if (currentCall != null) {
            InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter",
                    "changeToVideoClicked");
            CallActionHelper.logCallAction();
            final String callId = String.valueOf(currentCall.getId());

            InCallLogger.getInstance().debug("InCallUI:TelecomAdapter",
                    "changeToVideoClicked ");
            AudioModeController.getInstance().upgradeToVideo(Integer.parseInt(callId));
        }
    }

    /**
     * View contract the presenter drives. onCallStateChanged calls resetCallButtons and the hide
     * methods before any setter, so an implementation sees the reset first and the per-call values
     * after it.
     */
    public interface CallButtonView extends Ui {
        void setAudioRoute(int mode);
        void updateCallState(final InCallPresenter.InCallState newState, final CallList callList);
        /**
         * Enable enhanced buttons for voice calls.
         */
        void setVoiceMode(boolean visible);

        void setDialpadVisible(boolean visible, boolean newlyShown);

        void setMuteChecked(boolean checked);

        /**
         * Update the view to reflect the audio route.
         * @param supportedRouteMask A bit-mask of the audio routes supported for the current call.
         */
        void setAudioRouteState(int supportedRouteMask);

        void setHoldChecked(boolean checked);

        void refreshSpeakerState();

        void setHoldEnabled(boolean enabled);

        Context getContext();

        /**
         * Sets the visibility of the "merge" button.
         */
        void setMergeVisible(boolean visible);

        void setMuteVisible(boolean visible);

        /**
         * Sets the enabled state of the "swap" button.
         */
        void setSwapEnabled(boolean enabled);

        /**
         * Sets the visibility of the "hold" button.
         */
        void setHoldVisible(boolean visible);

        /**
         * Sets the visibility of the "swap" button.
         */
        void setSwapVisible(boolean visible);

        /**
         * Sets the visibility of the "add call" button.
         */
        void setAddCallVisible(boolean visible);

        void setAddCallEnabled(boolean enabled);

        /**
         * Toggle the visibility of the dialpad.
         */
        void toggleDialpad();

        void setMergeEnabled(boolean enabled);

        void hideCallOptions();
        /**
         * sets the enabled and disabled state of the video call
         * @param enabled
         */
        void setVideoCallEnabled(boolean enabled);

        void resetCallButtons();

        void setHandoverVisible(boolean visible);

        void hideDialpadButton();

        void hideSwapButton();

        void hideMergeButton();
    }

}
