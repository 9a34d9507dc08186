package com.ixvolia.android.incallui;

import android.graphics.drawable.Drawable;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommands;

/**
 * Fills the call card: the primary call (incoming, else outgoing, else active, else held, else
 * the one ending), the held call behind it, the end-call button and the handover and video
 * prompts.
 */
public final class CallCardPresenter extends Presenter<CallCardPresenter.CallCardUi>
        implements InCallPresenter.CallStateListener, InCallPresenter.HandoverListener {
    private Call primaryCall;
    /** Whether the video-upgrade prompt was last asked for; it is shown or hidden only on a change. */
    private boolean videoPromptShown;

    public interface CallCardUi extends Ui {
        void setPrimaryCall(String number, String displayNumber, boolean numberLabelIsRtl,
                String label, Drawable photo, boolean isConference, boolean isGeneric,
                boolean isSipCall);

        void updateCallState(int state, int videoState, int sessionModificationState,
                Call.DisconnectCause disconnectCause, boolean isConference,
                String gatewayDisplayName, Drawable callStateIcon, String upgradeToVideoLabel,
                int callId);

        void setSecondaryCallInfo(boolean show, String name, boolean nameIsRtl, Drawable photo,
                boolean isConference, boolean isGeneric);

        void setEndCallButtonEnabled(boolean enabled, boolean animate);

        void setIncomingVideoEnabled(boolean enabled);

        void setMergeRowVisible(boolean visible);

        void updateHandoverStatus(int hoStatus);

        android.content.Context getContext();
    }

    @Override
    public void onUiReady(CallCardUi ui) {
        super.onUiReady(ui);
        InCallPresenter.getInstance().addCallStateListener(this);
        InCallPresenter.getInstance().addHandoverListener(this);
        onCallStateChanged(null, InCallPresenter.getInstance().getState(), CallList.getInstance());
    }

    @Override
    public void onUiTearDown(CallCardUi ui) {
        InCallPresenter.getInstance().removeCallStateListener(this);
        InCallPresenter.getInstance().removeHandoverListener(this);
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        CallCardUi ui = getUi();
        if (ui == null || callList == null) {
            return;
        }
        Call primary = callList.getIncomingCall();
        if (primary == null) {
            primary = callList.getOutgoingCall();
        }
        if (primary == null) {
            primary = callList.getActiveCall();
        }
        if (primary == null) {
            primary = callList.getBackgroundCall();
        }
        if (primary == null) {
            primary = callList.getDisconnectingCall();
        }
        if (primary == null) {
            primary = callList.getDisconnectedCall();
        }
        primaryCall = primary;
        if (primary == null) {
            return;
        }
        Call secondary = primary.getState() == Call.State.ONHOLD ? null : callList.getBackgroundCall();
        if (secondary == primary) {
            secondary = null;
        }
        ui.setPrimaryCall(primary.getNumber(), displayName(ui, primary), false, null, null,
                primary.isConferenceCall(), true, false);
        ui.updateCallState(primary.getState(), primary.getVideoState(), 0,
                primary.getDisconnectCause(), primary.isConferenceCall(), null, null, null,
                primary.getCallId());
        ui.setSecondaryCallInfo(secondary != null,
                secondary == null ? null : displayName(ui, secondary), false, null,
                secondary != null && secondary.isConferenceCall(), true);
        int state = primary.getState();
        ui.setEndCallButtonEnabled(state != Call.State.DISCONNECTING
                && state != Call.State.DISCONNECTED && state != Call.State.INCOMING
                && state != Call.State.CALL_WAITING, false);
        // Showing or hiding the prompt also tells the hold listeners, so it is not repeated on
        // every update: that would clear the hold indication of a held call.
        boolean videoPrompt = primary.getVideoState() == 3;
        if (videoPrompt != videoPromptShown) {
            videoPromptShown = videoPrompt;
            ui.setIncomingVideoEnabled(videoPrompt);
        }
        ui.setMergeRowVisible(primary.isConferenceCall() && state == Call.State.ACTIVE);
    }

    private static String displayName(CallCardUi ui, Call call) {
        if (call.isConferenceCall() || ui.getContext() == null) {
            return call.getNumber();
        }
        CallAudioManager.Entry entry = CallAudioManager.getInstance(ui.getContext())
                .getEntry(String.valueOf(call.getCallId()));
        return entry != null && entry.info != null ? entry.info : call.getNumber();
    }

    @Override
    public void onHandoverStatus(int status) {
        if (getUi() != null) {
            getUi().updateHandoverStatus(status);
        }
    }

    @Override
    public void onVideoStateChanged(boolean isVideoCall) {
    }

    /** Accepts the other side's request to turn the call into a video call. */
    public void acceptVideoCall() {
        CallCommands commands = CallActionHelper.commands();
        if (commands != null && primaryCall != null) {
            commands.acceptVideoCall(primaryCall.getCallId());
        }
    }

    /** Turns down the video request; the call goes on as a voice call. */
    public void stayOnVoiceCall() {
        CallCommands commands = CallActionHelper.commands();
        if (commands != null && primaryCall != null) {
            commands.rejectVideoCall(primaryCall.getCallId());
        }
    }
}
