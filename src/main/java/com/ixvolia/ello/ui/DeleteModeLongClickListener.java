/*
 * Long-press handler that turns on multi-select delete mode in the conversation list: it marks the
 * pressed conversation as selected and refreshes the adapter.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ui.util.AppUtils;

final class DeleteModeLongClickListener implements
        AdapterView.OnItemLongClickListener {

    final ConversationLists lists;

    DeleteModeLongClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int arg2,
            long arg3) {

        // On KitKat or later, if the app is not the default SMS app, a snackbar is shown and no
        // item is marked.
        if (AppUtils.isKitKatOrLater()
                && !AppUtils.isDefaultSmsApp2()) {
            lists.showUnavailableSnackbar();
        } else if (!ConversationListUtil.deleteMode && null != lists.conversations
                && lists.conversations.size() > 0) {
            // arg2 is the position of the pressed row and is used directly as an index into
            // conversations.
            final ContactItem tempConv = lists.conversations.get(arg2);
            DebugLog.logDebug("SmartChat:ConversationLists", "tempConv onItemLongClick isChecked: "
                    + tempConv.isDeleted + " tempConv.snippet: " + tempConv.displayName);
            tempConv.isDeleted = true;
            lists.setMultiSelectionDeleteView();
            lists.adapter.notifyDataSetChanged();
        }
        // Returning false leaves the long press unconsumed, so the view's default long-click
        // handling continues.
        return false;
    }

}
