/*
 * Runnable that, when run, hands a captured call and its number to
 * CallModeler.handleNormalDisconnect.
 */
package com.ixvolia.ello.incallui;

import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.debug.DebugLog;

final class NormalDisconnectTask implements Runnable {
    private static final String TAG = "SmartChat:CallModeler";

    final CallModeler callModeler;
    final Call call;

    NormalDisconnectTask(CallModeler callModeler, Call call) {
        this.callModeler = callModeler;
        this.call = call;
    }

    @Override
    public final void run() {
        DebugLog.logInfo(TAG, "handleNormalDisconnect in 100 ms");
        // The number is read from the call at run time, not when the task is built.
        callModeler.handleNormalDisconnect(call.getNumber(), call);
    }
}
