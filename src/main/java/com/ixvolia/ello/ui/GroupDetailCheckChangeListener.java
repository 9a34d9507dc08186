/*
 * Mirrors the checkbox state into the fragment's deleteLockedMessages flag, which the delete
 * confirmation listener later hands to the message-deletion task.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

final class GroupDetailCheckChangeListener implements
        CompoundButton.OnCheckedChangeListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailCheckChangeListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        if (isChecked) {
            fragment.deleteLockedMessages = true;
        } else {
            fragment.deleteLockedMessages = false;
        }
    }

}
