/*
 * Routes broadcasts received in the app process to handlers. onReceive gates each intent on the
 * engine's phase-2 flag, and processBroadcastIntent loads the JNI library if needed, then matches
 * the action against a chain of string checks where the first match wins. Most alarm actions are
 * retargeted to NgnRegistrationService with setClass and started through startRegistrationService,
 * which drops them while the app is restarting. SIM state changes combine a SIM check code with
 * the current registration status and update the shared FeatureFlags.simReady flag. The static
 * finish helpers let started services stop themselves by start id.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.mms.MmsIntentUtils;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Central point of receiving broadcasted intents within the application's process. Intents are
 * only dispatched once the engine's second startup phase has begun.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {
  /**
   * Every log call appends ":GlobalBroadcastReceiver" to this tag, so all lines from this class
   * share one prefix.
   */
  private final static String TAG = "SmartChat";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // The collection request runs for every broadcast, including ones the phase check below then
    // discards.
    Runtime.getRuntime().gc();
    // Broadcasts arriving earlier are simply dropped; nothing here stores them for later replay.
    if (Engine.initMediaStack().isPhase2Started()) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
          "onReceive GlobalBroadcastReceiver Action :" + intent.getAction());
      processBroadcastIntent(context, intent);

    }
  }

  /**
   * The action must be non-null because equals is called on it directly. Branches are tested in
   * order and at most one runs, so a new action added below an overlapping contains check would
   * never be reached.
   */
  private void processBroadcastIntent(Context context, Intent intent) {
    String action = intent.getAction();
    AppLibRegistry.getAppHost();
    DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
        "Enter processBroadcastIntent : Action : " + action);

    // The library is loaded before any branch runs, so handlers that call native code find it
    // present even when the process was started just for this broadcast.
    if (!Engine.initMediaStack().isJniLoaded()) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
          "JNI library not loaded, load the library");
      Engine.initMediaStack().loadJniLibrary();
    }

    // Connectivity changes and Wi-Fi network state changes both lead to the same network service
    // handler.
    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
        || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
      DebugLog
          .logInfo(TAG + ":GlobalBroadcastReceiver",
              "processBroadcastIntent : android.net.conn.CONNECTIVITY_CHANGE or WIFI_STATE_CHANGE");
      Engine.initMediaStack().getNetworkService().handleConnectivityChange();
    } else if (action.equals("android.intent.action.PHONE_STATE")) {
      // If the intent has no state extra, null is passed on as the call state.
      String callState = (intent.hasExtra("state")) ? intent
          .getStringExtra("state") : null;
      AvCallManager.handlePhoneStateChanged(callState);

    } else if (action.equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")) {
      // setClass rewrites the received intent in place, so the registration service receives the
      // original alarm action and extras and can tell the alarm types apart; the same pattern is
      // repeated in the branches below.
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    }  else if (action.equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "hystersis timer triggered");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")) {
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_STACK_STOP")) {
      // A null stack is treated as already stopped and only logged; with a stack present, the app
      // is terminated only when it is found stuck in a transitional state.
      SecureSipStack sipStack = Engine.initMediaStack().getRegistrationService().getStack();
      if (sipStack != null) {
        SecureSipStack.StackState stackstate = sipStack.getState();
        DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
            "INTENT_ALARM_STACK_STOP  Stack State = " + stackstate);
        DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
            "INTENT_ALARM_STACK_STOP  IPSEC State = " + sipStack.getTunnelState());

        // Worked cases: stack STARTING terminates the app; any other stack state with tunnel
        // TUNNEL_CLOSING or TUNNEL_ONGOING also terminates it; a stack that is neither starting
        // nor stopping, with a tunnel in any other state, is left untouched.
        if ((stackstate == SecureSipStack.StackState.STOPPING)
            || (stackstate == SecureSipStack.StackState.STARTING)
            || (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_CLOSING)
            || (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_ONGOING)) {
          DebugLog.logWarn(TAG + ":GlobalBroadcastReceiver",
              "!-- SIP STACK IS HUNG - KILING THE APP --!");
          DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "Stack Stop fired");
          AppLibRegistry.appLib.terminateApp(context, true);
        }
      } else {
        DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
            "INTENT_ALARM_STACK_STOP  SipStack is stopped");
      }
    } else if (action.equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "INTENT_ALARM_QOS_UPDATE_MISSED");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    }else if (action.equals("com.selnevan.ello.ALARM_SOC_TIMER")){
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "Jordan - GBR, INTENT_ALARM_SOC_TIMER");
      // The SOC timer does two things in order: it hands a newly built MMS connection-ended intent
      // straight to the MMS handler without broadcasting it, then forwards the alarm itself to the
      // registration service.
      Intent x = new Intent("com.ixvolia.mmslib.MMS_CONNECTION_ENDED");
      MmsIntentUtils.handleMmsIntent(context,x);
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "SOC timer triggered");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT")) {

      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "AnalyticsAlarm fired");

      /*
       * This is the trigger timer for Analytics within the application, submit a summary
       */
      AnalyticsManager.dispatchAnalyticsTask();
      
    } else if (action.equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "OnNewDayEvent intent");
      // Unlike the registration alarms, this intent is started without checking whether the app is
      // restarting.
      intent.setClass(context, NewDayEventService.class);
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "AlarmNewDayEventAlarm fired");
      startNewDayEventService(context,intent);
    } else if (action.equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")) {
      DebugLog
          .logInfo(TAG + ":GlobalBroadcastReceiver",
              "onReceive: com.kinetolib.ims.INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "Activtion Version Validity triggered");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_IPSEC_DPD")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "IPSEC DPD trigerred");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    }
    else if (action.equals("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "Activtion Token Validity triggered");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_MMS_EXPIRY_TIMER")) {
        // The pending flag keeps onMmsTimerExpiry from running a second time when the alarm is
        // delivered after the expiry was already handled.
        if( ConfigPullOnVersion.getInstance().mmsTimerPending) {
    	  DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "MMS Timer Expiry Alarm triggered");
          ConfigPullOnVersion.getInstance().onMmsTimerExpiry();
        } else
          DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
	          "MMS Timer expiry already triggered. Ignoring the intent");
    } else if (action.equals("com.selnevan.ello.CALL_WAITING_TIMER")) {
      DebugLog
          .logInfo(TAG + ":GlobalBroadcastReceiver",
              "onReceive: com.kinetolib.ims.INTENT_CALL_WAITING_TIMER");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE")) {
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")) {
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    } else if (action.equals("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "processBroadcastIntent: com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
      // The toast text comes from the display-text extra of the broadcast and is shown from the
      // receiver's thread.
      String displayText = intent.getStringExtra("display-text");
      Toast toast = Toast.makeText(context, displayText, Toast.LENGTH_LONG);
      toast.show();
    }
    else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {

      // The SIM check result is read as 1 for a good SIM, -1 for an unknown SIM and 0 for a wrong
      // SIM, and what follows also depends on whether the device is currently registered.
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "intent.getStringExtra('ss')= "
          + intent.getStringExtra("ss"));
      // Check SIM State
      int simCheck = AppUtils.performSimCheck(AppUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);

      // Check current registration status
      RegistrationRulesUtil.RegStatus regStatus = RegistrationRulesUtil
          .getCurrentRegStatus();

      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "regStatus : " + regStatus + " simCheck : "
          + simCheck);

      // Any status other than the two registered ones counts as not registered. For example, code
      // 0 while not registered disconnects calls and roves out on this thread, while code 0 while
      // registered hands the work to a new thread instead.
      if ((regStatus != RegistrationRulesUtil.RegStatus.STATUS_REGISTERED)
          && (regStatus != RegistrationRulesUtil.RegStatus.STATUS_REGISTERED_WIFI_OR_LTE)) {
        // Device is not in registered state
        DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Device not in Registered state");
        switch (simCheck) {
        case 1:
          // SIM check OK
        	DebugLog
            .logInfo(TAG + ":GlobalBroadcastReceiver",
                "SIM_CHECK_OK : Display WFC Settings screen and reattempt registration");
          // simReady is set in every handled case, so it always reflects the latest SIM
          // check.
          FeatureFlags.simReady = true;
         
          // Pending SMS are sent only when SmsSender is configured and no send is already under
          // way, so a repeated SIM broadcast does not start a second concurrent send.
          if (SmsSender.isConfigured(context)) {
            if (!SmsSender.sendingInProgress)
              SmsSender.sendPendingSms();
         
          } else {
            DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
                " doesnot have cellular connectivity hence do not send pending SMS ");
          }
          // Only the not-registered branch reattempts registration after a good SIM check; the
          // registered branch below sends pending SMS and stops there.
          RegistrationRulesUtil.reattemptRegistration2();
          break;
        case -1:
          // Unknown SIM - terminate app
        	DebugLog.logWarn(TAG + ":GlobalBroadcastReceiver", "SIM_CHECK_UNKNOWN_SIM : terminate app");
        	FeatureFlags.simReady = false;
          // An unknown SIM terminates the app whatever the registration status, and simReady is
          // cleared before termination.
          AppLibRegistry.appLib.terminateApp(context, false);
          break;
        case 0:
          // Incorrect SIM card - disconnect calls and rove out
        	DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "SIM_CHECK_NOT_OK : rove out");
        	FeatureFlags.simReady = false;
          // Here calls are disconnected and the device roves out synchronously, before onReceive
          // returns.
          AppLibRegistry.appLib.disconnectCalls();
          RegistrationRulesUtil.roveOut();
          break;
        // Any other check value is only logged, so simReady keeps whatever value the previous SIM
        // check left in it.
        default:
        	DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "SIM in weird State");
        }
      } else {
        // Device is in registered state
    	  DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Device in Registered state");
        switch (simCheck) {
        case 1:
        	DebugLog.logWarn(TAG + ":GlobalBroadcastReceiver", "SIM_CHECK_OK : return");
          FeatureFlags.simReady = true;
        
          // This follows the same SMS rule as the not-registered branch: send only if configured
          // and not already sending.
          if (SmsSender.isConfigured(context)) {
            if (!SmsSender.sendingInProgress)
              SmsSender.sendPendingSms();
           
          } else {
            DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
                " doesnot have cellular connectivity hence do not send pending SMS ");
          }
          break;
        case -1:
          // Unknown SIM - terminate app
          DebugLog.logWarn(TAG + ":GlobalBroadcastReceiver", "SIM_CHECK_UNKNOWN_SIM : terminate app");
          FeatureFlags.simReady = false;
          // This has the same effect as the not-registered -1 case: simReady is cleared and the
          // app is terminated with the same argument.
          AppLibRegistry.appLib.terminateApp(context, false);
          break;
        case 0:
          // Incorrect SIM card - handled on a separate thread
        	DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
              "SIM_CHECK_NOT_OK : hangup and roveout");
          FeatureFlags.simReady = false;
          // The runnable receives this receiver and the registration status just read. The thread
          // is started and not tracked, so onReceive returns at once while the hangup and rove-out
          // continue in the background.
          new Thread(new RegistrationRunnable(this, regStatus)).start();
          break;
        default:
          DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "SIM in weird State");
        }
      }
    }else if (action.equals(MessagingActions.messagingAction)
        || action.equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
      // Messaging actions and settings changes are retargeted to the worker service and started
      // with no restart check.
      intent.setClass(context, NgnWorkerService.class);
      this.startWorkerService(context, intent);
    }  else if (action.equals("com.selnevan.ello.ACTION_NOTIFICATION_INTENT")) {
      handleNotificationIntent(context, intent);
    } else if (action.contains("com.ixvolia.mmslib")) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "processBroadcastIntent: com.kineto.mmslib intent");
      MmsIntentUtils.handleMmsIntent(context, intent);
    } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "INTENT_MY_PACKAGE_REPLACED");
      // A package upgrade triggers the version-based configuration pull check.
      ConfigPullOnVersion.checkConfigPullOnUpgrade();
    } else if (action.equals("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER")) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
          "processBroadcastIntent : Dismiss USSD progress bar ");
      // The USSD expiry does not touch any UI here; it sends a separate dismiss broadcast for
      // whichever component shows the progress bar.
      Intent i = new Intent("com.selnevan.ello.DISMISS_USSD_PROGRESS");
      context.sendBroadcast(i);
    } else if (action.equals("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER")) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "INTENT_CALL_ROUTE_EXPIRY_TIMER");
      AppUtils.onCallRouteExpiry();
    } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
      int airplaneMode;
      // AIRPLANE_MODE_ON lives in Settings.System before Android 4.2 and in Settings.Global from
      // then on. The default of 0 means a missing value is read as airplane mode off.
      if (!AppUtils.isJellyBeanMr1OrLater()) {
        airplaneMode = android.provider.Settings.System.getInt(context.getContentResolver(),
            android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
      } else {
        airplaneMode = android.provider.Settings.Global.getInt(context.getContentResolver(),
            android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
      }
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "Airplane mode changed : "
          + airplaneMode);
      // if Airplane mode is OFF, re-attempt Registration.
      if (airplaneMode == 0) {
        // Only a switch to airplane mode off forwards the intent to the registration service;
        // turning it on does nothing in this receiver.
        intent.setClass(context, NgnRegistrationService.class);
        this.startRegistrationService(context, intent);
      }
    } else if (action.equals("com.selnevan.ello.ALARM_LINE_BUSY_TIMER")) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "INTENT_LINE_BUSY_TIMER TRIGGERED");
      AppLibRegistry.appLib.handleLineBusyTimer();
    } else if (action.equals("com.selnevan.ello.ALARM_HACK_TIMER")) {
      // The system is woken only when Wi-Fi calling is on and the current access point status is
      // true; each of the other two cases just logs and returns.
      if (!FeaturesUtil.isWiFiCallingEnabled()) {
        DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
            "WFC OFF");
      } else if (FeaturesUtil.isWiFiCallingEnabled() && FeaturesUtil.getCurrentWifiAPStatus(context) == false) {
        DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
            "WFC ON, Connected AP is disabled");
      } else {
        DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
            "INTENT_ALARM_HACK_TIMER_EXPIRY - Attempt to wake system to reset doze timer");
        AppLibRegistry.appLib.wakeSystem(context);
      }
    } else if (action.equals("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK")) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "INTENT_ALARM_DEFAULT_MSG_CHK triggered");
      intent.setClass(context, NgnRegistrationService.class);
      this.startRegistrationService(context, intent);
    }
  }

  /**
   * This starts the retargeted intent directly, with no check on whether the app is restarting.
   */
  private static void startNewDayEventService(Context context, Intent intent) {
    DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Enter startNewDayEventService");
    context.startService(intent);
  }

  /**
   * stopSelfResult stops the service only when startId matches its most recent start request. A
   * newer start therefore keeps the service running, and in that case only the entry log is
   * written.
   */
  public static void finishNewDayEventService(Service service, int startId) {
    DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Enter finishNewDayEventService");
    boolean stopResult = false;
    stopResult = service.stopSelfResult(startId);
    if (stopResult == true) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver",
          "finishNewDayEventService is successful");
    }
  }
  /**
   * This starts whatever class the caller set on the intent, and it has no restart guard.
   */
  public static void startWorkerService(Context context, Intent intent) {
    DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Enter startWorkerService");
    context.startService(intent);
  }

  /**
   * This uses the same stopSelfResult rule as finishNewDayEventService, so the worker service
   * stops only if no newer start request has arrived since startId.
   */
  public static void finishWorkerService(Service service, int startId) {
    DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Enter finishWorkerService");
    boolean stopResult = false;
    stopResult = service.stopSelfResult(startId);
    if (stopResult == true) {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "finishWorkerService is successful");
    }
  }

  /******************* Registration Service *******************/
  private static void startRegistrationService(Context context, Intent intent) {
    // While the app is restarting, the intent is logged and dropped rather than queued, so that
    // alarm occurrence is lost unless it fires again.
    DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Enter startRegistrationService");
    if (!AppLibRegistry.appLib.isAppRestarting()) {
      context.startService(intent);
    } else {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "App is restarting,Please wait");
    }
  }

  private void handleNotificationIntent(final Context context, final Intent intent) {
    // While a recovery confirmation is pending, notification taps are ignored entirely, before any
    // engine check.
    if (AppLibRegistry.appLib.isRecoveryPending()) {
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver",
          "Recovery confirmation from user is pending so return from here");
      return;
    }
    // When the engine has not reached phase 2, the tap is handed to the app library's not-started
    // handler instead of being routed.
    if (Engine.initMediaStack().isPhase2Started()) {
      boolean isOpenCDV = intent.getBooleanExtra("open_cdv", false);
      boolean isOpenGCDV = intent.getBooleanExtra("open_gcdv", false);
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "isOpenGCDV : " + isOpenGCDV);
      DebugLog.logDebug(TAG + ":GlobalBroadcastReceiver", "isOpenCDV : " + isOpenCDV);
      // open_cdv takes precedence: if both extras are true, only the CDV handler runs. If neither
      // is set, the default notification handling runs.
      if (isOpenCDV) {
        // CDV case
        AppLibRegistry.appLib.handleCdvIntent(context,intent);
      } else if (isOpenGCDV) {
        // GCDV Case
        AppLibRegistry.appLib.handleGcdvIntent(context,intent);

      } else {
        AppLibRegistry.appLib.handleDefaultNotification(context);
      }
    } else {
      DebugLog.logInfo(TAG + ":GlobalBroadcastReceiver", "Engine is not started");
      /*
       * If we reach here it means that the engine is not started
       */

      AppLibRegistry.appLib.handleEngineNotStarted(context);
    }
  }
}
