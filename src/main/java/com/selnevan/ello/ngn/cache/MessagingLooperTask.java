/*
 * Body of the SMS observer thread. It prepares a Looper and publishes it as
 * owner.smsObserverLooper so it can be quit. It then posts SmsObserverRegistrar with this thread's
 * Handler, so content-change callbacks run here until the loop ends.
 */
package com.selnevan.ello.ngn.cache;

import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.debug.DebugLog;

final class MessagingLooperTask implements Runnable {
    final NgnMessagingService owner;
    MessagingLooperTask(final NgnMessagingService messagingService) {
        owner = messagingService;
    }
    @Override
    public void run() {
        DebugLog.logInfo("SmartChat:NgnMessagingService", "Observer Looper enter()");
        Looper.prepare();
        owner.smsObserverLooper = Looper.myLooper();
        final Handler handler = new Handler();
        handler.post(new SmsObserverRegistrar(this, handler));
        Looper.loop();
        DebugLog.logInfo("SmartChat:NgnMessagingService", "Observer Looper exit()");
    }
}
