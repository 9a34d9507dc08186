/*
 * Long-press handler for an image attachment that opens the thumbnail task's attachment URI in an
 * ACTION_VIEW activity chosen by the model's content type, reaching the fragment through that
 * task.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.model.ImageAttachmentModel;

final class ImageAttachmentLongClickListener implements View.OnLongClickListener {
  final ConversationDetailFragment.CreateImageThumbnailTask holder;
  final ImageAttachmentModel model;

  ImageAttachmentLongClickListener(ConversationDetailFragment.CreateImageThumbnailTask holder, ImageAttachmentModel model) {
    this.holder = holder;
    this.model = model;
  }

  @Override public final boolean onLongClick(View view) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(holder.attachmentUri, model.getContentType());
    try {
      holder.fragment.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      DebugLog.logError("SmartChat:ConversationDetailFragment", "Could not display image : " + e.toString());
      Toast.makeText(holder.fragment, holder.fragment.getText(2131559030), Toast.LENGTH_SHORT).show();
    }
    // True consumes the long press in both outcomes.
    return true;
  }
}
