/*
 * Receives broadcasts for the recipient screen and, on the contact update action, rebuilds the
 * fragment's group member list and then tells its adapter to redraw.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class ContactUpdateReceiver extends BroadcastReceiver {
	final RecipientFragment fragment;

	ContactUpdateReceiver(RecipientFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		DebugLog.logInfo("SmartChat:RecipientFragment",
				"mEventReceiver : onReceive Enter");
		
		String action = intent.getAction();
		DebugLog.logDebug("SmartChat:RecipientFragment", "onReceive : action : "
				+ action);

		// The list is rebuilt before notifyDataSetChanged so the adapter redraws from the updated
		// data; any other action is ignored.
		if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
			fragment.setGroupMemberList2();
			fragment.adapter.notifyDataSetChanged();
		}
	}
}
