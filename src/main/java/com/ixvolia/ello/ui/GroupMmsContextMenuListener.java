/*
 * Builds the context menu for one message in the group conversation detail list. It uses the
 * message's lock flag, its emailCount and the event type to choose option codes, wraps them in an
 * OptionListAdapter, and shows them in a list dialog stored as adapter.alertDialog. The chosen row
 * is handled by a GroupMmsContextMenuItemClickListener that receives this listener and the lock
 * flag, so the message, event type and holder captured here travel with it.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;

import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.ArrayList;

final class GroupMmsContextMenuListener implements
        View.OnCreateContextMenuListener {

    /**
     * The message, event type, row holder and adapter are fixed when the listener is attached and
     * are read later by the item click listener.
     */
    final ContactDetails message;
    final int eventType;
    final GroupConversationDetailAdapter.ContactInfo holder;
    final GroupConversationDetailAdapter adapter;

    GroupMmsContextMenuListener(GroupConversationDetailAdapter _adapter, ContactDetails _sms,
            int _event, GroupConversationDetailAdapter.ContactInfo _holder) {
        adapter = _adapter;
        message = _sms;
        eventType = _event;
        holder = _holder;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        DebugLog
                .logInfo("SmartChat:GroupConversationDetailAdapter", "mesBlock : onCreateContextMenu");

        // No menu is built while the adapter's selection checkboxes are visible.
        if (adapter.checkBoxesVisible) {
            return;
        }
        boolean isLocked = false;
        // a photoId of 1 marks a locked message
        if (message.photoId == 1) {
            isLocked = true;
        } else {
            isLocked = false;
        }
        DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "isLocked : " + isLocked);

        // Both branches give the same result: showEmailNote, and with it the resend option, is
        // true only when emailCount equals 3, whatever the event type.
        boolean showEmailNote = false;
        if ((eventType != 1)
                && (eventType != 2)
                && (eventType != 15)
                && (eventType != 16)) {
            showEmailNote = 3 == message.emailCount;
        } else {
            if (3 == message.emailCount) {
                showEmailNote = true;
            } else {
                showEmailNote = false;
            }
        }
        boolean isMTGroupChatEvent = false;
        // Event types 2 and 16 count as MT group chat events; they get copy, forward and delete
        // only, with no resend, lock or unlock.
        if (eventType == 2
                || eventType == 16) {
            isMTGroupChatEvent = true;
        }
        DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
                "isMTGroupMessage : " + isMTGroupChatEvent);

        // option codes: 1 resend, 3 delete, 4 lock, 5 unlock, 7 copy, 8 forward
        final ArrayList<Integer> menuItems = new ArrayList<Integer>();
        if (isMTGroupChatEvent) {
            menuItems.add(7);
            menuItems.add(8);
            menuItems.add(3);
        } else if (!isMTGroupChatEvent && showEmailNote) {
            if (isLocked) {
                menuItems.add(7);
                menuItems.add(8);
                menuItems.add(1);
                menuItems.add(3);
                menuItems.add(5);

            } else {
                menuItems.add(7);
                menuItems.add(8);
                menuItems.add(1);
                menuItems.add(3);
                menuItems.add(4);

            }
        } else if (!isMTGroupChatEvent && !showEmailNote) {
            // Without resend, the order is copy, forward, delete, then unlock for a locked message
            // or lock for an unlocked one.
            if (isLocked) {
                menuItems.add(7);
                menuItems.add(8);
                menuItems.add(3);
                menuItems.add(5);
            } else {
                menuItems.add(7);
                menuItems.add(8);
                menuItems.add(3);
                menuItems.add(4);

            }
        }
        final OptionListAdapter adapter2 = new OptionListAdapter(
                adapter.getContext(), menuItems);
        // The lock flag is passed on so the lock and unlock branches can send its opposite to the
        // provider.
        final GroupMmsContextMenuItemClickListener listener = new GroupMmsContextMenuItemClickListener(this,
                isLocked);
        // The dialog is kept on the adapter so the item click listener can dismiss it after
        // running an option.
        adapter.alertDialog = (AlertDialog) DialogFactory
                .dialogWithTitleAndList(
                        adapter.getContext(), adapter2,
                        listener, null);
        adapter.alertDialog.show();
    }
}
