/*
 * Turns message status broadcasts and clock changes into refresh requests for the group
 * conversation screen, and does nothing while ConversationActivity.groupRefreshPending is set. A
 * status broadcast posts a what-4 message to uiHandler2 carrying the status and a needs_refresh
 * flag. Before KitKat that message is delayed two seconds, together with a what-10 message to
 * refreshHandler; on later versions it is sent at once. Time or date changes post the same what-4
 * message without a status.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class MessageUpdateReceiver extends BroadcastReceiver {
    final GroupConversationDetailFragment fragment;

    MessageUpdateReceiver(GroupConversationDetailFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "mGCDVMessageUpdateReceiver : onReceive Enter; isGroupActivityFinished : "
                        + ConversationActivity.groupRefreshPending);
        if (!ConversationActivity.groupRefreshPending) {
            String action = intent.getAction();

            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "mGCDVMessageUpdateReceiver onReceive : action : " + action);

            String messageStatus = intent.getStringExtra("message_status");
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "messageStatus : " + messageStatus);

            // Putting the literal first keeps a missing message_status extra (null) from throwing.
            // Any of these three statuses ends MMS processing whatever the action is.
            if ("sent".equals(messageStatus) || "error".equals(messageStatus) || "downloaded".equals(messageStatus)) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Start registration as MMS sent successfully");
                RegistrationRulesUtil.onMMSProcessingEnded();
            }

            if (action.equals(MessagingActions.ACTION_MESSAGE_STATUS)) {
                // Without an adapter, no refresh is posted and messageSent is left unchanged.
                if (fragment.groupAdapter != null) {
                    ConversationActivity.messageSent = true;
                    Message msg = fragment.uiHandler2.obtainMessage(4);
                    Bundle data = new Bundle();
                    data.putString("message_status", messageStatus);
                    data.putBoolean("needs_refresh", true);
                    msg.setData(data);

                    if (!AppUtils.isKitKatOrLater()) {
                        // Both messages are delayed by 2000 ms, so they reach their handlers about
                        // two seconds after the broadcast.
                        fragment.refreshHandler.sendEmptyMessageDelayed(10, 2000L);
                        fragment.uiHandler2.sendMessageDelayed(msg, 2000L);
                    } else {
                        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "no need to handle for kit kat, marked bas read by library.");
                        fragment.uiHandler2.sendMessage(msg);
                    }
                }
            } else if (action.equals("android.intent.action.TIME_SET")
                    || action.equals("android.intent.action.DATE_CHANGED")) {
                // Only needs_refresh is set, so the handler sees a null message_status for clock
                // changes.
                Message msg = fragment.uiHandler2.obtainMessage(4);
                Bundle data = new Bundle();
                data.putBoolean("needs_refresh", true);
                msg.setData(data);
                fragment.uiHandler2.sendMessage(msg);
            }
        } else {
            DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "Activity does not exists to handle the intent");
        }
    }

}
