/*
 * Runs notification, engine-restart and settings-change work off the main thread on a private
 * background HandlerThread. onStartCommand wraps each start intent and its startId in a Message.
 * WorkerHandler processes these one at a time in order, then reports that startId to
 * GlobalBroadcastReceiver.finishWorkerService, including for null or unrecognised intents. The
 * notification path compares the messaging service's total message count against a clear count
 * kept by AppLibRegistry.appLib to choose between clearing and showing the notification.
 */
package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

public class NgnWorkerService extends Service {

    /**
     * Created in onCreate, which the service lifecycle runs before any onStartCommand, so
     * onStartCommand can use it without a null check.
     */
    private WorkerHandler handler;
    private Looper looper;

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service, not a bound service, so we just return null.
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.logInfo("SmartChat:NgnWorkerService", "Enter onCreate");
        // Background priority keeps this work from competing with the UI thread; the thread lives
        // until onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("SmartChat:NgnWorkerService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new WorkerHandler(looper);
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo("SmartChat:NgnWorkerService", "Enter onDestroy");
        // quit drops any messages still queued, so starts that have not been handled yet never
        // reach finishWorkerService.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo("SmartChat:NgnWorkerService", "Enter onStartCommand");
        // The startId travels in arg1 so the handler can report exactly which start it finished.
        Message message = handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        handler.sendMessage(message);
        // If the process is killed, the system does not recreate the service to replay these
        // intents; queued work is lost unless something starts the service again.
        return START_NOT_STICKY;
    }

    private final class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                DebugLog.logInfo("SmartChat:NgnWorkerService", "intent != null ACTION: " + intent.getAction());
                if (intent.getAction().equals(MessagingActions.ACTION_UPDATE_NOTIFICATION)) {

                    DebugLog.logInfo("SmartChat:NgnWorkerService", "intent action = com.selnevan.ello.ACTION_UPDATE_NOTIFICATION");

                    // get parameter passed with the intent
                    boolean playSound = intent.getBooleanExtra("playTone", false);
                    boolean playVibrate = intent.getBooleanExtra("displayTicker", false);
                    boolean isNotificationForMessageReceived = intent.getBooleanExtra("messageReceived", false);

                    int msgCount;
                    AppLibRegistry.getAppHost();
                    msgCount = Engine.initMediaStack().getMessagingService().getTotalMessageCount();

                    int clearCount = 0;
                    clearCount = AppLibRegistry.appLib.getClearCount();

                    DebugLog.logInfo("SmartChat:NgnWorkerService", "total count : " + msgCount + " clear count : " + clearCount);

                    // check if it is allowed to show notification
                    // check if user has chosen not to show notification from Settings menu, show notification only if the setting is TRUE
                    if (!Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SHOW_NOTIFICATIONS, true)) {
                        DebugLog.logDebug("SmartChat:NgnWorkerService", "Do Not Show Notification : Notification is disabled from Settings menu");
                        AppLibRegistry.appLib.setClearCount(msgCount);
                        AppLibRegistry.appLib.clearNotification(NgnAppInfo.getContext());
                    } else {
                        // check whether it is a Kit-Kat or later device and not the default app
                        boolean check2 = AppUtils.isKitKatOrLater() && !(AppUtils.isDefaultSmsApp2());
                        if (check2) {
                            DebugLog.logDebug("SmartChat:NgnWorkerService", "Do Not Show Notification : It is Kit-Kat and above device and it is not a default app");
                            AppLibRegistry.appLib.setClearCount(msgCount);
                            AppLibRegistry.appLib.clearNotification(NgnAppInfo.getContext());
                        } else if (msgCount < clearCount) {
                            DebugLog.logDebug("SmartChat:NgnWorkerService", "Not Showing Notification");
                            AppLibRegistry.appLib.setClearCount(msgCount);
                            AppLibRegistry.appLib.clearNotification(NgnAppInfo.getContext());
                        } else {
                            DebugLog.logDebug("SmartChat:NgnWorkerService", "Showing Notification");
                            // Reset clear notification count to zero
                            AppLibRegistry.appLib.setClearCount(0);
                            boolean isUnreadNotificationShowing = AppLibRegistry.appLib.isUnreadNotificationShowing();
                            DebugLog.logDebug("SmartChat:NgnWorkerService", "isNotificationForMessageReceived : " + isNotificationForMessageReceived + " isUnreadNotificationShowing : " + isUnreadNotificationShowing);
                            // A notification is shown only for a newly received message or to
                            // refresh one already visible; otherwise nothing is posted, though the
                            // clear count has already been reset to 0.
                            if (isNotificationForMessageReceived) {
                                AppLibRegistry.appLib.showNotification(NgnAppInfo.getContext(), playSound, playVibrate);
                            } else if (isUnreadNotificationShowing) {
                                AppLibRegistry.appLib.showNotification(NgnAppInfo.getContext(), playSound, playVibrate);
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT")) {
                    DebugLog.logDebug("SmartChat:NgnWorkerService", "Calling Stop and start of phase 2");
                    // Stopping first makes this a restart of phase 2, carried out on the worker
                    // thread.
                    Engine.initMediaStack().stopPhase2();
                    Engine.initMediaStack().startPhase2();
                } else if (intent.getAction().equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
                    DebugLog.logInfo("SmartChat:NgnWorkerService", "intent action = com.selnevan.ello.INTENT_SETTINGS_CHANGE");
                    AppLibRegistry.getAppHost();
                    Engine.initMediaStack().getMessagingService().onSettingsChanged();
                }
            }

            // Runs after every message, whatever its action, so each startId is reported back
            // once.
            GlobalBroadcastReceiver.finishWorkerService(NgnWorkerService.this, serviceId);
        }
    }
}
