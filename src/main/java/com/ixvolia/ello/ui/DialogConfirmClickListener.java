/*
 * Confirm button handler for the locked-message delete prompt: it dismisses the adapter's dialog
 * and then deletes the message captured by the context menu listener.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class DialogConfirmClickListener implements View.OnClickListener {

    final GroupMmsContextMenuItemClickListener parent;

    DialogConfirmClickListener(GroupMmsContextMenuItemClickListener _parent) {
        parent = _parent;
    }

    @Override
    public final void onClick(View v) {
        parent.parent.adapter.dialog.dismiss();
        GroupConversationDetailAdapter.deleteMessage(parent.parent.adapter, parent.parent.message);
    }
}
