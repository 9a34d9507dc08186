/*
 * Click handler for a conversation row. Outside delete mode it opens the group or one-to-one
 * detail screen depending on contactType; in delete mode it toggles the row in the shared
 * selection set.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;

import com.selnevan.ello.ngn.model.ContactItem;

final class ConversationItemSelectListener implements View.OnClickListener {
  final ContactItem conversation;
  final Context context;
  final ConversationListUtil.OnItemActionListener holderCallback;
  final int position;

  ConversationItemSelectListener(ContactItem conversation, Context context, ConversationListUtil.OnItemActionListener holderCallback, int position) {
    this.conversation = conversation;
    this.context = context;
    this.holderCallback = holderCallback;
    this.position = position;
  }

  @Override public final void onClick(View paramView) {
    if (!ConversationListUtil.deleteMode) {
      if (conversation.contactType > 0) {
        ConversationListUtil.showGroupConversationDetailScreen(context, conversation);
      } else {
        ConversationListUtil.showConversationDetailScreen(context, conversation);
      }
    } else {
      // The row's isDeleted flag is read but not changed here; the holder callback runs after the
      // set is updated and receives true.
      if (conversation.isDeleted) {
        ConversationListUtil.selectedConversations.remove(conversation);
      } else {
        ConversationListUtil.selectedConversations.add(conversation);
      }
      holderCallback.onItemCheckedChange(position, true);
    }
  }
}
