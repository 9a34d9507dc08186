package com.ixvolia.android.util;

import android.net.Uri;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Background thread that creates a temporary contact with the CNAP name
 * of a call and stores its uri with the call's handover info.
 */
final class CnapLookup extends Thread {
    final HandoverCallerIdPresenter presenter;
    final Call call;

    CnapLookup(HandoverCallerIdPresenter presenter, Call call) {
        this.presenter = presenter;
        this.call = call;
    }
    public final void run() {
        // Put the CNAP name on the line.
        Uri uri = ContactHelper
                .createCnapContact(HandoverCallerIdPresenter.appContext, call.getCnapName(), call.getNumber());
        // With no uri, the entry keeps a null contactUri. Its disconnect then removes it directly
        // without touching the call log.
        if (uri != null) {
            synchronized (HandoverCallerIdPresenter.lock) {
                // After reset() the list is null, and the new uri is not recorded.
                if (HandoverCallerIdPresenter.handoverCalls != null) {
                    HandoverCallerIdPresenter.HandoverCallInfo info =
                            HandoverCallerIdPresenter.handoverCalls.get(call.getCallId());
                    if (info != null) {
                        info.contactUri = uri;
                    }
                }
            }
        }
    }
}
