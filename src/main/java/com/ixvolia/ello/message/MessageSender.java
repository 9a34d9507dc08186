package com.ixvolia.ello.message;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.MessageStats;
import com.selnevan.ello.common.AppGlobals;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.service.network.NetworkConfig;
import com.selnevan.ello.ngn.service.network.NetworkInfoHelper;
import com.selnevan.ello.ui.util.BroadcastSmsUtil;
import com.selnevan.ello.ui.util.StatsUtil;

import java.util.LinkedHashSet;

/**
 * The Class MessageSender.
 */
public final class MessageSender {

    private static MessageSender sInstance = null;

    /**
     * Created lazily on the first call.
     */
    public static MessageSender getInstance() {
        if (sInstance == null) {
            sInstance = new MessageSender();
        }
        return sInstance;
    }

    /**
     * Sends one MMS to all recipients. When stats are enabled it records one outgoing (MO) message
     * with the current network type.
     */
    private static void sendGroupMms(Context context, Bitmap bitmap, String[] recipients, String message) {
        DebugLog.logInfo("SmartChat:MessageSender", "sendGroupMMS");
        MmsLibWrapper.getInstance().sendMms(context, bitmap, recipients, message, AppGlobals.mmsConfig);
        if (NetworkConfig.statsEnabled) {
            int connNetType = NetworkInfoHelper.getConnectionNetworkType();
            DebugLog.logInfo("SmartChat:MessageSender", "connNetType " + connNetType);
            MessageStats.record(MessageStats.Direction.MO, connNetType);
        }
    }

    /**
     * Sends a message to several recipients, as a group MMS or as separate SMS messages.
     */
    public static void sendMessage(Context context, Bitmap bitmap, String[] recipients, String message, int sendMode) {
        DebugLog.logInfo("SmartChat:MessageSender", "sendMessage");
        if (recipients.length > 1) {
            DebugLog.logInfo("SmartChat:MessageSender", "Multiple Recipients");
            // Group messaging counts as enabled when the key is unset.
            if (Engine.initMediaStack().getConfigurationService()
                    .getBoolean(ConfigKeys.GROUP_MESSAGING_ENABLED, true)) {
                DebugLog.logInfo("SmartChat:MessageSender", "Group Messaging Enabled");
                sendGroupMms(context, bitmap, recipients, message);
            } else {
                DebugLog.logInfo("SmartChat:MessageSender", "Group Messaging not Enabled");
                // With group messaging off, text alone goes as one SMS per recipient. A message
                // with a bitmap still goes as a single group MMS.
                if (bitmap == null) {
                    DebugLog.logInfo("SmartChat:MessageSender",
                            "The message is text only (no attachment). Send the message as separate SMS messages");
                    // The set keeps the recipients in the order given.
                    LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();
                    for (String recipient : recipients) {
                        DebugLog.logDebug("SmartChat:MessageSender", "sendBroadCastSMS recipient : " + recipient);
                        memberList.add(new NgnPhoneNumber(recipient));
                    }
                    DebugLog.logInfo("SmartChat:MessageSender",
                            "sendBroadCastSMS : memberList.size() : " + memberList.size());
                    // Stats are recorded only when both StatsUtil and NetworkConfig enable them.
                    // sendMode is passed on unchanged.
                    BroadcastSmsUtil.sendBroadcastSms(context, memberList, message,
                            StatsUtil.isStatsEnabled() && NetworkConfig.statsEnabled, sendMode);
                } else {
                    DebugLog.logInfo("SmartChat:MessageSender",
                            "The message has an attachment, send it as a single group MMS message.");
                    sendGroupMms(context, bitmap, recipients, message);
                }
            }
        }
    }
}
