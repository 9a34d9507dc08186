/*
 * Runnable started by ChatResendManager on its own thread; run resends every pending Wi-Fi SMS.
 */
package com.selnevan.ello.ui.util;

final class ResendTask implements Runnable
{
	final ChatResendManager owner;
	
	ResendTask(ChatResendManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		SmsSender.resendAllPendingWiFiSms();
	}
}
