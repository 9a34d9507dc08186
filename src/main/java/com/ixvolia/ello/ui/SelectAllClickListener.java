/*
 * Select-all checkbox handler for conversation delete mode. It brings the shared
 * ConversationListUtil selection, the selectAll flag, each conversation's isDeleted flag and the
 * count label into line with the checkbox, then refreshes the adapter.
 */
package com.ixvolia.ello.ui;

import android.content.res.ColorStateList;
import android.view.View;

import com.ixvolia.support.compat.util.version.FeatureFlags;
import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ContactItem;

import java.util.HashSet;

final class SelectAllClickListener implements View.OnClickListener {

    final ConversationLists lists;

    SelectAllClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        // The checkbox has already toggled by the time the click arrives, so isChecked gives the
        // new state.
        if (lists.selectAllCheckBox.isChecked()) {
            // Clearing first keeps earlier picks from staying in the set next to the full list;
            // with 12 conversations, the label reads 12.
            ConversationListUtil.clearSelection();
            ConversationListUtil.selectAll = true;
            lists.countText.setText(lists.conversations.size() + "");
            ConversationListUtil.addSelectedConversations(new HashSet<ContactItem>(
                    lists.conversations));
            for (final ContactItem c : lists.conversations) {
                c.isDeleted = true;
            }

            // Both branches apply the same grey tint when the feature flag is on.
            if (FeatureFlags.isEnabled()) {
                lists.selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(NgnAppInfo
                        .getContext().getResources().getColor(R.color.material_grey_100)));
            }

        } else {

            for (final ContactItem c : lists.conversations) {
                c.isDeleted = false;
            }
            ConversationListUtil.selectAll = false;
            lists.countText.setText("");
            ConversationListUtil.clearSelection();
            if (FeatureFlags.isEnabled()) {
                lists.selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(NgnAppInfo
                        .getContext().getResources().getColor(R.color.material_grey_100)));
            }

        }
        // notifyDataSetChanged makes the list redraw its rows with the new isDeleted values.
        lists.adapter.notifyDataSetChanged();
    }
}
