/*
 * Handles a shared-message broadcast. If the engine is already running, it opens the ad hoc
 * message screen right away. Otherwise, when the app is on KitKat or later, is the default SMS app
 * and has finished activation, it sends the same intent to EngineStartService while holding a
 * partial wake lock. The service ends that hold by calling releaseWakeLock with its start id. A
 * static lock guards the shared wake lock between these two steps.
 */
package com.ixvolia.ello.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.selnevan.ello.EngineStartService;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

public class ProcessSharedMMS extends BroadcastReceiver {

    /**
     * Guards creation, acquisition and release of the shared wake lock.
     */
    private static final Object lock = new Object();
    /**
     * Created lazily on first use and kept afterwards, so later broadcasts reuse the same
     * instance.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Releases the wake lock only if stopSelfResult returns true, which happens when startId is
     * the service's latest start. An older start id leaves the device awake for the newer work.
     */
    public static void releaseWakeLock(Service stratingAlertService, int startId) {
        synchronized (lock) {
            if (wakeLock != null) {
                if (stratingAlertService.stopSelfResult(startId)) {
                    DebugLog.logDebug("SmartChat:ProcessSharedMMS", "BENCHMARKING Wakelock mStartingService released");
                    wakeLock.release();
                }
            }
        }
    }

    /*
     * This is used to start AdHocActivity
     */
    public static void startAdHocActivity(Intent aIntent) {
        DebugLog.logInfo("SmartChat:ProcessSharedMMS", "startAdHocActivity");
        String type = aIntent.getType();
        String messageText = aIntent.getStringExtra("sms_body");
        String number = aIntent.getStringExtra("address");
        String subject = aIntent.getStringExtra("subject");
        // Assumes the intent carries an extras bundle, because getExtras() is used directly.
        Uri imageUri = (Uri) aIntent.getExtras().get(Intent.EXTRA_STREAM);
        DebugLog.logDebug("SmartChat:ProcessSharedMMS", "type : " + type + " messageText : " + messageText
            + " number : " + number + " subject : " + subject + " imageUri : " + imageUri);
        // FLAG_ACTIVITY_NEW_TASK is needed because the launch uses the application context rather
        // than an activity.
        Intent intent = new Intent(SmartChatApplication.getContext(), AdHocMessageFragment.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("messageText", messageText);
        intent.putExtra("number", number);
        intent.putExtra("subject", subject);
        intent.putExtra("imageUri", imageUri);
        SmartChatApplication.getContext().startActivity(intent);
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        DebugLog.logDebug("SmartChat:ProcessSharedMMS", "Enter onReceive : Action : " + aIntent.getAction());
        // A running engine handles the message directly, with no wake lock or service start.
        if (Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:ProcessSharedMMS", "Engine is started. Handle message");
            startAdHocActivity(aIntent);
            return;
        } else
            if (AppUtils.isKitKatOrLater() && AppUtils.isDefaultSmsApp2()) {
                DebugLog.logInfo("SmartChat:ProcessSharedMMS", "Kit-Kat and Default app so start the Engine");
                //start the engine only when service activation is completed
                // service is started when this a default sms application
                if (ServiceActivationUtil.isServiceActivationComplete()
                    && AppUtils.isKitKatOrLater() && AppUtils.isDefaultSmsApp2()) {
                    DebugLog.logInfo("SmartChat:ProcessSharedMMS",
                        "Kit-Kat and Default app so start the engine");
                    // The incoming intent is reused, so its action and extras pass unchanged to
                    // the service.
                    aIntent.setClass(aContext, EngineStartService.class);
                    synchronized (lock) {
                        if (wakeLock == null) {
                            PowerManager pm = (PowerManager) aContext
                                .getSystemService(Context.POWER_SERVICE);
                            wakeLock = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                            // Because the lock is not reference-counted, one release frees it no
                            // matter how many broadcasts acquired it.
                            wakeLock.setReferenceCounted(false);
                            DebugLog.logDebug("SmartChat:ProcessSharedMMS",
                                "WakeLock created with reference count false");
                        }
                        DebugLog.logDebug("SmartChat:ProcessSharedMMS",
                            "BENCHMARKING Wakelock mStartingService aquired");
                        // Acquired before startService so the device stays awake until the service
                        // runs and releases it.
                        wakeLock.acquire();
                        aContext.startService(aIntent);
                    }
                }
            }

    }
}
