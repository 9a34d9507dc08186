/*
 * Handles the continue button on the locked-message delete confirmation. It closes that dialog
 * first, then deletes the item the context menu was opened for, reached through the item listener
 * and its menu creator.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ConfirmDeleteListener implements View.OnClickListener {
    final ContextMenuItemListener parent;

    ConfirmDeleteListener(ContextMenuItemListener parent2) {
        this.parent = parent2;
    }

    @Override
    public final void onClick(View v) {

        this.parent.parent.fragment.progressDialog.dismiss();
        GroupConversationDetailAdapter.deleteMessage(this.parent.parent.fragment, this.parent.parent.item);

    }
}
