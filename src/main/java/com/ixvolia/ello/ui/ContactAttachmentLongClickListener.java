/*
 * Long-press handler for a contact attachment that opens the vCard view intent the fragment builds
 * for its URI, logging and showing a toast when no app can handle it.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;

final class ContactAttachmentLongClickListener implements View.OnLongClickListener {
  final ConversationDetailFragment fragment;
  final Uri uri;

  ContactAttachmentLongClickListener(ConversationDetailFragment fragment, Uri uri) {
    this.fragment = fragment;
    this.uri = uri;
  }

  @Override public final boolean onLongClick(View v) {
    Intent intent = ConversationDetailFragment.createVcardViewIntent(uri);
    try {
      fragment.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      DebugLog.logError("SmartChat:ConversationDetailFragment", "Could not display contact : " + e.toString());
      Toast.makeText(fragment, fragment.getText(2131559030), Toast.LENGTH_SHORT).show();
    }

    // Consumes the long press whether or not an activity was found.
    return true;
  }
}
