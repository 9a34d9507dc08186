/*
 * Reacts to SMS and conversation changes for NgnMessagingService, reached through
 * owner.owner.owner. While the service is running and no SMS update is in progress, it sends
 * smsMessageWhat to smsHandler at once, without any delay. Otherwise it only sets
 * smsUpdatePending.
 */
package com.selnevan.ello.ngn.cache;

import android.database.ContentObserver;
import android.os.Handler;

import com.selnevan.ello.debug.DebugLog;

final class SmsContentObserver extends ContentObserver {
    final SmsObserverRegistrar owner;
    SmsContentObserver(final SmsObserverRegistrar runnable, final Handler handler) {
        super(handler);
        owner = runnable;
    }
    @Override
    public void onChange(final boolean selfChange) {
        super.onChange(selfChange);
        DebugLog.logInfo("SmartChat:NgnMessagingService", "Sms inbox has changed");
        if (owner.owner.owner.running && !owner.owner.owner.smsUpdating) {
            owner.owner.owner.smsHandler.sendEmptyMessage(owner.owner.owner.smsMessageWhat);
        } else {
            owner.owner.owner.smsUpdatePending = true;
            DebugLog.logInfo("SmartChat:NgnMessagingService", "Update SMS already in progress");
        }

    }
}
