package com.selnevan.ello.ngn.cache;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Looper thread for the call log observer: a change to the platform call log queues one update
 * on the service's handler, or marks one as pending while an update runs.
 */
final class CallObserverRunnable implements Runnable {
    final CallLogService owner;

    CallObserverRunnable(final CallLogService callLogService) {
        owner = callLogService;
    }

    @Override
    public void run() {
        DebugLog.logInfo("SmartChat:NgnCallService", "Observer Looper enter()");
        Looper.prepare();
        owner.handlerLooper = Looper.myLooper();
        owner.callObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                DebugLog.logInfo("SmartChat:NgnCallService", "Call log has changed");
                if (!owner.updating && owner.updateHandler != null) {
                    owner.updateHandler.sendEmptyMessage(owner.updateMessageWhat);
                } else {
                    owner.updatePending = true;
                }
            }
        };
        NgnAppInfo.getContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, owner.callObserver);
        Looper.loop();
        DebugLog.logInfo("SmartChat:NgnCallService", "Observer Looper exit()");
    }
}
