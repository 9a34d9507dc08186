/*
 * Long-press handler that repaints a conversation row's background in one of two colors, depending
 * on whether the item is checked.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;

import com.selnevan.ello.ngn.model.ContactItem;

final class ConversationItemLongClickListener implements View.OnLongClickListener {
  final ContactItem conversation;
  final View view;
  final Context context;

  ConversationItemLongClickListener(ContactItem conversation, View view, Context context) {
    this.conversation = conversation;
    this.view = view;
    this.context = context;
  }

  @Override public final boolean onLongClick(View paramView) {
    if (conversation.isChecked) {
      view.setBackgroundColor(context.getResources().getColor(2131296512));
    } else {
      view.setBackgroundColor(context.getResources().getColor(2131296456));
    }
    // Returns false, so the long press is not consumed and other handling can still run.
    return false;
  }
}
