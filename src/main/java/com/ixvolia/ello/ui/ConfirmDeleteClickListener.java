/*
 * Confirm button of the locked-message delete prompt. It closes the dialog, then deletes the
 * long-pressed item using the adapter's thread id and address.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ConfirmDeleteClickListener implements View.OnClickListener {

    final MmsContextMenuItemClickListener parent;

    ConfirmDeleteClickListener(MmsContextMenuItemClickListener p) {
        parent = p;
    }

    @Override
    public void onClick(View v) {
        parent.parent.adapter.dialog.dismiss();
        ConversationAdapter.handleDeleteMessageEvent(parent.parent.adapter, parent.parent.adapter.threadId, parent.parent.adapter.address, parent.parent.item);
    }
}
