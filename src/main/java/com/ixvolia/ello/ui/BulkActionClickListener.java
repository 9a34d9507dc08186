/*
 * Click handler for the bulk delete action. It opens the delete-all confirmation only when the
 * adapter has at least one selected item, and otherwise shows a "no message selected" toast.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;

final class BulkActionClickListener implements View.OnClickListener {

    final ConversationDetailFragment fragment;

    BulkActionClickListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.conversationAdapter.getSelectedItems().size() > 0) {
            ConversationDetailFragment.showDeleteAllPopup(fragment);
        } else {
            // The fragment itself serves as the toast's Context.
            Toast.makeText(fragment,
                    fragment.getResources().getString(R.string.no_message_selected),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
