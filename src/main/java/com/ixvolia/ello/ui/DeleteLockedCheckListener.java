/*
 * Mirrors the delete-locked checkbox into fragment.deleteLockedMessages, which
 * DeleteConfirmListener hands to the delete task when the user confirms.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

final class DeleteLockedCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ConversationDetailFragment fragment;

    DeleteLockedCheckListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle overwrites the flag, so the last state before confirming is the one used.
        if (isChecked) {
            fragment.deleteLockedMessages = true;
        } else {
            fragment.deleteLockedMessages = false;
        }
    }
}
