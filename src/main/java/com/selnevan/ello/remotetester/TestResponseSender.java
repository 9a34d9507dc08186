/*
 * Builds and broadcasts the reply intents that tell the remote test harness about call, message,
 * registration and handover events. Each notify method returns early unless RemoteTestUtil reports
 * a remote test in progress, then fills an intent with its extras and sends it through the
 * application context. Beyond reporting, notifyCallState, notifyCallFailed and
 * notifyCallTerminated drive the two-call and conference flow: they read and reset the first and
 * second call numbers and the conference flags held in RemoteTestUtil. notifyCallState also dials
 * the next number once a held call confirms it is holding. In call-state and termination replies
 * the conference call, dialed to the default domain, appears under a fixed replacement number.
 */
package com.selnevan.ello.remotetester;

import android.Manifest;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AvCallManager;

import java.util.ArrayList;

/**
 * This  class is used to send events, and dispatch them to remote harness. 
 * this class is to be called, when a remote event occurs, or the status of a local event
 * is to be notified. 
 */

 
public final class TestResponseSender {
    
    public static void notifySmsStatus(String status) {
        // Like the other notify methods, it returns before building anything when no remote test
        // is running, so callers need not check the flag themselves.
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            DebugLog.logDebug( 
                    "SmartChat:SCTestResponseSender",
                    "notifySMSStatus is called when remote test is not set. not processing");
            return;
        }

        // The status carries no number of its own; it uses the one stored earlier through
        // RemoteTestUtil.setCallNumber, so the caller must store it before this runs.
        String e164 = RemoteTestUtil.getLastNumber();
        DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "Inside notifySMSStatus number = " + e164 + " status = " + status);
        Intent intent = new Intent("com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS");
        intent.putExtra("E164", e164);
        intent.putExtra("Status", status);
        NgnAppInfo.getContext().sendBroadcast(intent);
        DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "sent intent = " + intent.getAction());
    }
    
    public static void notifyCallState(String e164, String state) {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            DebugLog.logDebug( 
                    "SmartChat:SCTestResponseSender",
                    "notifyCallState is called when remote test is not set. not processing");
            return;
        }

        DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "Inside notifyCallState number = " + e164 + " state = " + state);
        Intent intent = new Intent("com.ixvolia.ello.NOTIFY_CALL_STATE");
        String eelloUid = AvCallManager.getDefaultDomain();
        // The comparison ignores case; a state for the default domain is sent with the fixed
        // replacement number in place of the domain.
        if (e164.equalsIgnoreCase(eelloUid)) {
            intent.putExtra("E164", "+999999");
        } else {
            intent.putExtra("E164", e164);
        }
        intent.putExtra("CallState", state);
        
        // Now check if call state is hold, then we might initiate a 2nd call.
        // Special case for the conference number, which is constant.
        
        if (state.equalsIgnoreCase("holding")) {    
            // A held first call means a second call was requested, so secondCallNumber is dialed
            // now. dialNumber sends its own 'ringing' or failure reply through this method before
            // this 'holding' intent goes out, so the harness sees the second call's state first.
            if((RemoteTestUtil.firstCallNumber != null) && RemoteTestUtil.firstCallNumber.equals(e164)) {
                RemoteTestUtil.dialNumber(RemoteTestUtil.secondCallNumber);
            } 
        
            // Handle Hold response for Conference call now. 
            else if((RemoteTestUtil.secondCallNumber != null) && RemoteTestUtil.secondCallNumber.equals(e164)) {                
                // Clearing the flag right after dialing means the conference number is dialed at
                // most once per request, even if 'holding' is reported again.
                if(RemoteTestUtil.conferenceRequested) {
                    RemoteTestUtil.dialNumber(eelloUid);
                    RemoteTestUtil.conferenceRequested = false;
                }
            }
        }           

        NgnAppInfo.getContext().sendBroadcast(intent);
        DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "sent intent = " + intent.getAction());
    
    }
    
 public static void notifyMmsStatus(String status) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyMMSStatus is called when remote test is not set. not processing");
        return;
    } 
       
    ArrayList<String> numbers = RemoteTestUtil.getMmsNumbers();  
    DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
            "Inside notifyMMSStatus " + " status = " + status);
    // Without a stored list there is no one to report to, so nothing is sent; this happens when an
    // MMS command arrived with no E164Array.
    if (numbers == null) {
        DebugLog.logInfo( 
        "SmartChat:SCTestResponseSender",
        " notifyMMSStatus returning as numbers are null");
        return;
    }
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS");
    intent.putExtra("E164Arr", numbers);
    intent.putExtra("Status", status);
    NgnAppInfo.getContext().sendBroadcast(intent);
    DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "sent intent = " + intent.getAction());
}

    
public static void notifyCallFailed(String e164, String reason) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyCallFailed is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifyCallFailed number = " + e164 + " reason = " + reason);
    
    /* A hold failure of the first call is reported as a failure of the stored
       second call; a hold failure of the second call while a conference is
       requested is reported as a failure of the conference number. */
    if (reason.equals("hold nok" )) {
        // Example: with firstCallNumber A and secondCallNumber B, a 'hold nok' for A goes out as a
        // 'generic failure' for B, and B is cleared because it will not be dialed. With no stored
        // second call, the original number and reason pass through.
        if ((RemoteTestUtil.firstCallNumber != null) && e164.equals(RemoteTestUtil.firstCallNumber)) {
            // hold failed for the first call. We have a secondcall in store, assign it. 
            if (RemoteTestUtil.secondCallNumber != null) {
                reason = "generic failure";
                e164 = RemoteTestUtil.secondCallNumber;
                RemoteTestUtil.secondCallNumber = null;    
            }
        } else if((RemoteTestUtil.conferenceRequested) && (RemoteTestUtil.secondCallNumber != null) &&
                         e164.equals(RemoteTestUtil.secondCallNumber)) {
                   // conferenceRequested stays set here; it is cleared only when the conference
                   // number is dialed or when notifyCallTerminated sees a leg end.
                   reason = "generic failure";
                   e164 = "+999999";    
        } 
    }
    
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_CALL_FAILED");
    intent.putExtra("E164", e164);
    intent.putExtra("Reason", reason);
    NgnAppInfo.getContext().sendBroadcast(intent);
    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "sent intent = " + intent.getAction());
}

