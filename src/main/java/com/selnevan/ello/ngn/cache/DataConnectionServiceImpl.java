package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.DataConnectionService;

/**
 * The engine's data connection service: started and stopped with the engine. The call paths
 * name further steps on it after a call is answered, rejected or hung up; each only logs the step.
 */
public class DataConnectionServiceImpl implements DataConnectionService {
    private static final String TAG = "SmartChat:DataConnectionService";

    public boolean start() {
        DebugLog.logInfo(TAG, "starting...");
        return true;
    }

    public boolean stop() {
        DebugLog.logInfo(TAG, "stopping...");
        return true;
    }

    public void refreshDataConnection() {
        DebugLog.logDebug(TAG, "refreshDataConnection");
    }

    public void enableDataConnection() {
        DebugLog.logDebug(TAG, "enableDataConnection");
    }

    public void disableDataConnection() {
        DebugLog.logDebug(TAG, "disableDataConnection");
    }

    public void releaseDataConnection() {
        DebugLog.logDebug(TAG, "releaseDataConnection");
    }

    public void stopDataConnection() {
        DebugLog.logDebug(TAG, "stopDataConnection");
    }

    public void endDataSession() {
        DebugLog.logDebug(TAG, "endDataSession");
    }

    public void reset() {
        DebugLog.logDebug(TAG, "reset");
    }

    public void release() {
        DebugLog.logDebug(TAG, "release");
    }

    public void close() {
        DebugLog.logDebug(TAG, "close");
    }

    public void clear() {
        DebugLog.logDebug(TAG, "clear");
    }

    public void resetNetwork() {
        DebugLog.logDebug(TAG, "resetNetwork");
    }

    public void clearSessionState() {
        DebugLog.logDebug(TAG, "clearSessionState");
    }

    public void resetNativeServices() {
        DebugLog.logDebug(TAG, "resetNativeServices");
    }

    public void clearSettings() {
        DebugLog.logDebug(TAG, "clearSettings");
    }

    public void stopCallService() {
        DebugLog.logDebug(TAG, "stopCallService");
    }
}
