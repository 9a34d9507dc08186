/*
 * Broadcast receiver that keeps the ConversationLists screen in step with data events. Cache,
 * messaging, call, contact, settings, time and date changes either reload recents or end a load
 * already running, and then set refreshPending. The initial cache update always forces a reload
 * with true. A database error replaces the list with an error layout. Every piece of state it
 * changes belongs to the activity or is the static ConversationActivity.messageSent.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.services.messaging.common.MessagingActions;

final class ConversationUpdateReceiver extends
        BroadcastReceiver {

    final ConversationLists lists;

    ConversationUpdateReceiver(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        DebugLog.logDebug("SmartChat:ConversationLists",
                "updateConversationList Task mEventReceiver onReceive : action : " + action);

        // All eight actions take the same reload path; contact updates are singled out just below.
        if (action.equals("com.selnevan.ello.ACTION_CACHE_UPDATE")
                || action.equals("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE")
                || action.equals("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE")
                || action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")
                || action.equals("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE")
                || action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals(Intent.ACTION_DATE_CHANGED)
                || action.equals(MessagingActions.INTENT_CONVERSATION_UPDATE)) {

            // load the conversations unless a load is already running
            if (!lists.loading) {
                lists.loadRecentsDataFromNative(false);
            } else {
                // When a load is already running, endLoading is called instead of starting a
                // second one.
                lists.endLoading();
            }

            // Only a contact change clears messageSent and leaves refreshPending true; every other
            // action in this group resets refreshPending to false.
            if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                DebugLog.logInfo("SmartChat:ConversationLists",
                        "Call handleUpdatedContacts ConversationListUtil.mLruCache ACTION_CONTACT_UPDATE : ");
                ConversationActivity.messageSent = false;
                lists.refreshPending = true;
            } else {
                lists.refreshPending = false;
            }
        } else if (action.equals(MessagingActions.INTENT_CONVERSATION_INITIAL_CACHE_UPDATE)) {
            DebugLog.logInfo("SmartChat:ConversationLists",
                    "BENCHMARKING: loadRecentsConversationsDataFromNative INTENT_CONVERSATION_INITIAL_CACHE_UPDATE");
            lists.refreshPending = false;
            ConversationActivity.messageSent = true;
            // Unlike the group above, this path ignores the loading flag and reloads with true,
            // after setting messageSent and clearing refreshPending.
            lists.loadRecentsDataFromNative(true);
        } else if (action.equals(MessagingActions.INTENT_SHOW_DB_ERROR)) {
            DebugLog.logInfo("SmartChat:ConversationLists",
                    "received INTENT_SHOW_DB_ERROR");
            // The list and its empty view are both hidden, so only the db_error_ll layout stays
            // visible.
            lists.conversationListView.getEmptyView().setVisibility(View.GONE);
            lists.conversationListView.setVisibility(View.GONE);

            final LinearLayout errorLayout = (LinearLayout) lists.findViewById(R.id.db_error_ll);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

}
