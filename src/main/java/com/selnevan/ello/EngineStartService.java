package com.selnevan.ello;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Telephony;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

/**
 * Started by SmsReceiver (an SMS while the engine is down) and by the shared-MMS receiver, each
 * under its wake lock: it starts the engine off the main thread, then hands an SMS to
 * SmsReceiverService and any other intent to the app library, and ends its start.
 */
public class EngineStartService extends Service {
    private static final String TAG = "SmartChat:EngineStartService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        DebugLog.logInfo(TAG, "onStartCommand : " + (intent == null ? null : intent.getAction()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!Engine.initMediaStack().isStarted()) {
                    Engine.initMediaStack().start();
                }
                String action = intent == null ? null : intent.getAction();
                if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)
                        || Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
                    // The shared wake lock is released with this start and taken again for
                    // SmsReceiverService, which releases it when the SMS is handled.
                    SmsReceiver.finishStartingService(EngineStartService.this, startId);
                    intent.setClass(getApplicationContext(), SmsReceiverService.class);
                    SmsReceiver.beginStartingService(getApplicationContext(), intent);
                } else {
                    if (intent != null) {
                        AppLibRegistry.appLib.dispatchIntent(intent);
                    }
                    AppLibRegistry.appLib.startForegroundService(EngineStartService.this, startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }
}
