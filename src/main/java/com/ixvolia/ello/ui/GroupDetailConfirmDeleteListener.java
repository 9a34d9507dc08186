/*
 * Runs a confirmed deletion: it dismisses the delete dialog and starts the fragment's
 * DeleteMessagesTask with the locked-messages flag and the select-all checkbox state.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class GroupDetailConfirmDeleteListener implements View.OnClickListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailConfirmDeleteListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(View v) {

        fragment.deleteDialog.dismiss();

        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                "onClick deleteLockedMsg: " + fragment.deleteLockedMessages
                        + " mChk_all.isChecked(): " + fragment.selectAllCheckBox.isChecked());
        try {

            // Both values are read at the moment of confirmation, and the fragment.new form is
            // used because DeleteMessagesTask is an inner class of the fragment. An exception
            // thrown while creating or starting the task is logged and shown as a short toast.
            fragment.new DeleteMessagesTask(fragment.deleteLockedMessages, fragment.selectAllCheckBox.isChecked())
                    .execute();

        } catch (Exception e) {
            DebugLog.logError("SmartChat:GroupConversationDetailFragment",
                    "Exception in deleting messages: " + e.getMessage());
            Toast.makeText(
                    fragment,
                    fragment.getResources().getString(
                            R.string.exception_in_deleting_messages),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
