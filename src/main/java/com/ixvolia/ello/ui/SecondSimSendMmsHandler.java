/*
 * Handler tied to a SendButton2Listener. Message 11 calls ConversationActivity.sendMessage with
 * the listener's activity, the static nonContactNumber and threadId, and a last argument of 1.
 * Other codes go to the base Handler.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class SecondSimSendMmsHandler extends Handler {
	final ConversationActivity.SendButton2Listener listener;

	SecondSimSendMmsHandler(ConversationActivity.SendButton2Listener parentListener)	{
		this.listener = parentListener;
	}

	public final void handleMessage(final Message msg) {
    DebugLog.logDebug("SmartChat:BaseFragment", "sendMMSHandler called : msg.what : " + msg.what);
		switch (msg.what) {
		
			case 11:
				DebugLog.logInfo("SmartChat:BaseFragment", "handleMessage : SEND_MESSAGE2");
				// The number and thread are static fields read when the message is handled, not
				// when it was posted.
				ConversationActivity.sendMessage(listener.activity, ConversationActivity.nonContactNumber, ConversationActivity.threadId, 1);
				break;
			default:	super.handleMessage(msg);
		}
	}
}
