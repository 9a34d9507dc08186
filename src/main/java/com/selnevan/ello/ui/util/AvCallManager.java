/*
 * Static call control over AvSession: places, receives, holds, mutes, switches, accepts and hangs
 * up calls by session id, and reacts to cellular phone-state broadcasts. makeCall2 may rewrite a
 * tel: URI through ENUM, creates the session and posts it to MakeCallHandler on the main looper,
 * which starts the call about 100 ms later. handlePhoneStateChanged updates phoneState and either
 * plays a handover tone or holds the IP call and schedules RoveOutTask, which sets roveOutDone.
 * Most session methods look the id up with AvSession.getSessionById and return false when it is
 * not found.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;

public final class AvCallManager
{
  // Phone State
  private static final int POS_FREE = 0;
  /**
   * These are the values stored in phoneState: POS_FREE after an idle broadcast and POS_BUSY (2)
   * after offhook or ringing. Before any broadcast the field's default 0 also reads as POS_FREE.
   */
  private static final int POS_BUSY = 2;
  
  public static final String TAG = "SmartChat:AVChat";
  /**
   * Id of the last session created by makeCall2 or taken by receiveCall2, and -1 until either
   * runs; the methods whose parameter is also named mSessionId shadow it and do not touch this
   * field.
   */
  private static long mSessionId = -1;
  /**
   * Built in the static initializer on the main looper, so make-call messages are handled on the
   * main thread whatever thread calls makeCall2.
   */
  private static Handler mMakeCallHandler = null;
  private static ToneGenerator mToneGen = null;
  private static int phoneState;

  public static int defaultCallState = 2;
  /**
   * Compared with the TONE_ENABLED setting, whose default is 0, so the handover prompt tone plays
   * only when that setting equals this value of 1.
   */
  public static int toneEnabled = 1;
  public static int stateNone = 0;
  public static boolean roveOutPending = false;

  private static CallState callState = CallState.NONE;
  public static boolean pendingSwitch = false;
  public static int roveOutCount = 0;
  public static boolean inCallFlag = false;
  /**
   * Cleared on every idle broadcast and set by RoveOutTask to record whether it actually roved
   * out.
   */
  public static boolean roveOutDone = false;
  public static boolean wifiRovingFlag = false;
  /**
   * Read together with pendingNumber on an idle broadcast: when set, it is cleared and the number
   * may be dialed through the app library.
   */
  public static boolean pendingResume = false;
  public static String pendingNumber = "";
  
  
  /**
   * Runs once when the class is loaded; passing the main looper lets the handler be built even
   * from a thread without its own looper.
   */
  static
  {
    mMakeCallHandler = new MakeCallHandler(Looper.getMainLooper());
  }
  
  /**
   * Returns 0 for a null number, otherwise the new session id right away, while the call itself
   * starts later on the main thread. A tel: number keeps its original form if the stack has not
   * started or the lookup yields null.
   */
  public static long makeCall2(String remoteNumber, MediaType mediaType, boolean isUssdService)
  {
    DebugLog.logDebug(TAG, "makeCall() : remoteNumber : " + remoteNumber + " mediaType : " + mediaType + " isUssd: " + isUssdService);
    NgnRegistrationControl networkService= Engine.initMediaStack().getRegistrationService();
    NgnSettings prefs = Engine.initMediaStack().getSettings();
    if(remoteNumber == null){
      DebugLog.logWarn(TAG,"Failed to normalised sip uri as its coming null");
      return 0;
    }else if(remoteNumber.startsWith("tel:") && NgnShimLayerService.isStackStarted()){
      String telNumber = UriUtils.extractTelNumber(remoteNumber);
      if(telNumber != null)
      {
        // The ENUM zone comes from settings and falls back to e164.org; the lookup asks for the
        // E2U+SIP service so that a SIP URI can replace the tel: URI.
        String enumDomain = prefs.getString(ConfigKeys.ENUM_DOMAIN, "e164.org");
        String sipURI = networkService.getStack().dnsENUM("E2U+SIP", telNumber, enumDomain);
        if(sipURI != null){
          remoteNumber = sipURI;
        }
      }
    }
    // The session is created here, before the delayed dispatch, so its id can be stored and
    // returned before any signalling happens.
    AvSession avSession = AvSession.createOutgoing(networkService.getStack(), mediaType);
    mSessionId = avSession.getId();
    DebugLog.logDebug(TAG, "makeCall : sessionID : " + mSessionId);
    avSession.setRemotePartyUri(remoteNumber);
    // Route 2 is stored on the session and read back by MakeCallHandler through getAudioRoute when
    // it calls makeCall.
    avSession.setAudioRoute(2);
    avSession.isUssd = isUssdService;
    // An existing in-call session only produces a warning; the new call is still posted.
    AvSession otherSession = AvSession.getOtherInCallSession(mSessionId);
    DebugLog.logDebug(TAG, "get active session");
    if ((otherSession != null))
    {
      DebugLog.logWarn(TAG, "Already inCall");
    }
    // Code 1 must match the case in MakeCallHandler.handleMessage; any other code falls to the
    // default Handler handling and the call is never started.
    Message msg = mMakeCallHandler.obtainMessage(1);
    msg.obj = avSession;
    mMakeCallHandler.sendMessageDelayed(msg,100);
    return mSessionId;
  }

  public static String getDefaultDomain() {
    return Engine.initMediaStack().getSettings().getString(ConfigKeys.DEFAULT_DOMAIN_KEY, ConfigKeys.DEFAULT_DOMAIN);
  }

  /**
   * If the cellular call is offhook or ringing, the incoming IP call is rejected. Otherwise its id
   * becomes mSessionId, and the session goes to the remote tester while a remote test runs, or
   * else to the app library.
   */
  public static void receiveCall2(Context context, final AvSession avSession) {
    DebugLog.logDebug(TAG, "receiveCall() : remote party URI : " + avSession.getRemotePartyUri() +
            " avSession.getId() : " + avSession.getId());

    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
    boolean isCellularCall = false;

    if ((telephonyInfo.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) || (telephonyInfo.getCallState() == TelephonyManager.CALL_STATE_RINGING))
    {
      isCellularCall = true;
    }

    DebugLog.logDebug(TAG, "isCellularcall : " + isCellularCall);
    if (!isCellularCall)
    {
      DebugLog.logInfo(TAG, "No Active Call exists");
      mSessionId = avSession.getId();
      avSession.setRemotePartyUri(avSession.getRemotePartyUri());
      if (RemoteTestUtil.isRemoteTestInProgress()) {
        RemoteTestUtil.receiveCall(avSession, mSessionId);
      } else {
        AppLibRegistry.appLib.receiveCall(avSession, mSessionId);
      }
    }
    else
    {
      DebugLog.logInfo(TAG, "Call is Active hangup the call");
      // The session is fetched again by id, so the reject is skipped if it is no longer
      // registered.
      AvSession missedSession = AvSession.getSessionById(avSession.getId());
      if (missedSession != null)
      {
        missedSession.rejectCall();
      }
    }
  }
  
  /**
   * Takes TelephonyManager EXTRA_STATE strings; a null or any other value leaves all state
   * untouched. Idle marks the phone free and runs post-call cleanup, while offhook or ringing
   * marks it busy.
   */
  public static void handlePhoneStateChanged(String state)
  {
    DebugLog.logDebug(TAG, "handlePhoneStateChanged : " + state);
    if ((state != null) && (TelephonyManager.EXTRA_STATE_IDLE.equals(state)))
    {
      phoneState = POS_FREE;
      AppUtils.clearAlarmFlag();
      // After a handover, STN entries are removed from the call logs, and the recent-call log is
      // updated only when at least one row was deleted.
      if (HandoverUtil.isHOTriggered())
      {
        int deletedRows = ProviderUtil.deleteStnNumberFromCallLogs();
        DebugLog.logDebug(TAG, "handlePhoneStateChanged deletedRows: " + deletedRows);
        if (deletedRows > 0)
        {
          DebugLog.logDebug(TAG, "handlePhoneStateChanged calling updateRecentCallLogAfterHO");
          ProviderUtil.updateRecentCallLogAfterHo();
        }
      }
      RegistrationRulesUtil.onCellularCallEnd(state);
      roveOutDone = false;
      boolean pbEnabled = RegistrationRulesUtil.isPullBackEnabled();
      // phoneState was just set to POS_FREE, so that term holds here. Dialing still needs
      // pull-back disabled, no cellular service and pendingResume set. The flag is cleared before
      // the default-call check, so it is consumed even when nothing is dialed.
      if( (!pbEnabled) && (AvCallManager.getPhoneState2() == POS_FREE) && !(CellularStateMonitor.serviceAvailable) && pendingResume)
      {
        pendingResume = false;
        if(AppLibRegistry.appLib.isDefaultCallEnabled())
        {
          AppLibRegistry.appLib.dialPendingNumber(pendingNumber);
        }
      }
    }//end If
    else if ((state != null) && ((TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) || (TelephonyManager.EXTRA_STATE_RINGING.equals(state))))
    {
      phoneState = POS_BUSY;
      boolean isHandover = HandoverUtil.isHOTriggered();
      long localCallId = 0;
      // During a handover, only the prompt tone plays, on the music stream at volume 100, and the
      // IP calls are left as they are.
      if (isHandover)
      {
        DebugLog.logInfo(TAG, "Place Cellular call because of Handout");
        if (Engine.initMediaStack().getSettings().getInt(ConfigKeys.TONE_ENABLED, 0) == toneEnabled)
        {
          if (mToneGen == null)
          {
            mToneGen = new ToneGenerator(AudioManager.STREAM_MUSIC,100);
          }
          mToneGen.startTone(ToneGenerator.TONE_PROP_PROMPT);
        }
      }
      else
      {
        // The delay is 2000 ms for offhook and 0 for ringing, and RoveOutTask re-checks the
        // cellular state when it runs. new Handler() binds to the calling thread's looper, so this
        // path must run on a thread that has one.
        if(RegistrationRulesUtil.RegFeatureTags.mmtel)
        {
          // Cellular call during Wi-Fi registration: rove out after a delay
          int delay = 0;
          if ((state != null) && (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)))
          {
            delay = 2000;
          }
          DebugLog.logInfo(TAG, "handlePhoneStateChanged Incoming Cellularcall during WiFi Registration so roving out with "+delay+" ms delay");
          new Handler().postDelayed(new RoveOutTask(),delay);
        }
        // A connected id of 0 means there is no connected call. If the id is non-zero but
        // getSessionById returns null, holdCall2 is still called and returns false for the missing
        // session.
        localCallId = AvSession.getConnectedSessionId();
        DebugLog.logDebug(TAG, "connectedCallId : " + localCallId);
        if (localCallId != 0)
        {
          DebugLog.logDebug(TAG, "isLocalCallOnHold() : avSessionId : " + localCallId);
          boolean isLocalCallOnHold = false;
          AvSession localCall = AvSession.getSessionById(localCallId);
          if (null != localCall) {
            isLocalCallOnHold = localCall.isActive();
          } else {
            DebugLog.logWarn(TAG, "avSession == null");
          }
          if (!isLocalCallOnHold)
          {
            holdCall2(localCallId, true);
          }
          else
          {
            DebugLog.logDebug(TAG, "Call is already onHold");
          }
        }//end If
        else
        {
          DebugLog.logDebug(TAG, "No Connected Call");
        }
        // The app library gets the handover start and end callbacks back to back on each offhook
        // or ringing broadcast outside a handover.
        AppLibRegistry.appLib.onHandoverStarted();
        AppLibRegistry.appLib.onHandoverEnded();
      }//end else
    }//end else if
  }

  /**
   * Acts on the connected session, not on any id the caller holds, and returns false when there is
   * none.
   */
  public static boolean setVideoCallOrientation(int videoCallOrientation)
  {
    DebugLog.logDebug(TAG, "setVideoCallOrientation : videoCallOrientation : " + videoCallOrientation);
    boolean status = false;
    long sessionId = AvSession.getConnectedSessionId();
    AvSession avSession = AvSession.getSessionById(sessionId);
    if (avSession != null) {
      status = avSession.setVideoCallOrientation(videoCallOrientation);
    }
    return status;
  }
  
  public static boolean isSpeakerOn2(long mSessionId)
  {
    DebugLog.logInfo(TAG, "isSpeakerOn() :" + mSessionId);
    boolean isSpeakerOn = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if (avSession == null)
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isSpeakerOn = false;
    }
    else
    {
      isSpeakerOn = avSession.isSpeakerphoneOn();
    }
    return isSpeakerOn;
  }
  
  /**
   * Returns true once the mute state is passed to the session, and false only when the id is
   * unknown.
   */
  public static boolean setMicrophoneMute2(long mSessionId, boolean isMute)
  {
    DebugLog.logDebug(TAG, "setMicrophoneMute() : mSessionId : " + mSessionId + " isMute : " + isMute);
    boolean state = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if (avSession != null)
    {
      if (isMute)
      {
        avSession.setMicrophoneMute(true);
      }
      else
      {
        avSession.setMicrophoneMute(false);
      }
      state = true;
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      state = false;
    }
    return state;
  }
  
  public static boolean setSpeakerPhoneOn2(boolean isSpeakerOn, long tempSession)
  {
    DebugLog.logDebug(TAG, "setSpeakerPhoneOn() : tempSession : " + tempSession + " isSpeakerOn : " + isSpeakerOn);
    boolean status = false;
    AvSession avSession = AvSession.getSessionById(tempSession);
    if (avSession != null)
    {
      if (isSpeakerOn)
      {
        avSession.setSpeakerphoneOn2(true);
      }
      else
      {
        avSession.setSpeakerphoneOn2(false);
      }
      status = true;
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      status = false;
    }
    return status;
  }
  
  public static long getActiveCallSessionId2()
  {
    long sessionId = 0;
    sessionId = AvSession.getConnectedSessionId();
    DebugLog.logDebug(TAG, "getActiveCallSessionId() : " + sessionId);
    return sessionId;
  }
  
  public static boolean isMicrophoneOnMute2(long mSessionId)
  {
    DebugLog.logInfo(TAG, "isMicrophoneOnMute() mSessionId:" + mSessionId);
    boolean isMute = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if (avSession != null)
    {
      isMute = avSession.isMuteOn();
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isMute = false;
    }
    return isMute;
  }
  
  public static boolean setVideoMute2(long mSessionId, boolean isMute)
  {
    DebugLog.logDebug(TAG, "setVideoMute() : mSessionId : " + mSessionId + " isMute : " + isMute);
    boolean state = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if (avSession != null)
    {
      if (isMute)
      {
        avSession.setVideoMute(true);
      }
      else
      {
        avSession.setVideoMute(false);
      }
      state = true;
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      state = false;
    }
    return state;
  }
  
  public static long getHoldCallSessionId2()
  {
    long connectedCallId = 0;
    AvSession holdSession = AvSession.getHoldCallSession();
    if (holdSession != null)
    {
      connectedCallId = holdSession.getId();
      DebugLog.logDebug(TAG, "getHoldCallSessionId() : " + connectedCallId);
    }
    return connectedCallId;
  }
  
  public static boolean isVideoOnMute2(long mSessionId)
  {
    DebugLog.logInfo(TAG, "isVideoOnMute() mSessionId:" + mSessionId);
    boolean isMute = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if (avSession != null)
    {
      isMute = avSession.isVideoMuteOn();
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isMute = false;
    }
    return isMute;
  }
  
  /**
   * Holds or resumes only a session that exists and reports isReady. The result is the session's
   * own hold or resume result, and false covers both an unknown id and a session that is not
   * ready.
   */
  public static boolean holdCall2(long mSessionId, boolean isHold)
  {

    DebugLog.logDebug(TAG, "holdCall() : mSessionId : " + mSessionId + " isHold : " + isHold);
    boolean isCallOnHolded = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if ((avSession != null) && (avSession.isReady()))
    {
      if (isHold)
      {
        isCallOnHolded = avSession.hold();
      }
      else
      {
        isCallOnHolded = avSession.resume();
      }
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isCallOnHolded = false;
    }
    return isCallOnHolded;
  }
  
  /**
   * Marks the session as outgoing and audio-video before it makes a video call to the same remote
   * URI. The orientation reset to 0 goes to the connected session, which need not be this one.
   */
  public static boolean switchToVideoCall(long mSessionId)
  {
    DebugLog.logDebug(TAG, "switchToVideoCall : mSessionId : " + mSessionId);
    boolean isVideoCall = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if ((avSession != null) && (avSession.isReady()))
    {
      avSession.setMediaType(MediaType.AudioVideo);
      avSession.isIncoming = false;
      isVideoCall = avSession.makeVideoCall(avSession.getRemotePartyUri());
      setVideoCallOrientation(0);
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isVideoCall = false;
    }
    return isVideoCall;
  }
  
  public static boolean switchVideoToAudioCall(long mSessionId)
  {
    DebugLog.logDebug(TAG, "switchVideoToAudioCall : mSessionId : " + mSessionId);
    boolean isVideoCall = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if ((avSession != null) && (avSession.isReady()))
    {
      avSession.setMediaType(MediaType.Audio);
      avSession.isIncoming = false;
      isVideoCall = avSession.makeAudioCall(avSession.getRemotePartyUri());
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isVideoCall = false;
    }
    return isVideoCall;
  }

  /**
   * Returns POS_FREE or POS_BUSY once a broadcast was handled, otherwise 0, which equals POS_FREE.
   */
  public static int getPhoneState2()
  {
    DebugLog.logDebug(TAG, "getPhoneState() : " + phoneState);
    return phoneState;
  }
  
  /**
   * Accepts the peer's video upgrade: the session is marked incoming and audio-video, then
   * upgradeToVideo carries it out.
   */
  public static boolean acceptVideoCall(long mSessionId)
  {
    DebugLog.logDebug(TAG, "acceptVideoCall : mSessionId : " + mSessionId);
    boolean isVideoCall = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if ((avSession != null) && (avSession.isReady()))
    {
      avSession.setMediaType(MediaType.AudioVideo);
      avSession.isIncoming = true;
      isVideoCall = avSession.upgradeToVideo();
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isVideoCall = false;
    }
    return isVideoCall;
  }
  
  /**
   * Declines only the video part: the media type goes back to audio, and acceptAudioOnly keeps the
   * call.
   */
  public static boolean rejectVideoCall(long mSessionId)
  {
    DebugLog.logDebug(TAG, "rejectVideoCall : mSessionId : " + mSessionId);
    boolean isAudioCall = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    if ((avSession != null) && (avSession.isReady()))
    {
      avSession.setMediaType(MediaType.Audio);
      isAudioCall = avSession.acceptAudioOnly();
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      isAudioCall = false;
    }
    return isAudioCall;
  }
  
  /**
   * Rejects without any state or readiness check, then refreshes the data connection; true means
   * only that the id was found.
   */
  public static boolean rejectCall3(long mSessionId)
  {
    DebugLog.logDebug(TAG, "rejectCall() : mSessionId : " + mSessionId);
    boolean state = false;
    AvSession session = AvSession.getSessionById(mSessionId);
    if (session != null)
    {
      session.rejectCall();
      Engine.initMediaStack().getDataConnectionService().refreshDataConnection();
      state = true;
    }
    else
    {
      state = false;
      DebugLog.logWarn(TAG, "avSession == null");
    }
    return state;
  }
  
  /**
   * The result starts as true and turns false only for an unknown id. A call-waiting session has
   * its alarm timer stopped before acceptCall, and the data connection is then enabled and
   * disabled in that order.
   */
  public static boolean acceptCall2(long mSessionId)
  {
    boolean state = true;
    DebugLog.logDebug(TAG, "acceptCall() : sessionID : " + mSessionId);
    AvSession session = AvSession.getSessionById(mSessionId);
    if (session != null)
    {
      session.isIncoming = true;
      if (session.getState() == CallState.CALLWAITING) {
        FeatureFlags.AlarmHandler.stopCWAlarmTimer();
      }
      session.acceptCall();
      Engine.initMediaStack().getDataConnectionService().enableDataConnection();
      Engine.initMediaStack().getDataConnectionService().disableDataConnection();
    }
    else
    {
      state = false;
      DebugLog.logWarn(TAG, "avSession == null");
    }
    return state;
  }
  
  /**
   * Reports whether an early-media session exists; callers see that as an incoming session.
   */
  public static boolean isIncomingSession()
  {
    boolean isPresent = AvSession.hasEarlyMediaSession();
    DebugLog.logDebug(TAG, "isIncomingSession : " + isPresent);
    return isPresent;
  }
  
  public static boolean isInProgressSession()
  {
    boolean isPresent = AvSession.hasIncomingCallSession();
    DebugLog.logDebug(TAG, "isInProgressSession : " + isPresent);
    return isPresent;
  }
  
  public static boolean isActiveSession2()
  {
    DebugLog.logInfo(TAG, "isActiveSession()");
    boolean isPresent = AvSession.hasInCallSession();
    DebugLog.logDebug(TAG, "hasActiveSession : " + isPresent);
    return isPresent;
  }
  
  public static boolean hasCallWaitingSession()
  {
    boolean isPresent = AvSession.getCallWaitingSession() != null;
    DebugLog.logDebug(TAG, "hasCallWaitingSession : " + isPresent);
    return isPresent;
  }
  
  /**
   * Reports whether an outgoing call session exists.
   */
  public static boolean isRemoteRingingSession()
  {
    boolean isPresent = AvSession.hasOutgoingCallSession();
    DebugLog.logDebug(TAG, "isRemoteRingingingSession : " + isPresent);
    return isPresent;
  }
  
  /**
   * True when AvSession reports a non-zero remote-hold session id.
   */
  public static boolean hasCallRingingSession()
  {
    boolean isPresent = AvSession.getRemoteHoldSessionId() != 0;
    DebugLog.logDebug(TAG, "hasCallRingingSession : " + isPresent);
    return isPresent;
  }
  
  /**
   * Any PS-to-PS handover call is hung up first, even for an unknown id. Only a session not
   * already TERMINATED or TERMINATING is hung up, and marking it TERMINATING at once makes a
   * repeated call return false. The data connection is then enabled, disabled and refreshed in
   * that order.
   */
  public static boolean hangUpCall3(long mSessionId)
  {
    DebugLog.logDebug(TAG, "hangUpCall() : sessionID : " + mSessionId);
    boolean state = false;
    AvSession avSession = AvSession.getSessionById(mSessionId);
    DebugLog.logDebug(TAG, "hangUpCall() : PStoPSHOOngoing=: " + NgnShimLayerService.psHandoverOngoing);
    DebugLog.logDebug(TAG, "hangUpCall() : PStoPSHOSuccess=: " + NgnShimLayerService.psHandoverCallActive);
    if ((NgnShimLayerService.psHandoverOngoing) || (NgnShimLayerService.psHandoverCallActive)) {
      NgnShimLayerService.hangUpPsToPsHandoverCall();
    }
    if (avSession != null)
    {
      DebugLog.logDebug(TAG, "hangUpCall() : toUri : " + UriUtils.toDisplayUri(avSession.getRemotePartyUri()));
      AppLibRegistry.getAppHost();
      // A call-waiting session's alarm timer is stopped whether or not the hang-up goes ahead.
      if (avSession.getState() == CallState.CALLWAITING)
      {
        FeatureFlags.AlarmHandler.stopCWAlarmTimer();
      }
      if ((avSession.getState() != CallState.TERMINATED) && (avSession.getState() != CallState.TERMINATING))
        {
          avSession.getState();
          avSession.hangup();
          avSession.setState(CallState.TERMINATING);
          Engine.initMediaStack().getDataConnectionService().enableDataConnection();
          Engine.initMediaStack().getDataConnectionService().disableDataConnection();
          Engine.initMediaStack().getDataConnectionService().refreshDataConnection();
          state = true;
        }
      else
      {
        DebugLog.logDebug(TAG, "hangUpCall() : INVITE already in Terminating or TERMINATED State");
        state = false;
      }
    }
    else
    {
      DebugLog.logWarn(TAG, "avSession == null");
      state = false;
    }
    return state;
  }

  public static void conferenceCallConnected(long mSessionID) {
    DebugLog.logInfo(TAG, "conferenceCallConnected mSessionID: "+mSessionID);
    AppLibRegistry.appLib.conferenceCallConnected(mSessionID);
  }
}
