/*
 * Updates the adapter's selection when a row checkbox is clicked, using the same rules as
 * SelectItemListener. Checking stars and adds the item and may tick select-all. Unchecking removes
 * the item and clears select-all. In both cases tintCheckBox is then applied to the row's
 * ViewHolder, so the tint is refreshed after the selection state has changed.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.CheckBox;

import com.selnevan.ello.ngn.model.ContactDetails;

final class SelectionUpdateListener implements View.OnClickListener {
    final GroupConversationDetailAdapter adapter;
    final ContactDetails item;
    final GroupConversationDetailAdapter.ViewHolder selection;

    SelectionUpdateListener(GroupConversationDetailAdapter adapter, ContactDetails item, GroupConversationDetailAdapter.ViewHolder selection) {
        this.adapter = adapter;
        this.item = item;
        this.selection = selection;
    }

    @Override
    public final void onClick(View v) {
        CheckBox cb = (CheckBox) v;

        if (cb.isChecked()) {
            item.starred = true;
            adapter.selectedItems.add(item);
            if (adapter.selectedItems.size() > 0) {
                adapter.selectAllText.setText("" + adapter.selectedItems.size());
            } else {
                adapter.selectAllText.setText("");
            }
            // Select-all is ticked only when the selected count equals the adapter's row count,
            // for example 3 of 3.
            if (adapter.selectedItems.size() == adapter.getCount()) {
                adapter.selectAllCheckBox.setChecked(true);
            }

            GroupConversationDetailAdapter.tintCheckBox(selection);
        } else {
            adapter.selectedItems.remove(item);
            // Any uncheck clears select-all, since at least one row is now unselected.
            adapter.selectAllCheckBox.setChecked(false);
            adapter.selectAll = false;
            item.starred = false;
            if (adapter.selectedItems.size() > 0) {
                adapter.selectAllText.setText("" + adapter.selectedItems.size());
            } else {
                adapter.selectAllText.setText("");
            }

            GroupConversationDetailAdapter.tintCheckBox(selection);
        }
    }
}
