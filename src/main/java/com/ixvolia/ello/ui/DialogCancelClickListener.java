/*
 * Cancel button handler for the locked-message delete confirmation; it only dismisses the
 * adapter's dialog and leaves the message in place.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class DialogCancelClickListener implements View.OnClickListener {

    final GroupMmsContextMenuItemClickListener parent;

    DialogCancelClickListener(GroupMmsContextMenuItemClickListener _parent) {
        parent = _parent;
    }

    @Override
    public final void onClick(View v) {
        parent.parent.adapter.dialog.dismiss();
    }
}
