/*
 * Cancel button of the locked-message delete prompt. It only dismisses the dialog that
 * MmsContextMenuItemClickListener stored on the adapter, leaving the message in place.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class CancelDialogClickListener implements View.OnClickListener {

    final MmsContextMenuItemClickListener parent;

    CancelDialogClickListener(MmsContextMenuItemClickListener p) {
        parent = p;
    }

    @Override
    public void onClick(View v) {
        parent.parent.adapter.dialog.dismiss();
    }
}
