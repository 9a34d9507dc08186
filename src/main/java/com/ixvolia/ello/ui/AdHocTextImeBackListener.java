/*
 * Handles the keyboard back event for the ad hoc message fragment's text field by reading and
 * resetting the fragment's own flags: a pending long press returns focus to the field, otherwise a
 * pending search-contact touch is cleared.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class AdHocTextImeBackListener implements SimpleCallback {
  final AdHocMessageFragment fragment;

  AdHocTextImeBackListener(AdHocMessageFragment adhocmessagefragment) {
      this.fragment = adhocmessagefragment;
  }

  @Override
public final void onComplete() {
      DebugLog.logInfo("SmartChat:AdHocMessageFragment", "textMessageAttachment onImeBack");
      // The null check stops the Boolean cast from running on a tag that was never set.
      if (this.fragment.textMessageAttachment.getTag() != null && ((Boolean)this.fragment.textMessageAttachment.getTag()).booleanValue()) {
          DebugLog.logInfo("SmartChat:AdHocMessageFragment", "textMessageAttachment has been long pressed");
          this.fragment.textMessageAttachment.setTag(Boolean.valueOf(false));
          this.fragment.focusView(this.fragment.textMessageAttachment, true);
      } else if (this.fragment.searchContactTouched) {
          this.fragment.searchContactTouched = false;
      }
  }

}
