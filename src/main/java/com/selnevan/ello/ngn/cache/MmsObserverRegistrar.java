package com.selnevan.ello.ngn.cache;

import android.net.Uri;
import android.os.Handler;

import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Registers the MMS observer on the whole mms-sms tree, descendants included.
 */
final class MmsObserverRegistrar implements Runnable {
    final MmsLooperTask owner;
    final Handler handler;
    MmsObserverRegistrar(final MmsLooperTask messagingLooper, final Handler msgHandler) {
        owner = messagingLooper;
        handler = msgHandler;
    }
    @Override
    public void run() {
        owner.owner.mmsObserver = new MmsContentObserver(this, handler);
        NgnAppInfo.getContext().getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, owner.owner.mmsObserver);
    }
}
