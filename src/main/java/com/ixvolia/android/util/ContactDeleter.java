package com.ixvolia.android.util;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Background thread that deletes the temporary contact of a call and
 * removes the call from the list of handover calls.
 */
final class ContactDeleter extends Thread {
    final HandoverCallerIdPresenter presenter;
    final Call call;
    final HandoverCallerIdPresenter.HandoverCallInfo callInfo;

    ContactDeleter(
            HandoverCallerIdPresenter presenter,
            HandoverCallerIdPresenter.HandoverCallInfo callInfo,
            Call call) {
        this.presenter = presenter;
        this.callInfo = callInfo;
        this.call = call;
    }
    public final void run() {
        // The contact is deleted before the entry is removed, and the removal may reset the
        // presenter during shutdown.
        ContactHelper.deleteContact(HandoverCallerIdPresenter
                        .appContext,
                callInfo.contactUri);

        synchronized (HandoverCallerIdPresenter.lock) {
            if (HandoverCallerIdPresenter.handoverCalls != null) {
                HandoverCallerIdPresenter.handoverCalls.remove(call.getCallId());
            }
        }
    }
}
