package com.ixvolia.ello.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;

/**
 * Launch-flow state that the screens share: which launcher started the flow, whether the
 * activation token has expired, and the steps of the system-exit timer that AppUtils arms when the
 * app restarts. Everything else the screens need lives in AppUtils.
 */
public final class UiHelper {
    private static final String TAG = "SmartChat:UiHelper";
    /** Delay of the system-exit timer, the same as the one terminateApp arms on a restart. */
    static final long SYSTEM_EXIT_DELAY = 8 * 1000L;

    /** True when the Wi-Fi calling launcher started the flow, false when the Messages one did. */
    public static boolean routeFlag = false;

    private UiHelper() {
    }

    /** The activation token expired; the user must activate again before any screen opens. */
    public static boolean isTokenExpired() {
        return Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.TOKEN_EXPIRED, false);
    }

    /** Arms the system-exit timer again while a restart is pending and the timer is not running. */
    public static void startSystemExitTimer() {
        if (AppUtils.exitRequested && !AppUtils.exitTimerRunning) {
            DebugLog.logDebug(TAG, "startSystemExitTimer");
            if (AppUtils.exitHandler == null) {
                AppUtils.exitHandler = new Handler(Looper.getMainLooper());
                AppUtils.exitRunnable = new SystemExitTimerTask();
            }
            AppUtils.exitHandler.postDelayed(AppUtils.exitRunnable, SYSTEM_EXIT_DELAY);
            AppUtils.exitTimerRunning = true;
        }
    }

    /** Keeps a pending restart marked while its timer runs, so a screen opened meanwhile ends with it. */
    public static void markSystemExitPending() {
        if (AppUtils.exitTimerRunning) {
            AppUtils.exitRequested = true;
        }
    }

    // The steps SystemExitTimerTask runs before the process exits.

    static void clearNotifications() {
        Notifications.clearNotifications(NgnAppInfo.getContext());
    }

    static void stopEngineService() {
        Context context = NgnAppInfo.getContext();
        context.stopService(new Intent(context, NativeService.class));
    }

    static void closeDatabase() {
        SmartChatDatabaseHelper.resetInstance();
    }

    static void resetExitState() {
        AppUtils.exitTimerRunning = false;
        AppUtils.exitRequested = false;
    }
}
