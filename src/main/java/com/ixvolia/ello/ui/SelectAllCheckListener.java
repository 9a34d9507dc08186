/*
 * Click handler for the select-all checkbox. It syncs the adapter's selection, every item's
 * starred flag and the counter text with the box's new state, then redraws the list.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.HashSet;

final class SelectAllCheckListener implements View.OnClickListener {

    final ConversationDetailFragment fragment;

    SelectAllCheckListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectAllCheckBox.isChecked()) {
            fragment.conversationAdapter.clearSelectedItems();
            // Clearing first makes the selection exactly the loaded items, with nothing left over
            // from earlier picks.
            fragment.conversationAdapter.selectAll = true;
            if (fragment.counterText != null) {
                // With 12 loaded items the counter reads "12".
                fragment.counterText.setText(fragment.conversationDetails.size() + "");
            } else if (fragment.footerView != null) {
                fragment.counterText = (TextView) fragment.footerView.findViewById(R.id.txt_counter);
                fragment.counterText.setText(fragment.conversationDetails.size() + "");
            }
            // Copying into a HashSet collapses items that are equal under ContactDetails.equals.
            fragment.conversationAdapter.addSelectedItems(new HashSet<ContactDetails>(fragment.conversationDetails));
            for (ContactDetails item : fragment.conversationDetails) {
                item.starred = true;
            }
        } else {
            for (ContactDetails item : fragment.conversationDetails) {
                item.starred = false;
            }
            fragment.conversationAdapter.selectAll = false;
            if (fragment.counterText != null) {
                fragment.counterText.setText("");
            }
            fragment.conversationAdapter.clearSelectedItems();
        }
        // Redraws on both branches so the rows reflect the new selection.
        fragment.conversationAdapter.notifyDataSetChanged();
    }
}
