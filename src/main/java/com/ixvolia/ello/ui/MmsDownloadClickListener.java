/*
 * Starts downloading an MMS when its download button is tapped, after checking in order that no
 * download is already marked in progress, that this app is the default SMS app, that no active
 * call session with pull-back blocks it, and that cellular service, mobile data and the adapter's
 * mmsEvent permit it. On success it triggers the library download, marks the message in progress
 * both in memory and in the system MMS provider, and switches the row's views to a progress state.
 * Otherwise it requests the SMS role or shows a toast.
 */
package com.ixvolia.ello.ui;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class MmsDownloadClickListener implements View.OnClickListener {

    final ContactDetails messageItem;
    final ProviderUtil.ContactInfo mmsInfo;
    final ConversationAdapter conversationAdapter;
    final int mmsSize;
    final ConversationAdapter.ViewHolder viewHolder;

    MmsDownloadClickListener(ConversationAdapter conversationAdapter,
            ContactDetails messageItem, ProviderUtil.ContactInfo mmsInfo,
            ConversationAdapter.ViewHolder viewHolder, int mmsSize) {
        this.conversationAdapter = conversationAdapter;
        this.messageItem = messageItem;
        this.mmsInfo = mmsInfo;
        this.viewHolder = viewHolder;
        this.mmsSize = mmsSize;
    }

    @Override
    public final void onClick(View v) {

        // emailCount 8 is the in-progress marker set further down, so repeated taps during a
        // download are ignored.
        if (messageItem.emailCount == 8) {

            DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                    "MMS downloading already in-progress!");
        } else {

            if (!AppUtils.isDefaultSmsApp2()) {
                conversationAdapter.callback.requestDefaultSmsApp();
            } else if ((AvCallManager.isActiveSession2())
                    && RegistrationRulesUtil.isPullBackEnabled()) {

                // Shown when a call session is active and pull-back is enabled; no download
                // starts.
                Toast.makeText(
                        conversationAdapter.getContext(),
                        SmartChatApplication.getInstance().getResources()
                                .getString(R.string.mms_error_toast_wifi_call),
                        Toast.LENGTH_LONG).show();
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter",
                        "MMS feature is not available during WiFi call.");

            } else if (CellularStateMonitor.serviceAvailable && AppUtils.isMobileDataEnabled()
                    && (conversationAdapter.mmsEvent != null) 
                    && conversationAdapter.mmsEvent.messageType <= 0L) {

                // Reached only when mmsEvent is non-null with messageType 0 or less; mmsInfo may
                // still be null, so each access in the log is guarded.
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                        "Download click mmsObj.size : "
                        + (mmsInfo != null ? mmsInfo.contactId : null)
                        + " loc : " + (mmsInfo != null ? mmsInfo.text : null));

                // With mmtel set, pull-back on and the library not using Wi-Fi, a timer is started
                // and registration dropped before the download is requested.
                if (RegistrationRulesUtil.RegFeatureTags.mmtel
                        && RegistrationRulesUtil.isPullBackEnabled()
                        && !MmsLibWrapper.getInstance().isOverWifi()) {
                    RegistrationRulesUtil.startMmsDownloadTimerAndDeregister();
                }

                // Without mmsInfo no download is requested, yet the steps below still mark the
                // message in progress.
                if (mmsInfo != null) {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                            "MMS not yet expired. Downloading ...");
                    MmsLibWrapper.getInstance().downloadMms(conversationAdapter.getContext(),
                            mmsInfo.text);
                }

                DebugLog.logDebug(
                        "SmartChat:ConversationDetailAdapter",
                        "conversationDetailItem.status updating conversationDetailItem.eventId =>"
                                + messageItem.threadId
                                + " and ThreadID =>" + ConversationActivity.threadId);

                // Set before the provider update so the first check in onClick rejects further
                // taps even if the update matches no row.
                messageItem.emailCount = 8;

                ContentValues values = new ContentValues();
                // The MMS store keeps a download in progress as the notification's status (st)
                // 0x81; its m_type stays 130, by which the library replaces it once downloaded.
                values.put("st", Integer.valueOf(0x81));
                // Matches the row by the conversation's static threadId and by the message's
                // groupCount as _id; the returned count of changed rows is only logged.
                int result = NgnAppInfo.getContext().getContentResolver()
                        .update(Uri.parse("content://mms/"), values, "thread_id = ? AND _id = ? ",
                                new String[] {
                                        "" + ConversationActivity.threadId,
                                        "" + messageItem.groupCount
                                });

                DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                        "conversationDetailItem.status updating result=>" + result);

                // The spinner replaces the icon and the button stops taking clicks, so this row
                // cannot start a second download.
                viewHolder.downloadProgress.setVisibility(View.VISIBLE);
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.downloadButton.setClickable(false);

                // Both branches set the same status text; only the size differs. From 1024 up, the
                // value is divided by 1024 with integer division, so 2500 shows 2; below that, 900
                // shows 900 unchanged, each followed by its own resource string.
                if (mmsSize >= 1024) {
                    viewHolder.statusText.setText(conversationAdapter.getContext().getResources()
                            .getString(R.string.block_list_include_private_dialog_deffault_time));
                    viewHolder.sizeText.setText((mmsSize / 1024)
                            + conversationAdapter.getContext().getResources().
                                    getString(R.string.mms_fdn_min));
                } else {
                    viewHolder.statusText.setText(conversationAdapter.getContext().getResources()
                            .getString(R.string.block_list_include_private_dialog_deffault_time));
                    viewHolder.sizeText.setText((mmsSize)
                            + conversationAdapter.getContext().getResources()
                            .getString(R.string.mms_fdn_mb));
                }
            } else {
                // Reached when service, mobile data or the mmsEvent conditions fail, including a
                // messageType above 0.
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                        "MMS failed. Cannot download");
                Toast.makeText(
                        conversationAdapter.getContext(),
                        conversationAdapter.getContext().getResources().getString(R.string.mms_failed),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
