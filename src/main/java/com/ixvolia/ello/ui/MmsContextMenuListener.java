/*
 * Builds the long-press option menu for a message as a dialog list instead of filling the system
 * context menu. It derives three flags from the item (locked, failed, has attachment) and picks
 * the option codes for that combination. It then shows them through DialogFactory with an
 * MmsContextMenuItemClickListener that performs the chosen action. The dialog is stored in
 * adapter.alertDialog so that the click listener can dismiss it.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;

import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.ArrayList;

final class MmsContextMenuListener implements View.OnCreateContextMenuListener {

    final ConversationAdapter adapter;
    final ContactDetails item;
    /**
     * Row view type; types 6 and 7 use stricter tests for failure and attachment below.
     */
    final int viewType;

    MmsContextMenuListener(ConversationAdapter l_adapter, ContactDetails l_item, int l_viewType) {
        adapter = l_adapter;
        item = l_item;
        viewType = l_viewType;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        // No menu appears while rows are in checkbox selection mode or the fragment's keyboard
        // flag is set. The ContextMenu passed in is never filled on either path.
        if (!adapter.checkboxVisible && !ConversationDetailFragment.keyboardVisible) {
            DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "mmsBlock : onCreateContextMenu");
            boolean isLocked = false;
            boolean isMMSFailed = false;
            boolean hasAttachment = false;

            // A photoId of 1 is the locked marker, the same check used when deleting.
            isLocked = (item.photoId == 1);

            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "isLocked : " + isLocked);

            if(viewType == 6
                    || viewType == 7) {
                // For view types 6 and 7, only emailCount 2 counts as failed, and an attachment
                // needs both a type in note and a photoUri. Other types also accept emailCount 3
                // and need only note.
                isMMSFailed = (2 == item.emailCount);
                hasAttachment = (item.note != null) && (item.photoUri != null);
            } else {
                isMMSFailed = ((2 == item.emailCount)
                        || (3 == item.emailCount));
                hasAttachment = (item.note != null);
            }

            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "isMMSFailed : " + isMMSFailed + " hasAttachment :" + hasAttachment);

            final ArrayList<Integer> mMenuOptionsList = new ArrayList<Integer>();

            // Option codes: 0 save attachment, 1 resend, 3 delete, 4 lock, 5 unlock, 8 forward
            if(hasAttachment && isMMSFailed && isLocked){
                // The eight branches cover every combination, so the list is never empty. Failed
                // items gain resend (1), and locked items get unlock (5) instead of lock (4). For
                // example, an attachment that is neither failed nor locked gives 0, 8, 3, 4.
                mMenuOptionsList.add(0);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(1);
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(5);
            }else if(hasAttachment && isMMSFailed && !isLocked){
                mMenuOptionsList.add(0);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(1);
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(4);
            }else if(hasAttachment && !isMMSFailed && isLocked){
                mMenuOptionsList.add(0);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(5);
            }else if(hasAttachment && !isMMSFailed  && !isLocked){
                mMenuOptionsList.add(0);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(4);
            }else if(!hasAttachment && isMMSFailed && isLocked){
                mMenuOptionsList.add(1);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(5);
            }else if(!hasAttachment && isMMSFailed  && !isLocked){
                mMenuOptionsList.add(1);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(4);
            }else if(!hasAttachment && !isMMSFailed && isLocked){
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(5);
            }else if(!hasAttachment && !isMMSFailed && !isLocked){
                mMenuOptionsList.add(3);
                mMenuOptionsList.add(8);
                mMenuOptionsList.add(4);
            }

            // The codes are handed to OptionListAdapter in the order they were added.
            OptionListAdapter optionListAdapter = new OptionListAdapter(adapter.getContext(), mMenuOptionsList);
            // isLocked travels with the listener, so lock and unlock act on the state seen when
            // the menu opened.
            MmsContextMenuItemClickListener mListener = new MmsContextMenuItemClickListener(this, isLocked);
            adapter.alertDialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(adapter.getContext(), optionListAdapter, mListener, null);
            adapter.alertDialog.show();
        }
    }
}
