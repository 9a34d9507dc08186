/*
 * Dialog button handler that deletes the fragment's draft message before dismissing the dialog; if
 * the delete throws, the dialog stays open.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

final class DismissAfterFragmentAltListener implements View.OnClickListener {
  final ConversationDetailFragment fragment;
  final Dialog dialog;

  DismissAfterFragmentAltListener(ConversationDetailFragment fragment, Dialog dialog) {
    this.fragment = fragment;
    this.dialog = dialog;
  }

  @Override public final void onClick(View paramView) {
    fragment.deleteDraftMessage();
    dialog.dismiss();
  }
}
