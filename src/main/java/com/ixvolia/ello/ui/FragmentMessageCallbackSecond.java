/*
 * Does the same forwarding as FragmentMessageCallback: every item reported through onItemUpdated
 * goes to ConversationDetailFragment.resendMessage with this fragment.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.ngn.model.ContactDetails;

final class FragmentMessageCallbackSecond implements ConversationDetailFragment.ConversationItemListener {

    final ConversationDetailFragment fragment;

    FragmentMessageCallbackSecond(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onItemUpdated(ContactDetails item) {
        ConversationDetailFragment.resendMessage(fragment, item);
    }
}
