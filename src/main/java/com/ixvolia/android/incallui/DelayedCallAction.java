/*
 * Runnable posted to the main thread that answers the current incoming call through
 * CallActionHelper and then opens the in-call activity. When the presenter has no call list, each
 * decline listener handles the context instead.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.Call;

final class DelayedCallAction implements Runnable {
    final Context context;
    final int status;
    final InCallPresenter presenter;

    DelayedCallAction(InCallPresenter presenter, Context context, int status)
    {
        this.presenter = presenter;
        this.context = context;
        this.status = status;
    }

    @Override
    public final void run() {
        // Reads the presenter's package-visible field when the task runs, not when it was posted,
        // so a list cleared in the meantime leads to the decline path.
        final CallList calls = presenter.callList;
        if (calls == null) {
            for (InCallPresenter.DeclineListener listener : presenter.declineListeners) {
                listener.onDeclineCall(context);
            }
        } else {
            Call call = calls.getIncomingCall();
            // With no incoming call left, the task does nothing.
            if (call != null) {
                final Call incomingCall = call;
                final CallActionHelper helper = CallActionHelper.getInstance();
                helper.answer(String.valueOf(incomingCall.getCallId()));
                presenter.startInCallActivity(false, false);
            }
        }
    }
}
