/*
 * Carries out the option tapped in the message context dialog. The action is chosen by the code in
 * the tapped row's OptionListAdapter.ViewHolder tag, so the order the menu creator built does not
 * matter here. Resend, forward, delete, lock and unlock first check the default SMS role on KitKat
 * or later. Without that role they only refresh through the adapter's callback. Every handled code
 * dismisses the dialog, and deleting a locked message goes through a second confirmation dialog
 * whose buttons use ConfirmDeleteListener and GroupLockedDeleteCancelListener.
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

final class ContextMenuItemListener implements AdapterView.OnItemClickListener {
    /**
     * Lock state captured when the menu was built; options 4 and 5 both write its negation.
     */
    final boolean isLocked;
    final ContextMenuCreator parent;

    ContextMenuItemListener(ContextMenuCreator parent, boolean isLocked) {
        this.parent = parent;
        this.isLocked = isLocked;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "position : " + position);
        // The row's tag must be an OptionListAdapter.ViewHolder, and its code selects the action
        // below.
        OptionListAdapter.ViewHolder holder = (OptionListAdapter.ViewHolder) view.getTag();
        switch (holder.code) {
            case 0:
                // save the attachment from long chat
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Save the attachment from Long Chat Event");
                // Rows at position 10 or 11 save with false and every other row saves with true,
                // the same position split the menu creator uses for failed status.
                if (this.parent.position == 10 || this.parent.position == 11) {
                    GroupConversationDetailAdapter.saveAttachment(this.parent.fragment, this.parent.item, false);
                } else {
                    GroupConversationDetailAdapter.saveAttachment(this.parent.fragment, this.parent.item, true);
                }
                this.parent.fragment.alertDialog.dismiss();
                break;

            case 1:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Resend the Chat Event");
                // On KitKat or later, an app without the default SMS role cannot write to the SMS
                // provider, so this option only refreshes and closes the dialog.
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    this.parent.fragment.callback.refresh();
                    this.parent.fragment.alertDialog.dismiss();
                    break;
                }

                GroupConversationDetailAdapter.resendMessage(this.parent.fragment, this.parent.item);
                this.parent.fragment.alertDialog.dismiss();
                break;

            case 8:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Forward the SMS Event");
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    this.parent.fragment.callback.refresh();
                    this.parent.fragment.alertDialog.dismiss();
                    break;
                }

                try {
                    Intent i = new Intent(this.parent.fragment.context, AdHocMessageFragment.class);
                    i.putExtra("forward_message_flag", true);
                    // The forward screen gets the message text from givenName. The media URI and
                    // type are added only when present, so a text-only forward carries neither
                    // extra.
                    i.putExtra("forward_sms_snippet", this.parent.item.givenName);

                    if (this.parent.item.photoUri != null) {
                        i.putExtra("forward_sms_media_uri", this.parent.item.photoUri.toString());
                    }

                    if (this.parent.item.note != null) {
                        i.putExtra("forward_sms_media_type", this.parent.item.note);
                    }

                    this.parent.fragment.context.startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    DebugLog.logError("SmartChat:GroupConversationDetailAdapter", " show AdHocMessage Screen" + ex.toString());
                }
                this.parent.fragment.alertDialog.dismiss();
                break;

            case 3:
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    this.parent.fragment.callback.refresh();
                    this.parent.fragment.alertDialog.dismiss();
                    break;
                }

                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "deleteEventType : 3");
                // A message counts as locked when photoId is 1, the same test the menu creator
                // uses.
                if (this.parent.item.photoId == 1) {
                    // Locked message: ask for confirmation before deleting
                    this.parent.fragment.progressDialog = new Dialog(this.parent.fragment.context);
                    this.parent.fragment.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    this.parent.fragment.progressDialog.setContentView(2130968645);

                    TextView enteredPasswordText = (TextView) this.parent.fragment.progressDialog.findViewById(R.id.textPasswordDelete);
                    enteredPasswordText.setText(this.parent.fragment.context.getResources().getString(2131559144));

                    Button dialogCancelBtn = (Button) this.parent.fragment.progressDialog.findViewById(R.id.btnCancelDeletePassword);
                    Button dialogContinue = (Button) this.parent.fragment.progressDialog.findViewById(R.id.btnContinueDeletePassword);
                    dialogCancelBtn.setOnClickListener(new GroupLockedDeleteCancelListener(this));
                    // Continue deletes the message through ConfirmDeleteListener, while cancel
                    // only closes the dialog and leaves the message.
                    dialogContinue.setOnClickListener(new ConfirmDeleteListener(this));

                    this.parent.fragment.progressDialog.show();
                } else {
                    GroupConversationDetailAdapter.deleteMessage(this.parent.fragment, this.parent.item);
                }
                // Set in both branches, so for a locked message it is already set before the user
                // confirms or cancels.
                ConversationActivity.messageSent = true;
                this.parent.fragment.alertDialog.dismiss();
                break;

            case 4:
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    this.parent.fragment.callback.refresh();
                    this.parent.fragment.alertDialog.dismiss();
                    break;
                }

                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "lockEventType : 3");
                ConversationActivity.scrollToLatest = false;
                // Passes !isLocked, so an unlocked item is written as locked (true).
                ProviderUtil.lockUnlock(NgnAppInfo.getContext(), this.parent.item.groupCount, this.parent.item.messageType, !isLocked, true);
                ThreadResolver.notifyMessageAction(null, "lock_unlock", "MMS");
                this.parent.fragment.alertDialog.dismiss();
                break;

            case 5:
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    this.parent.fragment.callback.refresh();
                    this.parent.fragment.alertDialog.dismiss();
                    break;
                }

                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "unlockEventType : 3");
                ConversationActivity.scrollToLatest = false;
                // Same call as option 4: the direction comes only from isLocked, not from which
                // option was tapped, so a locked item is written as false.
                ProviderUtil.lockUnlock(NgnAppInfo.getContext(), this.parent.item.groupCount, this.parent.item.messageType, !isLocked, true);
                ThreadResolver.notifyMessageAction(null, "lock_unlock", "MMS");
                this.parent.fragment.alertDialog.dismiss();
                break;

            case 2:
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "View Conversation");
                // Opens the conversation detail screen for this row, using the holder captured
                // when the menu was built.
                GroupConversationDetailAdapter.showConversationDetailScreen(this.parent.fragment, this.parent.item, this.parent.holder);
                this.parent.fragment.alertDialog.dismiss();
                break;

            // Any other code does nothing and leaves the dialog open.
            default:
                break;
        }
    }
}
