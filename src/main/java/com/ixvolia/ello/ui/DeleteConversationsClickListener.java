/*
 * Delete button handler for ConversationLists: if at least one conversation is selected, it opens
 * the delete-all popup; otherwise it shows a short toast asking the user to pick messages.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;

final class DeleteConversationsClickListener implements View.OnClickListener {

    final ConversationLists lists;

    DeleteConversationsClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        if (ConversationListUtil.getSelectedConversations().size() > 0) {
            lists.showDeleteAllPopup();
        } else {
            Toast.makeText(lists,
                    lists.getResources().getString(R.string.message_pick_messages_to_delete),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
