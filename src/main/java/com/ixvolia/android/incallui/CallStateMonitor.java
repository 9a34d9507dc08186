package com.ixvolia.android.incallui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once a second on the main thread, from start until stop, e.g. to update a call's
 * duration.
 */
public final class CallStateMonitor implements Runnable {
    private static final long INTERVAL_MS = 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    public CallStateMonitor(Runnable task) {
        this.task = task;
    }

    public void start() {
        stop();
        running = true;
        handler.post(this);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
