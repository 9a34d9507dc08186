/*
 * Body of the MMS observer thread. It prepares a Looper and publishes it as
 * owner.mmsObserverLooper so it can be quit. It then posts MmsObserverRegistrar with this thread's
 * Handler, so the observer's change callbacks run here until the loop ends.
 */
package com.selnevan.ello.ngn.cache;

import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.debug.DebugLog;

final class MmsLooperTask implements Runnable {
    final NgnMessagingService owner;
    MmsLooperTask(final NgnMessagingService messagingService) {
        owner = messagingService;
    }
    @Override
    public void run() {
        DebugLog.logInfo("SmartChat:NgnMessagingService", "Observer Looper enter()");
        Looper.prepare();
        owner.mmsObserverLooper = Looper.myLooper();
        final Handler handler = new Handler();
        handler.post(new MmsObserverRegistrar(this, handler));
        Looper.loop();
        DebugLog.logInfo("SmartChat:NgnMessagingService", "Observer Looper exit()");
    }
}
