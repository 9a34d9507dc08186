/*
 * Passes results from the drafts service back to a caller. The caller creates it with a Handler,
 * which sets the thread that onReceiveResult runs on, and sets a listener; each result received is
 * then forwarded to that listener.
 */
package com.ixvolia.ello.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.selnevan.ello.debug.DebugLog;

public class DraftMessageResultReceiver extends ResultReceiver {
    private ResultListener listener;

    public interface ResultListener {

        void onResult(int resultCode, Bundle resultData);
    }

    public DraftMessageResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding, and results that arrive
     * without a listener are only logged.
     */
    public final void setListener(ResultListener receiver) {
        listener = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        DebugLog.logDebug("SmartChat:DraftMessageResultReceiver", "onReceiveResult called..");
        super.onReceiveResult(resultCode, resultData);
        // The listener is read when each result arrives, so a listener set after the send still
        // gets the result if it is set before delivery.
        if(listener != null) {
            DebugLog.logDebug("SmartChat:DraftMessageResultReceiver", "mReceiver not null result sent...");
            listener.onResult(resultCode, resultData);
        }
    }
}
