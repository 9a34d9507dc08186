/*
 * Receives broadcast commands from a remote test harness and turns each action string into a call,
 * message or handover operation, replying through TestResponseSender. It acts only while
 * RemoteTestUtil reports a remote test in progress. It shares static state with RemoteTestUtil:
 * call count, first and second call numbers, the pending incoming call id and the conference
 * flags. A second call or a conference takes two steps: the connected call is put on hold here,
 * and the follow-up dial happens when TestResponseSender sees that call report 'holding'.
 */
package com.selnevan.ello.remotetester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;

/**
 * This  class is used to recieve commands , and dispatch them to 
 * callManger, Messaging manager etc. etc.
 */
public class SCTestRequestReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // The gate comes first so no command touches call or messaging state while testing is off;
        // the flag is read from shared preferences once and then cached.
        if (RemoteTestUtil.isRemoteTestInProgress() == false) {
            DebugLog.logDebug( 
                    "SmartChat:TestInterface",
                    "onReceive is called when remote test is not set. not processing");    
            return;
        }
        
        String action = intent.getAction(); 
        DebugLog.logDebug( 
                "SmartChat:TestInterface",
                "Enter onReceive : Action : " + action);
        
        if (action.equals("com.ixvolia.ello.CMD_MAKE_CALL")) {
            // At most two calls are tracked; with callCount at 2 the request is refused and
            // reported against the last stored call number, not the requested one.
            if (RemoteTestUtil.getCallCount() == 2) { 
                TestResponseSender.notifyCallFailed(RemoteTestUtil.getCallNumber(), "reached max calls");
            } else {
                String e164 = intent.getStringExtra("E164");
                if (!FeatureFlags.registered) {
                    TestResponseSender.notifyCallFailed(e164, "not registered");
                } else {
                    // The number is stored as first or second call before anything is dialed so
                    // the later 'holding' reply can be matched to it: with no calls it becomes
                    // firstCallNumber, otherwise secondCallNumber.
                    if (RemoteTestUtil.getCallCount() == 0) {
                        RemoteTestUtil.firstCallNumber = e164;
                    } else {
                        RemoteTestUtil.secondCallNumber = e164;
                    }
                    long callId = AvSession.getConnectedSessionId();
                    // With a connected call only the hold starts here; notifyCallState dials
                    // secondCallNumber once the first call reports 'holding'. With no connected
                    // call the number is dialed at once.
                    if (0 != callId) {
                        AvCallManager.holdCall2(callId, true);
                    } else {
                        DebugLog.logDebug( 
                                "SmartChat:TestInterface",
                                "Call is already onHold");
                        RemoteTestUtil.dialNumber(e164);
                    }
                }
            }
        } else if (action.equals("com.ixvolia.ello.CMD_ANSWER_CALL")) {
            String e164 = intent.getStringExtra("E164");
            String operation = intent.getStringExtra("Command");
            boolean result;
            // Uses the id that RemoteTestUtil.receiveCall saved for the alerting call, not the
            // connected session.
            long callId = RemoteTestUtil.activeCallId;
            // Any Command value other than 'accept' rejects the call.
            if (operation.equals("accept")) {
                result = AvCallManager.acceptCall2(callId);
                if (result == true) {
                    // the call is answered, so there is no pending incoming call anymore
                    RemoteTestUtil.activeCallId = 0;
                } else {
                    TestResponseSender.notifyCallFailed(e164, "generic failure");
                }
            } else {
                result = AvCallManager.rejectCall3(callId);
                if (result == true) {
                    // we are idle here, so mark the session id dead and notify the harness
                    TestResponseSender.notifyCallState(e164, "idle");
                    RemoteTestUtil.activeCallId = 0;
                } else {
                    TestResponseSender.notifyCallFailed(e164, "generic failure");
                }
            }
        } else if (action.equals("com.ixvolia.ello.CMD_TERMINATE_CALL")) {
            boolean result;        
            String e164 = intent.getStringExtra("E164");
            // The active session is looked up at hangup time, so the E164 extra only labels the
            // reply; on success notifyCallTerminated also clears the matching first or second call
            // number.
            long callId = AvCallManager.getActiveCallSessionId2();
            result = AvCallManager.hangUpCall3(callId);
            if (result == true) {
                TestResponseSender.notifyCallTerminated(e164, "terminated");
            } else {
                 TestResponseSender.notifyTerminateCallFailed(e164, "not in call");
            }
        } else if (action.equals("com.ixvolia.ello.CMD_MERGE_CALL")) {
            String e164 = intent.getStringExtra("E164");
            // A merge needs two tracked calls; with fewer it fails at once.
            if (RemoteTestUtil.getCallCount() < 2) 
            { 
                TestResponseSender.notifyCallFailed(e164, "generic failure");
            } else {
                if (!FeatureFlags.registered) {
                    TestResponseSender.notifyCallFailed(e164, "not registered");
                } else {
                    long callId = AvSession.getConnectedSessionId();
                    if (0 != callId) {
                        AvCallManager.holdCall2(callId, true);
                        // Once the call is on hold, the conference number gets dialed.
                        RemoteTestUtil.conferenceRequested = true;
                    } else {
                        DebugLog.logDebug( 
                                "SmartChat:TestInterface",
                                "Call is already onHold");
                        // Without a connected call the conference number from getDefaultDomain is
                        // dialed directly, with no hold step to wait for.
                        RemoteTestUtil.dialNumber(AvCallManager.getDefaultDomain());
                    }
                    // Set in both branches, before the dial outcome is known; notifyCallTerminated
                    // clears it when the conference number ends or a pending conference is
                    // dropped.
                    RemoteTestUtil.conferenceActive = true;
                }
            }
        } else if(action.equals("com.ixvolia.ello.CMD_SEND_SMS")) {
            String e164 = intent.getStringExtra("E164");
            String message;
            if (!FeatureFlags.registered) {
                // Stored before replying because notifySmsStatus reads the number back through
                // getLastNumber.
                RemoteTestUtil.setCallNumber(e164);
                TestResponseSender.notifySmsStatus("not registered");
            } else {
                message = intent.getStringExtra("Text");
                DebugLog.logInfo(
                        "SmartChat:TestInterface",
                        "Enter sendSMS message: " + message);
                // The Wi-Fi flag is true only when both the Wi-Fi SMS feature and the wifiSms
                // registration tag are on.
                SmsSender.sendWiFiSms(NgnAppInfo.getContext(), e164, message
                     ,
                        FeaturesUtil.isWiFiSMSEnabled() &&
                        RegistrationRulesUtil.RegFeatureTags.wifiSms ?
                        true : false,0);
                RemoteTestUtil.setCallNumber(e164);
            }
        } else if (action.equals("com.ixvolia.ello.CMD_SEND_MMS")) {
            ArrayList<String> numbers = intent.getStringArrayListExtra("E164Array");
            if (FeatureFlags.registered) {
                // With registration but no number list, nothing is sent and the harness gets no
                // reply.
                if (numbers == null) {
                    DebugLog.logInfo( 
                            "SmartChat:TestInterface",
                            "Enter sendMMS message: E164Array is null ");
                } else {
                    // Saved so notifyMmsStatus can attach the list to the later status reply.
                    RemoteTestUtil.setMmsNumbers(numbers);
                    String message = intent.getStringExtra("Text");
                    if (message == null) {
                        DebugLog.logInfo( 
                                "SmartChat:TestInterface",
                                "Enter sendMMS message: message is null ");
                        TestResponseSender.notifyMmsStatus("generic failure");
                    } else {
                        DebugLog.logDebug( 
                                "SmartChat:TestInterface",
                                "SendMMS to numbers  ");
                        for (Object o : numbers) {
                            DebugLog.logDebug( 
                                    "SmartChat:TestInterface",
                                    "str  ");
                        }
                        
                        //convert the arraylist object to array 
                        String[] strArr = numbers.toArray(new String[numbers.size()]);
                                               
                        AppLibRegistry.CarrierCapabilities.sendMms(NgnAppInfo.getContext(),
                                strArr, message);

                    }
                }
            } else {
                // Stored before replying because notifyMmsStatus reads the list; if the intent
                // carried no list, null is stored and no reply is broadcast.
                RemoteTestUtil.setMmsNumbers(numbers);
                TestResponseSender.notifyMmsStatus("not registered");
            }
        } else if (action.equals("com.ixvolia.ello.CMD_TRIGGER_RO_HO")) {
            DebugLog.logDebug(
                    "SmartChat:TestInterface",
                    "Trigger Handout ");
            // With no active call the trigger only starts a rove-out; with a call it tries to hand
            // the call over.
            if (!RemoteTestUtil.isCallActive()) {
                RegistrationRulesUtil.roveOut();
            } 
            else {
                String e164 = intent.getStringExtra("E164");     
                if (!FeatureFlags.registered) {
                    TestResponseSender.notifyCallFailed(e164, "not registered");
                } 
                else {
                    // Handout starts only when prepHandoverCall returns an alternate number; a
                    // null result ends the command with no reply.
                    String altNumber = HandoverUtil.prepHandoverCall();
                    if (altNumber != null) {
                        HandoverUtil.startHandout(e164, altNumber);
                    }
                }
            }
        } else if (action.equals("com.ixvolia.ello.CMD_TRIGGER_RI")) {
            // Rove-in needs no call state and is not gated on registration.
            RegistrationRulesUtil.roveInOnStart();
        }

    }

}
