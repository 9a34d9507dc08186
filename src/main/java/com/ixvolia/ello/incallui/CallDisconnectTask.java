/*
 * Runnable that, when run, hangs up one captured call by passing that call's session id to
 * AvCallManager.hangUpCall3.
 */
package com.ixvolia.ello.incallui;

import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.ui.util.AvCallManager;

final class CallDisconnectTask implements Runnable {
    final CallModeler callModeler;
    final Call call;

    CallDisconnectTask(CallModeler callModeler, Call call) {
        this.callModeler = callModeler;
        this.call = call;
    }

    @Override
    public final void run() {
        // The call used is the one captured at construction, not one looked up when the task runs.
        Call currentCall;
        currentCall = call;
        AvCallManager.hangUpCall3(currentCall.getSessionId());
    }
}
