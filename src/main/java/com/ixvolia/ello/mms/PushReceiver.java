/*
 * Intercepts WAP push broadcasts that carry MMS and routes them. A WAP_PUSH_DELIVER with the MMS
 * type is handed on to the stock app, stored as a bare notification, or forwarded to the MMS
 * library's receiver, which then ends the ordered broadcast. A WAP_PUSH_RECEIVED is handled before
 * KitKat or when the app is not the default SMS app. It pulls a sender number from the raw
 * payload, refreshes notifications unless that number belongs to the visible conversation, and
 * announces the received MMS.
 */
package com.ixvolia.ello.mms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/***
 * MMS push receiver used for receiving Push Data for Smartchat and sending
 * it to our service for processing
 */
public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logVerbose("SmartChat:PushReceiver", "Received " + intent + " intent");

        // Both the action and the exact MMS MIME type must match; anything else falls through to
        // the WAP_PUSH_RECEIVED test below.
        if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER") && "application/vnd.wap.mms-message".equals(intent.getType())) {
            if (!AppUtils.isDefaultSmsApp2()) {
                RegistrationRulesUtil.onRPError();
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The whole test also requires API below 19, so the middle clause never matters and
            // API 19 or later always takes the else branch. On older releases the stock path is
            // chosen only when receive_with_stock is true or override is false, so the defaults
            // (false, true) take the else branch.
            if ((sharedPreferences.getBoolean("receive_with_stock", false) || Build.VERSION.SDK_INT >= 19 || !sharedPreferences.getBoolean("override", true)) && Build.VERSION.SDK_INT < 19) {
                // Lets the ordered broadcast continue to other receivers, then signals that the
                // stock app is receiving this MMS.
                this.clearAbortBroadcast();
                intent = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
                intent.putExtra("receive_through_stock", true);
                context.sendBroadcast(intent);
                DebugLog.logVerbose("SmartChat:PushReceiver", "android.provider.Telephony.WAP_PUSH_DELIVER received and not aborted");
            } else {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
                wakeLock.acquire(5000L);
                DebugLog.logDebug("SmartChat:PushReceiver", "BENCHMARKING Wakelock wl acquired with 5 seconds timeout");
                boolean isWiFiCallActive = AvCallManager.isActiveSession2();
                DebugLog.logInfo("SmartChat:PushReceiver", "isWiFiCallActive : " + isWiFiCallActive);
                // The MMS library's receiver downloads and stores the message; it downloads every
                // notification, so with auto-retrieve off only the notification is stored here and
                // the conversation offers its download.
                GenericPdu pdu = sharedPreferences.getBoolean("auto_download_mms", true) ? null
                        : new PduParser(intent.getByteArrayExtra("data")).parse();
                // With auto-download on, pdu is null and the push is forwarded; a parsed PDU that
                // is not a NotificationInd is forwarded too.
                if (pdu instanceof NotificationInd) {
                    try {
                        // Stores the notification in the inbox under the push's subscription
                        // extra, or -1 when absent. On MmsException the error is only logged, so
                        // that push is neither stored nor forwarded.
                        PduPersister.getPduPersister(context).persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, true,
                                null, intent.getIntExtra("subscription", -1));
                    } catch (MmsException e) {
                        DebugLog.logError("SmartChat:PushReceiver", "notification not stored: " + e);
                    }
                } else {
                    // A copy of the intent, made explicit for the library's receiver, carries the
                    // WiFi call flag sampled above.
                    context.sendBroadcast(new Intent(intent).setClass(context, com.android.mms.transaction.PushReceiver.class)
                            .putExtra("isWiFiCallActive", isWiFiCallActive));
                }
                DebugLog.logVerbose("SmartChat:PushReceiver", "android.provider.Telephony.WAP_PUSH_DELIVER received and aborted");
                this.abortBroadcast();
            }
        } else if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED") && (!AppUtils.isKitKatOrLater() || AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2())) {
            Bundle bundle = intent.getExtras();
            DebugLog.logDebug("SmartChat:PushReceiver", "bundle " + bundle);
            String phone = null;
            if (bundle != null) {
                byte[] buffer = bundle.getByteArray("data");
                DebugLog.logDebug("SmartChat:PushReceiver", "buffer " + buffer);
                String pdu = new String(buffer);
                phone = pdu;
                int typeIndex = pdu.indexOf("/TYPE");
                // Takes the 15 characters before "/TYPE", which needs typeIndex of at least 16;
                // for example, "/TYPE" at index 40 yields characters 25 to 39. Otherwise phone
                // stays the whole decoded payload.
                if ((typeIndex > 0) && ((typeIndex - 15) > 0)) {
                    String code = pdu.substring((typeIndex - 15), typeIndex);
                    phone = code;
                    // clear all non-numeric begin tokens for relevant string.
                    int phoneNumOffset = code.indexOf("+");
                    // A "+" at index 0 leaves the slice unchanged; only text before a later "+" is
                    // cut.
                    if (phoneNumOffset > 0) {
                        code = code.substring(phoneNumOffset);
                        DebugLog.logDebug("SmartChat:PushReceiver", "Mobile Number: " + code);
                        phone = code;
                    }

                }
            }
            DebugLog.logInfo("SmartChat:PushReceiver", "sendNotificationUpdateBroadcast : number : " + phone);
            // Notifications are refreshed when no number was found or it is not from the visible
            // conversation; the first flag follows NOTIFICATION_ENABLED, which defaults to true.
            if (phone == null || !AppUtils.isNumberFromVisibleCdv(phone)) {
                if (Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.NOTIFICATION_ENABLED, true)) {
                    ThreadResolver.refreshNotifications(true, true, true);
                } else {
                    ThreadResolver.refreshNotifications(false, true, true);
                }
            }
            ThreadResolver.sendNotificationUpdateBroadcast(null, "received", "MMS");
        }
    }
}
