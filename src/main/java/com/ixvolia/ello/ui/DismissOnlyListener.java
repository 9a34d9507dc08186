/*
 * Dialog button handler that only dismisses its dialog, leaving the fragment's draft and
 * conversation state as they are.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

final class DismissOnlyListener implements View.OnClickListener {
  final ConversationDetailFragment fragment;
  final Dialog dialog;

  DismissOnlyListener(ConversationDetailFragment fragment, Dialog dialog) {
    this.fragment = fragment;
    this.dialog = dialog;
  }

  @Override public final void onClick(View paramView) {
    dialog.dismiss();
  }
}
