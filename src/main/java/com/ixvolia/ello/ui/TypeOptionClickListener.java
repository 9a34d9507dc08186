/*
 * Click handler that passes attachment choice 1 to the fragment and then toggles the attachment
 * layout, matching the camera handler's use of choice 0.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class TypeOptionClickListener implements View.OnClickListener {
  final ConversationDetailFragment fragment;

  TypeOptionClickListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void onClick(View paramView) {
    fragment.handleAttachmentChoice(1);
    fragment.toggleAttachmentLayout();
  }
}
