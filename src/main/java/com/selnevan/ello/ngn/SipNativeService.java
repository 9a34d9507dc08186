package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the engine's started service (NativeService): it is started and stopped by the engine
 * and binds no clients.
 */
public abstract class SipNativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
