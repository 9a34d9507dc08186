/*
 * Resends queued chat messages and pending Wi-Fi SMS when the SIP service allows it, and marks
 * sending SMS as failed when it does not. The queue resend runs on the caller's thread. SMS
 * resending runs on a new thread through ResendTask.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.queue.MessageQueues;

public final class ChatResendManager
{	
	private static final String LOG_TAG = "SmartChat:ChatResend";

	private static ChatResendManager instance = null;
	
	/**
	 * Also sets instance, so a constructed object becomes the shared one.
	 */
	private ChatResendManager() 
	{
		instance = this;
	}
	
	public static ChatResendManager getInstance() 
	{
		if(instance==null)
			instance = new ChatResendManager();
		return instance;
	}
	
	public final void resendPendingMessages()
	{
		DebugLog.logInfo(LOG_TAG, "rpAckWiFiMessageHandler");
		
		NgnSessionService sipService = Engine.initMediaStack().getSipService();
		
		// A null service passes this check and resending goes ahead; only a present, non-secure
		// service fails the sending SMS and stops.
		if(sipService!=null && !sipService.isSecure()){
			DebugLog.logInfo(LOG_TAG, "rpAckWiFiMessageHandler Not Registered");
			SmsSender.markSendingSMSAsFailed();
			return;
		}
		
		// Runs before the background thread starts, so chat queue resends are issued ahead of the
		// SMS resends.
		MessageQueues.messageQueue.resend();
		
		// Handle in background task...
		new Thread(new ResendTask(this)).start();
	}
	
}
