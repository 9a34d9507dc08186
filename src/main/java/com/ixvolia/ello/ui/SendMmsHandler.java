/*
 * Handler tied to a SendButton1Listener. Message 11 calls ConversationActivity.sendMessage with
 * the listener's activity, the static nonContactNumber and threadId, and a last argument of 0.
 * Other codes go to the base Handler.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class SendMmsHandler extends Handler {
	final ConversationActivity.SendButton1Listener listener;

	SendMmsHandler(ConversationActivity.SendButton1Listener parentListener)	{
		super();
		listener = parentListener;
	}

	public final void handleMessage(final Message msg) {
    DebugLog.logDebug("SmartChat:BaseFragment", "sendMMSHandler called : msg.what : " + msg.what);
		switch (msg.what) {

			case 11:	
				DebugLog.logInfo("SmartChat:BaseFragment", "handleMessage : SEND_MESSAGE");
				// This last argument, 0 here and 1 in SecondSimSendMmsHandler, is the only
				// difference between the two send paths.
				ConversationActivity.sendMessage(listener.activity, ConversationActivity.nonContactNumber, ConversationActivity.threadId,0);
				break;
			default:
				super.handleMessage(msg);
		}
	}
}
