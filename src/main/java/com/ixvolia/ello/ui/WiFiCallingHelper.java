package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * The Wi-Fi calling notification: shown while the app is registered for calls over Wi-Fi, with
 * the access point it is on and the number of unread messages; tapping it opens the Wi-Fi calling
 * settings.
 */
public final class WiFiCallingHelper {
    private static final String TAG = "SmartChat:WiFiCallingHelper";
    /** Access point named in the notification; read again after resetApSelection. */
    static String selectedSsid = null;
    /** Unread count last shown; -1 when the notification must be posted again. */
    static int shownUnread = -1;

    private WiFiCallingHelper() {
    }

    public static void initialize(Context context) {
        DebugLog.logInfo(TAG, "initialize");
        resetApSelection();
        resetDialogState();
        refreshNotification(context);
    }

    public static boolean isWifiCallingAllowed() {
        return Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_SUPPORTED, true);
    }

    public static void resetApSelection() {
        selectedSsid = null;
    }

    public static void resetDialogState() {
        shownUnread = -1;
    }

    public static boolean refreshNotification(Context context) {
        return refreshNotification(context, 0);
    }

    /**
     * Posts the notification while registered with the voice feature over Wi-Fi and removes it
     * otherwise. Returns true when it was posted.
     */
    public static boolean refreshNotification(Context context, int unread) {
        boolean registered = FeatureFlags.registered && RegistrationRulesUtil.RegFeatureTags.mmtel;
        DebugLog.logDebug(TAG, "refreshNotification registered : " + registered + " unread : " + unread);
        if (!registered) {
            Notifications.clearWiFiCallingNotifications();
            shownUnread = -1;
            return false;
        }
        if (selectedSsid == null) {
            selectedSsid = AppUtils.getConnectedWifiSsid();
        }
        if (unread == shownUnread) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        Notifications.clearWiFiCallingNotifications();
        Intent intent = new Intent(context, WiFiCallingSettingsScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, Notifications.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.wifi_calling_on))
                .setContentText(selectedSsid != null ? selectedSsid : "")
                .setNumber(unread)
                .setOngoing(true)
                .setContentIntent(pending);
        nm.notify(Notifications.WIFI_CALLING_ID, b.build());
        shownUnread = unread;
        return true;
    }
}
