/*
 * Provides the app's single NgnEngine, which initMediaStack creates on first call and returns to
 * every caller after that. start turns any exception thrown by the base start into a logged false,
 * and the native service class handed to the base engine is NativeService.
 */
package com.selnevan.ello;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.SipNativeService;

public final class Engine extends NgnEngine {

    private static Engine instance;

    public static Engine initMediaStack() {

        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    private static final String TAG = "SmartChat:Engine";

    @Override
    public final boolean start() {
        boolean flag;

        // Catching here keeps a failing start from propagating, so callers see the same false as
        // for a refused start.
        try {
            flag = super.start();
        } catch (Exception e) {
            DebugLog.logError(TAG, "Exception starting service");
            e.printStackTrace();
            return false;
        }

        return flag;
    }

    @Override
    public final boolean stop() {
        return super.stop();
    }

    @Override
    public final Class<? extends SipNativeService> getNativeServiceClass() {
        DebugLog.logInfo(TAG, "returning NativeService");
        return NativeService.class;
    }

}
