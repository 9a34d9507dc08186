/*
 * Builds the long-press menu for one message in a conversation list. From the message's fields it
 * decides whether it is locked (photoId 1) and whether sending failed (emailCount 3), picks the
 * list of action codes, and shows them in a dialog whose taps go to a
 * ContextMenuItemClickListener. The dialog is stored on the adapter so the item listener can
 * dismiss it afterwards.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;

import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.ArrayList;

/**
 * Listener class for each message item context menu
 */
final class MessageContextMenuListener implements View.OnCreateContextMenuListener {

    final ConversationAdapter conversationAdapter;
    final ContactDetails messageItem;

    MessageContextMenuListener(ConversationAdapter conversationAdapter,
            ContactDetails messageItem) {
        this.conversationAdapter = conversationAdapter;
        this.messageItem = messageItem;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu paramContextMenu, View paramView,
            ContextMenu.ContextMenuInfo paramContextMenuInfo) {

        // No menu appears while selection checkboxes are visible or the detail screen's keyboard
        // is up.
        if (!conversationAdapter.checkboxVisible && !ConversationDetailFragment.keyboardVisible) {
            DebugLog.logInfo("SmartChat:ConversationDetailAdapter",
                    "mesBlock : onCreateContextMenu");

            boolean isLocked = messageItem.photoId == 1 ? true : false;
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                    "isLocked : " + isLocked);

            boolean isSMSFailed = 3 == messageItem.emailCount ? true : false;
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                    "isSMSFailed : " + isSMSFailed);

            // Menu item codes handled by ContextMenuItemClickListener
            final ArrayList<Integer> menuNames = new ArrayList<Integer>();
            // Order is copy, forward, then resend only for failed messages, then the lock code (5
            // when locked, 4 when not), then delete; for example, an unlocked failed message gets
            // 7, 8, 1, 4, 3.
            if (!isLocked && isSMSFailed) {
                menuNames.add(7);
                menuNames.add(8);
                menuNames.add(1);
                menuNames.add(4);
                menuNames.add(3);
            } else if (isLocked && isSMSFailed) {
                menuNames.add(7);
                menuNames.add(8);
                menuNames.add(1);
                menuNames.add(5);
                menuNames.add(3);
            } else if (isLocked) {
                menuNames.add(7);
                menuNames.add(8);
                menuNames.add(5);
                menuNames.add(3);
            } else {
                menuNames.add(7);
                menuNames.add(8);
                menuNames.add(4);
                menuNames.add(3);
            }

            OptionListAdapter customAdapter = new OptionListAdapter(conversationAdapter.getContext(),
                    menuNames);

            // The lock state is handed over here so the item listener does not recompute it from
            // the message.
            ContextMenuItemClickListener itemClickListener = new ContextMenuItemClickListener(
                    this, isLocked);

            // Overwrites the adapter's previous dialog reference; the item listener and its
            // confirmation listeners all dismiss through this field.
            conversationAdapter.alertDialog = (AlertDialog) DialogFactory
                    .dialogWithTitleAndList(conversationAdapter.getContext(), customAdapter,
                            itemClickListener, null);
            conversationAdapter.alertDialog.show();

        }

    }

}
