/*
 * Deferred rove-out posted by AvCallManager.handlePhoneStateChanged when a cellular call starts
 * while the mmtel tag is set. If the cellular call is still not idle when it runs, it hangs up the
 * active, held and in-progress IP sessions, notifies the registration rules and sets roveOutDone;
 * otherwise it clears roveOutDone.
 */
package com.selnevan.ello.ui.util;

import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.FailureRecord;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class RoveOutTask
  implements Runnable
{
  @Override
  public final void run()
  {
    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
    // Checked at run time because the cellular call may have ended during the delay.
    if (telephonyInfo.getCallState() != TelephonyManager.CALL_STATE_IDLE)
    {
      DebugLog.logInfo(AvCallManager.TAG, "Call state is not in IDLE state after a delay so roving out");
      long activeCallId = AvCallManager.getActiveCallSessionId2();
      long holdCallId = AvCallManager.getHoldCallSessionId2();
      long callInprogressId = AvSession.getCallInProgressSessionId();
      DebugLog.logDebug(AvCallManager.TAG, "Call callInprogressId : " + callInprogressId);
      // An id of 0 is skipped; each other id goes through hangUpCall3, which also ends any
      // PS-to-PS handover call.
      if (activeCallId != 0)
      {
        AvCallManager.hangUpCall3(activeCallId);
      }
      if (holdCallId != 0)
      {
        AvCallManager.hangUpCall3(holdCallId);
      }
      if (callInprogressId != 0)
      {
        AvCallManager.hangUpCall3(callInprogressId);
      }
      RegistrationRulesUtil.onConfigPullStarted();
      NgnSettings pref = Engine.initMediaStack().getSettings();
      // A failure event goes to analytics when the broadcast-intent check setting is false.
      if(!pref.getBoolean(ConfigKeys.BROADCAST_INTENT_CHECK, ConfigKeys.BROADCAST_INTENT_CHECK_DEFAULT))
      {
        AnalyticsUtil.uploadDeviceInfoEvent(FailureRecord.FailureType.BROADCAST_INTENT_FAILURE, "BroadcastIntentFailure");
      }
      AvCallManager.roveOutDone = true;
    }
    else
    {
      AvCallManager.roveOutDone = false;
      DebugLog.logInfo(AvCallManager.TAG, "Call in idle state do not trigger rove out");
    }
  }
}
