/*
 * Closes the fragment's delete dialog without deleting anything, while the confirm listener
 * dismisses the same dialog and then starts deletion.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class GroupDetailDismissClickListener implements View.OnClickListener {

    final GroupConversationDetailFragment fragment;

    GroupDetailDismissClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(View v) {
        fragment.deleteDialog.dismiss();
    }

}
