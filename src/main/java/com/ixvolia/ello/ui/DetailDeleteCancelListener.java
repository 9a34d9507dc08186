/*
 * Cancel button of the fragment's delete dialog. It closes the dialog without touching the
 * selection or the deleteLockedMessages flag.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class DetailDeleteCancelListener implements View.OnClickListener {

    final ConversationDetailFragment fragment;

    DetailDeleteCancelListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.deleteDialog.dismiss();
    }
}
