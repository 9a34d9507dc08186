/*
 * Closes the adapter's progressDialog, reached through the context-menu listener chain; it serves
 * as the cancel button of the locked-message delete confirmation.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class DismissDialogListener implements View.OnClickListener {

    final ContextMenuItemClickListener parentListener;

    DismissDialogListener(ContextMenuItemClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public final void onClick(View v) {
        parentListener.parentListener.conversationAdapter.progressDialog.dismiss();
    }

}
