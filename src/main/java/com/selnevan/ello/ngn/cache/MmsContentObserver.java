/*
 * Debounces MMS content changes for NgnMessagingService, reached through owner.owner.owner. While
 * the service is started and no MMS update runs, each change cancels any queued mmsMessageWhat
 * message and requeues it handlerDelayMs later. A burst of changes inside that delay therefore
 * yields one message. Otherwise it only sets mmsChangePending.
 */
package com.selnevan.ello.ngn.cache;

import android.database.ContentObserver;
import android.os.Handler;

import com.selnevan.ello.debug.DebugLog;

final class MmsContentObserver extends ContentObserver {
    final MmsObserverRegistrar owner;
    MmsContentObserver(final MmsObserverRegistrar runnable, final Handler handler) {
        super(handler);
        owner = runnable;
    }
    @Override
    public void onChange(final boolean selfChange) {
        super.onChange(selfChange);
        DebugLog.logInfo("SmartChat:NgnMessagingService", "Mms inbox has changed");
        if (owner.owner.owner.started && !owner.owner.owner.mmsUpdating) {
            DebugLog.logInfo("SmartChat:NgnMessagingService", "updateMmsTimerRunning : " + owner.owner.owner.mmsUpdatePending);
            // mmsUpdatePending marks that a delayed message is already queued, so only then is
            // there one to cancel.
            if (owner.owner.owner.mmsUpdatePending) {
                owner.owner.owner.mmsHandler.removeMessages(owner.owner.owner.mmsMessageWhat);
            }
            owner.owner.owner.mmsHandler.sendEmptyMessageDelayed(owner.owner.owner.mmsMessageWhat, NgnMessagingService.handlerDelayMs);
            owner.owner.owner.mmsUpdatePending = true;
        } else {
            owner.owner.owner.mmsChangePending = true;
            DebugLog.logInfo("SmartChat:NgnMessagingService", "Update MMS already in progress");
        }

    }
}
