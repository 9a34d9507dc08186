package com.selnevan.ello.remotetester;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ui.util.AvCallManager;

import java.util.ArrayList;

/**
 * This class is used to provide any utility functions 
 * related to the remote test module.  
 */

public final class RemoteTestUtil {
    /** -1 while not yet read from the preferences, 1 if a remote test is in progress, else 0. */
    private static int testState = -1; 
    
    /** this variable is used to count the total number of calls active. So in case of conference
     * call active this will be 2 (or more). 
     */
    public static int callCount = 0;
    
    /** The number of the last call that was reported as active. */
    public static String lastCallNumber = "";
    
    public static String lastStatus = "";
    
    
    /** This variable is used to indicate if the call is active, i.e. if there has been a successful call
     * and the call is still active. */
    private static boolean callActive = false;
    private static boolean initialized = false;
    
    /** The number of the last call made or received. */
    private static String callNumber = null;
    static String firstCallNumber = null;
    static String secondCallNumber = null;
    static boolean conferenceRequested = false;
    static boolean conferenceActive = false;
    private static ArrayList<String> mmsNumbers = null;
    
    public static long activeCallId = 0;

    /** Records an incoming call and notifies the harness that it is alerting. */
    public static void receiveCall(AvSession session, long callId) {
        if (isRemoteTestInProgress() == false) {
            DebugLog.logDebug( 
                    "SCRemoteTestUtil",
                    "recieveCall is called when remote test is not set. not processing");
        } else {
            String str = UriUtils.getUserName(session.getRemotePartyUri());
            /** update the call Id. Subsequent events, answer, hangup etc. will use the same call id. 
             */
            activeCallId = callId;
            DebugLog.logInfo( 
                    "SCRemoteTestUtil",
                    "Inside receiveCall # = " + str);
            setActiveCall(str, true);
            callCount++;
            TestResponseSender.notifyCallState(str, "alerting");  
        }
    }
    
    /** This function is used to store the number for which the last call or message was made. */
    public static void setCallNumber(String e164) {
        callNumber = e164;
    }
        
    /** This function is used to set the active call to true or false, depending on call status
     * and to also save the call Number, in case a query comes back later. */
    private static void setActiveCall(String e164, boolean active) {
        callActive = active;
        callNumber = e164;
    }
    
    public static void setMmsNumbers(ArrayList<String> numbers) {
        mmsNumbers = null;
        mmsNumbers = new ArrayList<String>();
        mmsNumbers = numbers;
    }
    
    /** Used to return if a call is still active. */
    public static boolean isCallActive() {
        return callActive;
    }
    
    public static int getCallCount() {
        return callCount;
    }
    
    public static void onRemoteHangup(String number) {
        DebugLog.logInfo( 
                "SCRemoteTestUtil",
                "Inside remote Hangup # = " + number);
        setActiveCall(number, false);
        TestResponseSender.notifyCallState(number, "idle");
        if (callCount > 0) {
            callCount--;
        }
    }

    /** Notifies the harness that the call to the given number is active. */
    public static void onCallStarted(String number) {
        if (isRemoteTestInProgress() == false) {
            DebugLog.logDebug( 
                   "SCRemoteTestUtil",
                   "callStarted is called when remote test is not set. not processing");
        } else {
            lastCallNumber = number;    
            TestResponseSender.notifyCallState(number, "active");
        }
    }
    
    public static boolean isConferenceCallRunning() {
        DebugLog.logDebug(
                "SCRemoteTestUtil",
                "isConferenceCallRunning " + conferenceRequested);
        return conferenceActive;
    }
    
    public static String getCallNumber() {
        return callNumber;
    }

    public static void dialNumber(String number) {
     long sessionId = AvCallManager.makeCall2(number, MediaType.Audio, false);
    // set the active call if this or an earlier call is up, and also set the call number, for later reference.
     setActiveCall(number, sessionId > 0 || callCount > 0);
     if (sessionId > 0) {
        TestResponseSender.notifyCallState(number, "ringing");
        callCount++;
    }
    else {
        TestResponseSender.notifyCallFailed(number, "generic failure");

    }   
    }
    
    public static String getLastNumber() {
        return callNumber;
    }
    
    public static ArrayList<String> getMmsNumbers() {
        return mmsNumbers;
    }
    
    public static boolean toggleRemoteTest() {
            DebugLog.logDebug( 
                    "SCRemoteTestUtil",
                    "toggleIsremoteTestInProgress");
            boolean value = !isRemoteTestInProgress();
            setRemoteTestInProgress(value);
            return value;
    }
    private static void setRemoteTestInProgress(boolean value) {
        DebugLog.logDebug( 
                "SCRemoteTestUtil",
                "setRemoteTestInProgress: Setting it to " + value);
        Context context = NgnAppInfo.getContext();
        SharedPreferences sp = context.getSharedPreferences(ConfigKeys.PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ConfigKeys.REMOTE_TEST_IN_PROGRESS, value);
        edit.apply();
        
        testState = value ? 1 : 0;
    }
    
    public static boolean isRemoteTestInProgress() {
        if (testState < 0) {
            DebugLog.logDebug( 
                    "SCRemoteTestUtil",
                    "isremoteTestInProgress is not initialized.");
            Context context = NgnAppInfo.getContext();
            SharedPreferences sp = context.getSharedPreferences(ConfigKeys.PREF_FILE_NAME, Context.MODE_PRIVATE);
            testState = sp.getBoolean(ConfigKeys.REMOTE_TEST_IN_PROGRESS,
                    ConfigKeys.DEFAULT_REMOTE_TEST_IN_PROGRESS) ? 1 : 0;          
        } 
        
        return testState > 0;         
    }
}
