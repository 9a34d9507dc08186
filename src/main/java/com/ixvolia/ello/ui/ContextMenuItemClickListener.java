/*
 * Carries out the action picked from a message's context menu, dispatching on the numeric code
 * stored in the tapped row's view holder. Copy runs directly; forward, resend, delete, lock and
 * unlock first require a pre-KitKat device or this app being the default SMS app, and otherwise
 * ask the adapter's callback to request that role. Every handled code ends by dismissing the menu
 * dialog held by the adapter. Deleting a locked message opens a confirmation dialog whose buttons
 * are wired to DismissDialogListener and ResendClickListener, which reach back through this
 * listener to the adapter and the message.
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

/**
 * Listens to the context menu items clicks
 */

final class ContextMenuItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Gives access to the adapter and to the message the menu was built for.
     */
    final MessageContextMenuListener parentListener;
    /**
     * Lock state captured when the menu was built; passed unchanged to lockUnlockEvent for both
     * lock codes.
     */
    final boolean isLocked;

    ContextMenuItemClickListener(MessageContextMenuListener parentListener, boolean isLocked) {
        this.parentListener = parentListener;
        this.isLocked = isLocked;
    }

    @Override
    public final void onItemClick(AdapterView<?> paramAdapterView, View v, int pos, long paramLong) {

        DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "position : " + pos);
        // The tag must be the OptionListAdapter view holder carrying one of the codes
        // MessageContextMenuListener put in the list; a code with no case does nothing and leaves
        // the menu dialog open.
        OptionListAdapter.ViewHolder holder = (OptionListAdapter.ViewHolder) v.getTag();

        switch (holder.code) {

            // Copy is the only action not gated on the default-SMS-app check.
            case 7: {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter",
                        "Copy the SMS Event");
                ConversationAdapter.copyToClipboard(parentListener.conversationAdapter, parentListener.messageItem.givenName);
                parentListener.conversationAdapter.alertDialog.dismiss();
                break;
            }
            case 8: {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter",
                        "Forward the SMS Event");
                // Pre-KitKat always passes; on KitKat or later only the default SMS app may
                // forward, otherwise the role is requested and nothing is forwarded.
                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    try {
                        // The message text travels as an extra, with a flag marking it as a
                        // forward; a failed launch is only logged, and the menu is still dismissed
                        // below.
                        Intent intent = new Intent(
                                parentListener.conversationAdapter.hostContext, AdHocMessageFragment.class);
                        intent.putExtra("forward_message_flag", true);
                        intent.putExtra("forward_sms_snippet", parentListener.messageItem.givenName);
                        parentListener.conversationAdapter.hostContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logError("SmartChat:ConversationDetailAdapter", " show AdHocMessage Screen"
                                + e.toString());
                    }
                } else {
                    parentListener.conversationAdapter.callback.requestDefaultSmsApp();
                }
                parentListener.conversationAdapter.alertDialog.dismiss();
                break;
            }
            case 1: {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter",
                        "Resend the SMS Event");

                // Resend is offered only for failed messages, since code 1 is added to the menu
                // only when emailCount is 3.
                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    ConversationAdapter.resendMessage(parentListener.conversationAdapter, parentListener.messageItem);
                } else {
                    parentListener.conversationAdapter.callback.requestDefaultSmsApp();
                }
                parentListener.conversationAdapter.alertDialog.dismiss();
                break;
            }
            case 3: {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter",
                        "Delete the SMS Event");

                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    // A locked message (photoId 1) needs confirmation, so the dialog is built into
                    // the adapter's progressDialog field, which both button listeners later
                    // dismiss; it must be assigned before either can fire.
                    if (parentListener.messageItem.photoId == 1) {
                        parentListener.conversationAdapter.progressDialog 
                        = new Dialog(parentListener.conversationAdapter.hostContext);
                        parentListener.conversationAdapter.progressDialog
                                .requestWindowFeature(Window.FEATURE_NO_TITLE);
                        parentListener.conversationAdapter.progressDialog
                                .setContentView(R.layout.dialog_conversation_delete);
                        TextView txtMsg = (TextView) parentListener.conversationAdapter.progressDialog
                                .findViewById(R.id.dailog_msg);
                        txtMsg.setText(parentListener.conversationAdapter.hostContext.getResources().getString(
                                R.string.dialog_locked_msg));

                        Button btnCancle = (Button) parentListener.conversationAdapter.progressDialog
                                .findViewById(R.id.btn_cancel);
                        Button btnDelete = (Button) parentListener.conversationAdapter.progressDialog
                                .findViewById(R.id.btn_unlock_delete);

                        // Cancel only closes the confirmation; the delete button closes it and
                        // then deletes the message.
                        btnCancle.setOnClickListener(new DismissDialogListener(this));
                        btnDelete.setOnClickListener(new ResendClickListener(this));
                        parentListener.conversationAdapter.progressDialog.show();

                    } else {
                        ConversationAdapter.handleDeleteMessageEvent(parentListener.conversationAdapter, 
                                parentListener.conversationAdapter.threadId, parentListener.conversationAdapter.address, 
                                parentListener.messageItem);
                    }
                    // Set on both the confirmation path and the direct-delete path, so it is
                    // already true while the locked-message confirmation is still open, whichever
                    // button is then pressed.
                    ConversationActivity.messageSent = true;
                } else {
                    parentListener.conversationAdapter.callback.requestDefaultSmsApp();
                }

                parentListener.conversationAdapter.alertDialog.dismiss();
                break;

            }
            case 5: {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Lock the SMS Event");

                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    // Cleared before the lock state changes; codes 5 and 4 run the same steps,
                    // both passing the isLocked value from menu creation.
                    ConversationActivity.scrollToLatest = false;
                    ConversationDetailUtil.lockUnlockEvent(parentListener.messageItem, isLocked);
                } else {
                    parentListener.conversationAdapter.callback.requestDefaultSmsApp();
                }

                parentListener.conversationAdapter.alertDialog.dismiss();
                break;
            }
            case 4: {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Unlock the SMS Event");

                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    ConversationActivity.scrollToLatest = false;
                    ConversationDetailUtil.lockUnlockEvent(parentListener.messageItem, isLocked);
                } else {
                    parentListener.conversationAdapter.callback.requestDefaultSmsApp();
                }
                parentListener.conversationAdapter.alertDialog.dismiss();
                break;
            }
        }

    }

}
