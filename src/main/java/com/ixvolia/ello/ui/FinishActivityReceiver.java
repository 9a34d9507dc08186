/*
 * Receiver that finishes the ConversationLists activity on any broadcast it receives, without
 * checking the action or extras, so the filter used at registration decides when it fires.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class FinishActivityReceiver extends BroadcastReceiver {

    final ConversationLists lists;

    FinishActivityReceiver(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onReceive(Context _context, Intent _intent) {
        DebugLog.logDebug("SmartChat:ConversationLists",
                "Enter finishActivityReceiver");
        lists.finish();
    }
}
