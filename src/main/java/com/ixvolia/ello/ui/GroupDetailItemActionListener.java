/*
 * Forwards an updated contact item from the conversation list to the fragment's static
 * resendMessage, passing the fragment and that item.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.ngn.model.ContactDetails;

final class GroupDetailItemActionListener implements
        ConversationDetailFragment.ConversationItemListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailItemActionListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onItemUpdated(ContactDetails newContactItem) {
        GroupConversationDetailFragment.resendMessage(fragment, newContactItem);
    }

}
