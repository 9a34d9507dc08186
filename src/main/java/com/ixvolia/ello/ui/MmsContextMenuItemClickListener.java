/*
 * Handles a tap in the option list that MmsContextMenuListener shows for a long-pressed message.
 * The tapped row's ViewHolder code picks the action: save attachment, resend, delete, lock, unlock
 * or forward. Every action except save is skipped on a KitKat device when the app is not the
 * default SMS app; there the adapter callback is only asked to refresh. The option dialog held in
 * adapter.alertDialog is dismissed for every handled code.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.ConversationDetailUtil;

final class MmsContextMenuItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Gives access to the adapter, its dialogs and the message the menu was opened for.
     */
    final MmsContextMenuListener parent;
    /**
     * Lock state captured when the menu was built. The same value goes to lockUnlockEvent for both
     * lock and unlock.
     */
    final boolean locked;

    MmsContextMenuItemClickListener(MmsContextMenuListener parent, boolean locked) {
        this.parent = parent;
        this.locked = locked;
    }

    @Override
    public void onItemClick(AdapterView<?> l_adapter, View view, int position, long id) {
        DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "position : " + position);
        // Each row's tag must be an OptionListAdapter.ViewHolder whose code is one of the values
        // added in MmsContextMenuListener.
        OptionListAdapter.ViewHolder holder = (OptionListAdapter.ViewHolder) view.getTag();
        // The row's code decides the action; position is only logged, so the order of the list
        // does not matter here.
        switch (holder.code) {
            case 0: //Save Attachment
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter","Save attachment for MMS");
                // Saving has no default-SMS-app check, unlike the other actions.
                ConversationAdapter.saveAttachment(parent.adapter, parent.item);
                parent.adapter.alertDialog.dismiss();
                break;
            case 1: //Resend
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter","Resend the Chat Event");
                // Under this platform condition the action is skipped, and callback.refresh() is
                // all that runs.
                if (AppUtils.isKitKatDevice() && !AppUtils.isDefaultSmsApp()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                } else {
                    ConversationAdapter.resendMessage(parent.adapter, parent.item);
                    parent.adapter.alertDialog.dismiss();
                }
                break;
            case 3: //Delete
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Delete the MMS Event");
                if (AppUtils.isKitKatDevice() && !AppUtils.isDefaultSmsApp()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                } else {
                    // A photoId of 1 marks a locked message, which needs an extra yes/no dialog
                    // before deletion.
                    if (parent.item.photoId == 1) {
                        // The new dialog is stored on the adapter so that
                        // CancelDialogClickListener and ConfirmDeleteClickListener, reaching back
                        // through this object, can dismiss it and find the item.
                        parent.adapter.dialog = new Dialog(parent.adapter.hostContext);
                        parent.adapter.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        parent.adapter.dialog.setContentView(R.layout.dialog_delete_locked_msg);
                        TextView txt = (TextView) parent.adapter.dialog.findViewById(R.id.txt_conformation);
                        txt.setText(parent.adapter.hostContext.getResources().getString(R.string.delete_lokedmsg));
                        Button btnCancel = (Button) parent.adapter.dialog.findViewById(R.id.btn_delete_locked_no);
                        Button btnConfirm = (Button) parent.adapter.dialog.findViewById(R.id.btn_delete_locked_yes);
                        btnCancel.setOnClickListener(new CancelDialogClickListener(this));
                        btnConfirm.setOnClickListener(new ConfirmDeleteClickListener(this));
                        parent.adapter.dialog.show();
                    } else {
                        ConversationAdapter.handleDeleteMessageEvent(parent.adapter, parent.adapter.threadId, parent.adapter.address, parent.item);
                    }
                    // Set on both sub-branches, including when a locked delete is still waiting
                    // for confirmation.
                    ConversationActivity.messageSent = true;
                    parent.adapter.alertDialog.dismiss();
                }
                break;
            case 4://Lock
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter","Lock the MMS Event");
                if (AppUtils.isKitKatDevice() && !AppUtils.isDefaultSmsApp()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                } else {
                    // Lock and unlock both clear scrollToLatest before calling lockUnlockEvent
                    // with the stored lock state.
                    ConversationActivity.scrollToLatest = false;
                    ConversationDetailUtil.lockUnlockEvent(parent.item, locked);
                    parent.adapter.alertDialog.dismiss();
                }
                break;
            case 5://Unlock
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter","Unlock the MMS Event");
                if (AppUtils.isKitKatDevice() && !AppUtils.isDefaultSmsApp()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                } else {
                    ConversationActivity.scrollToLatest = false;
                    ConversationDetailUtil.lockUnlockEvent(parent.item, locked);
                    parent.adapter.alertDialog.dismiss();
                }
                break;
            case 8://Forward
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter","Forward the SMS Event");
                if (AppUtils.isKitKatDevice() && !AppUtils.isDefaultSmsApp()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                } else {
                    try {
                        // Forwarding opens AdHocMessageFragment with the forward flag set and the
                        // item's givenName as the snippet.
                        Intent smsIntent = new Intent(parent.adapter.hostContext,
                                AdHocMessageFragment.class);
                        smsIntent.putExtra("forward_message_flag", true);
                        smsIntent.putExtra(
                                "forward_sms_snippet",
                                parent.item.givenName);
                        // A null photoUri or a null note leaves out the matching media extra; the
                        // URI travels as a string.
                        if (parent.item.photoUri != null) {
                            smsIntent.putExtra("forward_sms_media_uri",
                                    (parent.item.photoUri).toString());
                        }
                        if (parent.item.note != null) {
                            smsIntent.putExtra("forward_sms_media_type",
                                    parent.item.note);
                        }
                        parent.adapter.hostContext.startActivity(smsIntent);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logError("SmartChat:ConversationDetailAdapter"," show AdHocMessage Screen" + e.toString());
                    }
                    // The option dialog closes whether or not the forward screen could be started.
                    parent.adapter.alertDialog.dismiss();
                }
                break;
            // Codes with no case here, such as 2, do nothing and leave the option dialog open.
            default:
                break;
        }
    }
}
