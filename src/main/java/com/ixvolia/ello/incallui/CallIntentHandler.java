/*
 * Wraps one call-control Intent in a Runnable so it can be run later against the shared
 * TelephoneService. run() compares the action with a fixed set of action strings, reads only the
 * extras that action needs, and forwards them to one matching service method. A null intent or an
 * action outside the set does nothing.
 */
package com.ixvolia.ello.incallui;

import android.content.Intent;
import android.text.TextUtils;

import com.selnevan.ello.debug.DebugLog;

final class CallIntentHandler implements Runnable {
    final TelephoneService service;
    final Intent intent;

    CallIntentHandler(TelephoneService service,Intent intent) {
        this.service = service;
        this.intent=intent;
    }
    
    @Override
    public final void run() {
    	// A null intent is ignored outright. The action is read again in each branch, so a null or
    	// unmatched action falls through every branch with no effect.
    	if(intent != null){
    		if("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL".equals(intent.getAction())) {
	    		String number=intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
	    		// A missing session id reads as 0 and is passed on unchanged here; only the
	    		// conference branch treats 0 as absent.
	    		long sessionId=intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
	    		// Defaults to false when the extra is absent, so an incoming call counts as not
	    		// waiting unless the sender sets it.
	    		boolean isCallWaitingListener = intent.getBooleanExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", false);
	    		// TextUtils.isEmpty is true for both null and "", so a call with no number never
	    		// reaches the service.
	    		if(!TextUtils.isEmpty(number))
	    			service.makeMtCall(number,sessionId,isCallWaitingListener);
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL".equals(intent.getAction())) {
	    		String number=intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
	    		long sessionId=intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
	    		if(!TextUtils.isEmpty(number))
	    			service.placeMoCall(number,sessionId);
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONNECTED_CALL".equals(intent.getAction())) {
	    		String number=intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
	    		long sessionId=intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
	    		if(!TextUtils.isEmpty(number))
	    			service.placeConnectedCall(number,sessionId);
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL".equals(intent.getAction())) {
	    		String number=intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
	    		long sessionId=intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
	    		if(!TextUtils.isEmpty(number))
	    			service.disconnectCall(number,sessionId);
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL".equals(intent.getAction())) {
	    		long sessionId=intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
	    		DebugLog.logInfo("SmartChat:TelephoneService", "ACTION_CONFERENCE_CALL called, sessionId: "+sessionId);
	    		// Session id 0 is what a missing extra yields, so in that case neither conference
	    		// method is called.
	    		if(sessionId!=0){
	    			boolean confCallIdUpdated=intent.getBooleanExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_CONF_UPDATED", false);
	    			// With the update flag set, the number extra carries the conference call id.
	    			// Unlike the other branches, it is forwarded without an emptiness check.
	    			if(confCallIdUpdated) {
	    				final String confCallId=intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
	    				service.updateConferenceCall(sessionId,confCallId);
	    			} else {
	    				service.connectConferenceCall(sessionId);
	    			}
	    		}
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_LINE_BUSY".equals(intent.getAction())) {
	    		// This action needs no extras; the service alone decides what the expired
	    		// line-busy timer means.
	    		service.handleLineBusyTimerExpire();
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_ALL_CALLS".equals(intent.getAction())) {
	    		DebugLog.logInfo("SmartChat:TelephoneService", "ACTION_DISCONNECT_ALL_CALLS called");
	    		service.disconnectAllCalls();
	    	}else if("com.ixvolia.ello.incallui.TelephoneService.ACTION_HANDOVER_STAUS".equals(intent.getAction())) {
	    		// The status defaults to 0 when the extra is absent and is forwarded as read.
	    		int ho_Status = intent.getIntExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_HO_STATUS", 0);
	    		service.notifyHandoverStatus(ho_Status);
	    	}
    	}
    }
}
