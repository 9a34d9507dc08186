/*
 * Body of the thread that NgnLocationService.start creates. It makes the thread a Looper and
 * publishes it as owner.looper, for start's guard and stop's quit. It then posts
 * LocationUpdateRegistrar, so updates are requested and delivered on this loop, which blocks until
 * quit.
 */
package com.selnevan.ello.ngn.cache;

import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.debug.DebugLog;

final class LocationLooperTask implements Runnable {
    final NgnLocationService owner;
    LocationLooperTask(final NgnLocationService locService) {
        owner = locService;
    }
    @Override
    public void run() {
        DebugLog.logInfo("SmartChat:NgnLocationService", "Observer Looper enter()");
        Looper.prepare();
        owner.looper = Looper.myLooper();
        final Handler handler = new Handler();
        handler.post(new LocationUpdateRegistrar(this));
        Looper.loop();
        DebugLog.logInfo("SmartChat:NgnLocationService", "Looper exit()");
    }
}
