/*
 * Handler that runs on the given Looper and turns message codes into ConfigPullOnVersion
 * activation calls, so those calls run on that looper's thread.
 */
package com.selnevan.ello.activation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class ServiceActivationHandler extends Handler {
    
    final ConfigPullOnVersion service;
    
    ServiceActivationHandler(ConfigPullOnVersion service, Looper looper) {
        super(looper);
        this.service = service;
    }
    
    @Override
    public final void handleMessage(final Message msg) {
        DebugLog.logDebug("SmartChat:ConfigurationPullOnVersion",
                "serviceActivationEventHandler called : msg.what : " + msg.what);
        // 511 calls handleAoiModeActivation, 404 and 408 both call handleAocModeActivation, and
        // any other code is ignored.
        switch (msg.what) {
        case 511:
            service.handleAoiModeActivation();
            break;
        case 404:
        case 408:
            service.handleAocModeActivation();
            break;
        default:
            break;
        }
    }
}
