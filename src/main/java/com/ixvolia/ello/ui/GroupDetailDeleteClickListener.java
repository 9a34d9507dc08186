/*
 * Opens the delete-all popup only when the group adapter has at least one selected item. With an
 * empty selection it shows a short toast asking the user to select at least one item.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;

final class GroupDetailDeleteClickListener implements View.OnClickListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailDeleteClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.groupAdapter.getSelectedItems().size() > 0) {
            GroupConversationDetailFragment.showDeleteAllPopup(fragment);
        } else {
            Toast
                    .makeText(
                            fragment,
                            fragment.getResources().getString(
                                    R.string.select_atleast_one_item),
                            Toast.LENGTH_SHORT).show();
        }
    }

}
