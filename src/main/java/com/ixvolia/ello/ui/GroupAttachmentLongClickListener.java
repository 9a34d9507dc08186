/*
 * On a long press of the attached thumbnail, applies the same highlight background the delete key
 * uses, then calls setTransitionText and deleteDraftMessage in that order. Returning false leaves
 * the long press unconsumed.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class GroupAttachmentLongClickListener implements View.OnLongClickListener {
    final GroupConversationDetailFragment fragment;

    GroupAttachmentLongClickListener(GroupConversationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View v) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "attachedThumbnail onLongClick");
        fragment.thumbnailView.setBackgroundResource(2130837580);
        fragment.setTransitionText();
        fragment.deleteDraftMessage();
        return false;
    }
}
