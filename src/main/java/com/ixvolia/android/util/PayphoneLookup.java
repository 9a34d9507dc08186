package com.ixvolia.android.util;

import android.net.Uri;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Background thread that creates a temporary contact for a payphone caller
 * and stores its uri with the call's handover info.
 */
final class PayphoneLookup extends Thread {
    final HandoverCallerIdPresenter presenter;
    final Call call;

    PayphoneLookup(HandoverCallerIdPresenter presenter, Call call) {
        this.presenter = presenter;
        this.call = call;
    }
    public final void run() {
        // Get the "Payphone" string and put it on the line.
        Uri uri = ContactHelper.createPayphoneContact(HandoverCallerIdPresenter
                .appContext, call.getNumber());
        // The uri is stored even when null. A null list after reset() means nothing is recorded.
        synchronized (HandoverCallerIdPresenter.lock) {
            if (HandoverCallerIdPresenter.handoverCalls != null) {
                HandoverCallerIdPresenter.HandoverCallInfo info =
                        HandoverCallerIdPresenter.handoverCalls.get(call.getCallId());
                info.contactUri = uri;
            }
        }
    }
}
