/*
 * Confirms deletion of a locked message: dismisses the adapter's progressDialog first, then
 * deletes the message chosen in the context menu using the adapter's threadId and address.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ResendClickListener implements View.OnClickListener {

    final ContextMenuItemClickListener parentListener;

    ResendClickListener(ContextMenuItemClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public final void onClick(View paramView) {
        parentListener.parentListener.conversationAdapter.progressDialog.dismiss();
        ConversationAdapter.handleDeleteMessageEvent(parentListener.parentListener.conversationAdapter, parentListener.parentListener.conversationAdapter.threadId,
                parentListener.parentListener.conversationAdapter.address, parentListener.parentListener.messageItem);
    }
}
