/*
 * Reacts to MMS library broadcasts on the group conversation screen, keyed by intent action and a
 * message-id string extra. Send-progress broadcasts forward a positive numeric id to the
 * fragment's updateMmsProgress. Error broadcasts show a long toast for two specific error codes.
 * Saved and sent broadcasts are only logged, and received, downloaded and download-progress
 * broadcasts are matched but do nothing.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

final class GroupDetailMmsReceiver extends BroadcastReceiver {
    final GroupConversationDetailFragment fragment;

    GroupDetailMmsReceiver(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {

        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "mGCDVMMSUpdateReceiver : onReceive Enter");
        final String action = intent.getAction();
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                "mGCDVMMSUpdateReceiver onReceive : action : " + action);
        // The id comes in as a string extra and may be absent, so each branch below deals with
        // null on its own.
        final String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
        if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {

            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                    "mGCDVMMSUpdateReceiver onReceive : mmsMsgId : " + mmsMsgId);
            int mmsMsgIdInt;
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text
            // and for values outside the int range, so each of these becomes 0. An id of 0 or less
            // skips the progress update; for example "42" updates message 42 while "abc" is logged
            // and ignored.
            try {
                mmsMsgIdInt = Integer.parseInt(mmsMsgId);
            } catch (NumberFormatException e) {
                mmsMsgIdInt = 0;
            }
            if (mmsMsgIdInt > 0) {
                fragment.updateMmsProgress(mmsMsgIdInt);
            } else {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is " + mmsMsgIdInt);
            }

        } else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {

            if (null == mmsMsgId || true == mmsMsgId.isEmpty()) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        " MSG_SAVED mmsMsgId is null or empty");
            } else {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "MSG_SAVED mmsMsgId : " + mmsMsgId);
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {

            if (null == mmsMsgId || true == mmsMsgId.isEmpty()) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "INTENT_MMS_SENT mmsMsgId is null or empty");
            } else {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "INTENT_MMS_SENT mmsMsgId : " + mmsMsgId);
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
            // The error code defaults to 0 when the extra is missing, which matches neither
            // branch, so no toast is shown.
            int mErrCode = intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0);
            // Code 5310 shows the no-internet string and code 1520 the size-exceeded string; any
            // other code is silent. Both toasts use the application context and resources instead
            // of the fragment.
            if (mErrCode == 5310) {
                Toast.makeText(
                        NgnAppInfo.getContext(),
                        SmartChatApplication.getInstance().getResources().getString(
                                R.string.mms_no_internet_connection),
                        Toast.LENGTH_LONG).show();
            } else if (mErrCode == 1520) {
                Toast.makeText(NgnAppInfo.getContext(),
                        SmartChatApplication.getInstance().getResources()
                                .getString(R.string.mms_size_exceeded), Toast.LENGTH_LONG).show();
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED")) {
        } else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
        } else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
        }

    }
}
