/*
 * Cancel button handler for the ConversationLists delete dialog; it only dismisses the dialog.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ListsDeleteCancelListener implements View.OnClickListener {

    final ConversationLists lists;

    ListsDeleteCancelListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        lists.deleteDialog.dismiss();
    }

}
