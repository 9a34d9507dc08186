/*
 * Refreshes the fragment's action bar with its group numbers when a contact-update broadcast
 * arrives. Broadcasts are skipped entirely while ConversationActivity.groupRefreshPending is set.
 * Default-number broadcasts are matched but lead to no action.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailContactUpdateReceiver extends BroadcastReceiver {
    final GroupConversationDetailFragment fragment;

    GroupDetailContactUpdateReceiver(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "mGCDVEventReceiver : onReceive Enter; isGroupActivityFinished : "
                        + ConversationActivity.groupRefreshPending);
        // The flag is a static field of ConversationActivity, so every receiver instance checks
        // the same shared value.
        if (!ConversationActivity.groupRefreshPending) {
            final String action = intent.getAction();
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                    "onReceive : action : " + action);
            if (action
                    .equals("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE")) {
                // default number updates need no handling here
            } else if (action
                    .equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                        "ACTION_CONTACT_UPDATE");
                // refreshActionBar is static and takes the fragment and its current group numbers
                // as explicit arguments.
                GroupConversationDetailFragment.refreshActionBar(fragment, fragment.groupNumbers);
            }
        }
    }
}
