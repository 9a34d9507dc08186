/*
 * Keeps the adapter's selection in step with one row's checkbox. Checking stars the item, adds it
 * to selectedItems, shows the count and ticks select-all once every row is selected. Unchecking
 * unstars and removes the item, then clears select-all both on screen and in the selectAll flag.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.CheckBox;

import com.selnevan.ello.ngn.model.ContactDetails;

final class SelectItemListener implements View.OnClickListener {
    final GroupConversationDetailAdapter adapter;
    final ContactDetails item;

    SelectItemListener(GroupConversationDetailAdapter adapter, ContactDetails item) {
        this.adapter = adapter;
        this.item = item;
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
            // With 5 rows, the fifth check makes the size equal getCount and ticks select-all;
            // unchecking any row afterwards clears it again.
            if (adapter.selectedItems.size() == adapter.getCount()) {
                adapter.selectAllCheckBox.setChecked(true);
            }
        } else {
            adapter.selectedItems.remove(item);
            adapter.selectAllCheckBox.setChecked(false);
            adapter.selectAll = false;
            item.starred = false;
            // When the count drops to zero, the count text is blanked rather than showing 0.
            if (adapter.selectedItems.size() > 0) {
                adapter.selectAllText.setText("" + adapter.selectedItems.size());
            } else {
                adapter.selectAllText.setText("");
            }
        }
    }
}
