/*
 * Click handler for one row's checkbox. It adds the item to or removes it from
 * adapter.selectedItems and mirrors that in item.starred. It then updates the header count and the
 * select-all box, and retints the row checkbox through applyCheckBoxTint.
 */
package com.ixvolia.ello.ui;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;

final class SelectCheckboxListener implements View.OnClickListener {

    final ConversationAdapter adapter;
    final ContactDetails item;
    final ConversationAdapter.ViewHolder holder;

    SelectCheckboxListener(ConversationAdapter l_adapter, ContactDetails l_item, ConversationAdapter.ViewHolder l_holder) {
        adapter = l_adapter;
        item = l_item;
        holder = l_holder;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be the row's AppCompatCheckBox. Its state has already toggled when
        // onClick runs, so isChecked gives the new state.
        AppCompatCheckBox myCheckBox = (AppCompatCheckBox) v;
        if (myCheckBox.isChecked()) {
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "Selected checkbox ");
            item.starred = true;
            adapter.selectedItems.add(item);
            if (adapter.selectedItems.size() > 0) {
                adapter.headerText.setText(adapter.selectedItems.size() + "");
            } else {
                adapter.headerText.setText("");
            }
            // The header box is ticked only when every row is selected, for example 10 of 10.
            if (adapter.selectedItems.size() == adapter.getCount()) {
                adapter.headerCheckBox.setChecked(true);
            }
            ConversationAdapter.applyCheckBoxTint(holder);
        } else {
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter",  "UnSelected checkbox ");
            adapter.selectedItems.remove(item);
            // Unchecking any row clears both the header box and selectAll, since the selection is
            // no longer complete.
            adapter.headerCheckBox.setChecked(false);
            adapter.selectAll = false;
            item.starred = false;
            // An empty selection shows blank text rather than "0".
            if (adapter.selectedItems.size() > 0) {
                adapter.headerText.setText(adapter.selectedItems.size() + "");
            } else {
                adapter.headerText.setText("");
            }
            ConversationAdapter.applyCheckBoxTint(holder);
        }
    }
}
