/*
 * Handles the send request for the group conversation. Message code 11 calls the fragment's static
 * sendFromFirstSim, and any other code falls through to Handler's default handleMessage, which
 * does nothing for a plain Handler.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailSendMmsHandler extends Handler {
    final GroupConversationDetailFragment fragment;

    GroupDetailSendMmsHandler(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void handleMessage(Message msg) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                "sendMMSHandler called : msg.what : " + msg.what);

        switch (msg.what) {
            case 11:
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                        "handleMessage : SEND_MESSAGE");
                GroupConversationDetailFragment.sendFromFirstSim(fragment);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

}
