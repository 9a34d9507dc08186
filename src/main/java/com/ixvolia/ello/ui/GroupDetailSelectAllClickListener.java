/*
 * Applies the select-all checkbox to the group conversation list. When checked, it clears the
 * adapter's selection, adds every conversation item, stars each one and shows the item count. When
 * unchecked, it unstars every item, empties the counter and clears the selection. In both cases
 * the adapter is then told to redraw.
 */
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
        if (fragment.selectAllCheckBox.isChecked()) {
            fragment.groupAdapter.clearSelection();
            fragment.groupAdapter.selectAll = true;
            if (null != fragment.counterText) {
                // The counter view is looked up in the footer only when it is not already cached;
                // if both are null, no count is shown. Example: 12 items displays "12".
                fragment.counterText.setText("" + fragment.conversationDetails.size());
            } else if (null != fragment.footerView) {
                fragment.counterText = (TextView) fragment.footerView
                        .findViewById(R.id.selection_menu_item_view);
                fragment.counterText.setText("" + fragment.conversationDetails.size());
            }

            // The items are passed as a new HashSet, so items that compare equal enter the
            // selection only once.
            fragment.groupAdapter.addSelectedItems(new HashSet<ContactDetails>(fragment.conversationDetails));
            for (ContactDetails item : fragment.conversationDetails) {
                item.starred = true;
            }

        } else {
            for (ContactDetails item : fragment.conversationDetails) {
                item.starred = false;
            }
            fragment.groupAdapter.selectAll = false;
            fragment.counterText.setText("");
            fragment.groupAdapter.clearSelection();
        }
        fragment.groupAdapter.notifyDataSetChanged();
    }

}
