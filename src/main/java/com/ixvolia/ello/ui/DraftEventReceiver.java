/*
 * Receiver that reloads the ConversationLists draft recents on every broadcast it gets; for the
 * drafts-created action it first shows a draft-saved toast.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class DraftEventReceiver extends BroadcastReceiver {

    final ConversationLists lists;

    DraftEventReceiver(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DebugLog.logDebug("SmartChat:ConversationLists", "mDraftEventReceiver : onReceive Enter==>"
                + intent.getAction());

        if (intent != null && intent.getAction().equals("com.selnevan.ello.draftscreated")) {
            Toast.makeText(
                    lists,
                    R.string.draft_saved_successfully,
                    Toast.LENGTH_SHORT).show();
        }
        // The reload runs for every action, not only for the drafts-created one.
        lists.loadRecentsForDraft();
    }
}
