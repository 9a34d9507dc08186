package com.selnevan.ello.ui.util;

import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.sip.AvSession;

/**
 * Brings the ongoing-call notification up to date with the call sessions, through the app's
 * UpdateCallNotificationReceiver (connected state and number of calls).
 */
public final class CallUiUtil {
    private CallUiUtil() {
    }

    public static void refresh() {
        Context context = NgnAppInfo.getContext();
        int calls = AvSession.getSessionCount();
        DebugLog.logDebug("SmartChat:CallUiUtil", "refresh calls : " + calls);
        Intent intent = new Intent();
        intent.setClassName(context, "com.ixvolia.ello.ui.UpdateCallNotificationReceiver");
        intent.putExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", AvSession.hasInCallSession() ? 1 : 0);
        intent.putExtra("com.ixvolia.ello.NUMBER_OF_CALLS", calls);
        context.sendBroadcast(intent);
    }
}
