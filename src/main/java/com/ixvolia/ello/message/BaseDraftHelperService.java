package com.ixvolia.ello.message;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selnevan.ello.debug.DebugLog;

/**
 * BaseDraftHelper helper service class for drafts Message
 */
public class BaseDraftHelperService extends IntentService {

    private static final String THREAD_NAME = "BaseDraftHelperService";

    /**
     * The system creates the service through this public no-argument constructor. The worker
     * thread takes THREAD_NAME.
     */
    public BaseDraftHelperService() {
        super(THREAD_NAME);
    }

    /**
     * Creates an BaseDraftHelperService with the name of the used for the worker thread for
     * debugging purposes.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public BaseDraftHelperService(String name) {
        super(name);
    }

    /**
     * Handles the drafts command carried by the intent extras on the worker thread.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.logDebug("SmartChat:BaseDraftHelperService", THREAD_NAME + " service started...");

        // Runs the draft work at background priority so it does not compete with the UI thread.
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                try {
                    // Must be set before getParcelable, so the bundle can rebuild
                    // DraftsMessageModel with the app's class loader.
                    extras.setClassLoader(DraftsMessageModel.class.getClassLoader());
                    // -1 when the extra is absent; handleCommand has no case for it, so nothing is
                    // done.
                    int command = extras.getInt("command", -1);
                    DebugLog.logDebug("SmartChat:BaseDraftHelperService", "command: "+command);
                    ResultReceiver mReceiver = extras.getParcelable("receiver");
                    DraftsMessageModel draftsDataModel = extras.getParcelable("draftsDataModel");

                    new DraftsMessageHelper();
                    DraftsMessageHelper.handleCommand(command, mReceiver, draftsDataModel);

                    DebugLog.logDebug("SmartChat:BaseDraftHelperService", "BaseDraftHelper service ended...");

                } catch (Exception e) {
                    // Any failure of a command is only logged. A command that expected a reply
                    // then sends nothing to the receiver.
                    DebugLog.logError("SmartChat:BaseDraftHelperService", e.toString());
                }
            } else {
                DebugLog.logDebug("SmartChat:BaseDraftHelperService", THREAD_NAME + " intent bundle is null");
            }
        } else {
            DebugLog.logDebug("SmartChat:BaseDraftHelperService", THREAD_NAME + " service intent is null");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug("SmartChat:BaseDraftHelperService", THREAD_NAME + " onStartCommand called...");

        // IntentService queues the intent for onHandleIntent on the worker thread and returns its
        // own restart mode.
        int ret = super.onStartCommand(intent, flags, startId);
        return ret;
    }
}
