/*
 * Keeps the adapter's multi-selection in step with one message row's checkbox. Checking marks the
 * message starred, adds it to selectedItems and updates the header count; unchecking reverses that
 * and clears both the header checkbox and selectAll.
 */
package com.ixvolia.ello.ui;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;

import com.selnevan.ello.ngn.model.ContactDetails;

/**
 * Listener class to handle message item selection
 */
 final class SelectionCheckListener implements View.OnClickListener {
     
    final ConversationAdapter.ViewHolder viewHolder;
    final ContactDetails messageItem;
    final ConversationAdapter conversationAdapter;
    
    SelectionCheckListener(ConversationAdapter conversationAdapter, ConversationAdapter.ViewHolder viewHolder, ContactDetails messageItem) {
        this.conversationAdapter  = conversationAdapter;
        this.viewHolder = viewHolder;
        this.messageItem = messageItem;
    }
    
    @Override
    public final void onClick(View v) {
        
        // The checkbox has already toggled when onClick runs, so isChecked gives the new state.
        if (((AppCompatCheckBox)v).isChecked()) {
            ConversationAdapter.applyCheckBoxTint(viewHolder);
            messageItem.starred = true;
            conversationAdapter.selectedItems.add(messageItem);
            
            if (conversationAdapter.selectedItems.size() > 0) {
                conversationAdapter.headerText.setText(conversationAdapter.selectedItems.size() + "");
            } else {
                conversationAdapter.headerText.setText("");
            }
            
            // The header box is ticked only when every row is selected; with 5 rows, checking the
            // fifth makes size 5 equal getCount 5.
            if (conversationAdapter.selectedItems.size() == conversationAdapter.getCount()) {
                conversationAdapter.headerCheckBox.setChecked(true);
            }
            
        } else {
            ConversationAdapter.applyCheckBoxTint(viewHolder);
            conversationAdapter.selectedItems.remove(messageItem);
            // Any uncheck means not all rows are selected, so the header box and selectAll are
            // cleared unconditionally; the count text goes empty once nothing is selected.
            conversationAdapter.headerCheckBox.setChecked(false);
            conversationAdapter.selectAll = false;
            messageItem.starred = false;
            if (conversationAdapter.selectedItems.size() > 0) {
                conversationAdapter.headerText.setText(conversationAdapter.selectedItems.size() + "");
            } else {
                conversationAdapter.headerText.setText("");
            }
            
        }
    }
}
