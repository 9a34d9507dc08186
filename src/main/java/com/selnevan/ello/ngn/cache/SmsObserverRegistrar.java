package com.selnevan.ello.ngn.cache;

import android.net.Uri;
import android.os.Handler;

import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Registers one observer on two URI trees; notifyForDescendants is true, so changes below either
 * URI fire onChange.
 */
final class SmsObserverRegistrar implements Runnable {
    final MessagingLooperTask owner;
    final Handler handler;
    SmsObserverRegistrar(final MessagingLooperTask messagingLooper, final Handler msgHandler) {
        owner = messagingLooper;
        handler = msgHandler;
    }
    @Override
    public void run() {
        owner.owner.smsObserver = new SmsContentObserver(this, handler);
        NgnAppInfo.getContext().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, owner.owner.smsObserver);
        NgnAppInfo.getContext().getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/conversations"), true, owner.owner.smsObserver);
    }
}
