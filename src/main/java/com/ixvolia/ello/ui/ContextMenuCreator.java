/*
 * Builds the long-press option dialog for one message in the group conversation list. Three flags
 * are taken from the item: it is locked when photoId is 1, it has failed according to emailCount
 * and the row's position, and it has an attachment when note is non-null. Together the flags pick
 * an ordered list of option codes. The list is shown through OptionListAdapter in a dialog whose
 * clicks go to a ContextMenuItemListener. The dialog is stored on the adapter so that listener can
 * dismiss it.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;

import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.ArrayList;

final class ContextMenuCreator implements View.OnCreateContextMenuListener {
    final GroupConversationDetailAdapter fragment;
    final ContactDetails item;
    final int position;
    /**
     * Passed on through the item listener so that option 2 can open the detail screen for this
     * row.
     */
    final GroupConversationDetailAdapter.ContactInfo holder;

    ContextMenuCreator(GroupConversationDetailAdapter fragment, ContactDetails item, int position, GroupConversationDetailAdapter.ContactInfo holder) {
        this.fragment = fragment;
        this.item = item;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "mesBlock : onCreateContextMenu");
        // No menu is offered while the selection checkboxes are shown, so long presses in
        // multi-select mode do nothing.
        if (!fragment.checkBoxesVisible) {
            // If locked, show "Unlock" option else show "Lock"
            boolean isLocked;
            if (item.photoId == 1) {
                isLocked = true;
            } else {
                isLocked = false;
            }
            DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "isLocked : " + isLocked);
            // Failed messages also offer "Resend"
            boolean isLongChatFailed = false;
            // At positions 10 and 11 only emailCount 2 counts as failed; every other position also
            // counts 3. For example, emailCount 3 is not failed at position 10 but is failed at
            // position 4.
            if (position == 10 || position == 11) {
                if (2 == item.emailCount) {
                    isLongChatFailed = true;
                }
            } else {
                if ((2 == item.emailCount) || (3 == item.emailCount)) {
                    isLongChatFailed = true;
                }
            }
            DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "isLongChatFailed : " + isLongChatFailed);
            boolean hasAttachment = (item.note == null ? false : true);
            DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "isLongChatFailed : " + isLongChatFailed + " hasAttachment :" + hasAttachment);
            DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "isMTGroupMessage : false");
            // Option codes: 0 save, 1 resend, 3 delete, 4 lock, 5 unlock, 8 forward
            ArrayList<Integer> list = new ArrayList<Integer>();
            // Every branch ends with exactly one of 4 or 5, so the lock entry always offers the
            // opposite of the current state.
            if (isLongChatFailed) {
                if (!hasAttachment) {
                    if (isLocked) {
                        list.add(1);
                        list.add(8);
                        list.add(3);
                        list.add(5);
                    } else {
                        list.add(1);
                        list.add(8);
                        list.add(3);
                        list.add(4);
                    }
                } else {
                    // A failed message with an attachment gets both save and resend, so an
                    // unlocked one gets 0, 8, 1, 3, 4 in that order.
                    if (isLocked) {
                        list.add(0);
                        list.add(8);
                        list.add(1);
                        list.add(3);
                        list.add(5);
                    } else {
                        list.add(0);
                        list.add(8);
                        list.add(1);
                        list.add(3);
                        list.add(4);
                    }
                }
            } else {
                if (!isLongChatFailed) {
                    if (hasAttachment) {
                        if (isLocked) {
                            list.add(0);
                            list.add(8);
                            list.add(3);
                            list.add(5);
                        } else {
                            list.add(0);
                            list.add(8);
                            list.add(3);
                            list.add(4);
                        }
                    } else {
                        // A message that has neither an attachment nor a failure gets only delete,
                        // forward and the lock or unlock entry.
                        if (isLocked) {
                            list.add(3);
                            list.add(8);
                            list.add(5);
                        } else {
                            list.add(3);
                            list.add(8);
                            list.add(4);
                        }
                    }
                }
            }

            // The list order is the order the rows appear in the dialog. The item listener acts on
            // each row's code, not on its index.
            OptionListAdapter adapter = new OptionListAdapter(fragment.getContext(), list);
            ContextMenuItemListener itemListener = new ContextMenuItemListener(this, isLocked);
            // Stored on the adapter before show so that ContextMenuItemListener can dismiss it
            // after any option it handles.
            fragment.alertDialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(fragment.getContext(), adapter, itemListener, null);
            fragment.alertDialog.show();
        }
    }
}
