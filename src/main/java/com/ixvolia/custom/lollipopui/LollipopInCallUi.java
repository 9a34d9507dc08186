package com.ixvolia.custom.lollipopui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvolia.android.incallui.CallAudioManager;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.InCallUi;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * The call notification: 1002 for a ringing call, whose full-screen intent shows the answer
 * screen, and 1001 for a call in progress, which brings the in-call screen back. Both go when no
 * call is left.
 */
public class LollipopInCallUi implements InCallUi {
    static final int NOTIFICATION_IN_CALL = 1001;
    static final int NOTIFICATION_INCOMING_CALL = 1002;
    private static final String CHANNEL_ID = "incall";

    private final Context context;
    private final CallAudioManager contactCache;

    public LollipopInCallUi(Context context, CallAudioManager contactCache) {
        this.context = context;
        this.contactCache = contactCache;
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        onStateChange(newState, callList);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState state, CallList callList) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Call call = callList == null ? null : callList.getIncomingCall();
        if (call == null && callList != null) {
            call = callList.getOutgoingCall();
        }
        if (call == null && callList != null) {
            call = callList.getActiveOrBackgroundCall();
        }
        if (state == InCallPresenter.InCallState.NO_CALLS || call == null) {
            InCallPresenter.clearInCallNotification(context);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_calls),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        CallAudioManager.Entry entry = contactCache.getEntry(String.valueOf(call.getCallId()));
        String title = entry != null && entry.info != null ? entry.info : call.getNumber();
        boolean incoming = state == InCallPresenter.InCallState.INCOMING;
        Intent intent = InCallPresenter.getInstance().createInCallIntent(false, false);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_call_notification)
                .setContentTitle(title)
                .setContentText(context.getString(incoming
                        ? R.string.call_state_incoming : R.string.notification_ongoing_call))
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        if (incoming) {
            // Each state change posts it again: it alerts (and opens the answer screen) only once.
            builder.setFullScreenIntent(pendingIntent, true).setCategory(Notification.CATEGORY_CALL)
                    .setOnlyAlertOnce(true);
            nm.cancel(NOTIFICATION_IN_CALL);
            nm.notify(NOTIFICATION_INCOMING_CALL, builder.build());
        } else {
            nm.cancel(NOTIFICATION_INCOMING_CALL);
            nm.notify(NOTIFICATION_IN_CALL, builder.build());
        }
    }
}
