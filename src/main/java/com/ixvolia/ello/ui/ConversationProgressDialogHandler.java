/*
 * Handler that shows or dismisses the ConversationActivity's progress dialog by message code. Code
 * 9 calls showProgressDialog, code 10 dismisses progressDialog, and other codes go to the base
 * Handler.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class ConversationProgressDialogHandler extends Handler {
	final ConversationActivity fragment;
	
	ConversationProgressDialogHandler  (ConversationActivity activity) {
		super();
		fragment = activity;
	}
    
	public final void handleMessage(final Message msg) {
		DebugLog.logDebug("SmartChat:BaseFragment", "progressDialogHandler called : msg.what : " + msg.what);
		switch (msg.what) {
			case 9:		
				DebugLog.logInfo("SmartChat:BaseFragment", "handleMessage : SHOW_PROGRESS_DIALOG");
				fragment.showProgressDialog();
				break;
			case 10:	
				DebugLog.logInfo("SmartChat:BaseFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");
				// Because of this null check, a dismiss that arrives before any dialog was shown
				// does nothing.
				if (fragment.progressDialog != null)  {
					fragment.progressDialog.dismiss();
				}
				break;
			default:	super.handleMessage(msg);
		}
	}
}
