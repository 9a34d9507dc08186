/*
 * Dialog button handler that calls the fragment's formGroupConversationDetailList2 and then
 * dismisses the dialog, so the dialog closes only after that call returns.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

final class DismissAfterFragmentActionListener implements View.OnClickListener {
  final ConversationDetailFragment fragment;
  final Dialog dialog;

  DismissAfterFragmentActionListener(ConversationDetailFragment fragment, Dialog dialog) {
    this.fragment = fragment;
    this.dialog = dialog;
  }

  @Override public final void onClick(View paramView) {
    fragment.formGroupConversationDetailList2();
    dialog.dismiss();
  }
}
