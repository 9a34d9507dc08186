/*
 * Confirm button of the fragment's delete dialog. It closes the dialog, then starts a
 * DeleteMessagesTask configured with the fragment's delete-locked flag and the select-all checkbox
 * state.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class DeleteConfirmListener implements View.OnClickListener {

    final ConversationDetailFragment fragment;

    DeleteConfirmListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.deleteDialog.dismiss();
        DebugLog.logDebug("SmartChat:ConversationDetailFragment", "onClick deleteLockedMsg: " + fragment.deleteLockedMessages + " mChk_all.isChecked(): " + fragment.selectAllCheckBox.isChecked());
        try {
            // Both values are read at click time, so the task uses whatever
            // DeleteLockedCheckListener and the select-all box last set.
            fragment.new DeleteMessagesTask(fragment.deleteLockedMessages, fragment.selectAllCheckBox.isChecked()).execute();
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:ConversationDetailFragment", "Exception in deleting messages: " + exception.getMessage());
            Toast.makeText(fragment,
                    fragment.getResources().getString(R.string.error_deleting_message),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
