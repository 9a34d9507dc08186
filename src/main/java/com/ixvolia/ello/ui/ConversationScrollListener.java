/*
 * Scroll handler that copies the index of the first visible row into the shared listPosition field
 * of ConversationLists and logs it.
 */
package com.ixvolia.ello.ui;

import android.widget.AbsListView;

import com.selnevan.ello.debug.DebugLog;

final class ConversationScrollListener implements AbsListView.OnScrollListener {

    final ConversationLists lists;

    ConversationScrollListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    @Override
    public final void onScroll(AbsListView listView, final int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The position is tracked only when the adapter holds at least six rows; with five or
        // fewer, the last stored value is left as it was.
        if (lists.adapter.getCount() >= 6) {
            lists.listPosition = firstVisibleItem;
            DebugLog.logDebug("SmartChat:ConversationLists",
                    "listView.setOnScrollListener onScroll firstVisibleItem==>"
                            + lists.listPosition);
        }

    }
}
