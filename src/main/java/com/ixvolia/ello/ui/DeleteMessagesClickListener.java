/*
 * Confirm handler for the conversation delete dialog: it closes the dialog and starts a
 * DeleteConversationsTask with the current dismissPending flag and the select-all checkbox state.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class DeleteMessagesClickListener implements View.OnClickListener {

    final ConversationLists lists;

    DeleteMessagesClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        // The dialog is dismissed first, so it is closed even when starting the task fails.
        lists.deleteDialog.dismiss();
        DebugLog.logDebug("SmartChat:ConversationLists", "onClick deleteLockedMsg: "
                + lists.dismissPending + " mChk_all.isChecked(): "
                + lists.selectAllCheckBox.isChecked());
        try {
            lists.new DeleteConversationsTask(lists.dismissPending,
                    lists.selectAllCheckBox.isChecked()).execute();
        } catch (Exception e) {
            // A failure to create or start the task is logged and shown as an error toast instead
            // of being passed up.
            DebugLog.logDebug("SmartChat:ConversationLists",
                    "Exception in deleting messages: " + e.getMessage());
            Toast.makeText(lists, lists.getResources().getString(R.string.error_delete_message),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
