/*
 * Checkbox handler for a conversation row in delete mode. It keeps the shared static selection
 * set, the row's isDeleted flag and the select-all checkbox in step, then tells the row holder
 * that the item changed.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.selnevan.ello.ngn.model.ContactItem;

final class ContactCheckBoxClickListener implements View.OnClickListener {
  final ContactItem conversation;
  final ArrayAdapter adapter;
  final ConversationListUtil.OnItemActionListener holderCallback;
  final int position;

  ContactCheckBoxClickListener(ContactItem conversation, ArrayAdapter adapter, ConversationListUtil.OnItemActionListener holderCallback, int position) {
    this.conversation = conversation;
    this.adapter = adapter;
    this.holderCallback = holderCallback;
    this.position = position;
  }

  @Override public final void onClick(View paramView) {
    if (((CheckBox) paramView).isChecked()) {
      conversation.isDeleted = true;
      ConversationListUtil.selectedConversations.add(conversation);
      // Select-all turns on only when every adapter row is selected; for example, with 5 rows the
      // fifth tick gives size 5 == count 5.
      if (ConversationListUtil.selectedConversations.size() == adapter.getCount()) {
        ConversationListUtil.selectAllCheckBox.setChecked(true);
      }

      holderCallback.onItemCheckedChange(position, false);

      return;
    }
    // Any untick clears both the select-all box and the selectAll flag, since the set can no
    // longer hold every row.
    ConversationListUtil.selectedConversations.remove(conversation);
    ConversationListUtil.selectAllCheckBox.setChecked(false);
    ConversationListUtil.selectAll = false;

    conversation.isDeleted = false;
    holderCallback.onItemCheckedChange(position, false);
  }
}