public static void notifyTerminateCallFailed(String e164, String reason) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyTerminateCallfailed is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifyTerminateCallFailed number = " + e164 + " reason = " + reason);
    // Sent when a hangup command finds no call to end; the reason is passed through as given.
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_TERMINATE_CALL_FAILED");
    intent.putExtra("E164", e164);
    intent.putExtra("Reason", reason);
    NgnAppInfo.getContext().sendBroadcast(intent);
    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "sent intent = " + intent.getAction());
}

public static void notifyHandoutStatus(String status) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyHandoutStatus is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifyHandoutStatus  status = " + status);
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_HO_STATUS");
    // The Handout extra is a constant marker; only Status varies between replies.
    intent.putExtra("Handout", "Handout");        
    intent.putExtra("Status", status);
    NgnAppInfo.getContext().sendBroadcast(intent);
    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "sent intent = " + intent.getAction());
}


public static void notifyCallTerminated(String e164, String reason) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyCallTerminated is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifyCallTerminated number = " + e164 + " reason = " + reason);
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_CALL_TERMINATED");
    String eelloUid = AvCallManager.getDefaultDomain();
    // Ending the conference number also clears conferenceActive, so isConferenceCallRunning
    // reports false again.
    if (e164.equalsIgnoreCase(eelloUid)) {
        intent.putExtra("E164", "+999999");
        RemoteTestUtil.conferenceActive = false;
    } else {
    intent.putExtra("E164", e164);
    }
    intent.putExtra("Reason", reason);
    
    // At most one slot is cleared per termination, the first checked before the second, and the
    // conference check below relies on this null to see that a leg is gone.
    if((RemoteTestUtil.firstCallNumber != null) && e164.equals(RemoteTestUtil.firstCallNumber)) {
        RemoteTestUtil.firstCallNumber = null;
    } else if((RemoteTestUtil.secondCallNumber != null) && e164.equals(RemoteTestUtil.secondCallNumber)) {
        RemoteTestUtil.secondCallNumber = null;
    }
    
    // The termination goes out before the conference check, so the harness gets it ahead of any
    // conference failure reply.
    NgnAppInfo.getContext().sendBroadcast(intent);
    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "sent intent = " + intent.getAction());
    
    /* If a conference call request is pending and one of the two calls
     * has ended, the conference can no longer be set up.
     */
if (RemoteTestUtil.conferenceRequested) {
        // Example: with a conference requested for A and B, ending A nulls firstCallNumber, so the
        // request is dropped and a generic failure is reported for the replacement number. That
        // reason is not 'hold nok', so notifyCallFailed sends it unchanged.
        if (RemoteTestUtil.firstCallNumber == null || RemoteTestUtil.secondCallNumber == null) {
     RemoteTestUtil.conferenceRequested = false;    
     notifyCallFailed("+999999", "generic failure");
     RemoteTestUtil.conferenceActive = false;
        }
    }
}
    
public static void notifyRegnStatus(String status) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyRegnStatus is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifyRegnStatus   status = " + status);
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_SIP_REG_STATUS");
    // Status is passed through unchanged; the caller decides its wording.
    intent.putExtra("Status", status);        
    NgnAppInfo.getContext().sendBroadcast(intent);
    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "sent intent = " + intent.getAction());
}

public static void notifyRecvSms(String e164, String message) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyTerminateCallfailed is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifySMSStatus number = " + e164 + " status = " + message);
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_RECV_SMS");
    intent.putExtra("E164", e164);
    intent.putExtra("Text", message);        
    // Unlike the other replies here, only receivers holding the RECEIVE_SMS permission get this
    // broadcast.
    NgnAppInfo.getContext().sendBroadcast(intent, Manifest.permission.RECEIVE_SMS);
    DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "sent intent = " + intent.getAction());
}

public static void notifyRecvMms(String e164, String message) {
    if (!RemoteTestUtil.isRemoteTestInProgress()) {
        DebugLog.logDebug( 
        "SmartChat:SCTestResponseSender",
        "notifyRecvMMS is called when remote test is not set. not processing");
        return;
    }

    DebugLog.logInfo( 
            "SmartChat:SCTestResponseSender",
            "Inside notifyMMSStatus number = " + e164 + " status = " + message);
    Intent intent = new Intent("com.ixvolia.ello.NOTIFY_RECV_MMS");
    intent.putExtra("E164", e164);
    intent.putExtra("Text", message);        
    // Received MMS content is limited to receivers holding the same RECEIVE_SMS permission as
    // received SMS.
    NgnAppInfo.getContext().sendBroadcast(intent, Manifest.permission.RECEIVE_SMS);
    DebugLog.logInfo( 
                "SmartChat:SCTestResponseSender",
                "sent intent = " + intent.getAction());
}


}
