package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

/**
 * Manifest registers for SMS_RECEIVED
 * 
 * This class
 * - Handles these intents
 * - Ensures to start the engine if Engine is not already started, before SMS is given to the stack
 * - SMSIN is sent to the stack based on the engine started check
 * - Creates and acquires the partial wake lock to ensure the service is started, and when the SMSReceived is successfully started, it
 * calls, {@link #finishStartingServiceLogged)}, {@link #finishStartingService)}, {@link #beginStartingService)} methods that release the
 * wakelock also. So no issue
 * 
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * One shared wake lock for every start; with reference counting off, a single release frees it
     * however many acquires preceded it.
     */
    private static PowerManager.WakeLock mStartingService;
    private static String TAG = "SmartChat:SmsReceiver";

    /**
     * finishStartingService
     * 
     * @param service
     * @param startId
     */
    public static void finishStartingService(Service service, int startId) {
        // Releases only when stopSelfResult returns true, which needs startId to be the latest
        // start, so the lock stays held while newer starts are pending.
        synchronized (startingServiceLock) {
            if (mStartingService != null && service.stopSelfResult(startId)) {
                mStartingService.release();
            }
        }
    }

    /**
     * beginStartingService
     * 
     * - Acquire the wake lock and start the service
     * 
     * @param context
     * @param intent
     */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (startingServiceLock) {
            // Created on first use and reused afterwards.
            if (mStartingService == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                mStartingService.setReferenceCounted(false);
            }

            // Acquired before startService so the device stays awake until the started service
            // calls one of the finish methods; no timeout is given.
            mStartingService.acquire();
            context.startService(intent);
        }
    }

    /**
     * Same as finishStartingService but logs the release.
     */
    public static void finishStartingServiceLogged(Service service, int startId) {
        synchronized (startingServiceLock) {
            if (mStartingService != null && service.stopSelfResult(startId)) {
                DebugLog.logDebug(TAG, "BENCHMARKING Wakelock mStartingService with no reference count is released");
                mStartingService.release();
            }
        }
    }

    private static final Object startingServiceLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logInfo(TAG, "Inside onReceive");

        // A started engine or an active app library means the SMS can go straight to
        // SmsReceiverService.
        if (true == Engine.initMediaStack().isStarted() || true == AppLibRegistry.appLib.isActive()) {
            /**
             * Engine is already started so all the constraints to start the engine exists.
             */
            DebugLog.logInfo(TAG, "Engine started so handling SMS Received");
            // The same intent, with its extras, is redirected to the service.
            intent.setClass(context, SmsReceiverService.class);

            beginStartingService(context, intent);
        }

        else { // Engine is not started

            /**
             *  
             * After Kit-kat, a non-default sms app should not start app Engine
             * 
             * If it is default SMs app, then start the engine immediately
             * 
             */
            if (ServiceActivationUtil.isServiceActivationComplete() && AppUtils.isKitKatOrLater()
                    && AppUtils.isDefaultSmsApp2()) {

                DebugLog.logInfo(TAG, "Kit-Kat and Default app so start the engine");

                // The same intent is sent to EngineStartService, under the same shared wake lock
                // as beginStartingService.
                intent.setClass(context, EngineStartService.class);
                synchronized (startingServiceLock) {
                    if (mStartingService == null) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                        mStartingService.setReferenceCounted(false);
                        DebugLog.logDebug(TAG, "wakelock mStartingService created with no reference count");
                    }
                    DebugLog.logDebug(TAG, "BENCHMARKING Wakelock sStartingService acquired");

                    mStartingService.acquire();
                    context.startService(intent);
                }
            }
        }
    }

}
