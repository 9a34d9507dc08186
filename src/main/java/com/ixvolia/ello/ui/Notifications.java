package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.ixvolia.android.incallui.InCallActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.UnreadMessageInfo;

import java.util.ArrayList;

/**
 * The app's status bar notifications: unread messages, missed Wi-Fi calls, the ongoing call and
 * the Wi-Fi calling state. Each kind has its own id, so posting one replaces the previous one.
 */
public final class Notifications {
    private static final String TAG = "SmartChat:Notifications";
    static final String CHANNEL_ID = "ello";
    static final int UNREAD_ID = 2001;
    static final int MISSED_CALL_ID = 2002;
    static final int CALL_ID = 2003;
    static final int WIFI_CALLING_ID = 2004;

    /** Unread count when the user last cleared the message notification. */
    public static int valueWhenCleared = 0;
    private static boolean unreadShowing = false;
    private static int missedCalls = 0;

    private Notifications() {
    }

    private static NotificationManager manager(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private static NotificationCompat.Builder builder(Context context, Class<?> target) {
        Intent intent = new Intent(context, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pending);
    }

    /** Posts the unread-message notification, or removes it when nothing is unread. */
    public static void createNotification(Context context, boolean sound, boolean vibrate) {
        int unread = 0;
        ArrayList<UnreadMessageInfo> list = Engine.initMediaStack().getMessagingService().getUnreadMessages();
        if (list != null) {
            for (UnreadMessageInfo info : list) {
                unread += info.unreadCount;
            }
        }
        DebugLog.logDebug(TAG, "createNotification unread : " + unread);
        NotificationManager nm = manager(context);
        if (nm == null) {
            return;
        }
        if (unread <= 0) {
            nm.cancel(UNREAD_ID);
            unreadShowing = false;
            return;
        }
        NotificationCompat.Builder b = builder(context, ConversationLists.class)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.new_messages, unread, unread))
                .setNumber(unread)
                .setAutoCancel(true);
        // The tone and vibrate choices of the messaging settings: no tone stored is the default
        // one; vibrate 0 is always, 1 (the default) never, 2 only while the ringer is not normal.
        // From Android 8 a channel holds them, fixed once made: one channel for each pair.
        String tone = Engine.initMediaStack().getSettings().getString(ConfigKeys.RINGTONE_URI, "");
        int vibrateMode = Engine.initMediaStack().getSettings().getInt(ConfigKeys.vibrateMode, 1);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Uri toneUri = !sound || tone.equalsIgnoreCase(context.getString(R.string.settings_notification_ringtone_silent_value))
                ? null : tone.isEmpty() ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(tone);
        vibrate &= vibrateMode == 0 || vibrateMode == 2 && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        String channelId = CHANNEL_ID + ":" + toneUri + ":" + vibrate;
        DebugLog.logDebug(TAG, "createNotification channel : " + channelId);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(toneUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(vibrate);
            nm.createNotificationChannel(channel);
        }
        b.setChannelId(channelId).setSound(toneUri).setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0);
        nm.notify(UNREAD_ID, b.build());
        unreadShowing = true;
    }

    public static boolean isUnreadNotificationShowing() {
        return unreadShowing;
    }

    /** The conversation list is in front: the message notification is no longer needed. */
    public static void register(Context context) {
        NotificationManager nm = manager(context);
        if (nm != null) {
            nm.cancel(UNREAD_ID);
        }
        unreadShowing = false;
    }

    /** Removes the message and missed-call notifications. */
    public static void clearNotifications(Context context) {
        NotificationManager nm = manager(context);
        if (nm != null) {
            nm.cancel(UNREAD_ID);
            nm.cancel(MISSED_CALL_ID);
        }
        unreadShowing = false;
        missedCalls = 0;
    }

    /**
     * Missed Wi-Fi call from number at time; consecutive misses are counted in one notification.
     * Time 0 with no number is CallLogService's reset (no missed call is new): the count goes back
     * to 0 and the notification goes.
     */
    public static void updateLabel(long time, String number) {
        Context context = NgnAppInfo.getContext();
        NotificationManager nm = manager(context);
        if (nm == null) {
            return;
        }
        if (time == 0L && number == null) {
            missedCalls = 0;
            nm.cancel(MISSED_CALL_ID);
            return;
        }
        missedCalls++;
        NotificationCompat.Builder b = builder(context, ConversationLists.class)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.missed_calls, missedCalls, missedCalls))
                .setContentText(number)
                .setWhen(time)
                .setAutoCancel(true);
        nm.notify(MISSED_CALL_ID, b.build());
    }

    /** Ongoing-call notification: shown while numberOfCalls is above 0, connected or dialling. */
    public static void updateCallNotification(int connected, int numberOfCalls) {
        Context context = NgnAppInfo.getContext();
        NotificationManager nm = manager(context);
        if (nm == null) {
            return;
        }
        if (numberOfCalls <= 0) {
            nm.cancel(CALL_ID);
            return;
        }
        NotificationCompat.Builder b = builder(context, InCallActivity.class)
                .setContentTitle(context.getString(connected != 0 ? R.string.notification_ongoing_call
                        : R.string.notification_dialing))
                .setOngoing(true)
                .setUsesChronometer(connected != 0);
        nm.notify(CALL_ID, b.build());
    }

    public static void clearActiveCallNotifications(Context context) {
        NotificationManager nm = manager(context);
        if (nm != null) {
            nm.cancel(CALL_ID);
        }
    }

    /** Posts or removes the Wi-Fi calling notification for the current registration state. */
    public static void showWifiNotification() {
        WiFiCallingHelper.refreshNotification(NgnAppInfo.getContext());
    }

    public static void clearWiFiCallingNotifications() {
        NotificationManager nm = manager(NgnAppInfo.getContext());
        if (nm != null) {
            nm.cancel(WIFI_CALLING_ID);
        }
    }
}
