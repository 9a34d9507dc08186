/*
 * Handler that dispatches network messages by their what code on behalf of the NetworkService
 * given at construction.
 */
package com.selnevan.ello.ngn.cache;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.io.IOException;

final class StackMessageHandler extends Handler {
    final NetworkService owner;

    StackMessageHandler(NetworkService s) {
        this.owner = s;
    }

    @Override
    public final void handleMessage(Message msg) {
        DebugLog.logInfo("SmartChat:NgnNetworkService", "handleNetworkHandler handleMessage : " + msg.what);
        switch (msg.what) {
            // Code 1 rechecks the network state, and code 2 begins MMS connectivity, reporting a
            // PS data connection timeout when that call returns -1. Any other code is logged and
            // ignored.
            case 1:
                NetworkService.handleNetworkStateChanged(NgnAppInfo.getContext());
                break;
            case 2:
                try {
                    if (owner.beginMmsConnectivity() == -1)
                        NgnShimLayerService.onPsDataConnectionTimeout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                DebugLog.logInfo("SmartChat:NgnNetworkService", "handleNetworkHandler not handling Message : " + msg.what);
                break;
        }
    }
}
