/*
 * Long-press handler for an audio attachment that opens it in an app handling ACTION_VIEW for its
 * URI and content type; when no such app exists, it shows a short toast instead.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.model.AudioAttachmentModel;

final class AudioAttachmentLongClickListener implements View.OnLongClickListener {
  final ConversationDetailFragment fragment;
  final Uri uri;
  final AudioAttachmentModel model;

  AudioAttachmentLongClickListener(ConversationDetailFragment fragment, Uri uri, AudioAttachmentModel model) {
    this.fragment = fragment;
    this.uri = uri;
    this.model = model;
  }

  @Override public final boolean onLongClick(View view) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The MIME type comes from the model, so the system chooses a player by type and not by URI
    // alone.
    intent.setDataAndType(uri, model.getContentType());
    try {
      fragment.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      DebugLog.logError("SmartChat:ConversationDetailFragment", "Could not play audio : " + e.toString());
      Toast.makeText(fragment, fragment.getText(2131559030), Toast.LENGTH_SHORT).show();
    }
    // Returns true in both outcomes, so the long press is always consumed.
    return true;
  }
}
