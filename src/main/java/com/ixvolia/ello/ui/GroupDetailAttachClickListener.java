/*
 * Handles a tap on the attach option by passing choice 1 to the fragment's attachment handler and
 * then toggling the attachment layout.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class GroupDetailAttachClickListener implements View.OnClickListener {

    final GroupConversationDetailFragment fragment;

    GroupDetailAttachClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(View v) {
        fragment.handleAttachmentChoice(1);
        fragment.toggleAttachmentLayout();
    }

}
