package com.ixvolia.android.incallui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Makes the debounced orientation the stable one and reports it.
 */
final class OrientationDelayHandler extends Handler {
    final AccelerometerListener owner;

    OrientationDelayHandler(AccelerometerListener owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        int orientation;
        synchronized (owner) {
            orientation = owner.pendingOrientation;
            owner.stableOrientation = orientation;
        }
        owner.listener.onOrientationChanged(orientation);
    }
}
