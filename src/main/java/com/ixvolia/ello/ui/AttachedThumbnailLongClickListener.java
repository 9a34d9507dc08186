/*
 * Long-press handler for the fragment's attachment preview. It marks the preview as the selected
 * message view and highlights its background, then calls deleteImage and deleteDraftMessage2 in
 * that order.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class AttachedThumbnailLongClickListener implements View.OnLongClickListener {
  final ConversationDetailFragment fragment;

  AttachedThumbnailLongClickListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final boolean onLongClick(View paramView) {
    DebugLog.logDebug("SmartChat:ConversationDetailFragment", "attachedThumbnail onLongClick");
    fragment.selectedMessageView = fragment.attachmentPreview;
    fragment.attachmentPreview.setBackgroundResource(2130837580);
    fragment.deleteImage();
    fragment.deleteDraftMessage2();
    // Returning false leaves the long press unconsumed, so later long-click handling can still
    // run.
    return false;
  }
}
