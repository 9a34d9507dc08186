package com.ixvolia.android.util;

import android.net.Uri;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Background thread that creates a temporary contact for a private caller
 * and stores its uri with the call's handover info.
 */
final class PrivateLookup extends Thread {
    final HandoverCallerIdPresenter presenter;
    final Call call;

    PrivateLookup(HandoverCallerIdPresenter presenter, Call call) {
        this.presenter = presenter;
        this.call = call;
    }
    public final void run() {
        // Get the "Private" string and put it on the line.
        Uri uri = ContactHelper.createPrivateContact(HandoverCallerIdPresenter.appContext);
        // The uri is stored even when null, which leaves the entry as if no contact had been made.
        synchronized (HandoverCallerIdPresenter.lock) {
            if (HandoverCallerIdPresenter.handoverCalls != null) {
                HandoverCallerIdPresenter.HandoverCallInfo info =
                        HandoverCallerIdPresenter.handoverCalls.get(call.getCallId());
                info.contactUri = uri;
            }
        }
    }
}
