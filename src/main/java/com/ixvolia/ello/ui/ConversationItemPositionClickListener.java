/*
 * Click handler that forwards a tap on a list row to the holder callback as an item click,
 * carrying only the position fixed at construction, so reusing the view for another row needs a
 * new listener.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class ConversationItemPositionClickListener implements View.OnClickListener {
  final int position;
  final ConversationListUtil.OnItemActionListener holderCallback;

  ConversationItemPositionClickListener(int position, ConversationListUtil.OnItemActionListener holderCallback) {
    this.position = position;
    this.holderCallback = holderCallback;
  }

  @Override public final void onClick(View paramView) {
    DebugLog.logDebug("SmartChat:ConversationListUtil", "convertView. onClick() position: " + position);
    holderCallback.onItemClick(position);
  }
}
