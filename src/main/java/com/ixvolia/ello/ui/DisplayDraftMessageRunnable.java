/*
 * Restores a saved draft into the conversation screen. The draft text, read from the details'
 * givenName, goes into the message field; a photoUri, if present, is shown as an attachment whose
 * type is derived from the note field.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ui.model.AttachmentInfo;

final class DisplayDraftMessageRunnable implements Runnable {
  final ConversationDetailFragment fragment;
  final ContactDetails detail;

  DisplayDraftMessageRunnable(ConversationDetailFragment fragment, ContactDetails detail) {
    this.fragment = fragment;
    this.detail = detail;
  }

  @Override public final void run() {

    DebugLog.logDebug("SmartChat:ConversationDetailFragment", "Enter displayDraftMessage..");
    // A null detail does nothing, so a conversation without a saved draft leaves the field
    // untouched.
    if (detail != null) {
      // Empty text is skipped, so existing content in the field is not cleared.
      if (detail.givenName != null && !detail.givenName.isEmpty()) {
        DebugLog.logDebug("SmartChat:ConversationDetailFragment", "snippet: " + detail.givenName);
        fragment.typeMessage.setText(detail.givenName);
      }

      if (detail.photoUri != null) {
        DebugLog.logDebug("SmartChat:ConversationDetailFragment", "attachmentUri: " + detail.photoUri);
        ConversationDetailFragment.showAttachment(fragment, detail.photoUri, AttachmentInfo.getAttachmentType(detail.note));
        return;
      }
    }
  }
}
