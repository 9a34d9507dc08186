package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.incallui.SmsUtils;

/**
 * Drives the answer screen: shown while a call rings, with the quick replies when the call may
 * be answered by text; answers, declines, or declines with a message.
 */
public final class AnswerPresenter extends Presenter<AnswerPresenter.AnswerUi>
        implements InCallPresenter.CallStateListener {
    private Call ringingCall;

    public interface AnswerUi extends Ui {
        void showAnswerUi(boolean shown);

        void configureMessageList(java.util.List<String> responses);

        void showMessageDialog();
    }

    @Override
    public void onUiReady(AnswerUi ui) {
        super.onUiReady(ui);
        InCallPresenter.getInstance().addCallStateListener(this);
        onCallStateChanged(null, InCallPresenter.getInstance().getState(), CallList.getInstance());
    }

    @Override
    public void onUiTearDown(AnswerUi ui) {
        InCallPresenter.getInstance().removeCallStateListener(this);
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        AnswerUi ui = getUi();
        if (ui == null) {
            return;
        }
        Call call = callList == null ? null : callList.getIncomingCall();
        Call previous = ringingCall;
        ringingCall = call;
        ui.showAnswerUi(call != null);
        if (call != null && call != previous && call.hasCapability(32)) {
            ui.configureMessageList(SmsUtils.loadCannedResponses2());
        }
    }

    public void onAnswer(Context context) {
        if (ringingCall != null) {
            CallActionHelper.getInstance().answer(String.valueOf(ringingCall.getCallId()));
        }
    }

    public void onDecline() {
        rejectWithMessage(null, false);
    }

    /** Declines the call; a non-null message goes to the caller, null opens a reply to write. */
    public void rejectWithMessage(String message) {
        rejectWithMessage(message, true);
    }

    private void rejectWithMessage(String message, boolean sendMessage) {
        if (ringingCall != null) {
            CallActionHelper.getInstance().reject(String.valueOf(ringingCall.getCallId()),
                    sendMessage, message);
        }
    }
}
