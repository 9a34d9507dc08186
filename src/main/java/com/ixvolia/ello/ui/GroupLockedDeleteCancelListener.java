/*
 * Handles cancel on the locked-message delete confirmation by closing the dialog held on the
 * adapter, leaving the message as it is.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class GroupLockedDeleteCancelListener implements View.OnClickListener {
    final ContextMenuItemListener parent;

    GroupLockedDeleteCancelListener(ContextMenuItemListener parent2) {
        this.parent = parent2;
    }

    @Override
    public final void onClick(View v) {
        this.parent.parent.fragment.progressDialog.dismiss();

    }
}
