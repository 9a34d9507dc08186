/*
 * Each option row's ViewHolder carries an option code, and a switch maps that code to copy,
 * resend, view, forward, lock, unlock or delete. These actions use the message, event type, row
 * holder and adapter kept in the GroupMmsContextMenuListener that created this listener. Every
 * non-default branch ends by dismissing the adapter's alertDialog. Resend, forward, lock, unlock
 * and delete first check for the default SMS app on KitKat or later; if that check fails, they
 * only refresh through the adapter callback. Deleting a locked message opens a second dialog,
 * whose buttons are handled by DialogCancelClickListener and DialogConfirmClickListener.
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
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;

/**
 * Runs the option picked in the message menu for the message, event type and holder captured by
 * GroupMmsContextMenuListener.
 */
final class GroupMmsContextMenuItemClickListener implements
        AdapterView.OnItemClickListener {

    /**
     * The listener that opened the menu; it supplies the message, event type, holder and adapter
     * that every option works on.
     */
    final GroupMmsContextMenuListener parent;
    /**
     * Lock state of the message when the menu was built; the lock and unlock branches pass its
     * negation to lockUnlock.
     */
    final boolean locked;

    GroupMmsContextMenuItemClickListener(GroupMmsContextMenuListener _parent,
            boolean _isLocked) {
        parent = _parent;
        locked = _isLocked;
    }

    @Override
    public final void onItemClick(AdapterView<?> parentAdapter, View view, int position,
            long id) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "position : "
                + position);
        // The tag of each option row is an OptionListAdapter.ViewHolder, and its code field is the
        // option code added by the menu listener.
        final OptionListAdapter.ViewHolder viewHolder = (OptionListAdapter.ViewHolder) view
                .getTag();
        // The starting value 10 is replaced in the lock, unlock and delete branches before it is
        // logged.
        int eventType = 10;

        // Content type label passed to ThreadResolver.logEvent by the lock and unlock branches.
        final String strContentType = "MMS";
        switch (viewHolder.code) {
            case 7:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Copy the Group SMS Event");
                // Copies parent.message.givenName, the same field the forward branch sends as
                // forward_sms_snippet.
                GroupConversationDetailAdapter.copyToClipboard(parent.adapter, parent.message.givenName);
                parent.adapter.alertDialog.dismiss();
                break;
            case 1:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Resend the Chat Event");
                // On KitKat or later, when the app is not the default SMS app, this branch only
                // calls callback.refresh and closes the menu; the resend is skipped.
                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                    break;
                }
                GroupConversationDetailAdapter.resendMessage(parent.adapter, parent.message);
                parent.adapter.alertDialog.dismiss();
                break;
            case 2:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "View Conversation");
                // Opens the conversation detail screen for this message, passing the captured row
                // holder.
                GroupConversationDetailAdapter.showConversationDetailScreen(parent.adapter, parent.message, parent.holder);
                parent.adapter.alertDialog.dismiss();
                break;
            case 8:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Forward the SMS Event");
                // Same default SMS app guard as resend: if it fails, the branch refreshes and
                // closes the menu without forwarding.
                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                    break;
                }

                try {
                    // The forward flag and the givenName snippet are passed as extras to the
                    // AdHocMessageFragment screen.
                    final Intent nextActivity = new Intent(parent.adapter.context, AdHocMessageFragment.class);
                    nextActivity.putExtra("forward_message_flag", true);
                    nextActivity.putExtra("forward_sms_snippet", parent.message.givenName);
                    parent.adapter.context.startActivity(nextActivity);
                } catch (final ActivityNotFoundException e) {
                    // A missing target activity is only logged, and the menu is still dismissed
                    // below.
                    DebugLog.logError("SmartChat:GroupConversationDetailAdapter",
                            " show AdHocMessage Screen" + e.toString());

                }
                parent.adapter.alertDialog.dismiss();
                break;
            case 4:

                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
                        "Chat Event is UnLocked... Lock the events");
                // Lock, unlock and delete each repeat the same guard, so on KitKat or later none
                // of them touch the provider unless the app is the default SMS app.
                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                    break;
                }

                // Maps the row's event type: 1 or 2 give 1, 15 or 16 give 10, and any other value
                // gives 0. For example, an eventType of 16 is logged as 10.
                if (parent.eventType == 1
                        || parent.eventType == 2) {
                    eventType = 1;
                } else if (parent.eventType == 15
                        || parent.eventType == 16) {
                    eventType = 10;
                } else {
                    eventType = 0;
                }

                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "lockEventType : "
                        + eventType);
                ConversationActivity.scrollToLatest = false;
                // Option 4 is offered only when the menu listener found the message unlocked, so
                // locked is false here and lockUnlock receives true.
                ProviderUtil.lockUnlock(NgnAppInfo.getContext(), parent.message.groupCount, parent.message.messageType, !locked, true);
                ThreadResolver.logEvent(null, "lock_unlock",
                        strContentType);
                parent.adapter.alertDialog.dismiss();
                break;
            case 5:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
                        "Chat Event is Locked... Unlock the Chat Event");
                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                    break;
                }

                if (parent.eventType == 1
                        || parent.eventType == 2) {
                    eventType = 1;
                } else if (parent.eventType == 15
                        || parent.eventType == 16) {
                    eventType = 10;
                } else {
                    eventType = 0;
                }
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
                        "unLockEventType : " + eventType);
                ConversationActivity.scrollToLatest = false;
                // Option 5 appears only for locked messages, so locked is true and lockUnlock
                // receives false, the reverse of the lock branch.
                ProviderUtil.lockUnlock(NgnAppInfo.getContext(), parent.message.groupCount, parent.message.messageType, !locked, true);
                ThreadResolver.logEvent(null, "lock_unlock",
                        strContentType);
                parent.adapter.alertDialog.dismiss();
                break;
            case 3:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Chat Event delete");
                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    parent.adapter.callback.refresh();
                    parent.adapter.alertDialog.dismiss();
                    break;
                }

                if (parent.eventType == 1
                        || parent.eventType == 2) {
                    eventType = 1;
                } else if (parent.eventType == 15
                        || parent.eventType == 16) {
                    eventType = 10;
                } else {
                    eventType = 0;
                }

                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
                        "deleteEventType : " + eventType);

                if (parent.message.photoId == 1) {
                    // locked message: ask for confirmation before deleting
                    parent.adapter.dialog = new Dialog(
                            parent.adapter.context);
                    // The confirmation dialog is built by hand from activity_delete_dialog with no
                    // title bar. It is stored in adapter.dialog so the cancel and confirm
                    // listeners can dismiss it.
                    parent.adapter.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    parent.adapter.dialog.setContentView(R.layout.activity_delete_dialog);
                    final TextView title = (TextView) parent.adapter.dialog
                            .findViewById(R.id.txt);
                    title.setText(parent.adapter.context.getResources()
                            .getString(R.string.warning_locked_message_marked_for_deletion));
                    final Button cancelButton = (Button) parent.adapter.dialog
                            .findViewById(R.id.btn_negative);
                    final Button confirmButton = (Button) parent.adapter.dialog
                            .findViewById(R.id.btn_positive);
                    // Both button listeners keep this listener and reach the adapter and message
                    // through parent.parent.
                    cancelButton.setOnClickListener(new DialogCancelClickListener(this));
                    confirmButton.setOnClickListener(new DialogConfirmClickListener(this));
                    parent.adapter.dialog.show();
                } else {
                    // An unlocked message is deleted right away, with no extra prompt.
                    GroupConversationDetailAdapter.deleteMessage(parent.adapter, parent.message);
                }
                // messageSent is set even when the deletion is still waiting on the confirmation
                // dialog.
                ConversationActivity.messageSent = true;
                // The option menu closes in both cases; the confirmation dialog, when shown, stays
                // open.
                parent.adapter.alertDialog.dismiss();

                break;
            // Unknown codes do nothing and leave the menu open.
            default:
                break;
        }

    }
}
