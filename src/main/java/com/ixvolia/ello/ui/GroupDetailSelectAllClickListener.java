package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.HashSet;

final class GroupDetailSelectAllClickListener implements View.OnClickListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailSelectAllClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(View v) {
        // Checked selects every conversation item and marks each one starred. Unchecked clears the
        // starred flags and the selection and blanks the counter.
        if (fragment.selectAllCheckBox.isChecked()) {
            fragment.selectionAdapter.clearSelection();
            fragment.selectionAdapter.allSelected = true;
            if (null != fragment.selectionCountView) {
                // The counter shows the total item count, e.g. "12" for 12 conversation items.
                fragment.selectionCountView.setText("" + fragment.conversationItems.size());
            } else if (null != fragment.selectionMenuView) {
                fragment.selectionCountView = (TextView) fragment.selectionMenuView
                        .findViewById(R.id.selection_menu_item_view);
                fragment.selectionCountView.setText("" + fragment.conversationItems.size());
            }

            fragment.selectionAdapter.setSelectedItems(new HashSet<ContactDetails>(fragment.conversationItems));
            for (ContactDetails item : fragment.conversationItems) {
                item.starred = true;
            }

        } else {
            for (ContactDetails item : fragment.conversationItems) {
                item.starred = false;
            }
            fragment.selectionAdapter.allSelected = false;
            fragment.selectionCountView.setText("");
            fragment.selectionAdapter.clearSelection();
        }
        // Redraws the list after the selection and starred flags change.
        fragment.selectionAdapter.notifyDataSetChanged();
    }

}
