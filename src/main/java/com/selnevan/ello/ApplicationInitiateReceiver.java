package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Starts the native service once the device has booted and restarts the engine
 * when the app restart alarm fires, unless the app is deactivated.
 */

public class ApplicationInitiateReceiver extends BroadcastReceiver {
    private final static String TAG = "SmartChat";

    @Override
    public void onReceive(Context context, Intent intentBr) {
        String action = intentBr.getAction();

        DebugLog.logDebug(TAG + ":ApplicationInitiateReceiver", "Enter onReceive : Action : " + action);

        // The deactivation flag is reloaded from settings on every broadcast and stored in the
        // shared static field. While it is set, both boot and restart broadcasts are ignored.
        RegistrationRulesUtil.appDeactivated =  Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.KEY_APP_DEACTIVATED, false);
        if (RegistrationRulesUtil.appDeactivated) {
            return;
        }

        // Both boot actions are handled the same way.
        if ("android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // Until general application init is recorded as done, a boot does not start
            // NativeService.
            if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.GENERAL_APPLICATION_INIT_DONE, false)) {
                DebugLog.logInfo(TAG + ":ApplicationInitiateReceiver", "Starting NativeService");
                /*
				 * BOOT_COMPLETED - start the native service if we are at the end
				 * of our general application init
				 */
                Intent i = new Intent(context, NativeService.class);
                // Marks this start as coming from a boot broadcast.
                i.putExtra("boot_complete", true);
                context.startService(i);
            } else {
                DebugLog.logInfo(TAG + ":ApplicationInitiateReceiver", "GENERAL_APPLICATION_INIT_DONE not complete");
            }
        }else if (action.equals("com.selnevan.ello.ALARM_APP_RESTART_TIMER")){
            DebugLog.logInfo(TAG + ":ApplicationInitiateReceiver", "Enter onReceive : INTENT_APP_RESTART_TIMER");

            DebugLog.logDebug(TAG + ":ApplicationInitiateReceiver", "AppRestart fired");
            /*
             * Restart timer gets triggered - start the engine if it is not already started
             */
            if (!Engine.initMediaStack().isEngineStarted()) {
                DebugLog.logDebug(TAG + ":ApplicationInitiateReceiver",
                        "Engine not started, start the Engine");
                Engine.initMediaStack().start();
            }
        }
    }

}
