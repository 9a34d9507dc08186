/*
 * Sends a message to several recipients. When group messaging is enabled it always sends one group
 * MMS. When group messaging is disabled, it sends separate SMS for text only and still sends a
 * group MMS when a bitmap is attached. Each group MMS send is counted once in analytics as an
 * outgoing message.
 */
package com.ixvolia.ello.message;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.LinkedHashSet;

/**
 * The Class MessageSender.
 */
public final class MessageSender {

    private static MessageSender sInstance = null;

    /**
     * Created lazily on the first call; the sending methods are static and do not use the
     * instance.
     */
    public static MessageSender getInstance() {
        if (sInstance == null) {
            sInstance = new MessageSender();
        }
        return sInstance;
    }

    /**
     * Sends one MMS to all recipients and counts one outgoing (MO) message with the current
     * network type.
     */
    private static void sendGroupMms(Context context, Bitmap bitmap, String[] recipients, String message) {
        DebugLog.logInfo("SmartChat:MessageSender", "sendGroupMMS");
        // The serviceAvailable flag is read at the moment of the call and passed to the MMS
        // library.
        MmsLibWrapper.getInstance().sendGroupMms(context, bitmap, recipients, message, CellularStateMonitor.serviceAvailable);
        // The network type is read after handing the MMS to the library. It is counted once per
        // send, whatever the number of recipients.
        int connNetType = NetworkService.getNetworkCallType();
        DebugLog.logInfo("SmartChat:MessageSender", "connNetType " + connNetType);
        AnalyticsUtil.countSms(AnalyticsUtil.MessageDirection.MO, connNetType);
    }

    /**
     * Sends a message to several recipients, as a group MMS or as separate SMS messages.
     */
    public static void sendMessage(Context context, Bitmap bitmap, String[] recipients, String message, int sendMode) {
        DebugLog.logInfo("SmartChat:MessageSender", "sendMessage");
        // With one recipient or none, the method returns without sending anything or logging
        // further.
        if (recipients.length > 1) {
            DebugLog.logInfo("SmartChat:MessageSender", "Multiple Recipients");
            // A missing setting counts as enabled, so multi-recipient sends default to a group
            // MMS.
            if (Engine.initMediaStack().getConfigurationService()
                    .getBoolean(ConfigKeys.GROUP_MESSAGING_ENABLED, true)) {
                DebugLog.logInfo("SmartChat:MessageSender", "Group Messaging Enabled");
                sendGroupMms(context, bitmap, recipients, message);
            } else {
                DebugLog.logInfo("SmartChat:MessageSender", "Group Messaging not Enabled");
                if (bitmap == null) {
                    DebugLog.logInfo("SmartChat:MessageSender",
                            "The message is text only (no attachment). Send the message as separate SMS messages");
                    // Building a set merges recipients whose NgnPhoneNumber objects are equal. The
                    // memberList.size() logged below can therefore be smaller than
                    // recipients.length.
                    LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();
                    for (String recipient : recipients) {
                        DebugLog.logDebug("SmartChat:MessageSender", "sendBroadCastSMS recipient : " + recipient);
                        memberList.add(new NgnPhoneNumber(recipient));
                    }
                    DebugLog.logInfo("SmartChat:MessageSender",
                            "sendBroadCastSMS : memberList.size() : " + memberList.size());
                    // Sent over Wi-Fi when registered for it; sendMode (the SIM slot) is passed on
                    // unchanged.
                    SmsSender.sendBroadcastSms(context, memberList, message,
                            com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered, sendMode);
                } else {
                    DebugLog.logInfo("SmartChat:MessageSender",
                            "The message has an attachment, send it as a single group MMS message.");
                    // An attachment still goes out as a group MMS even when group messaging is
                    // disabled, because separate SMS messages cannot carry the bitmap.
                    sendGroupMms(context, bitmap, recipients, message);
                }
            }
        }
    }
}
