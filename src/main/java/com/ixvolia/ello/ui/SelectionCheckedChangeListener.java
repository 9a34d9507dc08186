/*
 * Copies a checkbox's checked state into ConversationLists.dismissPending, which the delete
 * confirm handler passes to DeleteConversationsTask.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

final class SelectionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final ConversationLists lists;

    SelectionCheckedChangeListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            lists.dismissPending = true;
        } else {
            lists.dismissPending = false;
        }
    }
}
