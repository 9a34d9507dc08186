/*
 * Item listener that forwards each updated conversation item to
 * ConversationDetailFragment.resendMessage, together with the fragment it was built for.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.ngn.model.ContactDetails;

final class FragmentMessageCallback implements ConversationDetailFragment.ConversationItemListener {

    final ConversationDetailFragment fragment;

    FragmentMessageCallback(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onItemUpdated(ContactDetails itemUpdate) {
        ConversationDetailFragment.resendMessage(fragment, itemUpdate);
    }
}
