/*
 * Decides whether the client may register over Wi-Fi or cellular data, and with which features,
 * and keeps the registration status that the app's notification shows. Public static handlers
 * (Wi-Fi gained or lost, timer expiries, default-SMS changes, call end, registration responses and
 * others) mostly run applyRegistrationRules. They then either call startRoveIn2 to register or
 * roveOut to deregister, and store any non-ready result through setCurrentRegStatus. Each RSSI
 * reading goes to updateRssi, which keeps a five-reading average and compares it with the
 * threshold settings to start rove-in, rove-out and automatic handout. All state lives in static
 * fields shared by these handlers and the timer handler, and only startRoveIn2 is synchronized.
 */
package com.selnevan.ello.ui.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.UnreadMessageInfo;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

@SuppressLint("NewApi")
public final class RegistrationRulesUtil {

    /**
     * Read once when the class loads, so Engine.initMediaStack() must be usable by then. The
     * methods that use this field (statsSampleCount, token-expiry checks, handover thresholds)
     * share this settings object, while most other methods fetch the settings from Engine again
     * each time.
     */
    private static final NgnSettings settings = Engine.initMediaStack().getSettings();
    /**
     * Each holds the boolean returned by the timer handler when its timer is started or stopped.
     * applyRegistrationRules, startRoveIn2, onAvgRssiRoveIn and isRoveInGateOpen read them to hold
     * back a new rove-in while a timer runs.
     */
    public static boolean hysteresisRunning = false;
    /**
     * Also written by stopMmsDownloadTimer and startMmsDownloadTimerAndDeregister, so the MMS
     * download timer and the SOC timer share this one flag.
     */
    public static boolean socTimerRunning = false;
    // Set and cleared by IxvoliaTimerHandler around the default-messaging check alarm.
    public static boolean defaultMsgCheckTimerRunning = false;

    public static boolean rssiReadingPending = false;
    /**
     * Read and cleared by updateRegistrationStatus2. When set, that method reports one successful
     * deregistration to analytics instead of taking the failure or plain deregistration branches.
     */
    public static boolean deregisteredByHandover = false;

    /**
     * Set by onWifiLost once it has reported the deregistration and network disconnect to
     * analytics.
     */
    public static boolean registrationEventSent  = false;
    public static int rssiFastPollInterval = 2000;
    public static int hysteresisTimeout = 30000;
    /**
     * Last signal level (0 to 4, from WifiManager.calculateSignalLevel with 5 levels) that the
     * call session accepted. A level is sent only when it differs from this one, and this value
     * changes only when sendRssiChanged returns true, so a refused level is offered again on the
     * next reading. Starting at 4 means a first reading at the top level sends nothing.
     */
    public static int previousRssiLevel = 4;
    /**
     * Poll period handed back to the timer handler by stopRssiPolling, roveOut and
     * regDregOnWifiCallEnd, which puts polling back at this rate.
     */
    public static int rssiPollInterval = 3000;

    public static int rssiRefreshInterval = 1000;

    /**
     * Read once at class load. It sizes jitterSamples and packetLossSamples and is the divisor in
     * getAvgJitter and getAvgPacketLoss, so it must be positive. A later change to the setting
     * does not resize the arrays.
     */
    public static int statsSampleCount = settings.getInt(
            ConfigKeys.STATS_SAMPLE_COUNT, 6);

    /**
     * Zero means no timing is in progress. The first register or deregister request stamps the
     * current time, and updateRegistrationStatus2 logs the elapsed milliseconds and sets this back
     * to zero.
     */
    private static long benchmarkStartTime =  0;


    /**
     * Status values shown to the user. When IP calling is enabled, setCurrentRegStatus replaces
     * five of the plain values with their _WIFI_OR_LTE counterparts. STATUS_READY_TO_REGISTER is
     * the go-ahead result of applyRegistrationRules; callers test for it and normally do not store
     * it.
     */
    public static enum RegStatus {
        STATUS_WIFI_CALLING_NOT_ENABLED,
        STATUS_APP_NOT_DEFAULT,
        STATUS_NOT_REGISTERED_CS_CALL_ACTIVE,
        STATUS_NOT_REGISTERED,
        STATUS_REGISTERED,
        STATUS_NOT_REGISTERED_FORBIDDEN,
        STATUS_NOT_REGISTERED_MSG_PROCESSING,
        STATUS_CONNECTING,
        STATUS_NOT_REGISTERED_WEAK_RSSI,
        STATUS_NOT_REGISTERED_AP_NOT_ENABLED,
        STATUS_DEREGISTERED_WIFI_NOT_CONNECTED,
        STATUS_DEREGISTERED_WIFI_NOT_ENABLED,
        STATUS_CELLULAR_FIRST_NEEDED,
        STATUS_NOT_ACTIVATED,
        STATUS_READY_TO_REGISTER,
        STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE,

        STATUS_CONNECTING_WIFI_OR_LTE,
        STATUS_REGISTERED_WIFI_OR_LTE,
        STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE,
        STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE,
        STATUS_NOT_REGISTERED_WIFI_OR_LTE,
        STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT,


        STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED,
        STATUS_APP_PERMISSIONS_DENIED,
        STATUS_APP_NOT_IN_WHITELIST,
        STATUS_DEACTIVATED_UNTIL_REINSTALL
    }

    /**
     * Set of features to request in one registration. getWifiOrCellularDataCaps and
     * getRegReqCellularRcsFeatureTags fill it. getFeatureCaps returns null rather than an instance
     * with every flag false, so callers test for null before registering.
     */
    public static final class FeatureCaps {
        public boolean isChatFeatureEnabled = false;
        public boolean isWiFiCallingFeatureEnabled = false;
        public boolean isElloCallingFeatureEnabled = false;
        public boolean isWiFiSMSEnabled = false;

    }

    // Feature tags the app is currently registered with
    public static final class RegFeatureTags {
        /**
         * Written by updateRegResFeatureTags from a response's contact header and cleared by
         * resetRegResFeatureTags. mmtel decides whether roveOut deregisters, and onWifiLost,
         * onDefaultMessagingDisabled and the deselect handlers also check it.
         */
        public static boolean mmtel = false;
        public static boolean chat = false;
        public static boolean ipCall = false;
        public static boolean wifiSms = false;
        public static boolean rcsMessengerOssServerDisabled = false;
    }

    // Feature tags requested in the pending registration
    public static final class PendingRegFeatureTags {
        /**
         * Copied into RegFeatureTags when a response's contact header carries none of the four
         * known tags. mmtel here is cleared after a CS procedure starts; while it is true,
         * updateRegResFeatureTags clears csProcedureDone so the procedure can run again.
         */
        public static boolean mmtel = false;
        public static boolean chat = false;
        public static boolean ipCall = false;
        public static boolean wifiSms = false;
        public static boolean rcsMessengerOssServerDisabled = false;
    }

    /**
     * Interface the client is registering over. TYPE_MOBILE is set by startCellularData,
     * startRoveIn2 and roveInOnCellularData, and TYPE_WLAN by updateRssi before a Wi-Fi rove-in.
     * updateRssi reads it during a call to decide whether to tell the app that Wi-Fi has become
     * strong enough.
     */
    public static enum IntfType {
        TYPE_WLAN,
        TYPE_MOBILE
    }
    /**
     * Ring of the last five Wi-Fi RSSI readings in dBm, filled with -199 until real readings
     * arrive. getAvgRssi always divides by five, so after one reading of -50 the average is (-50 +
     * 4 × -199) / 5 = -846 / 5 = -169 in integer division. A rove-in therefore needs several good
     * readings.
     */
    public static int[] rssiReadings={-199,-199,-199,-199,-199};
    /**
     * Floor applied in updateRssi: readings below it are stored as -199, so one very low reading
     * cannot pull the average below that.
     */
    public static int    minRssi = -199;
    /**
     * rssiIndex is the next slot of rssiReadings to write and wraps from 4 back to 0. rssiCount is
     * only ever reset, in stopRssiPolling.
     */
    public static int         rssiIndex = 0,
                       rssiCount = 0;
    /**
     * Ring buffers of call jitter and scaled packet loss, written at statsIndex every third RSSI
     * reading during a call. Unfilled slots stay 0 and still count in the averages.
     */
    public static int[] jitterSamples =new int[statsSampleCount];
    public static int[] packetLossSamples = new int[statsSampleCount];
    /**
     * statsIndex is the next slot of the sample rings. statsCounter counts readings during a call
     * and restarts at 0 each time it reaches 3 and a sample is taken. resetStatsIndices zeroes
     * these counters.
     */
    public static int statsResetFlag = 0,
                      statsIndex = 0,
                      statsCounter = 0,
                      pendingStatsCount = 0,
                      pkLossCount = 0;
    /**
     * True once a Wi-Fi-established notification has been handled. onWifiEstablished and
     * onWifiLost use it to ignore repeats, and roveInOnCellularData uses it the same way for
     * mobile data. startCellularData, resetWifiEstablished and onWifiLost clear it.
     */
    private static boolean wifiEstablished = false;
    /**
     * Used to cancel or update the debug notification with id 1111. updateRssi touches that
     * notification only when both this field and notificationBuilder are non-null.
     */
    private static NotificationManager notificationManager = null;
    private static NotificationCompat.Builder notificationBuilder = null;
    /**
     * Set the first time during a call that the average falls below the automatic handout
     * threshold, so updateRssi considers the handout broadcast at most once per dip. Cleared when
     * RSSI recovers or when no call is active.
     */
    private static boolean handoutAutomatic = false;

    /**
     * Set when updateRssi makes its one cellular-data or rove-out attempt on weak Wi-Fi. Cleared
     * when the average climbs back over the Wi-Fi threshold, which allows another attempt on the
     * next weak spell.
     */
    private static boolean wifiCellularAttempt = false;
    public static boolean cellularRegInProgress = false;
    public static int lastRssiReading = -199;


    public static int registrationEventType = 1;
    /**
     * While true, reattemptRegistration2, onAvgRssiRoveIn and roveInOnCellularData skip rove-in.
     */
    public static boolean configPullRunning = false;
    /**
     * Id of the last running registration event from analytics. A returned id of 0 leaves the
     * previous id in place, and the deregistration reports reuse it.
     */
    public static long registrationEventId = 0;
    /**
     * Set when the app should end once deregistration completes. onDeviceUnlock consumes it and
     * terminates only if appDeactivated is also true; onDefaultMessagingEnabled clears it.
     */
    private static boolean terminateAfterRoveOut = false;
    /**
     * Number used by routeCallOverCellular, which sets it back to null after one use. A second
     * call without a new MMI event therefore only logs.
     */
    public static String mmiNumber = null;
    private static boolean mmiProcessing = false;
    /**
     * True when a deregistration request arrived while AV sessions were active, so it was handed
     * to a background runnable instead of being sent at once.
     */
    private static boolean pendingDeregistration = false;

    /**
     * While true: applyRegistrationRules returns STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT;
     * updateRssi and updateAvgRssiOnCellularData turn IPC polling off; onNotifyDeactivated and
     * regDregOnWifiCallEnd call isStarted() on the registration service; and setCurrentRegStatus
     * removes the notification and broadcasts the state change. onWifiLost clears it.
     */
    public static boolean voLteCoexistence = false;
    /**
     * While true, startRoveIn2 does not proceed, updateRssi turns IPC polling off,
     * updateRegistrationStatus2 pre-sets STATUS_DEACTIVATED_UNTIL_REINSTALL, and onDeviceUnlock
     * may terminate the app.
     */
    public static boolean appDeactivated= false;


    /**
     * wifiCallPending is set by onRPError when an error arrives during a Wi-Fi call, and
     * regDregOnWifiCallEnd then performs the deferred deregistration. onWifiLost clears all three
     * of these flags.
     */
    public static boolean wifiCallPending = false;
    public static boolean roveOutDeferred = false;
    /**
     * Latch so that startCsProcedure runs the CS procedure only once. updateRegResFeatureTags
     * clears it when the pending registration asked for mmtel.
     */
    public static boolean csProcedureDone = false;

    public static long lastRegistrationTime = 0;
    public static long lastDeregistrationTime = 0;

    public static final Integer FLAG_ON = 1;
    public static final Integer FLAG_OFF = 2;

    /**
     * 0 or 1 latch so that updateRssi calls setHandoutStatus(2) only on the first strong reading
     * while a call runs on mobile. Set back to 0 when that condition no longer holds.
     */
    public static int handoutNotified = 0;

    private static IntfType intfType = IntfType.TYPE_WLAN;
    /**
     * Current status shown to the user. setCurrentRegStatus is the path that maps it, stores it
     * and refreshes the notification.
     */
    public static RegStatus regStatus = RegStatus.STATUS_NOT_REGISTERED;


    /**
     * Returns the deferral flag boxed as a Boolean. onNotifyRejected and onNotifyDeactivated set
     * it when calls were active and clear it when they were not.
     */
    public static Boolean getPendingDeregistration() {
        return pendingDeregistration;
    }

    /**
     * With no AV sessions, clears any deferral, marks the app to end after rove-out, stores
     * UNREGISTER_ON_REJECT and calls isRegistered() on the registration service. With sessions
     * active, sets pendingDeregistration and leaves the work to a SessionUpdateRunnable on a new
     * thread.
     */
    public static void onNotifyRejected() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyRejected unregistering");

        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Do stack stop");
        if (AvSession.getSessionCount() == 0) {
            pendingDeregistration = false;
            terminateAfterRoveOut = true;
            NgnSettings settings = Engine.initMediaStack().getSettings();
            // The boolean is written and then reset() is called on the settings, the same
            // put-then-reset sequence used for DEFAULT_SMS_PROMPT_SHOWN and HANDOUT_TRIGGER.
            settings.putBoolean(ConfigKeys.UNREGISTER_ON_REJECT, true);
            settings.reset();
            Engine.initMediaStack().getRegistrationService().isRegistered();
        }
        else {
            pendingDeregistration = true;
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
            // The new thread runs SessionUpdateRunnable, and this method returns without waiting
            // for it.
            Thread sessionUpdateThread = new Thread(new SessionUpdateRunnable());
            sessionUpdateThread.start();
        }
    }

    /**
     * Stores not-registered first. With no AV session it then: asks the registration service to
     * stop unless a deregistration is already in progress; starts the hysteresis timer unless the
     * SOC timer runs; starts the CS procedure under pull-back; and stores the rules' status unless
     * it is ready-to-register. With calls active, all of this is handed to a
     * SessionRefreshRunnable thread.
     */
    public static void onNotifyDeactivated(){
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onNotifyDeactivated");
        final Context mContext = NgnAppInfo.getContext();
        // Set before the branch so that the status changes even when the rest is deferred.
        // setCurrentRegStatus itself skips the change while a call is active.
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
        if (AvSession.getSessionCount() == 0) {
            pendingDeregistration = false;

             if(!FeatureFlags.deregistrationInProgress) {

                 // With voLteCoexistence the service's isStarted() is called; otherwise
                 // isRegistered(), as in onNotifyRejected.
                 if(voLteCoexistence) {
                     DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated Volte-Coexistence detected , so sending deregister out");
                     Engine.initMediaStack().getRegistrationService().isStarted();
                 }else {
                     DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated unregistering");
                     DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Do stack stop");
                     Engine.initMediaStack().getRegistrationService().isRegistered();
                 }
            }

            // The hysteresis timer starts only when no SOC timer runs. Its result becomes
            // hysteresisRunning, which makes applyRegistrationRules report connecting (or
            // not-default) until onHysteresisTimerExpiry clears it.
            if (!socTimerRunning) {
                 hysteresisRunning = IxvoliaTimerHandler.getInstance().manageHystersisTimer(true);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated : Starting the hysteresis timer");

            }
             if(DebugLog.getCurrentLevel() == DebugLog.verboseLevel){
                showToastForRegFeat(110, mContext);
            }
            // Clearing PendingRegFeatureTags.mmtel after starting the CS procedure stops
            // updateRegResFeatureTags from clearing csProcedureDone on the next response.
            if(isPullBackEnabled() && !voLteCoexistence) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated Pull Back Service enabled, trigger for CS Procedure");
                startCsProcedure();
                PendingRegFeatureTags.mmtel = false;
            }

            // STATUS_READY_TO_REGISTER is not stored; any blocking reason the rules find is
            // stored.
            final  RegStatus regStatus = applyRegistrationRules();
            if (regStatus != RegStatus.STATUS_READY_TO_REGISTER) {
                setCurrentRegStatus(regStatus);

            }
        }
        else {
            pendingDeregistration = true;
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
            // Same deferral as in onNotifyRejected, but the new thread runs
            // SessionRefreshRunnable.
            Thread sessionUpdateThread = new Thread(new SessionRefreshRunnable());
            sessionUpdateThread.start();

        }
    }

    /**
     * During a Wi-Fi call, only marks wifiCallPending and calls isStarted(), and
     * regDregOnWifiCallEnd finishes later. Otherwise, with pull-back on and cellular service
     * available, it starts the CS procedure, deregisters if still registered and starts the SOC
     * timer to hold off rove-in. Without pull-back or cellular service it does nothing.
     */
    public static void onRPError() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onRPError");
        final Context mContext = NgnAppInfo.getContext();

        if (AvCallManager.isActiveSession2()) {
            wifiCallPending = true;
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onRPError wificall is active");
            Engine.initMediaStack().getRegistrationService().isStarted();
        } else if (isPullBackEnabled()) {
            if(CellularStateMonitor.serviceAvailable) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onRPError Pull Back Service enabled. Trigger for CS Procedure and Clean up Stack");
                startCsProcedure();
                if (!FeatureFlags.deregistered) {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onRPError : App is not De-Registered, trigger for De-Registration");
                    // Only the first request of a sequence stamps the start time, so the logged
                    // duration covers the whole sequence until updateRegistrationStatus2 clears
                    // it.
                    if (benchmarkStartTime == 0) {
                        benchmarkStartTime = System.currentTimeMillis();
                    }
                    Engine.initMediaStack().getRegistrationService().isStarted();
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onRPError onReceive : Starting the SOC timer");
                    // The setting is in seconds and the timer takes milliseconds, so the default
                    // of 100 becomes 100000.
                    int socTimerSeconds = Engine.initMediaStack().getSettings().getInt(ConfigKeys.SOC_TIMER_SECONDS, 100);
                    socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, socTimerSeconds * 1000);
                } else {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onRPError : App is already De-Registered");
                }

                if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
                    showToastForRegFeat(111, mContext);
                }
            }

        }


    }

    /**
     * Any value other than "true" in some letter case, including the default "false", disables
     * pull-back. For example, "TRUE" enables it and "yes" does not.
     */
    public static boolean isPullBackEnabled() {
        final String pullBackService = Engine.initMediaStack().getSettings().getString(ConfigKeys.PULL_BACK_SERVICE_ENABLED, "false");
        boolean pullBackEnabled = pullBackService.equalsIgnoreCase("true");
        return pullBackEnabled;
    }

    /**
     * Stops the MMS download timer and stores the handler's result in socTimerRunning. Stopping
     * this timer therefore also clears the flag that blocks rove-in while messages are processed.
     */
    public static void stopMmsDownloadTimer() {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "stopTimerForMMSDownload");

        boolean socStartStatus = IxvoliaTimerHandler.getInstance().manageMmsDownloadTimer(false, 0);
        socTimerRunning = socStartStatus;
    }

    /**
     * roveInOnStart, onSmsRoveIn and onRoveInReady are separate entry points that all run the same
     * rove-in check in startRoveIn2.
     */
    public static void roveInOnStart() {
        startRoveIn2() ;
    }

    public static void onSmsRoveIn() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveInWhenSMSoIPNotEnabled");
        startRoveIn2();
    }

    public static void onRoveInReady() {
        startRoveIn2();

    }

    /**
     * Re-runs the rules. If not activated, a SIM check result of -1 terminates the app and any
     * other result starts the SOC timer as a retry. Any other blocking status is stored. When
     * ready with pull-back enabled, the default-messaging check timer is started instead of
     * registering here; when ready without pull-back, nothing happens.
     */
    public static void onDefaultAppChanged() {
        final Context mContext = NgnAppInfo.getContext();


        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "defaultAppChanged");
        final RegStatus regStatus = applyRegistrationRules();

        if(regStatus == RegStatus.STATUS_NOT_ACTIVATED) {
            final int simCheckResult = AppUtils.performSimCheck(AppUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);
            if (simCheckResult == -1) {
                DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "Terminating app in defaultAppChanged as it is an unknown SIM. This is a bad user experience.");
                AppLibRegistry.appLib.terminateApp(mContext, false);
            } else {
                socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, getSocTimerMillis());
            }
        }  else if (regStatus != RegStatus.STATUS_READY_TO_REGISTER) {
            setCurrentRegStatus(regStatus);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "defaultAppChanged. regstatus is " + regStatus);
        }
        else if(isPullBackEnabled() && regStatus == RegStatus.STATUS_READY_TO_REGISTER) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "This api will be called when user has made SC has default or not"  );
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter runDefaultMessagingCheckTimer" );
            IxvoliaTimerHandler.getInstance().manageDefaultMessagingCheckTimer();
        }
    }

    /**
     * Sets polling back to the normal interval, turns IPC polling off and empties the RSSI ring
     * back to -199, so the next rove-in needs fresh readings. Also clears lastDefaultSmsState,
     * which the default-messaging handlers set to true or false. The debug notification is
     * cancelled only at verbose log level.
     */
    public static void stopRssiPolling() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter stopRSSIPollingTimer");
        AppUtils.lastDefaultSmsState = null;
        IxvoliaTimerHandler.getInstance().updatePollInterval(rssiPollInterval);
        IxvoliaTimerHandler.getInstance().manageIPCPolling(false);
        for (int rssiIndexLoop = 0; rssiIndexLoop < 5; rssiIndexLoop++) {
            rssiReadings[rssiIndexLoop] = -199;
        }
        rssiIndex = 0;
        rssiCount = 0;
        if(DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
            cancelNotification();
        }
    }

    /**
     * Integer mean of all five slots, empty ones counting as -199. Java division truncates toward
     * zero, so -846 / 5 gives -169, not -170.
     */
    public static int getAvgRssi() {
        int avgRSSI = 0;
        int sumRSSI = 0;


        for(int rssiIndexLoop = 0; rssiIndexLoop < 5; rssiIndexLoop++){
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "rssiIndexLoop : " + rssiIndexLoop + " rssiReading[rssiIndexLoop] : "+ rssiReadings[rssiIndexLoop]);

            sumRSSI += rssiReadings[rssiIndexLoop];
        }
        avgRSSI = sumRSSI / 5;
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "avgRSSI : " + avgRSSI);
        return avgRSSI;

    }


    /**
     * Averages all statsSampleCount slots, filled or not. With six slots and a single jitter
     * sample of 30 the result is 30 / 6 = 5.
     */
    public static int getAvgJitter() {
        int avgJitter = 0;
        int sumJitter =0;
        for(int jitterIndexLoop = 0; jitterIndexLoop < statsSampleCount; jitterIndexLoop++){
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "jitterIndexLoop : " + jitterIndexLoop+ " AverageJitter[jitterIndexLoop] :"+ jitterSamples[jitterIndexLoop]);
            sumJitter += jitterSamples[jitterIndexLoop];
        }
        avgJitter = sumJitter / statsSampleCount;
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "avgJitter : " + avgJitter);
        return avgJitter;

    }

    /**
     * Same scheme as getAvgJitter over the scaled packet-loss samples. updateRssi compares the
     * result with HANDOVER_PACKET_LOSS_THRESHOLD (default 100).
     */
    public static int getAvgPacketLoss() {
        int avgPacketLoss = 0;
        int sumPacketLoss =0;
        for(int packetLossIndexLoop = 0; packetLossIndexLoop < statsSampleCount; packetLossIndexLoop++){
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "PkLossIndexLoop : " + packetLossIndexLoop+ " AveragePkLoss[PkLossIndexLoop] : "+ packetLossSamples[packetLossIndexLoop]);
            sumPacketLoss += packetLossSamples[packetLossIndexLoop];
        }
        avgPacketLoss = sumPacketLoss / statsSampleCount;
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "avgpkLoss : " + avgPacketLoss);
        return avgPacketLoss;

    }

    public static boolean isWifiSmsRegistered() {
        return RegFeatureTags.wifiSms;
    }

    /**
     * Adds the configured offset to the base threshold. With the defaults this is -201 + 0 = -201;
     * a threshold of -80 with an offset of -5 gives -85. updateRssi treats averages below this as
     * weak.
     */
    public static int getRoveOutThreshold() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "get roveOutThreshold " );

        final int roveOutThreshold = Engine.initMediaStack().getSettings().getInt(ConfigKeys.ROVE_OUT_RSSI_THRESHOLD, -201);
        final int roveOutRSSIOffset = Engine.initMediaStack().getSettings().getInt(ConfigKeys.ROVE_OUT_RSSI_OFFSET, 0);
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOutThreshold = " + (roveOutThreshold + roveOutRSSIOffset));
        return roveOutThreshold + roveOutRSSIOffset;
    }

    /**
     * Acts only when AppUtils.updateDefaultMessagingApp() returns true, then runs the enabled or
     * disabled handler. On the disabled path DEFAULT_SMS_PROMPT_SHOWN is stored first.
     */
    public static void checkDefaultMessaging() {
        if (AppUtils.updateDefaultMessagingApp()) {
            if (AppUtils.isDefaultSmsApp2()) {
                onDefaultMessagingEnabled();
            }
            else {
                Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_SMS_PROMPT_SHOWN, true);
                Engine.initMediaStack().getSettings().reset();
                onDefaultMessagingDisabled(NgnAppInfo.getContext());
            }
        }
    }


    /**
     * Zeroes both sample rings and their counters, so later averages start from zero instead of
     * carrying old call data.
     */
    public static void resetStatsIndices() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "resetStatsIndices");

        for (int loop = 0; loop < statsSampleCount; loop++) {
            jitterSamples[loop] = 0;
            packetLossSamples[loop] = 0;
        }
        statsIndex = 0;
        pendingStatsCount = 0;
        pkLossCount = 0;
        statsCounter = 0;
    }

    /**
     * Clears the registered tags. When mmtel was set and pull-back is enabled, the CS procedure is
     * started before mmtel is cleared. rcsMessengerOssServerDisabled is left as it was.
     */
    public static void resetRegResFeatureTags() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "resetRegResFeatureTags");



        if(RegFeatureTags.mmtel == true) {
           if(isPullBackEnabled()) {
                startCsProcedure();
            }
            RegFeatureTags.mmtel = false;
        }
        RegFeatureTags.ipCall = false;
        RegFeatureTags.chat = false;
        RegFeatureTags.wifiSms = false;
    }

    /**
     * Chooses the features to register with. The cellular-only set from
     * getRegReqCellularRcsFeatureTags is used when all of these hold: the connection type is not
     * 5; calling over cellular is off; and the type is not 1, or the average RSSI is below
     * WIFI_RSSI_THRESHOLD, or cellular-first applies. Otherwise the full Wi-Fi or cellular-data
     * set is built. In both cases null means nothing to register.
     */
    public static FeatureCaps getFeatureCaps( ) {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getFeatureCapsSupportedStatus");
        final int newAvgRssi = getAvgRssi();
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "newAvgRssi : " + newAvgRssi);


        final int connectionType = NetworkService.getNetworkCallType();
        FeatureCaps featCapsSupp = null;
        // Example: type 1, average -85 and threshold -80 gives -85 < -80, so only
        // isChatFeatureEnabled and isElloCallingFeatureEnabled can be set. An average of -70 takes
        // the else branch instead, unless cellular-first applies.
        if(connectionType != 5 &&
           !FeaturesUtil.isWiFiCallingEnabledOverCellular() &&
            ((connectionType != 1) ||
            (newAvgRssi <  Engine.initMediaStack().getSettings().getInt(ConfigKeys.WIFI_RSSI_THRESHOLD, -201))  || (isCellularFirstNeeded())))
        {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Not registering for wifi related caps either because isCellularFirstNeeded = " + isCellularFirstNeeded()  + " or connection is = " + NetworkService.getNetworkCallType() + "avgRSSI= " + newAvgRssi);
            featCapsSupp = getRegReqCellularRcsFeatureTags();
        } else {
            featCapsSupp = new  FeatureCaps();
            featCapsSupp = getWifiOrCellularDataCaps(featCapsSupp);
            // A caps object with all four flags false becomes null, so callers skip registration.
            if (featCapsSupp != null && (featCapsSupp.isWiFiCallingFeatureEnabled || featCapsSupp.isWiFiSMSEnabled
                    || featCapsSupp.isElloCallingFeatureEnabled || featCapsSupp.isChatFeatureEnabled)) {
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", " After calling getWifiOrCelluarDataCaps()" +
                        "featCapsSupp.isWiFiCallingFeatureEnabled : " + featCapsSupp.isWiFiCallingFeatureEnabled + " featCapsSupp.isElloCallingFeatureEnabled : "
                        + featCapsSupp.isElloCallingFeatureEnabled + " featCapsSupp.isWiFiSMSEnabled : " + featCapsSupp.isWiFiSMSEnabled + " featCapsSupp.isChatFeatureEnabled : " + featCapsSupp.isChatFeatureEnabled);
            } else {
                featCapsSupp = null;
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "After calling getWifiOrCelluarDataCaps(),No feature tags, Skipped Registration");
            }
        }
        return featCapsSupp;
    }


    /**
     * A config pull begins with a rove-out.
     */
    public static void onConfigPullStarted() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onConfigPullStarted RoveOut");
        roveOut();
    }


    /**
     * The rove-in goes through reattemptRegistration2, which does nothing if configPullRunning is
     * still true when this runs.
     */
    public static void onConfigPullEnded() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onConfigPullEnded Rove-In");
        reattemptRegistration2();
    }

    /**
     * Pushes the current five-reading average to the app's display. Does nothing when no app
     * instance is registered.
     */
    public static void updateNotificationRssi() {
        if (AppLibRegistry.appLib != null) {
            final int rssiValue = RegistrationRulesUtil.getAvgRssi();
            AppLibRegistry.appLib.updateRssiDisplay(rssiValue);
        }
    }



    /**
     * Cancels notification id 1111, the one updateRssi posts, but only when IP calling is
     * disabled.
     */
    public static void cancelNotification() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "cancelNotification");
        if (!FeaturesUtil.isIPCallingEnabled()) {

            notificationManager = (NotificationManager) NgnAppInfo.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(1111);
        }
    }


    /**
     * Derives the status to show and reports registration analytics. It runs a fixed priority
     * chain: registered with mmtel; CS call with pull-back; IP-calling checks; not on Wi-Fi; Wi-Fi
     * calling off; AP status off; SOC timer; not registered; not default app; hysteresis;
     * forbidden. The first match sets the status. Statuses set before the chain survive only when
     * the chain ends in its last branch, which sets nothing.
     */
    public static void updateRegistrationStatus2() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() enter");
        final Context mContext = NgnAppInfo.getContext();

        final int networkType = NetworkService.getNetworkCallType();

        // Stored before the chain; any later branch that sets a status replaces it.
        if(appDeactivated) {
            setCurrentRegStatus(RegStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
        }

        final String imsi;
        // The IMSI comes from the configured IMS identity when the app asks for that, and
        // otherwise from the subscriber id of slot 0. A null IMSI here only pre-sets
        // STATUS_NOT_REGISTERED.
        if ( AppLibRegistry.appLib.useConfiguredImsi() ) {
            final String imsIdentity = Engine.initMediaStack().getSettings().getString(ConfigKeys.IMS_IDENTITY_OVERRIDE, "+12345@ims.example");
            imsi = AppUtils.getImsiFromImpi(imsIdentity);
        } else {
            imsi = TelephonyInfo.getInstance(mContext).getSubscriberId(0);
        }
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + imsi);
        if (imsi == null) {
            setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED) ;
        }

        if(!AppLibRegistry.appLib.isSimValid()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Invalid SIM");
            setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED);
        }

        // Analytics while not registered: a handover-caused deregistration is reported once as a
        // successful deregistration; a failed registration is reported as a failure event only
        // while the SOC timer runs; otherwise a successful deregistration is reported unless the
        // deregistered flag is already set.
        if(!FeatureFlags.registered) {


            if(deregisteredByHandover) {
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Unregister due to Handover and Notify deactivated, calling onDegistrationEvent");
                AnalyticsUtil.onDeRegistrationEvent2(RegistrationRulesUtil.registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS);

               deregisteredByHandover = false;

            }
            else if(FeatureFlags.registrationFailed) {
                if(socTimerRunning){

                    // An exception while recording the event is logged and swallowed, so the
                    // status derivation continues.
                    try {
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Calling onRegistrationFailed as Registration is  failed, Tried upto maxtime)");

                        final RegistrationModel.RegistrationStatus regStatus = RegistrationModel.RegistrationStatus.FAILURE;
                        final boolean isRoaming = CellularStateMonitor.getRoamingState();
                         int cellularSignalStrength = CellularStateMonitor.getCellularRssi();
                        AnalyticsUtil.onRegistrationEvent(regStatus, isRoaming, networkType);
                    } catch (Exception e) {
                        DebugLog.logError("SmartChat:RegistrationRulesUtil", "Can't have multiple RegEvents with Status = RUNNING" + e);
                    }
                }
            }
            else {
                if (!FeatureFlags.deregistered) {
                    DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "DeRegistration is successfull, calling onDegistrationEvent");
                    AnalyticsUtil.onDeRegistrationEvent2(RegistrationRulesUtil.registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS);
                }
            }
        }

        boolean isCellularSmsEnabled = isCellularSmsEnabled();

        // Being registered is not enough for STATUS_REGISTERED; the response must also have
        // carried the mmtel tag.
        boolean regRespValid = FeatureFlags.registered    && RegFeatureTags.mmtel;

        if( regRespValid) {
            try {

                final RegistrationModel.RegistrationStatus regStatus = RegistrationModel.RegistrationStatus.RUNNING;
                final boolean isRoaming = CellularStateMonitor.getRoamingState();
                final int cellularSignalStrength = CellularStateMonitor.getCellularRssi();
                final long regId = AnalyticsUtil.onRegistrationEvent(regStatus, isRoaming, networkType);
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Registration is successfull, calling onRegistrationEvent " + registrationEventId);
                // An id of 0 keeps the previous registrationEventId, so later deregistration
                // reports still refer to a real event.
                if (regId != 0) {
                    registrationEventId = regId;
                }
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Registration is successfull, calling onRegistrationEvent " + registrationEventId);
            }
            catch (Exception e ) {
                DebugLog.logError("SmartChat:RegistrationRulesUtil", "Can't have multiple RegEvents with Status = RUNNING" +e);
            }

            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App is Registered, so settings registrationstatus as STATUS_REGISTERED");
            setCurrentRegStatus(RegStatus.STATUS_REGISTERED);
        }

        else if (NetworkService.isCellularCallExists(NgnAppInfo.getContext()) && isPullBackEnabled()) {
            setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
        }
        else if(FeaturesUtil.isIPCallingEnabled()) {

            // With IP calling on: off Wi-Fi and without calling over cellular, the status is not
            // connected. On Wi-Fi with the AP status off, it is Wi-Fi not enabled, not-default or
            // AP not enabled. Otherwise it is not-default, which needs pull-back, or the generic
            // not-registered status.
            if ((!FeaturesUtil.isWiFiCallingEnabledOverCellular()) && (networkType != 1)) {
                setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE");

            } else if ((networkType == 1) &&
                      (!FeaturesUtil.getCurrentWifiAPStatus(mContext))) {
                if (!NetworkUtils.isWifiEnabled()) {
                    setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");

                } else if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT);
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");

                } else {
                    setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                }
            }
            else { // cellular or wifi


                if( AppUtils.isKitKatOrLater() &&!AppUtils.isDefaultSmsApp2()
                        && (isPullBackEnabled())) {
                    setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT);
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                } else {
                    setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE);
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "wifi is disabled, so setting Registration status as STATUS_NOT_REGISTERED_WIFI_OR_LTE");
                }
            }
        }
        else if (networkType != 1) {
            if (!NetworkUtils.isWifiEnabled()) {
                setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            } else {
                setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
            }
        }
        else if (!(isWifiCallingFeatureEnabled())) {
            setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
        }

        else if (!(FeaturesUtil.getCurrentWifiAPStatus(mContext) )) {
            if(AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2() ) {
                setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            } else {
                setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
            }
        }
        else if (socTimerRunning) {
            setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "socTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED_MSG_PROCESSING");
        }
         else if (!FeatureFlags.registered) {
            setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App deregistered, setting registration status as STATUS_NOT_REGISTERED ");

        } else if(( AppUtils.isKitKatOrLater()) &&!(AppUtils.isDefaultSmsApp2())
                && (isPullBackEnabled()) && isCellularSmsEnabled ) {
               // Reached only when registered. Here not being the default SMS app counts only with
               // pull-back and cellular SMS registration both enabled.
               setCurrentRegStatus(RegStatus.STATUS_APP_NOT_DEFAULT);
               DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT " + isCellularSmsEnabled);
        }


        else if (hysteresisRunning) {
            setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_CONNECTING);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "HystersisTimer  is running, updating the registration status");
        }
        else if (FeatureFlags.forbidden) {
            setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED_FORBIDDEN);
        } else {

            // No rule matched, so the stored status is left as it is.
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Don't know why we are called, but it is not registered. so use the current");
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "if Registered, it is registered on WifiSms");
        }
       // Logs and clears the timing started by the register or deregister request, so each
       // measurement ends at the next status update.
       if(benchmarkStartTime != 0)
       {
           DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "BENCHMARKING: time taken for Registration/Deregistration in milliseconds : " + (System.currentTimeMillis()-benchmarkStartTime));
           benchmarkStartTime = 0;
       }
    }

    // Checks the Wi-Fi calling feature flag; the context lookup precedes the check
    private static boolean isWifiCallingFeatureEnabled() {
        NgnAppInfo.getContext();
        return FeaturesUtil.isWiFiCallingEnabled();
    }

    /**
     * Returns the stored value. When IP calling is enabled this may be a _WIFI_OR_LTE variant, so
     * callers such as onAvgRssiRoveIn test for both forms.
     */
    public static RegStatus getCurrentRegStatus() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getCurrentRegStatus enter");
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Current registration status retured " + regStatus);
        return regStatus;
    }


  /**
   * Fills featCapsSupp in place and returns it; a null argument is returned unchanged. The calling
   * and SMS flags depend on the connection type: 2, 3 and 4 use the cellular-data rules, with
   * roaming variants; 1 uses the Wi-Fi rules; any other type leaves those two flags as passed in.
   * The chat and ElloCalling flags are always overwritten from the feature settings.
   */
  public static RegistrationRulesUtil.FeatureCaps getWifiOrCellularDataCaps(RegistrationRulesUtil.FeatureCaps featCapsSupp) {
      DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getWifiOrCelluarDataCaps");
      if (null == featCapsSupp) {
          DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "null == mfeatCapsSupp. So returning from here");
          return featCapsSupp;
      }
      final Context mContext =  NgnAppInfo.getContext();
      final boolean isCellularSmsEnabled = isCellularSmsEnabled();

      // Both SMS-over-data flags read the same SMS_OVER_CELLULAR_DATA_ENABLED setting. They differ
      // only in which voice-over-data check they combine with: home or roaming.
      Boolean cellularSMSFlagEnabled = true;
      DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "isSMSOverCelluarDataConnectionEnabled");
      Boolean smsOverCellularDataFlag = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SMS_OVER_CELLULAR_DATA_ENABLED, true);
      if( FeaturesUtil.isVoiceOverDataConnectionEnabled() && smsOverCellularDataFlag) {
          cellularSMSFlagEnabled = true;
      } else {
          cellularSMSFlagEnabled = false;
      }

      Boolean celluarSMSFlagEnabledDuringRoaming = true;
      DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "isSMSOverCelluarDataConnectionEnabledWhileRoaming");
      Boolean smsOverCellularDataFlagDuringRoaming = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SMS_OVER_CELLULAR_DATA_ENABLED, true);
      if( FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming() && smsOverCellularDataFlagDuringRoaming) {
          celluarSMSFlagEnabledDuringRoaming = true;
      } else {
          celluarSMSFlagEnabledDuringRoaming = false;
      }

      switch( NetworkService.getNetworkCallType())
      {
          case 2:
          case 3:
          case 4:
          {
                  // Roaming: calling needs voice over data while roaming. Under pull-back on
                  // KitKat or later, it is turned off again when this app is not the default SMS
                  // app and roaming SMS is allowed.
                  if( CellularStateMonitor.getRoamingState() ) // roaming
                  {
                      DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Getting Feature caps supported over Cellular Data in Roaming");
                      DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getFeatureCapsOverCelluarDataRoaming");
                          if (null == featCapsSupp) {
                              DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "null == mfeatCapsSupp. So returning from here");
                              return featCapsSupp;
                          }
                          if(FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming()) {
                              featCapsSupp.isWiFiCallingFeatureEnabled = true;
                              if (isPullBackEnabled() && AppUtils.isKitKatOrLater() && !(AppUtils.isDefaultSmsApp2()) && celluarSMSFlagEnabledDuringRoaming) {
                                  featCapsSupp.isWiFiCallingFeatureEnabled = false;
                              }
                          } else {
                              featCapsSupp.isWiFiCallingFeatureEnabled = false;
                          }

                          // SMS needs the roaming SMS flag and voice over data while roaming. On
                          // KitKat or later the app must also be the default SMS app.
                          if(celluarSMSFlagEnabledDuringRoaming) {
                              featCapsSupp.isWiFiSMSEnabled = true;

                              if( !FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming()) {
                                  featCapsSupp.isWiFiSMSEnabled = false;
                              }

                              else if(AppUtils.isKitKatOrLater()) {
                                  if(!AppUtils.isDefaultSmsApp2()) {
                                      featCapsSupp.isWiFiSMSEnabled = false;
                                  }

                              }
                          } else {
                              featCapsSupp.isWiFiSMSEnabled = false;
                          }
                      } else { // not roaming


                          DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Getting Feature caps supported over Cellular Data");
                          DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getFeatureCapsOverCellularData");
                          if (null == featCapsSupp) {
                              DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "null == mfeatCapsSupp. So returning from here");
                              return featCapsSupp;
                          }
                          // Home network: the same rules as roaming, using the non-roaming
                          // voice-over-data check and cellularSMSFlagEnabled.
                          if (FeaturesUtil.isVoiceOverDataConnectionEnabled()) {
                              featCapsSupp.isWiFiCallingFeatureEnabled = true;

                              if (isPullBackEnabled() && AppUtils.isKitKatOrLater() && !(AppUtils.isDefaultSmsApp2()) && cellularSMSFlagEnabled) {
                                  featCapsSupp.isWiFiCallingFeatureEnabled = false;
                              }
                          } else {
                              featCapsSupp.isWiFiCallingFeatureEnabled = false;
                          }

                          if (cellularSMSFlagEnabled) {
                              featCapsSupp.isWiFiSMSEnabled = true;

                              if (!FeaturesUtil.isVoiceOverDataConnectionEnabled()) {
                                  featCapsSupp.isWiFiSMSEnabled = false;
                              } else if (AppUtils.isKitKatOrLater()) {
                                  if (!AppUtils.isDefaultSmsApp2()) {
                                      featCapsSupp.isWiFiSMSEnabled = false;                          }

                              }
                          } else {
                              featCapsSupp.isWiFiSMSEnabled = false;
                          }

                      }
          }
              break;

          case 1: // Wi-Fi
              // Calling follows the Wi-Fi calling feature setting. Under pull-back, a non-default
              // app on KitKat or later with cellular SMS registration enabled has calling turned
              // off.
              DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Getting Feature caps supported over Wi-Fi");
              if(FeaturesUtil.isWiFiCallingFeatureEnabled(mContext)) {
                  featCapsSupp.isWiFiCallingFeatureEnabled = true;
                  if(isPullBackEnabled() && AppUtils.isKitKatOrLater() && !(AppUtils.isDefaultSmsApp2()) && isCellularSmsEnabled) {
                      featCapsSupp.isWiFiCallingFeatureEnabled = false;

                  }
              } else {
                  featCapsSupp.isWiFiCallingFeatureEnabled = false;
              }


              // Wi-Fi SMS also needs the Wi-Fi calling feature; without it SMS stays off whatever
              // the SMS setting says.
              if (FeaturesUtil.isWiFiSMSEnabled()) {
                  featCapsSupp.isWiFiSMSEnabled = true;

                  if(FeaturesUtil.isWiFiCallingFeatureEnabled(mContext)) {
                      if(AppUtils.isKitKatOrLater()) {
                          // Because A || (!A && B) equals A || B, SMS is dropped when the app is
                          // not the default or SMS_REGISTRATION_ENABLED is false. Example: a
                          // default app with that setting false gets false, and a default app with
                          // it true keeps SMS.
                          if(!AppUtils.isDefaultSmsApp2() ||( AppUtils.isDefaultSmsApp2() && !isCellularSmsEnabled)) {
                              featCapsSupp.isWiFiSMSEnabled = false;
                          }
                      }
                  } else {
                      featCapsSupp.isWiFiSMSEnabled = false;
                  }
              } else {
                  featCapsSupp.isWiFiSMSEnabled = false;
              }

              break;
      }
      // These two flags are set for every connection type, so a caps object can carry chat or
      // ElloCalling while calling and SMS are off.
      if(FeaturesUtil.isElloCallingFeatureEnabled(mContext)) {
          featCapsSupp.isElloCallingFeatureEnabled = true;
      } else {
          featCapsSupp.isElloCallingFeatureEnabled = false;
      }


      if(FeaturesUtil.isChatFeatureEnabled()) {
          featCapsSupp.isChatFeatureEnabled = true;
      } else {
          featCapsSupp.isChatFeatureEnabled = false;
      }

      return featCapsSupp;
    }




    public static IntfType getIntfType() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getIntfType = " + intfType);
        return intfType;
    }

   /**
    * Encodes a double as an unsigned binary string: the integer part as at least 9 binary digits,
    * then the fraction times 2^25 in binary without leading zeros. The sign of both parts is
    * dropped. Example 5.5: the integer 5 gives "000000101", and 0.5 × 2^25 = 2^24 gives "1"
    * followed by 24 zeros. For 5.0 the fraction part is "0".
    */
   public static String doubleToBinaryString(double numberInDouble) {
        long iNum = (long) numberInDouble;
        double fNum = numberInDouble - iNum;

        iNum = Math.abs(iNum);
        long iSum = 0;
        long iQuotent = iNum;
        long iPow = 1 ;

        // Builds the binary digits as a decimal number (5 becomes 101) by adding each bit times a
        // power of ten. A long holds 19 such digits, so integer parts of 2^19 or more overflow.
        while(iQuotent > 0){
            iSum = iSum + iPow * (iQuotent % 2);
            iQuotent = iQuotent / 2;
            iPow = iPow * 10;
        }
        // The inner format builds "%09d", so the integer part is left-padded with zeros to nine
        // digits; longer values are not cut.
        String strINum = String.format(String.format("%%0%dd", 9), iSum);

        fNum = Math.abs(fNum);
        // BigDecimal keeps the exact fraction while scaling by 2^25, and toBigInteger truncates,
        // so a fraction smaller than 2^-25 becomes "0".
        BigInteger bigFNum = new BigDecimal(fNum).multiply(new BigDecimal(2).pow(25)).toBigInteger();

        StringBuilder sb = new StringBuilder(bigFNum.toString(2));
        String strFNum = sb.toString();

        String binaryString = strINum + strFNum;

        return binaryString;
    }
    /**
     * Pads by formatting the number 0 at the width of the shortfall: "101" with length 5 uses
     * "%02d%s" and gives "00101". Strings already at or over the length are returned as they are.
     */
    public static  String padLeftWithZeros(String inputString, int length) {
        String result;
        if (inputString.length() < length) {
            result = String.format("%0" + (length-inputString.length()) + "d%s", 0, inputString);
        } else {
            result = inputString;
        }
        return result;
    }

    /**
     * Hands the interval, in the same unit as rssiPollInterval, straight to the timer handler.
     */
    public static void updateRssiPollInterval(int val) {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter updateRSSIPollInterval");
        IxvoliaTimerHandler.getInstance().updatePollInterval(val);
    }


    /**
     * Only at verbose log level. Posts a RegistrationToastRunnable to the main Looper, so callers
     * on background threads can use it.
     */
    public static void showToastForRegFeat(int regFeat, Context context){
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "showToastForRegFeat regFeat Enter");
        if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel ) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new RegistrationToastRunnable(regFeat, context));
        }
    }


    /**
     * Only the first notification after wifiEstablished was cleared leads to a registration
     * reattempt. The flag is set afterwards, so later notifications are ignored until onWifiLost,
     * startCellularData or resetWifiEstablished clears it.
     */
    public static void onWifiEstablished(Context context) {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onWiFiEstablish");

        if(!wifiEstablished) {
            if((DebugLog.getCurrentLevel() == DebugLog.verboseLevel) && !(FeatureFlags.registrationInProgress) && !(FeatureFlags.deregistrationInProgress) ){
                RegistrationRulesUtil.showToastForRegFeat(112, context);
            }
            reattemptRegistration2();
        }
        else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Ignore, already received a WiFiEstablished notification");

        }
        wifiEstablished = true;

    }


    /**
     * Stores a new status and refreshes the notification. A status equal to the stored one is
     * skipped. While a call is active or a PS handover runs, the change is not stored at all, so a
     * later call must set it again. With IP calling enabled five values are mapped: for example,
     * STATUS_DEREGISTERED_WIFI_NOT_CONNECTED becomes STATUS_NOT_REGISTERED_WIFI_OR_LTE.
     */
    public static void setCurrentRegStatus(RegStatus regStatus1) {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "setCurrentRegStatus enter: " + regStatus1);
        // The comparison uses the value before mapping. With IP calling on, a repeated
        // STATUS_REGISTERED does not match the stored STATUS_REGISTERED_WIFI_OR_LTE, so the
        // notification is refreshed again.
        if(RegistrationRulesUtil.regStatus == regStatus1) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "current and previous RegStatus are same , so no need to set currentRegistrationStatus again");
        }
        else {

            //If Call is active do not change the status
            if ((AvCallManager.isActiveSession2()) || (NgnShimLayerService.isPsHandoverOngoing())) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Don't change the status as call is active will take care on wifi call end.");
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "IP Calling Status " + FeaturesUtil.isIPCallingEnabled());
                if (FeaturesUtil.isIPCallingEnabled()) {
                    switch (regStatus1) {
                        case STATUS_CONNECTING:
                            RegistrationRulesUtil.regStatus = RegStatus.STATUS_CONNECTING_WIFI_OR_LTE;
                            break;
                        case STATUS_REGISTERED:
                            RegistrationRulesUtil.regStatus = RegStatus.STATUS_REGISTERED_WIFI_OR_LTE;
                            break;
                        case STATUS_NOT_REGISTERED_FORBIDDEN:
                            RegistrationRulesUtil.regStatus = RegStatus.STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE;
                            break;
                        case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                            RegistrationRulesUtil.regStatus = RegStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE;
                            break;
                        case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                            RegistrationRulesUtil.regStatus = RegStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE;
                            break;
                        default:
                            RegistrationRulesUtil.regStatus = regStatus1;
                            break;
                    }
                } else {
                    RegistrationRulesUtil.regStatus = regStatus1;
                }
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Set registration status " + RegistrationRulesUtil.regStatus);
                if (AppLibRegistry.appLib != null) {

                    // With voLteCoexistence the notification is removed and refreshed and a
                    // registration-state-changed broadcast is sent. Otherwise the app's
                    // notification is just updated.
                    if (voLteCoexistence) {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Clearing the notification as volte registration is detected ");
                        AppLibRegistry.appLib.removeNotification(NgnAppInfo.getContext());
                        AppLibRegistry.appLib.refreshNotification();
                        Intent intent = new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
                        NgnAppInfo.getContext().sendBroadcast(intent);
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "INTENT_REGISTRATION_STATE_CHANGED sent");
                    } else {

                        AppLibRegistry.appLib.updateNotification();

                    }
                }
            }
        }
    }


    public static void setIntfType(IntfType type) {
        intfType = type;
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "setIntfType as " + intfType);

    }

    /**
     * Clears NetworkService.started. If the phone state is idle and a handover was triggered, it
     * clears the trigger in memory and in HANDOUT_TRIGGER, calls isRegistered() on the
     * registration service and starts the hysteresis timer. Any other state, including null, goes
     * straight to the rove-in check.
     */
    public static void onCellularCallEnd(String state) {
         DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate = " + state);

        NetworkService.started = false;
        if (state != null &&
                TelephonyManager.EXTRA_STATE_IDLE.equals(state) && HandoverUtil.isHOTriggered()) {

                HandoverUtil.setTriggerHo(false);
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd: set handout trigger to false");
                Engine.initMediaStack().getSettings().putString(ConfigKeys.HANDOUT_TRIGGER, null);
                Engine.initMediaStack().getSettings().reset();

                Engine.initMediaStack().getRegistrationService().isRegistered();

                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onCellularCallEnd: Starting the hysteresis timer");
                hysteresisRunning = IxvoliaTimerHandler.getInstance().manageHystersisTimer(true);
        } else {
            startRoveIn2();
        }
    }

    /**
     * Records the MMI number and processing flag. Under pull-back it starts the MMI rove-out timer
     * (default 60 s, that is 60000 ms); it then takes the mmtel deregistration path.
     */
    public static void onMMICommandStarted(String mNumber, boolean mmiCmdProcessing) {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onMMICommandProcessingStarted mNumber: " + mNumber);
        RegistrationRulesUtil.mmiNumber = mNumber;
        RegistrationRulesUtil.mmiProcessing = mmiCmdProcessing;

        if(isPullBackEnabled()) {
            int mmiTimerSeconds = Engine.initMediaStack().getSettings().getInt(ConfigKeys.MMI_TIMEOUT_SECONDS, 60);
            final long mmiRoveoutTimerMillis = mmiTimerSeconds * 1000;
            IxvoliaTimerHandler.getInstance().manageMmiRoveoutTimer(mmiRoveoutTimerMillis);
        }

        deregisterMmtell();
    }

    /**
     * Roves in when the rules allow it; otherwise shows the blocking status and starts nothing.
     */
    public static void retryRegistrationIfReady() {
        final RegistrationRulesUtil.RegStatus regStatus = applyRegistrationRules();
        if (regStatus == RegistrationRulesUtil.RegStatus.STATUS_READY_TO_REGISTER) {
            RegistrationRulesUtil.startRoveIn2();
        } else {
            setCurrentRegStatus(regStatus);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + regStatus);
        }
    }

    /**
     * Starts the IPsec DPD timer whatever the rules say, then registers only when ready and a
     * feature set exists. A refused register starts the SOC timer as a retry delay. An accepted
     * one shows connecting unless the response has already marked the client registered.
     */
    public static void onIpSecTunnelEstablished() {
        final RegistrationRulesUtil.RegStatus regStatus = applyRegistrationRules();
        final FeatureCaps featureCaps = getFeatureCaps();
        // REG_RETRY_SECONDS is in seconds: a value of 30 gives a 30000 ms DPD timer.
        final int registerRetrySeconds =  Engine.initMediaStack().getSettings().getInt(ConfigKeys.REG_RETRY_SECONDS, ConfigKeys.DEFAULT_REG_RETRY_SECONDS);
        IxvoliaTimerHandler.getInstance().manageIpsecDPDTimer(true,  registerRetrySeconds* 1000);
        if (regStatus == RegStatus.STATUS_READY_TO_REGISTER && featureCaps != null) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "reg_status: " + regStatus);
            final boolean register = Engine.initMediaStack().getRegistrationService().register2(false, NgnAppInfo.getContext(), featureCaps);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "register: " + register);
            if (!register) {
                socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, getSocTimerMillis());
            }
            // A 200 OK that came before register2 returned has already set the registered status.
            if (register && !FeatureFlags.registered) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "register so update the status in RegistrationRulesUtil");
                RegistrationRulesUtil.setCurrentRegStatus(RegStatus.STATUS_CONNECTING);
            }
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onIPSecTunnelEstablished Leave");
        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + regStatus);
        }

    }

    /**
     * Same registration attempt as onIpSecTunnelEstablished, without the DPD timer.
     */
    public static void onSipStackStarted() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onSipStackStarted Enter");
        final RegistrationRulesUtil.RegStatus regStatus = applyRegistrationRules();
        final FeatureCaps featureCaps = getFeatureCaps();
        if (regStatus == RegistrationRulesUtil.RegStatus.STATUS_READY_TO_REGISTER  && featureCaps != null) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "reg_status: " + regStatus);
            boolean register = Engine.initMediaStack().getRegistrationService().register2(false, NgnAppInfo.getContext(), featureCaps);
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "register: " + register);
            // A register refused because another one is under way or done is no failure.
            if (!register && !FeatureFlags.registrationInProgress && !FeatureFlags.registered) {
                socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, getSocTimerMillis());
            }
            if (register && !FeatureFlags.registered) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "register so update the status in RegistrationRulesUtil");
                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_CONNECTING);
            }
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onSipStackStarted Leave");
        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + regStatus);
        }
    }

	public static boolean isSocTimerRunning() {

        return socTimerRunning;
    }

    // SOC_TIMER_SECONDS in milliseconds, as the other SOC timer starts in this class use it.
    private static int getSocTimerMillis() {
        return Engine.initMediaStack().getSettings().getInt(ConfigKeys.SOC_TIMER_SECONDS, 100) * 1000;
    }

    /**
     * Uses mmiNumber once. On dual-SIM devices the number goes to setDefaultSmsSubscription with
     * 0, an alarm is scheduled and the pending value is set to 0. Otherwise the app routes the
     * call. With no number it only logs.
     */
    public static void routeCallOverCellular() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter routeCallOverCellular");
        if (mmiNumber != null) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "routeCallOverCellular call AppLibIntf.mAppInstance.routeCallOverCellular mmiNumber :" + mmiNumber);
            if (AppUtils.hasDualSim()) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "routeCallOverCellular is called for dual SIM");
                final DeviceManager deviceManager = DeviceManager.getInstance(NgnAppInfo.getContext());
                deviceManager.setDefaultSmsSubscription(NgnAppInfo.getContext(), mmiNumber, 0);
                AppUtils.scheduleAlarm(NgnAppInfo.getContext());
                AppUtils.setPendingValue(0);
            } else {
                AppLibRegistry.appLib.routeCallOverCellular(mmiNumber);
            }

            mmiNumber = null;
        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not able to route the call over cellular because mmiNumber is " +  mmiNumber);

        }
    }


    /**
     * Roves out only when TOKEN_VALIDITY_EXPIRED is stored as true. roveOut then returns right
     * after a successful deregistration because of the same flag.
     */
    public static void deregisterOnTokenExpiry() {

        if( settings.getBoolean(ConfigKeys.TOKEN_VALIDITY_EXPIRED, false)) {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter deregisterAppOnTokenExpiry. App will dereg");
            roveOut();
        }
    }

    /**
     * Lets the next onWifiEstablished trigger a reattempt again.
     */
    public static void resetWifiEstablished() {
        wifiEstablished = false;
    }


    /**
     * Switches to the mobile interface and checks for a serving cell by phone type. A CDMA or GSM
     * cell location counts as cellular present and cancels the registration timer. Any other phone
     * type, or a null location, starts the SOC timer so that onSocTimerExpiry tries again later.
     */
    private static void startCellularData() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "startCellularData");

        Boolean cellularPresent = false;
        setIntfType(IntfType.TYPE_MOBILE);
        wifiEstablished = false;
        // Clearing wifiEstablished here means the next Wi-Fi-established notification is handled,
        // not ignored.
        NetworkService.clearConnectedNetworks();

        NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());

        int phoneType = telephonyInfo.getPhoneType();
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "phonetype : " + phoneType);
        // Only CDMA and GSM phone types are checked; every other type counts as no cellular.
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            // CDMA
            CdmaCellLocation cellLocation = (CdmaCellLocation) telephonyInfo.getCellLocation();
            if (null != cellLocation) {
                cellularPresent = true;
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "CDMA Regsitered");
            }
        } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            // GSM
            GsmCellLocation cellLocation = (GsmCellLocation) telephonyInfo.getCellLocation();
            if (null != cellLocation) {
                cellularPresent = true;
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "GSM Regsitered");
            }
        } else {
            // Network Not Available or Unknown
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Network Not Available or Unknown");
        }
        if(cellularPresent) {
            // With a serving cell present, only the registration timer is cancelled here; no
            // register request is sent.
            FeatureFlags.cancelRegistrationTimer();
        }
        else {
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "Failed to get Cell Info, Retry after next retry timer expiry");
            socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, getSocTimerMillis());

        }
    }

    /**
     * Turns IPC polling on in the timer handler; stopRssiPolling turns it off again.
     */
    private static void runRssiTimer() {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter runRSSITimer");
        IxvoliaTimerHandler.getInstance().manageIPCPolling(true);
    }

    /**
     * Stops RSSI polling, the hysteresis timer and the registration retry timer. The SOC timer
     * keeps running, which is why restartRegistration2 checks it afterwards.
     */
    private static void stopAllTimers2() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter stopAllTimers()");
        stopRssiPolling();
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter stopAlarmForHysteresisTimer");
        hysteresisRunning = IxvoliaTimerHandler.getInstance().manageHystersisTimer(false);
        FeatureFlags.AlarmHandler.stopRegRetryTimer();
    }


    /**
     * Always returns 0 after looking up the app host. Callers run it just before sending a
     * register request.
     */
    private static int onPreRegistrationOk() {
        AppLibRegistry.getAppHost();
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Yippppeeee! onPreRegistration returned OK_TO_REGISTER");
        return 0;
    }

    /**
     * Main Wi-Fi rove-in decision. A SIM check result of 0 roves out a registered client and
     * stores not-registered. A result of -1, or a Marshmallow target outside the battery
     * whitelist, terminates the app. Otherwise, with no SOC timer, no config pull, a registration
     * service and no registration or deregistration in progress, it compares the registered tags
     * with the current feature set and registers, re-registers or roves out.
     */
    private static void onAvgRssiRoveIn() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onAvgRSSIRoveIn");
        final Context mContext = NgnAppInfo.getContext();

        final int simCheckResult = AppUtils.performSimCheck(AppUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);
        if (simCheckResult == 0) {
            final RegStatus regStatus = getCurrentRegStatus();
            // Both the plain and the _WIFI_OR_LTE registered statuses count, since
            // setCurrentRegStatus may have stored either form.
            if (regStatus == RegStatus.STATUS_REGISTERED || regStatus == RegStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onSIMRemoved");
                roveOut();
                if (AppLibRegistry.appLib != null) {
                    final Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new HandoverEventRunnable() );
                } else {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "AppLibIntf.mAppInstance == null, cannot display toast");
                }
            }
            // Stored whether or not a rove-out happened, so a SIM check result of 0 leaves
            // not-registered unless a call blocks the change.
            setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED);
        } else if (simCheckResult == -1) {
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "Terminating app as it is an unknown SIM. This is a bad user experience.");
            AppLibRegistry.appLib.terminateApp(mContext, false);
        } else if ((AppUtils.targetsMarshmallowOrLater()) && !(AppUtils.isAppInBatteryWhitelist())) {
            // App not in whitelist. App should not register
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "App is not in whitelist.");
            AppLibRegistry.appLib.terminateApp(NgnAppInfo.getContext(), false);
        } else {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "SIM Check is OK. Contnuing with registration...");

            if (socTimerRunning) {

                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Skipping registration becasue SOC timer is running.");
                RegistrationRulesUtil.showToastForRegFeat(114, mContext);
                RegistrationRulesUtil.setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            } else {
                final NgnRegistrationControl regSession = Engine.initMediaStack().getRegistrationService();
                if (!(configPullRunning)) {

                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Attempt as ConfigPull Not Running.");
                    if (regSession != null) {
                        // The caps are read once before the gate checks, so every comparison below
                        // uses the same set. Null means no feature is currently allowed.
                        final FeatureCaps featCapsSupp = getFeatureCaps();
                       if ((!(FeatureFlags.registrationInProgress)) && (!(FeatureFlags.deregistrationInProgress)) && !(socTimerRunning)) {
                            showToastForRegFeat(101, mContext);
                        }
                       if((!FeatureFlags.registrationInProgress) && (!FeatureFlags.deregistrationInProgress) && (!socTimerRunning)) {


                           // A registered client roves out first; the checks below then use
                           // RegFeatureTags as roveOut left them.
                           if (FeatureFlags.registered) {
                               roveOut();
                           } else if ((RegFeatureTags.mmtel || RegFeatureTags.wifiSms) != FeatureFlags.registered) {
                               DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "This should not happen, need to see");
                               if (RegFeatureTags.mmtel != FeatureFlags.registered) {
                                   RegFeatureTags.mmtel = false;
                               }
                               if (RegFeatureTags.wifiSms != FeatureFlags.registered) {
                                   RegFeatureTags.wifiSms = false;
                               }
                           }

                           // Under pull-back only Wi-Fi SMS registration is attempted here, and
                           // only when mmtel is not registered and the caps allow SMS.
                           if (!(RegFeatureTags.mmtel) && isPullBackEnabled()) {
                               if (featCapsSupp != null) {

                                   onPreRegistrationOk();
                                   if(benchmarkStartTime == 0)
                                   {
                                       benchmarkStartTime = System.currentTimeMillis();
                                   }

                                   // register2 receives the current registered flag as its first
                                   // argument.
                                   if (featCapsSupp.isWiFiSMSEnabled) {
                                       regSession.register2(FeatureFlags.registered, mContext, featCapsSupp);
                                   }
                               }
                           } else if (!(isPullBackEnabled()) && (RegFeatureTags.mmtel != (  (featCapsSupp != null) && featCapsSupp.isWiFiCallingFeatureEnabled) ||
                                   RegFeatureTags.wifiSms != ((featCapsSupp != null) && featCapsSupp.isWiFiSMSEnabled))) {
                               // Because && binds tighter than ||, this branch is entered when
                               // pull-back is off and mmtel differs from the allowed calling flag,
                               // or whenever wifiSms differs from the allowed SMS flag. With caps
                               // present it registers, roving out first if registered; with no
                               // caps it roves out a registered client.
                               if (featCapsSupp != null) {

                                   onPreRegistrationOk();
                                   DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn registering with either wificalling or wifisms or both");

                                   if(benchmarkStartTime == 0)
                                   {
                                       benchmarkStartTime = System.currentTimeMillis();
                                   }
                                   if (FeatureFlags.registered) {
                                       roveOut();
                                   } else {
                                       regSession.register2(FeatureFlags.registered, mContext, featCapsSupp);
                                   }
                               } else {
                                   if (FeatureFlags.registered) {
                                       DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App is registered, and all feature tags are disabled so roving out");
                                       roveOut();
                                   }
                               }
                           }
                       } else {
                           DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "In the process of RI/RO or RegRretry Alarm runnning so skipping new RI attempt");
                        }

                    } else {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Skipping registration becasue there is no SipService.");

                        RegistrationRulesUtil.showToastForRegFeat(114, mContext);
                        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    }
                } else {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Skipping registration becasue configPull is On");
                }
            }
        }
    }

    /**
     * During a Wi-Fi call nothing is done. Under pull-back it starts the CS procedure, deregisters
     * unless already deregistered, and stops RSSI polling, the hysteresis timer and the retry
     * timer. Without pull-back, the call is routed over cellular only while an MMI is processing.
     */
    private static void deregisterMmtell() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter deregisterMmtell");
        final Context mContext = NgnAppInfo.getContext();
        if( AvCallManager.isActiveSession2()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "wificall is active so deregisterMmtell on call end");
        } else if (isPullBackEnabled()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "deregisterMmtell Pull Back Service enabled. Trigger for CS Procedure and Send deregister");
            startCsProcedure();
            if (!FeatureFlags.deregistered) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App is not De-Registered, trigger for De-Registration");
                if(benchmarkStartTime == 0)
                {
                    benchmarkStartTime = System.currentTimeMillis();
                }
                Engine.initMediaStack().getRegistrationService().isStarted();
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App is already De-Registered");
            }

            stopAllTimers2();
        } else if (mmiProcessing ) {
            routeCallOverCellular();
        }
    }




    /**
     * Cellular-first applies only when not roaming and when the cellular RSSI is at least
     * CELLULAR_RSSI_THRESHOLD (default 0). Example: with a threshold of -100, an RSSI of -90 gives
     * true and -105 gives false.
     */
    private static boolean isCellularFirstNeeded() {

        boolean celluarFirstNeeded = false;
        int currentCellularRssi = 0;
        int rssiThreshold = 0;
        if( CellularStateMonitor.getRoamingState()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "isCellularFirstNeeded: Advising not to go on cellular because phone is roaming");
        }
        else {
            currentCellularRssi = CellularStateMonitor.getCellularRssi();
            rssiThreshold = Engine.initMediaStack().getSettings().getInt(ConfigKeys.CELLULAR_RSSI_THRESHOLD, 0);
            if(currentCellularRssi >= rssiThreshold) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Advising to go cellular first because"
                        + " current Cellular RSSI = " + currentCellularRssi + " threshhold is = " + rssiThreshold);
                celluarFirstNeeded = true;


            }
        }

        return celluarFirstNeeded;
    }


    /**
     * Records the app as the default SMS app. If registered without Wi-Fi SMS it runs the RSSI
     * rove-in decision; otherwise it runs the full rove-in check. Afterwards, when messaging is
     * not active, it decides whether to show the unread-message notification.
     */
    private static  void onDefaultMessagingEnabled() {

        final Context mContext = NgnAppInfo.getContext();
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onDefaultMessagingEnabled smsREs: " + RegFeatureTags.wifiSms);

        AppUtils.lastDefaultSmsState = true;
        if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
            RegistrationRulesUtil.showToastForRegFeat(107, mContext);
        }
        if (terminateAfterRoveOut)
            terminateAfterRoveOut = false;
        if(FeatureFlags.registered && !RegFeatureTags.wifiSms) {

            onAvgRssiRoveIn();
       }
        else {
            startRoveIn2();
        }

            boolean isNotificationReqd = false;
            if (!AppLibRegistry.appLib.isMessagingActive()) { // Get unread messages information

                AppLibRegistry.getAppHost();
                // Unread messages are fetched only when the app's messaging is not active. A null
                // list means no notification.
                final ArrayList<UnreadMessageInfo> unreadInfo = Engine.initMediaStack().getMessagingService().getUnreadMessages();
                if (unreadInfo != null) {
                    DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "onDefaultMessagingEnabled unreadInfo.size(): " + unreadInfo.size());
                    // More than one unread message always notifies. Exactly one notifies only if
                    // its conversation is not visible. None does not notify.
                    if (unreadInfo.size() > 1) {
                        // There are more than one SMS messages unread.
                        isNotificationReqd = true;
                    } else if (unreadInfo.size() == 1) {
                        boolean isNumberFromActiveCdv_Gcdv = false;
                        // There is only one SMS message unread.
                        UnreadMessageInfo unreadMsg = unreadInfo.get(0);
                        if (unreadMsg != null) {
                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "group Id : " + unreadMsg.groupId + " threadId : " + unreadMsg.threadId
                                    + " contactId: " + unreadMsg.contactId + " number: " + unreadMsg.number + " snippet: " + unreadMsg.snippet + " isGroupMessage: " + unreadMsg.isGroupMessage);

                            // Group messages are checked by thread id. A message with no number
                            // but a known contact id counts as not visible, so it notifies. Other
                            // messages are checked by number.
                            if (unreadMsg.groupId > 0 || unreadMsg.isGroupMessage == 1) {
                                isNumberFromActiveCdv_Gcdv = AppUtils.isVisibleGroupThread(unreadMsg.threadId);
                            } else if ((unreadMsg.number == null) && (unreadMsg.contactId != -1)) {
                                isNumberFromActiveCdv_Gcdv = false;
                            } else {
                                isNumberFromActiveCdv_Gcdv = AppUtils.isNumberFromVisibleCdv(unreadMsg.number);
                            }
                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "isNumberFromActiveCdv_Gcdv : " + isNumberFromActiveCdv_Gcdv);


                            if (!(isNumberFromActiveCdv_Gcdv)) {
                                isNotificationReqd = true;
                            }
                        }
                    }
                } else {
                    isNotificationReqd = false;
                }
            }
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "isNotificationReqd : " + isNotificationReqd);
            if (isNotificationReqd) {
                AppLibRegistry.appLib.showNotification(NgnAppInfo.getContext(), false, false);
            }
    }

    /**
     * Returns the reason registration may not proceed, or STATUS_READY_TO_REGISTER. Checks run in
     * order: permissions, battery whitelist, phase 2, SIM change, voLteCoexistence, carrier rules,
     * IMSI, SIM validity, activation, then network rules. The first failing check decides, and
     * this method stores nothing itself.
     */
    private static RegStatus applyRegistrationRules() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter applyRegistrationRules");
        // This starting value is also the result when phase 2 has not run or the SIM changed.
        RegStatus currStatus = RegStatus.STATUS_NOT_ACTIVATED;

        if( !AppUtils.areAllPermissionsGranted()) {
              currStatus = RegStatus.STATUS_APP_PERMISSIONS_DENIED;
        }
        else if(!(AppUtils.isAppInBatteryWhitelist())) {
            currStatus = RegStatus.STATUS_APP_NOT_IN_WHITELIST;
        }
        else if(!Engine.initMediaStack().isPhase2Started()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Phase2 not done");
            currStatus = RegStatus.STATUS_NOT_ACTIVATED;
        }
        else if( !ServiceActivationUtil.isSimNotChanged(NgnAppInfo.getContext()) ){
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "SIM is changed do not trigger registration");
            currStatus = RegStatus.STATUS_NOT_ACTIVATED;
        }

        else if(voLteCoexistence) {
            currStatus = RegStatus.STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT;
        }
        else {
            final Context mContext = NgnAppInfo.getContext();

            final CarrierRules appHost = AppLibRegistry.getAppHost();
            // A missing app host counts as 0, which lets registration continue. Other non-zero
            // values stop it: -1 maps to Wi-Fi not enabled, and any other non-zero value, positive
            // or negative, maps to not registered.
            int carrierRulesReturn = 0;
            if (appHost != null) {
                carrierRulesReturn = appHost.getState();
            }
            if (carrierRulesReturn < 0) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "applyCarrierRules Skipping registration because Carrier rules returned " + carrierRulesReturn);
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Yippppeeee! applyCarrierRegistrationRules returned OK_TO_REGISTER");
            }
            if (carrierRulesReturn == 0) {

                final String imsi;

                // Same IMSI lookup as in updateRegistrationStatus2. Here a null IMSI or an invalid
                // SIM ends with STATUS_NOT_REGISTERED.
                if ( AppLibRegistry.appLib.useConfiguredImsi() ) {
                    final String imsIdentity = Engine.initMediaStack().getSettings().getString(ConfigKeys.IMS_IDENTITY_OVERRIDE, "+12345@ims.example");
                    imsi = AppUtils.getImsiFromImpi(imsIdentity);
                } else {
                    imsi = TelephonyInfo.getInstance(mContext).getSubscriberId(0);
                }
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + imsi);
                if (imsi == null) {
                    currStatus = RegStatus.STATUS_NOT_REGISTERED;
                } else if (!AppLibRegistry.appLib.isSimValid()) {

                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Invalid SIM");
                    currStatus = RegStatus.STATUS_NOT_REGISTERED;
                } else {

                    final int networkType = NetworkService.getNetworkCallType();
                    // Activation must be complete. Otherwise the result is not activated, which
                    // startRoveIn2 and onDefaultAppChanged answer with a SIM check and a SOC timer
                    // retry.
                    if (!ServiceActivationUtil.isServiceActivationComplete()) {
                        currStatus = RegStatus.STATUS_NOT_ACTIVATED;
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " App not activated, setting registration status as STATUS_NOT_ACTIVATED");
                    } else {

                        // With calling over cellular enabled, none of the network checks below
                        // run. The result is therefore STATUS_READY_TO_REGISTER even while a SOC
                        // or hysteresis timer runs or the token has expired.
                        if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "isWiFiCallingEnabledOverCellular ret true");

                        } else if (FeaturesUtil.isIPCallingEnabled()) {


                            // The IP-calling branch always returns. Type 0 gives not connected;
                            // type 1 depends on the AP status and Wi-Fi state; any other type
                            // gives Wi-Fi not enabled.
                            if( networkType == 0 ) {
                                currStatus =RegStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " WiFi or LTE not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                                return currStatus ;
                            }

                            if (networkType == 1) {
                                if (!FeaturesUtil.getCurrentWifiAPStatus(mContext)) {
                                    if (!NetworkUtils.isWifiEnabled()) {
                                        currStatus = RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                                        return currStatus;
                                    }
                                    if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                                        currStatus = RegStatus.STATUS_APP_NOT_DEFAULT;
                                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                                        return currStatus;
                                    } else {
                                        currStatus = RegStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
                                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                                        return currStatus;
                                    }
                                } else {
                                    currStatus = RegStatus.STATUS_READY_TO_REGISTER;
                                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " WiFi is enabled, setting registration status as STATUS_READY_TO_REGISTER");

                                    return currStatus;
                                }
                            }
                            else {

                                currStatus = RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " WiFi not connected, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                                return currStatus;
                            }
                        }
                        else if (!NetworkUtils.isWifiEnabled() && (networkType != 5)) {

                            // Connection type 5 skips the Wi-Fi enabled, connected and AP checks,
                            // as it does in getFeatureCaps.
                            currStatus = RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                            return currStatus;
                        } else if (!NetworkUtils.isWifiConnected() && (networkType != 5)) {

                            currStatus = RegStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED;
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
                            return currStatus;

                        } else if (settings.getBoolean(ConfigKeys.TOKEN_VALIDITY_EXPIRED, false)) {
                            // An expired token blocks rove-in before the Wi-Fi calling,
                            // cellular-first and timer checks.
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Will not rove-in because token validity timer expired (applyRegRules).");

                            return RegStatus.STATUS_NOT_REGISTERED;
                        } else if (!FeaturesUtil.isWiFiCallingEnabled()) {
                            currStatus = RegStatus.STATUS_WIFI_CALLING_NOT_ENABLED;
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
                            return currStatus;
                        } else if (!(FeaturesUtil.getCurrentWifiAPStatus(mContext)) && (networkType != 5)) {
                            // With the AP status off, the result is not-default on KitKat or later
                            // when the app is not the default SMS app, and AP not enabled
                            // otherwise.
                            if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                                currStatus = RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                                return currStatus;
                            } else {
                                currStatus = RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                                return currStatus;
                            }
                        } else if (isCellularFirstNeeded()) {
                            currStatus = RegStatus.STATUS_CELLULAR_FIRST_NEEDED;
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Cellular first rule applied, setting registration status as STATUS_CELLULAR_FIRST_NEEDED ");
                            return currStatus;

                        } else if (NetworkService.isCellularCallExists(NgnAppInfo.getContext()) && isPullBackEnabled()) {
                            currStatus = RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE;
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
                            return currStatus;
                        }
                        else if (socTimerRunning) {
                            // A running SOC or MMS download timer blocks with the
                            // message-processing status.
                            currStatus = RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING;
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "MessageTimer/MmsDownlaodingTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED");
                            return currStatus;
                        } else if (hysteresisRunning && !(FeatureFlags.registered)) {
                            // Hysteresis blocks only while not registered. A registered client
                            // with the timer running falls through to ready.
                            if (AppUtils.isKitKatOrLater() && (!AppUtils.isDefaultSmsApp2()) && (isPullBackEnabled())) {
                                currStatus = RegStatus.STATUS_APP_NOT_DEFAULT;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                                return currStatus;
                            } else {
                                currStatus = RegistrationRulesUtil.RegStatus.STATUS_CONNECTING;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "HystersisTimer  is running, setting registration status as STATUS_CONNECTING");
                                return currStatus;
                            }

                        }
                        // Every check passed.
                        currStatus = RegStatus.STATUS_READY_TO_REGISTER;
                    }
                }
            } else {
                if (carrierRulesReturn == -1) {
                    currStatus = RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                } else {
                    currStatus = RegStatus.STATUS_NOT_REGISTERED;
                }
            }


        }
        return currStatus ;

    }


    /**
     * Synchronized so that two events cannot run the rove-in check at the same time. It works out
     * canProceedForRegistration through the activation, version, default-app, token and Wi-Fi
     * calling checks, storing a reason when it stops. When it may proceed on Wi-Fi it starts RSSI
     * polling. On other networks it goes on only when calling over cellular is enabled.
     */
    private static synchronized void startRoveIn2() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter startRoveIn");
        boolean canProceedForRegistration = false;

        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "in areAllRoveInPreconditionsMet()");

        // If this is a marshmallow or above device, and App is not in whitelist, then don't proceed. Terminate the app.
        if ( (AppUtils.targetsMarshmallowOrLater()) && ! (AppUtils.isAppInBatteryWhitelist())) {
            // A Marshmallow-or-later target outside the battery whitelist terminates the app
            // instead of registering.
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil","areAllRoveInPreconditionsMet(): App is not in whitelist.");
            canProceedForRegistration = false;
            AppLibRegistry.appLib.terminateApp(NgnAppInfo.getContext(), false);
        } else {
            final Context mContext = NgnAppInfo.getContext();



            if (appDeactivated) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  app is deactivated, not registering");
                canProceedForRegistration = false;
            } else {
                final RegStatus regStatus = applyRegistrationRules();
                if (regStatus == RegStatus.STATUS_NOT_ACTIVATED) {
                    // Not activated: an unknown SIM (-1) terminates the app. Otherwise the SOC
                    // timer starts, and onSocTimerExpiry runs this method again.
                    final int simCheckResult = AppUtils.performSimCheck(AppUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);
                    if (simCheckResult == -1) {
                        DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Terminating app as it is an unknown SIM. This is a bad user experience.");
                        canProceedForRegistration = false;
                        AppLibRegistry.appLib.terminateApp(mContext, false);
                    } else {
                        canProceedForRegistration = false;
                        socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, getSocTimerMillis());
                    }
                } else {
                    boolean clientVersionExpired = false;
                    // A pending version check is started and rove-in continues. An expired client
                    // version stops rove-in with its own status. Otherwise the check is marked
                    // complete.
                    if (AppLibRegistry.appLib.isVersionCheckPending()) {
                        AppLibRegistry.appLib.startVersionCheck();
                    } else if (AppLibRegistry.appLib.isClientVersionExpired()) {
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Client version expired. Not roving-in");
                            AppLibRegistry.appLib.handleVersionExpired();
                            RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED);
                            clientVersionExpired = true;
                    } else {
                            AppLibRegistry.appLib.completeVersionCheck();
                    }

                    if (clientVersionExpired) {
                        canProceedForRegistration = false;
                    } else if (!(AppUtils.isDefaultSmsApp2()) && (isPullBackEnabled()) && (regStatus == RegStatus.STATUS_READY_TO_REGISTER)) {
                        // Under pull-back, a non-default app that is otherwise ready stops here
                        // with STATUS_APP_NOT_DEFAULT, and canProceedForRegistration stays false.
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): APP is not default hence return");
                        setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT);
                    } else {
                        // Any other blocking status from the rules is stored, and rove-in stops.
                        if (regStatus != RegStatus.STATUS_READY_TO_REGISTER) {

                            RegistrationRulesUtil.setCurrentRegStatus(regStatus);
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not roving-in. regstatus is " + regStatus);
                        } else { // check for token expiry time out flag
                            final int connectionType = NetworkService.getNetworkCallType();
                            if (!(ServiceActivationUtil.isServiceActivationComplete())) {
                                canProceedForRegistration = false;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Service Activation not done. Not roving-in");

                            } else if (socTimerRunning) {
                                // While the SOC timer runs, only the message-processing status is
                                // shown.
                                canProceedForRegistration = false;
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isSocTimerRunning true. Do not rove-in");
                                RegistrationRulesUtil.showToastForRegFeat(114, mContext);
                                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
                            } else {

                                // An expired token stops rove-in without storing a status.
                                if (settings.getBoolean(ConfigKeys.TOKEN_VALIDITY_EXPIRED, false)) {
                                    canProceedForRegistration = false;
                                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Token validity timer expired. Do not rove-in");
                                } else {
                                    // An already registered client always proceeds. An
                                    // unregistered one proceeds only when the Wi-Fi calling
                                    // feature is enabled; otherwise a status explains why and
                                    // rove-in stops.
                                    if (!FeatureFlags.registered) {
                                        if (!(FeaturesUtil.isWiFiCallingFeatureEnabled(mContext))) {
                                            if (connectionType == 1) {

                                                if (!(FeaturesUtil.isWiFiCallingEnabled())) {
                                                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
                                                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isWiFiCallingFeatureEnabled is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
                                                } else if (!(FeaturesUtil.getCurrentWifiAPStatus(mContext)) && (connectionType != 5)) {
                                                    if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                                                        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT);
                                                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                                                    } else {
                                                        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                                                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): AP is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                                                    }
                                                }
                                            } else {
                                                if (!(NetworkUtils.isWifiEnabled())) {
                                                    RegStatus wifiStatus = RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                                                    RegistrationRulesUtil.setCurrentRegStatus(wifiStatus);
                                                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");

                                                } else {
                                                    setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
                                                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");

                                                }
                                            }
                                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  OK to rove-in");
                                            // This path only stores a status; rove-in does not
                                            // proceed.
                                            canProceedForRegistration = false;
                                        } else {
                                            canProceedForRegistration = true;
                                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Wificalling is enabled. Ok to rove-in.");
                                        }
                                    } else {
                                        canProceedForRegistration = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if(!(canProceedForRegistration)) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "startRoveIn: Rove-in preconditions NOT met. Not roveing-in. Stopping RSSI polling");
            // Any unmet precondition also stops RSSI polling and resets the reading ring.
            stopRssiPolling();
        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "startRoveIn: All rove-in preconditions met.");
            final Context mContext = NgnAppInfo.getContext();
            // Wi-Fi (type 1): polling starts. When not yet registered, the status becomes
            // connecting and, if the network is CONNECTED and chat or ElloCalling is enabled,
            // those features are registered at once.
            if (NetworkService.getNetworkCallType() == 1) {
                runRssiTimer();
                if (!(FeatureFlags.registered)) {
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_CONNECTING);
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Setting registration status as STATUS_CONNECTING");

                    // detState stays null when there is no active network, which fails the
                    // CONNECTED test below.
                    NetworkInfo networkInfo = NgnAppInfo.getConnectivityManager().getActiveNetworkInfo();
                    NetworkInfo.DetailedState detState = null;
                    if (networkInfo != null) {
                        detState = networkInfo.getDetailedState();
                    }


                    final FeatureCaps featCapsSuppCellular = getRegReqCellularRcsFeatureTags();

                    // Register RCS on cellular only when not already registered for IPCall or Chat
                    final boolean regRcsOnCellular =  ((featCapsSuppCellular != null)
                        &&  (detState == NetworkInfo.DetailedState.CONNECTED )
                                &&  (featCapsSuppCellular.isChatFeatureEnabled || featCapsSuppCellular.isElloCallingFeatureEnabled)
                                && !(RegFeatureTags.ipCall || RegFeatureTags.chat));
                    if(regRcsOnCellular) {
                        final NgnRegistrationControl regSession = Engine.initMediaStack().getRegistrationService();
                        // Without a registration service the method returns here, after the status
                        // has already been set to connecting.
                        if(regSession == null) {
                            return;
                        }
                        final  FeatureCaps featCapsSupCellularRcs = getRegReqCellularRcsFeatureTags();

                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "onHysteresisTimerExpiry cellular first registering from Cellular ");


                        if (featCapsSupCellularRcs != null) {
                            if(benchmarkStartTime == 0)
                            {
                                benchmarkStartTime = System.currentTimeMillis();
                            }
                            regSession.register2(FeatureFlags.registered, mContext, featCapsSupCellularRcs);
                        } else {

                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Unable to register for RCS , no feature tags");
                        }
                    }

                } else {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "startRoveIn. Connected to Wifi but not registered");
                }



            }
            else {

                // On other connection types only calling over cellular leads on. An unregistered
                // client binds the process to the network, shows connecting and starts polling; a
                // registered one continues only when auto switch is enabled. Both cases then run
                // onAvgRssiRoveIn.
                if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                    if (!FeatureFlags.registered || NetworkService.isAutoSwitchEnabled()) {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Trying to Register on cellular Data");
                        setIntfType(IntfType.TYPE_MOBILE);

                        if ( !FeatureFlags.registered ) {
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Calling bindProcessToNetwork");

                            FeatureFlags.bindProcessToNetwork();
                            RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_CONNECTING);
                            runRssiTimer();
                        }
                        onAvgRssiRoveIn();

                    }
                }
            }
        }
    }


  /**
   * Reads SMS_REGISTRATION_ENABLED, default false.
   */
  private static boolean isCellularSmsEnabled() {
        final boolean isCellularSmsEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SMS_REGISTRATION_ENABLED,false);
        return isCellularSmsEnabled;
    }

    /**
     * Open only when no registration or deregistration is in progress and no SOC timer runs.
     * updateRssi needs it open to start a rove-in or its weak-signal action.
     */
    private static boolean isRoveInGateOpen() {
        boolean result;
        if( (!FeatureFlags.registrationInProgress) &&  (!FeatureFlags.deregistrationInProgress)  &&  (!socTimerRunning) ){
            result = true;
        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveInRoveOutGate is not opened ");
            result = false;
        }
        return result;
    }

    /**
     * Runs the CS procedure once. csProcedureDone takes its return value, so a start that returns
     * false lets the next call try again.
     */
    private static void startCsProcedure() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "startCSProcedure()");

        if(!csProcedureDone) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Trigger CS Procedure");
            csProcedureDone = CsProcedureUtil.startCsProcedure();
        }
        else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "CS Procedure already done");
        }
    }

    /**
     * Builds the cellular-only set: Wi-Fi calling and SMS are always false, and only the
     * ElloCalling and chat flags follow the feature settings. Returns null when both are off.
     */
    private  static FeatureCaps getRegReqCellularRcsFeatureTags() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "getRegReqCellularRCSFeatureTags");
        Context mContext = NgnAppInfo.getContext();


        FeatureCaps featCapsSuppCellular = new  FeatureCaps();
        featCapsSuppCellular.isWiFiCallingFeatureEnabled = false;
        featCapsSuppCellular.isWiFiCallingFeatureEnabled = false;
        featCapsSuppCellular.isWiFiSMSEnabled = false;


        if(FeaturesUtil.isElloCallingFeatureEnabled(mContext)) {
            featCapsSuppCellular.isElloCallingFeatureEnabled = true;
        } else {
            featCapsSuppCellular.isElloCallingFeatureEnabled = false;
        }


        if(FeaturesUtil.isChatFeatureEnabled()) {
            featCapsSuppCellular.isChatFeatureEnabled = true;
        } else {
            featCapsSuppCellular.isChatFeatureEnabled = false;
        }


        if ( !featCapsSuppCellular.isChatFeatureEnabled && !featCapsSuppCellular.isElloCallingFeatureEnabled) {
            featCapsSuppCellular = null;
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "getRegReqCellularRCSFeatureTags(),No feature tags, Skipped Registration");
        } else {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "getRegReqCellularRCSFeatureTags()featCapsSupp.isWiFiCallingFeatureEnabled : "
                    + featCapsSuppCellular.isWiFiCallingFeatureEnabled + " featCapsSupp.isElloCallingFeatureEnabled : " + featCapsSuppCellular.isElloCallingFeatureEnabled + " featCapsSupp.isWiFiSMSEnabled : "
                    + featCapsSuppCellular.isWiFiSMSEnabled +" featCapsSupp.isChatFeatureEnabled : " + featCapsSuppCellular.isChatFeatureEnabled);
        }


        return featCapsSuppCellular;
    }

    /**
     * Allows registration over cellular data when VODC_ENABLED is true and the current type
     * matches its enabled flag. Then, with caps available and no config pull, the first such call
     * sets the mobile interface and runs startRoveIn2. Repeats are ignored through
     * wifiEstablished, which is shared with the Wi-Fi notifications.
     */
    public static void roveInOnCellularData() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveinOnCellularData ");

        boolean registrationOverHSPA = false;
        final int currentConnectionType = NetworkService.getNetworkCallType();
        final NgnSettings ngnSettings = Engine.initMediaStack().getSettings();
        final boolean hspaDataRegistration = ngnSettings.getBoolean(ConfigKeys.HSPA_DATA_REGISTRATION, false);
        final boolean threeGDataRegistration = ngnSettings.getBoolean(ConfigKeys.THREE_G_DATA_REGISTRATION, false);
        final boolean lteDataRegistration = ngnSettings.getBoolean(ConfigKeys.LTE_DATA_REGISTRATION, false);
        final boolean isVoDC = ngnSettings.getBoolean(ConfigKeys.VODC_ENABLED, false);
        final boolean isVoDCRoaming = ngnSettings.getBoolean(ConfigKeys.VODC_ROAMING_ENABLED, false);

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "isAllowedRegisterOverCellularData isVoDC and isVoDCRoaming " +isVoDC +isVoDCRoaming);
        // Registration over cellular data needs VODC_ENABLED and a connection type that matches
        // its flag, in getNetworkCallType's codes: 4 with HSPA, 2 with 3G, 3 with LTE.
        if ((!isVoDC &&  (!isVoDC || !isVoDCRoaming || !(CellularStateMonitor.getRoamingState())))
                || !(((currentConnectionType == 4) && hspaDataRegistration)
                || ((currentConnectionType == 2) && threeGDataRegistration)
                || ((currentConnectionType == 3) && lteDataRegistration))) {
            // Example: VODC_ENABLED true, type 3 and LTE_DATA_REGISTRATION true allows it; type 3
            // with only HSPA_DATA_REGISTRATION true does not.
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "isAllowedRegisterOverCellularData is false");
        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "isAllowedRegisterOverCellularData is true");
            registrationOverHSPA = true;
        }

        if(registrationOverHSPA) {
            final FeatureCaps featureCaps = getFeatureCaps();
            if(featureCaps != null) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveinOnCellularData : Registering as HSPA/LTE/3G");

                NgnAppInfo.getContext();
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onMobileDataConnectionEstablished.");

                if(!(configPullRunning)) {

                    if ( wifiEstablished ) {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Ignoring the duplicate notifications");
                    } else {
                        wifiEstablished = true;
                        RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.IntfType.TYPE_MOBILE);
                        startRoveIn2();
                    }
                }
            }

            else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveinOnCellularData : featureCapsSupp is null");
            }
        }

    }

    /**
     * Handles one Wi-Fi RSSI reading. After the whitelist and coexistence checks it clamps the
     * value, writes it to the five-slot ring and samples call statistics every third reading
     * during a call. It then updates the debug notification and decides on handout during a call,
     * or on rove-in and rove-out otherwise.
     */
    public static void updateRssi(int signalStrength) {

        final int PACKET_LOSS_ROVE_OUT_THRESH = settings.getInt(ConfigKeys.HANDOVER_PACKET_LOSS_THRESHOLD, 100);
        final double JITTER_ROVE_OUT_THRESH = settings.getFloat(ConfigKeys.HANDOVER_JITTER_THRESHOLD);
        final int hoStatus = Engine.initMediaStack().getSettings().getInt(ConfigKeys.HANDOUT_STATUS, 0);


        if ( (AppUtils.targetsMarshmallowOrLater() ) && (!AppUtils.isAppInBatteryWhitelist())){
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil","App is not in whitelist.");
            AppLibRegistry.appLib.terminateApp(NgnAppInfo.getContext(), false);
        } else if(voLteCoexistence || appDeactivated) {
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "VoLTE Co-Existence detected, we are not registering back");
            IxvoliaTimerHandler.getInstance().manageIPCPolling(false);
        } else {
            final WifiManager wManager = (WifiManager) NgnAppInfo.getContext().getSystemService(Context.WIFI_SERVICE);

            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "iRSSI : " + signalStrength + " rssiIndex : " + rssiIndex);
            //calculate the averageRSSI
            if (signalStrength < minRssi) {
                signalStrength = minRssi;
            }
            // Write then advance, wrapping at five: with rssiIndex 4, the reading goes to slot 4
            // and the index returns to 0.
            rssiReadings[rssiIndex] = signalStrength;
            rssiIndex++;

            if (rssiIndex >= 5) {
                rssiIndex = 0;
            }


            if (AvCallManager.isActiveSession2()) {

                // The connected session is preferred; with none, the held call's session is used.
                long activeSessionId = AvSession.getConnectedSessionId();
                if (activeSessionId == 0l) {
                    activeSessionId = AvCallManager.getHoldCallSessionId2();
                }

                AvSession avSession = AvSession.getSessionById(activeSessionId); // choose the active session to get the stats
                if(avSession != null && avSession.isInCall())
                {
                    statsCounter++;
                    // Statistics are pulled only on every third reading, after which the counter
                    // restarts at 0.
                    if(statsCounter == 3) {
                        avSession.getCallStats();
                        int averageJitter = (int)avSession.getAvgJitter( );

                        jitterSamples[statsIndex] = averageJitter;
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Average Jitter" + averageJitter);

                        int averagePkLoss =(int) avSession.getAvgPacketLoss();
                        // Packet loss is scaled by 100 / 750 in integer arithmetic: a raw 15
                        // becomes 1500 / 750 = 2, and raw values below 8 become 0.
                        averagePkLoss=(averagePkLoss*100)/(750);
                        packetLossSamples[statsIndex] = averagePkLoss;
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Average packet Loss " + averagePkLoss );


                        statsIndex++;

                        if(statsIndex >= statsSampleCount) {
                            statsIndex = 0;
                        }
                        //now calculate the handover status
                        int avgPkLossPercentage = getAvgPacketLoss();
                        int avgJitterPercentage = getAvgJitter();

                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "HOSTATS:iRSSI : " + signalStrength + " avgPkLossPercentage : " + avgPkLossPercentage
                                + "avgJitterPercentage :"+avgJitterPercentage+"STATISTICS_SAMPLE_COUNT :"+statsSampleCount);

                        // Exceeding either averaged threshold requests an automatic handout, but
                        // only when HANDOUT_STATUS equals AvCallManager.toneEnabled.
                        if(avgPkLossPercentage > PACKET_LOSS_ROVE_OUT_THRESH
                                || avgJitterPercentage > JITTER_ROVE_OUT_THRESH)
                        {

                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil","Trigger Handover hoStatus: " + hoStatus);

                            if(hoStatus == AvCallManager.toneEnabled) {
                                Intent handoutIntent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                                NgnAppInfo.getContext().sendBroadcast(handoutIntent);
                            }
                        }
                        statsCounter = 0;
                    }
                }

                // Converts the RSSI to a level from 0 to 4. The session is told only when the
                // level changes; see previousRssiLevel.
                final int signalStrengthLevel = WifiManager.calculateSignalLevel(signalStrength, 5);

                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: previousRSSILevel" + previousRssiLevel + " currentRSSILevel="+signalStrengthLevel);
                if (avSession != null && previousRssiLevel != signalStrengthLevel  )
                {
                    DebugLog.logDebug("SmartChat:RegistrationRulesUtil","updateAvgRSSI: rssi="+signalStrength+" signalStrenghLevel="+signalStrengthLevel );
                    if( avSession.sendRssiChanged(signalStrengthLevel)) {
                        previousRssiLevel = signalStrengthLevel ;
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil","RSSI value is update to stack "+previousRssiLevel ) ;

                    } else {
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil","RSSI value is not updated to stack,");
                    }
                }
            }

            final int newAvgRssi = getAvgRssi();

            // Debug notification: only at verbose level, and only on a CONNECTED Wi-Fi network, it
            // shows the Wi-Fi average and the cellular RSSI, marked R when roaming and H
            // otherwise. At any other level it is cancelled.
            if(notificationBuilder != null && notificationManager != null) {
                if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
                    final ConnectivityManager connectivityManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo mtNetInfo = connectivityManager.getActiveNetworkInfo();

                    if (mtNetInfo != null) {
                        if (mtNetInfo.getType() ==  ConnectivityManager.TYPE_WIFI) {
                            final NetworkInfo.DetailedState detailedState = mtNetInfo.getDetailedState();
                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "updateRssi : detailedState : " + detailedState);
                            if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                                if(CellularStateMonitor.getRoamingState()) {
                                     notificationBuilder.setContentTitle("RSSI VAL W: " + Integer.toString(newAvgRssi) + " C: " + CellularStateMonitor.getCellularRssi() + " (R)");
                                } else  {
                                    notificationBuilder.setContentTitle("RSSI VAL W: " + Integer.toString(newAvgRssi) + " C: " + CellularStateMonitor.getCellularRssi() + " (H)");

                                }
                                notificationManager.notify( 1111, notificationBuilder.getNotification() );
                            }
                        }
                    }
                } else {
                    cancelNotification();
                }
            }

            // During a PS handover the reading is stored and averaged but triggers nothing.
            if (NgnShimLayerService.isPsHandoverOngoing()){
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil","Ignoring rssi updates when ps handout is ongoing");
            }
            else if(AvCallManager.isActiveSession2())
            {

                // Below the automatic handout threshold, with handover allowed, the handout is
                // considered once per dip. handoutAutomatic is set even when HANDOUT_STATUS does
                // not allow the broadcast.
                if((newAvgRssi < HandoverUtil.getAutoHOThreshold()) &&
                        HandoverUtil.isHOOk()) {

                    if(!handoutAutomatic) {

                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil","Handout status set as automatic hostatus: " + hoStatus);


                        handoutAutomatic = true;
                        if(hoStatus == AvCallManager.toneEnabled) {
                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil","Handout status set as automatic");
                            Intent handoutIntent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                            NgnAppInfo.getContext().sendBroadcast(handoutIntent);
                        }
                    }
                } else {

                    // When the average is not below the handout threshold: while on the mobile
                    // interface with an active app host and HANDOUT_STATUS not stateNone, reaching
                    // WIFI_RSSI_THRESHOLD tells the app once through setHandoutStatus(2).
                    // Otherwise the latch is reset.
                    DebugLog.logDebug("SmartChat:RegistrationRulesUtil","Wifi is above threshold level " + handoutAutomatic);
                    final CarrierRules appHost = AppLibRegistry.getAppHost();
                    final int status = Engine.initMediaStack().getSettings().getInt(ConfigKeys.HANDOUT_STATUS, 0);
                    if ( appHost != null && appHost.isActive() && (getIntfType() == IntfType.TYPE_MOBILE) &&
                              (status != AvCallManager.stateNone)){
                        if ((newAvgRssi >= Engine.initMediaStack().getSettings().getInt(ConfigKeys.WIFI_RSSI_THRESHOLD, -201))) {
                            if (AppLibRegistry.appLib != null) {
                                if (handoutNotified == 0) {
                                    AppLibRegistry.appLib.setHandoutStatus(2);
                                }
                                handoutNotified = 1;
                            }

                        } else {
                            handoutNotified = 0;
                        }
                    } else  {
                        handoutNotified = 0;
                    }

                    // Leaving an automatic-handout dip clears isRefer and isEchoTailSet on the
                    // current session and re-arms the latch.
                    if(handoutAutomatic) {
                        long activeSessionId;
                        if((activeSessionId = AvSession.getConnectedSessionId()) == 0l){
                            activeSessionId = AvCallManager.getHoldCallSessionId2();
                        }

                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil","SessionID for session: "+ activeSessionId);
                        if(activeSessionId != 0l) {
                            AvSession avSession = AvSession.getSessionById(activeSessionId);

                            if (avSession != null) {
                                avSession.isRefer = false;
                                avSession.isEchoTailSet = false;
                            }
                        }
                        handoutAutomatic = false;
                    }
                }

            } else {
                // With no call, default-SMS changes are checked on every reading.
                handoutAutomatic = false;
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "update RSSI checking default app status");
                RegistrationRulesUtil.checkDefaultMessaging();

                // Check for the wifi RSSI

                if( (newAvgRssi >= Engine.initMediaStack().getSettings().getInt(ConfigKeys.WIFI_RSSI_THRESHOLD, -201))  && (isRoveInGateOpen())) {
                    // Strong Wi-Fi with the gate open: an unregistered client, after
                    // FeatureFlags.clearRegistrationState(), or one registered over cellular,
                    // switches to WLAN and runs the rove-in decision. A client already registered
                    // on Wi-Fi is left alone.
                    wifiCellularAttempt = false;
                    if(!FeatureFlags.registered){
                        RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.IntfType.TYPE_WLAN);
                        FeatureFlags.clearRegistrationState();
                        onAvgRssiRoveIn();
                    } else if (FeatureFlags.cellularRegistered){
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Already Registered on Cellular");
                        RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.IntfType.TYPE_WLAN);
                        onAvgRssiRoveIn();
                    } else if(FeatureFlags.wifiRegistered){

                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered on wifi");
                    }
                }
                else if ((wManager != null) && wManager.isWifiEnabled() && (wManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)  )
                {
                    // Weak Wi-Fi below the rove-out threshold with the gate open gets one attempt
                    // per weak spell: cellular data when mobile data is preferred, otherwise a
                    // rove-out. Between the rove-out and Wi-Fi thresholds nothing happens; with
                    // -85 and -75, an average of -80 changes no state.
                    if( (newAvgRssi <  getRoveOutThreshold()) && (isRoveInGateOpen())){

                        if (!wifiCellularAttempt
                                && !FeatureFlags.cellularRegistered) {
                            wifiCellularAttempt = true;
                            if (NetworkService.isMobileDataPreferred()) {
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "startCellularData called");
                                startCellularData();
                            } else {
                                roveOut();
                            }
                        }
                        if(! FeatureFlags.cellularRegistered ) {
                            if ((isWifiCallingFeatureEnabled()) && (FeaturesUtil.getCurrentWifiAPStatus(NgnAppInfo.getContext()))) {

                                // The weak-RSSI status is shown only when not registered over
                                // cellular and both the Wi-Fi calling feature and the AP status
                                // are on.
                                setCurrentRegStatus(RegStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Week RSSI signal, setting registration status as STATUS_NOT_REGISTERED_WEAK_RSSI");
                            }
                        }

                    }
                }
                else if (!FeatureFlags.cellularRegistered) {
                    // When Wi-Fi is disabled or not in WIFI_STATE_ENABLED, a client registered
                    // over Wi-Fi roves out and the rule status is shown; a registration over
                    // cellular data stays. STATUS_READY_TO_REGISTER is not stored.
                    if (FeatureFlags.registered) {
                        roveOut();
                    }
                    // The rules then decide which not-registered reason to show.
                    RegStatus regStatus = applyRegistrationRules();
                    if (regStatus != RegistrationRulesUtil.RegStatus.STATUS_READY_TO_REGISTER) {
                        setCurrentRegStatus(regStatus);
                    }
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");


                }

            }
        }

    }

    /**
     * On KitKat or later the handler depends on whether the app is the default SMS app. Earlier
     * versions go straight to the RSSI rove-in decision.
     */
    public static void onWifiSmsSelected(Context context) {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSSelected()");
        if(AppUtils.isKitKatOrLater()) {
            if (AppUtils.isDefaultSmsApp2()) {
                onDefaultMessagingEnabled();

            } else {
                onDefaultMessagingDisabled(context);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", " Not default app");
            }
        } else {
            onAvgRssiRoveIn( );
        }
    }

    /**
     * Updates RegFeatureTags from a response's contact header; a null header changes nothing. If
     * none of the four known tag strings appear, the pending request's tags are copied. Otherwise
     * each tag is true exactly when its string is present, so a tag missing from the header is
     * cleared.
     */
    public static void updateRegResFeatureTags(String contactHeader) {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "updateRegResFeatureTags");

        if (null == contactHeader ) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Contact Header is null. Returning from here");
            return;
        }
        // A pending mmtel request re-arms the CS procedure for the next time it is needed.
        if(PendingRegFeatureTags.mmtel) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Resetting CS procedure done flag");
            csProcedureDone = false;
        }
        if (!contactHeader.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel") && !contactHeader.contains("+g.gsma.rcs.ipcall") &&
                !contactHeader.contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred") &&
                !contactHeader.contains("+g.3gpp.smsip")) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "updateRegResWithRegReq");

            RegFeatureTags.mmtel = PendingRegFeatureTags.mmtel;
            RegFeatureTags.ipCall = PendingRegFeatureTags.ipCall;
            RegFeatureTags.chat = PendingRegFeatureTags.chat;
            RegFeatureTags.wifiSms = PendingRegFeatureTags.wifiSms;
        } else {
            if (contactHeader.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered with MMTEL Feature Tag");
                RegFeatureTags.mmtel = true;
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered without MMTEL Feature Tag");
                RegFeatureTags.mmtel = false;
            }

            if (contactHeader.contains("+g.gsma.rcs.ipcall")) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered with IPCALL Feature Tag");
                RegFeatureTags.ipCall = true;
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered without IPCALL Feature Tag");
                RegFeatureTags.ipCall = false;
            }

            // The chat match needs the whole quoted list, with session, msg and deferred in that
            // order. A header that lists them differently counts as no chat.
            if (contactHeader.contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred")) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered with Chat Feature Tag");
                RegFeatureTags.chat = true;
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered without Chat Feature Tag");
                RegFeatureTags.chat = false;
            }

            if (contactHeader.contains("+g.3gpp.smsip")) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered with WIFI SMS Feature Tag");
                RegFeatureTags.wifiSms = true;
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Registered without WIFI SMS Feature Tag");
                RegFeatureTags.wifiSms = false;
            }

        }
    }

    /**
     * Two's complement of a binary string: each bit is flipped by XOR with '1' (the char XOR
     * yields the int 0 or 1, appended as a digit), then 1 is added with carry. Example: "0101"
     * becomes "1010" and then "1011"; "0000" becomes "1111" and then "10000", one digit longer.
     * Inputs longer than 34 characters run past the mask and throw
     * StringIndexOutOfBoundsException.
     */
    public static String convertToComplement(String binaryString) {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "convertToComplement");
        StringBuilder result = new StringBuilder();
        String bitsToFlip = "1111111111111111111111111111111111";
        for (int i = 0; i < binaryString.length(); i++) {
            result.append(binaryString.charAt(i) ^ bitsToFlip.charAt(i)) ;
        }

        // The flipped string is also printed to standard output.
        System.out.println("result    :" + result.toString());
        String left = result.toString();
        String right = "1";
        int i = left.length() - 1;
        int j = right.length() - 1;
        int carry = 0;
        StringBuilder ansStr = new StringBuilder();

        // Adds from right to left. carry holds 0 to 2; its low bit is the digit, and the shift
        // passes the rest on.
        while (i >= 0 || j >= 0) {
            if (i >= 0) {
                carry +=  left.charAt(i) - '0';
                i--;
            }
            if (j >= 0) {
                carry += right.charAt(j) - '0';
                j--;
            }
            ansStr.append((carry & 1) == 0 ? '0' : '1');
            carry >>= 1;
        }

        if (carry > 0) {
            ansStr.append('1');
        }

        ansStr.reverse();
        return String.valueOf(ansStr);
    }

    /**
     * Handles the loss of Wi-Fi once per connection; repeats while wifiEstablished is false are
     * ignored. It reports the deregistration and network loss to analytics, clears the Wi-Fi,
     * coexistence and call-deferral flags, stops polling and shows the rules' status. It then
     * switches to cellular data, or, if mmtel was registered, starts the CS procedure under
     * pull-back and the hysteresis timer.
     */
    public static void onWifiLost() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onWiFiLost");

        if (!wifiEstablished) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Ignore, already received a WiFiLoss notification");

        } else {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "App is registered and going to unregister,so calling onDegistrationEvent");

            AnalyticsUtil.onDeRegistrationEvent2(RegistrationRulesUtil.registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS);
            AnalyticsUtil.onNetworkDisconnected(RegistrationRulesUtil.registrationEventType);
            registrationEventSent = true;

            wifiEstablished = false;
            voLteCoexistence = false;
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Wi-Fi Disconnected so Stopping RSSI Polling");
            RegistrationRulesUtil.stopRssiPolling();

            final  RegStatus   regStatus = applyRegistrationRules();
            // Unlike most callers, this stores the result even when it is
            // STATUS_READY_TO_REGISTER.
            setCurrentRegStatus(regStatus);

            if (!registrationEventSent) {
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "App is registered and going to unregister,so calling onDegistrationEvent");

                AnalyticsUtil.onDeRegistrationEvent2(RegistrationRulesUtil.registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS);
                AnalyticsUtil.onNetworkDisconnected(RegistrationRulesUtil.registrationEventType);
                registrationEventSent = true;
            }


            final Context mContext = NgnAppInfo.getContext();
            final boolean wifiCallingSettingsMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_MENU_PREF, false);
            final boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENG_PREF, false);
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "onWiFiLost Is Registered over MMTEL : " + RegFeatureTags.mmtel + "wifiCallingSettingsMenuPrefs" + wifiCallingSettingsMenuPrefs
                    +"wifiCallingEngMenuPrefs" +wifiCallingEngMenuPrefs );

            wifiCallPending = false;
            roveOutDeferred = false;
            // A deregistration that was in flight is treated as finished, so isRoveInGateOpen can
            // open again.
            FeatureFlags.deregistrationInProgress = false;

            if (HandoverUtil.isHOTriggered()) {
                HandoverUtil.setTriggerHo(false);
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveout: set handout trigger to false");
            }
            // Calling over cellular takes priority: cellular data is checked first, even when
            // mmtel was registered.
            if(FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                startCellularData();
            } else if( RegFeatureTags.mmtel ) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onWiFiLost Wi-Fi Calling is Registered and Enabled");
                final String pullBackService = Engine.initMediaStack().getSettings().getString(ConfigKeys.PULL_BACK_SERVICE_ENABLED, "false");
                if (pullBackService.equalsIgnoreCase("true")) {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onWiFiLost Pull Back Service enabled, trigger for CS Procedure");
                    startCsProcedure();
                    PendingRegFeatureTags.mmtel = false;
                }
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onWiFiLost Starting the hysteresis timer");
                hysteresisRunning = IxvoliaTimerHandler.getInstance().manageHystersisTimer(true);
            }


            if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
                RegistrationRulesUtil.showToastForRegFeat(113, mContext);
                RegistrationRulesUtil.cancelNotification();
            }


        }
    }

    /**
     * Cellular-data variant of updateRssi. It collects the same call statistics, sends level
     * changes and can request an automatic handout. It does not store the reading in the RSSI
     * ring, touch the debug notification or make rove-in or rove-out decisions.
     */
    public static void updateAvgRssiOnCellularData(int signalStrength) {

        final int PACKET_LOSS_ROVE_OUT_THRESH = settings.getInt(ConfigKeys.HANDOVER_PACKET_LOSS_THRESHOLD,100);
        final double JITTER_ROVE_OUT_THRESH = settings.getFloat(ConfigKeys.HANDOVER_JITTER_THRESHOLD);
        final int hoStatus = Engine.initMediaStack().getSettings().getInt(ConfigKeys.HANDOUT_STATUS, 0);
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "updateAvgRSSIOnCellularData");

        if( voLteCoexistence || appDeactivated) {
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "VoLTE Co-Existence detected, we are not registering back");
            IxvoliaTimerHandler.getInstance().manageIPCPolling(false);
        } else {


            if (AvCallManager.isActiveSession2()) {
                long activeSessionId = AvSession.getConnectedSessionId();
                if (activeSessionId == 0l) {
                    activeSessionId = AvCallManager.getHoldCallSessionId2();
                }

                AvSession avSession = AvSession.getSessionById(activeSessionId); // choose the active session to get the stats

                if (avSession != null && avSession.isInCall()) {
                    statsCounter++;
                    if (statsCounter == 3) {
                        avSession.getCallStats();
                        int averageJitter = (int) avSession.getAvgJitter();

                        jitterSamples[statsIndex] = averageJitter;
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Average Jitter" + averageJitter);

                            int averagePkLoss = (int) avSession.getAvgPacketLoss();
                            // Same integer scaling as in updateRssi: a raw 15 becomes 2.
                            averagePkLoss = (averagePkLoss * 100) / (750);
                            packetLossSamples[statsIndex] = averagePkLoss;
                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Average packet Loss " + averagePkLoss);


                            statsIndex++;

                            if (statsIndex >= statsSampleCount) {
                                statsIndex = 0;
                            }
                            //now calculate the handover status
                            int avgPkLossPercentage = getAvgPacketLoss();
                            int avgJitterPercentage = getAvgJitter();

                            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "HOSTATS:iRSSI : " + signalStrength + " avgPkLossPercentage : " + avgPkLossPercentage
                                    + "avgJitterPercentage :" + avgJitterPercentage + "STATISTICS_SAMPLE_COUNT :" + statsSampleCount);

                            if (avgPkLossPercentage > PACKET_LOSS_ROVE_OUT_THRESH
                                    || avgJitterPercentage > JITTER_ROVE_OUT_THRESH) {

                                DebugLog.logError("SmartChat:RegistrationRulesUtil", "Trigger Handover hoStatus: " + hoStatus);

                                if (hoStatus == AvCallManager.toneEnabled) {
                                    Intent handoutIntent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                                    NgnAppInfo.getContext().sendBroadcast(handoutIntent);
                                }
                            }

                        statsCounter = 0;
                    }

                }

                final int signalStrengthLevel = WifiManager.calculateSignalLevel(signalStrength, 5);

                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: previousRSSILevel" + previousRssiLevel + " currentRSSILevel=" + signalStrengthLevel);
                if (avSession != null && previousRssiLevel != signalStrengthLevel) {
                    DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: rssi=" + signalStrength + " signalStrenghLevel=" + signalStrengthLevel);
                    if (avSession.sendRssiChanged(signalStrengthLevel)) {
                        previousRssiLevel = signalStrengthLevel;
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "RSSI value is update to stack " + previousRssiLevel);

                    } else {
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "RSSI value is not updated to stack,");
                    }
                }
            }


            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "update RSSI checking default app status");
            // Default-SMS changes are checked on every reading, whether or not a call is active.
            RegistrationRulesUtil.checkDefaultMessaging();
        }
    }



    /**
     * Terminates the app only when an end-after-rove-out mark is set and the app is deactivated.
     * The mark is cleared in either case.
     */
    public static void onDeviceUnlock(Context context) {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "isOKToTerminateApp : waitOnRoveOutForTerminate : " + terminateAfterRoveOut );
        if (terminateAfterRoveOut) {
            DebugLog.logWarn("SmartChat:RegistrationRulesUtil", "UnRegistration OK received for waitOnRoveOutForTerminate . Terminate the app");
            terminateAfterRoveOut = false;
            if (appDeactivated) {

                AppLibRegistry.appLib.terminateApp(context, false);
            }
        }
    }
    /**
     * Same decimal-digit encoding as the integer part of doubleToBinaryString, without padding: 5
     * gives "101", and 0 or any negative number gives "0". An int holds ten such digits, so inputs
     * of 1024 or more overflow.
     */
    public static String intToBinaryString(int numberInint) {
        int two = 2;
        int iSum = 0;
        int iQuotent = numberInint;
        int iPow = 1 ;

        while(iQuotent > 0){
            iSum = iSum + iPow * (iQuotent % two);
            iQuotent = iQuotent / two;
            iPow = iPow * 10;
        }

        StringBuilder sb = new StringBuilder(Integer.toString(iSum));


        String binaryString = sb.toString();
        return binaryString;

    }


    /**
     * Off Wi-Fi (type not 1), a client registered for mmtel roves out. On Wi-Fi nothing changes.
     */
    public static void onCallingOverCellularDataDeselected2() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onCallingOverCellularDataDeselected()");

        if(NetworkService.getNetworkCallType() != 1 ) {
         if(RegFeatureTags.mmtel) {
             roveOut();
         } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App is not Registered for calling over Celluar data, so did not rovedout ");

            }
        }
    }

  /**
   * Records the app as no longer the default SMS app. Under pull-back, a client registered for
   * mmtel with cellular SMS registration enabled shows not-default, is marked to end after
   * rove-out and roves out. Without pull-back, a Wi-Fi SMS registration leads to the RSSI rove-in
   * decision, with the end-after-rove-out mark set when mmtel is not registered. The notification
   * is removed only when pull-back is off.
   */
  private static void onDefaultMessagingDisabled(Context context) {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onDefaultMessagingDisabled");


        if(!isPullBackEnabled()) {
            AppLibRegistry.appLib.removeNotification(context);
        }

        AppUtils.lastDefaultSmsState = false;

        final Context mContext = NgnAppInfo.getContext();
        if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
            RegistrationRulesUtil.showToastForRegFeat(108, mContext);
        }
        boolean isCellularSmsEnabled = isCellularSmsEnabled();
        if(isPullBackEnabled()) {
            if (!RegFeatureTags.mmtel) {

                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App not registered for mmtel. Terminate App");
            } else if(( isCellularSmsEnabled )) {
                setCurrentRegStatus(RegStatus.STATUS_APP_NOT_DEFAULT);
                terminateAfterRoveOut = true;
                roveOut();

            }
        }
        else {
            if(RegFeatureTags.wifiSms) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onDefaultMessagingDisabled ,reregister on other featurecaps supported");

                if (!RegFeatureTags.mmtel)  {

                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL but registered for wifi messaging. Waiting for Rove Out before Terminate");
                    terminateAfterRoveOut = true;
                }
                onAvgRssiRoveIn();
            } else {
                if ((!(FeaturesUtil.isWiFiCallingEnabled())) ){
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL. Terminate");
                }
            }
        }

    }

    /**
     * Unlike onMMICommandStarted, this neither starts the MMI timer nor changes mmiProcessing.
     * Without pull-back, deregisterMmtell therefore routes over cellular only if an earlier MMI
     * event set that flag.
     */
    public static void onMMICallProcessingStarted(String mNumber) {
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onMMICallProcessingStarted mNumber: " + mNumber);
        RegistrationRulesUtil.mmiNumber = mNumber;
        deregisterMmtell();
    }

    /**
     * Calls stopAllTimersExceptConfigPull(false). Without Wi-Fi it shows not connected. With mmtel
     * registered it roves out under pull-back, or runs the RSSI rove-in decision without it.
     * Otherwise it shows Wi-Fi calling off and, except for a non-default app on KitKat or later
     * with cellular SMS, calls isRegistered() on a registration still in progress.
     */
    public static void onWifiCallingDeselected2() {


        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingDeselected()");
        IxvoliaTimerHandler.getInstance().stopAllTimersExceptConfigPull(false);
        if (!(NetworkUtils.isWifiConnected())) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "WFC de-selected but no Wi-Fi. Display status in WFC settings screen");
            setCurrentRegStatus(RegStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
        } else {
            if(RegFeatureTags.mmtel) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Wificalling");
                if (isPullBackEnabled()) {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Pull back is enabled , so roving out with both wificalling and wifisms");
                    boolean isCellularSmsEnabled = isCellularSmsEnabled();
                    if (AppUtils.isKitKatOrLater() && !(AppUtils.isDefaultSmsApp2()) && isCellularSmsEnabled) {
                        // The app is marked to end after rove-out only on KitKat or later, when it
                        // is not the default SMS app and cellular SMS registration is enabled.
                        terminateAfterRoveOut = true;
                    } else {
                        terminateAfterRoveOut = false;
                    }
                    roveOut();

                } else {
                    boolean isCellularSmsEnabled = isCellularSmsEnabled();
                    if( AppUtils.isKitKatOrLater()) {
                        if( (!(AppUtils.isDefaultSmsApp2())) && isCellularSmsEnabled) {
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Kit-Kat device and Non default APP");
                            terminateAfterRoveOut = true;

                        }
                    } else {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Wi-Fi Calling is disabled in  Non-kitkat device. Trigger for Terminate");
                        terminateAfterRoveOut = false;
                    }

                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Pull back is disabled so roving out only for wificalling");
                    setCurrentRegStatus(RegStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
                    onAvgRssiRoveIn();
                }
            }
            else {
                RegistrationRulesUtil.applyRegistrationRules();
                setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, No need to  take any action");
                boolean isCellularSmsEnabled = isCellularSmsEnabled();
                if(AppUtils.isKitKatOrLater() && (!(AppUtils.isDefaultSmsApp2())) && isCellularSmsEnabled)
                {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Non Default messaging app. Terminate App");
                 } else {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, For Non-kitkat device No need to Terminate APP" );
                    if(FeatureFlags.registrationInProgress){
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "wificalling is disabled, when app is registering, so stack stop is called");
                        Engine.initMediaStack().getRegistrationService().isRegistered();
                    }

                }
            }

        }
    }

    /**
     * Acquires a wake lock unless in power-save mode and calls
     * stopAllTimersExceptConfigPull(true). With Wi-Fi connected it restarts registration; without
     * Wi-Fi it only shows not connected.
     */
    public static void onWifiCallingSelected2() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingSelected()");
        if(!(IxvoliaTimerHandler.getInstance().isPowerSaveMode()))
        {
            IxvoliaTimerService.acquireWakeLock();
        }

        IxvoliaTimerHandler.getInstance().stopAllTimersExceptConfigPull(true);
        if (!(NetworkUtils.isWifiConnected())) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "WFC selected but no Wi-Fi. Display status in WFC settings screen");
            setCurrentRegStatus(RegStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
        }
        else
        {
            restartRegistration2();
        }
    }

    /**
     * A registered Wi-Fi SMS leads to the RSSI rove-in decision, which compares the registered
     * tags with the current caps. Before KitKat, without mmtel, the app is also marked to end
     * after rove-out. Without Wi-Fi SMS nothing changes.
     */
    public static void onWifiSmsDeselected() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSDeselected");
        if (RegFeatureTags.wifiSms) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Sms");

            if((!(AppUtils.isKitKatOrLater())) && !RegFeatureTags.mmtel) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Registered with mmtel wait for De-Register and Terminate");
                terminateAfterRoveOut = true;
            }
                onAvgRssiRoveIn();
        }
        else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Sms, No need to roveout for wifi sms");
            if((!AppUtils.isKitKatOrLater()) && !(FeaturesUtil.isWiFiCallingEnabled())){
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Not Kit Kat and not registered for MMTEL. Terminate APP");

            }
        }
    }


    /**
     * Skipped while a config pull runs; onConfigPullEnded calls this again afterwards.
     */
    public static void reattemptRegistration2() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter reattemptRegistration()");

        if (!(configPullRunning)) {
            RegistrationRulesUtil.startRoveIn2();


        } else {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Do Not Reattempt Registration, ConfigPull is in process");

        }
    }

    /**
     * stopAllTimers2 leaves the SOC timer running, so it is checked afterwards: while it runs only
     * the message-processing status is shown, and otherwise the rove-in check runs.
     */
    public static void restartRegistration2() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter restartRegistration(), stopping timers and starting again");
        stopAllTimers2();
        if (socTimerRunning) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "restartRegistration(), MWI timer is running, not starting rssi polling");
            RegistrationRulesUtil.showToastForRegFeat(114, NgnAppInfo.getContext());
            RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
        }
        else
        {
            startRoveIn2();
        }

    }

    /**
     * Uses the same restart as onWifiCallingSelected2, without the wake lock or timer handler
     * call.
     */
    public static void onApEnabled() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onApEnabled");
        restartRegistration2();
    }

    /**
     * Stops polling. If registered, it roves out under pull-back, or calls isStarted() on the
     * registration service directly without it. With Wi-Fi enabled and Wi-Fi calling on, a
     * registration still in progress gets isRegistered().
     */
    public static void onApDisabled() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onApDisabled. stopping RSSI polling");
        RegistrationRulesUtil.stopRssiPolling();


        if ( FeatureFlags.registered) {
            if( isPullBackEnabled()) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Pull back is enabled , so roving out with both wificalling and wifisms");
                roveOut();
            } else {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Ap is disabled, so setting registration status as WSTATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                if(benchmarkStartTime == 0)
                {
                    benchmarkStartTime = System.currentTimeMillis();
                }
                Engine.initMediaStack().getRegistrationService().isStarted();
            }
        }
        if (NetworkUtils.isWifiEnabled() && isWifiCallingFeatureEnabled()) {
            RegistrationRulesUtil.applyRegistrationRules();
            if(FeatureFlags.registrationInProgress){
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Ap is disabled,when app is registering,so stack stop is called ");
                Engine.initMediaStack().getRegistrationService().isRegistered();
            }
        }
    }

    /**
     * A cellular call causes a rove-out only when pull-back is enabled; otherwise it is only
     * logged.
     */
    public static void onCellularCallReceived() {
        final CarrierRules appHost = AppLibRegistry.getAppHost();
        if (!isPullBackEnabled()) {
            if(!isPullBackEnabled()) {

            }
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Device not deregistering as mode is SCF and IsDeRegOnCsCallInScfMode is false");
        }
        else{
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Received cellular call, Deregistering, so setting as registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE");
            roveOut();
        }
    }

    public static void onMMSProcessContinuing() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessContinuing");
    }

    /**
     * Without cellular service nothing is deregistered. With it, and no Wi-Fi call active, the MMS
     * download timer runs for SOC_TIMER_SECONDS (default 100 s, that is 100000 ms) and sets
     * socTimerRunning. When mobile data is also on, isRegistered() is called on the registration
     * service.
     */
    public static void startMmsDownloadTimerAndDeregister() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Start MMS Download Timer and De-Register");

        if (!(CellularStateMonitor.serviceAvailable)) {
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Unable to deregister due to cellular network unavailability..");
            showToastForRegFeat(121, NgnAppInfo.getContext());
        }
        else {
            if( !AvCallManager.isActiveSession2()) {
                int mwiTimerSeconds = Engine.initMediaStack().getSettings().getInt(ConfigKeys.SOC_TIMER_SECONDS, 100);
                final int socTimerMillis = mwiTimerSeconds * 1000;
                socTimerRunning = IxvoliaTimerHandler.getInstance().manageMmsDownloadTimer(true, socTimerMillis);
            }
            if ((CellularStateMonitor.serviceAvailable) && (AppUtils.isMobileDataEnabled())) {
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "De-register from mmtel as we have cellular connectivity");
                Engine.initMediaStack().getRegistrationService().isRegistered();
            }
        }
    }

    /**
     * Stopping the MMS timer clears socTimerRunning, so the rove-in check that follows is not held
     * back by it.
     */
    public static void onMMSProcessingEnded() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessingEnded");
        RegistrationRulesUtil.stopMmsDownloadTimer();
        startRoveIn2();
    }

    public static boolean isMmiProcessing() {
        return mmiProcessing;
    }

    public static void clearMmiFlag() {
        mmiProcessing = false;
    }

    /**
     * Takes the client off Wi-Fi calling. If mmtel is registered, it either re-registers with only
     * the chat and ElloCalling features, when either is enabled, or deregisters. It then starts
     * the hysteresis timer and, under pull-back, the CS procedure. Unless the deregistration
     * returns early, it ends by storing the rules' status and, when Wi-Fi is disconnected or
     * disabled, reporting the deregistration to analytics.
     */
    public static void roveOut() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter roveOut");

        final Context mContext = NgnAppInfo.getContext();
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut Is Registered over MMTEL : " + RegFeatureTags.mmtel);
        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut Is Registered over wifiSMS : " + RegFeatureTags.wifiSms);
        // Polling goes back to the normal interval before anything else.
        updateRssiPollInterval(rssiPollInterval);

        if (HandoverUtil.isHOTriggered()) {
            HandoverUtil.setTriggerHo(false);
            DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveout: set handout trigger to false");
        }

        if (RegFeatureTags.mmtel ) {

                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut we were Registered with mmtel");

                final FeatureCaps featCapgsRcs = getRegReqCellularRcsFeatureTags();
                if (featCapgsRcs != null && (featCapgsRcs.isChatFeatureEnabled || featCapgsRcs.isElloCallingFeatureEnabled)) {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut RCS Services are enabled. Trigger Registration for RCS/IPCall Services");
                    final NgnRegistrationControl regSession = Engine.initMediaStack().getRegistrationService();
                    if (regSession != null) {

                        if((DebugLog.getCurrentLevel() == DebugLog.verboseLevel) && (!(FeatureFlags.registrationInProgress)) && !(FeatureFlags.deregistrationInProgress) && (!(socTimerRunning)) ){
                            RegistrationRulesUtil.showToastForRegFeat(102, mContext);
                        }
                        DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "Registration for RCS/IPCall Services only");
                        RegistrationRulesUtil.onPreRegistrationOk();
                        if(benchmarkStartTime == 0)
                        {
                            benchmarkStartTime = System.currentTimeMillis();
                        }

                        regSession.register2(FeatureFlags.registered, mContext, featCapgsRcs);
                    }
                } else {
                    DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled.");

                    if (!FeatureFlags.deregistered) {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut Trigger for De-Registration");
                        if((DebugLog.getCurrentLevel() == DebugLog.verboseLevel) && (!(FeatureFlags.registrationInProgress)) && !(FeatureFlags.deregistrationInProgress) && (!(socTimerRunning)) ){
                            RegistrationRulesUtil.showToastForRegFeat(102, mContext);
                        }
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled. deregistering");
                        if(benchmarkStartTime == 0)
                        {
                            benchmarkStartTime = System.currentTimeMillis();
                        }
                        boolean ret = Engine.initMediaStack().getRegistrationService().isStarted();
                        // A refused deregistration, or one sent while the token has expired,
                        // returns at once. No hysteresis timer, CS procedure or status update
                        // follows.
                        if(!ret) {
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut  deregister returned false");
                            return;
                        } else {
                            boolean expired = settings.getBoolean(ConfigKeys.TOKEN_VALIDITY_EXPIRED, false);
                            if(expired) {
                                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Returning after deregister since token validity flag expired");
                                return;
                            }
                        }

                    } else {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled. App is already deregistered");
                    }
                }
                DebugLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut : Starting the hysteresis timer");
                // The hysteresis timer keeps applyRegistrationRules at connecting while
                // unregistered, which holds off an immediate rove-in.
                hysteresisRunning = IxvoliaTimerHandler.getInstance().manageHystersisTimer(true);
                if (isPullBackEnabled()) {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut Pull Back Service enabled, trigger for CS Procedure");
                    startCsProcedure();
                    PendingRegFeatureTags.mmtel = false;
                }
        }
        else
        {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "roveOut : Not registered for MMTEL or Not registered for wifisms Ignoring roveout");

        }

        final  RegStatus   regStatus = applyRegistrationRules();
        if (regStatus != RegStatus.STATUS_READY_TO_REGISTER) {
            setCurrentRegStatus(regStatus);
        }

        // Analytics hears of the deregistration only when the rules report Wi-Fi disconnected or
        // disabled.
        if (regStatus == RegStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED
        || regStatus == RegStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED) {
             NetworkService.getNetworkCallType();
            AnalyticsUtil.onDeRegistrationEvent2(RegistrationRulesUtil.registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS);
        }
    }

    /**
     * Clears the flag first, so the rove-in check that follows is not blocked by hysteresis.
     */
    public static void onHysteresisTimerExpiry() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onHysteresisTimerExpiry");
        hysteresisRunning = false;

        final Context mContext = NgnAppInfo.getContext();
        if (DebugLog.getCurrentLevel() == DebugLog.verboseLevel) {
            RegistrationRulesUtil.showToastForRegFeat(103, mContext);
        }
        RegistrationRulesUtil.startRoveIn2();

    }

    /**
     * Clears the SOC flag, then retries rove-in.
     */
    public static void onSocTimerExpiry() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter socTimerExpiry");
        socTimerRunning = false;
        RegistrationRulesUtil.startRoveIn2();
    }

    /**
     * Stops the SOC timer and retries rove-in, but only once service activation is complete.
     */
    public static void stopSocTimer() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter stopSOCTimer");


        socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(false, 0);
        NgnAppInfo.getContext();
        if (!ServiceActivationUtil.isServiceActivationComplete()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Service Activation not done. Do not continue with registration. Return from here");

        } else {
            RegistrationRulesUtil.startRoveIn2();
        }
    }


    /**
     * Returns at once while a call session is still active. Otherwise it restores the poll
     * interval, then: a deferred error deregisters under pull-back and starts the SOC timer; a
     * pending network change shows the rules' status and calls isStarted() when registered, except
     * for not-default without pull-back; voLteCoexistence calls isStarted(); otherwise
     * isRegistered() is called unless registered on Wi-Fi.
     */
    public static void regDregOnWifiCallEnd() {

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter regDregOnWiFiCallEnd");
        final Context mContext = NgnAppInfo.getContext();

        if (AvCallManager.isActiveSession2()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Second call is active so Did not try for deregister");
            return;
        }
        updateRssiPollInterval(rssiPollInterval);

        roveOutDeferred = false;

        if (wifiCallPending) {
            wifiCallPending = false;
            final String pullBackService = Engine.initMediaStack().getSettings().getString(ConfigKeys.PULL_BACK_SERVICE_ENABLED, "false");
            if (pullBackService.equalsIgnoreCase("true")) {
                DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onWiFiCallEnd Pull Back Service enabled, trigger for CS Procedure");
                startCsProcedure();

                if (!FeatureFlags.deregistered) {
                    if(benchmarkStartTime == 0)
                    {
                        benchmarkStartTime = System.currentTimeMillis();
                    }
                    Engine.initMediaStack().getRegistrationService().isStarted();
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "on wifi call end ,SMSRO is true, so starting soctimer. ");
                    // SOC_TIMER_SECONDS is converted to milliseconds, 100000 by default.
                    int socTimerSeconds = Engine.initMediaStack().getSettings().getInt(ConfigKeys.SOC_TIMER_SECONDS, 100);
                    final int socTimerMillis = socTimerSeconds * 1000;
                    socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(true, socTimerMillis);
                }
                else {
                    DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "App is already De-Registered");
                }
            }
            if ((DebugLog.getCurrentLevel() == DebugLog.verboseLevel)  && (!(FeatureFlags.registrationInProgress)) && !(FeatureFlags.deregistrationInProgress) && (!(socTimerRunning))) {
                RegistrationRulesUtil.showToastForRegFeat(106, mContext);
            }
        } else if (NetworkService.changePending) {
            NetworkService.changePending = false;

            final RegistrationRulesUtil.RegStatus regStatus = applyRegistrationRules();
            if (regStatus != RegistrationRulesUtil.RegStatus.STATUS_READY_TO_REGISTER) {
                    if(FeatureFlags.registered) {
                        // While registered, not being the default SMS app is tolerated when
                        // pull-back is off.
                        if(!isPullBackEnabled() && regStatus == RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_DEFAULT) {
                            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Pull back is disabled, it may registered on wificalling , so did not roveout");
                               } else {
                            RegistrationRulesUtil.setCurrentRegStatus(regStatus);
                            Engine.initMediaStack().getRegistrationService().isStarted();

                        }
                    }
            }
        }
        else if (voLteCoexistence) {
            if ((DebugLog.getCurrentLevel() == DebugLog.verboseLevel) && (!(FeatureFlags.registrationInProgress)) && !(FeatureFlags.deregistrationInProgress) && (!(socTimerRunning))) {
                RegistrationRulesUtil.showToastForRegFeat(105, mContext);
            }
            Engine.initMediaStack().getRegistrationService().isStarted();
        }
        else {
            if(!FeatureFlags.wifiRegistered) {
               Engine.initMediaStack().getRegistrationService().isRegistered();
            }
        }
    }

    /**
     * With an active network, a type of 1 from updateNetworkType starts rove-in: always before
     * KitKat, and from KitKat on only if the app is the default SMS app. A connected Wi-Fi network
     * also sets wifiEstablished, so the next Wi-Fi-established notification is ignored. Initial
     * analytics reports are then uploaded.
     */
    public static void onActivationCompleted() {
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onActivationCompleted");
        NetworkInfo activeNetwork = NgnAppInfo.getConnectivityManager().getActiveNetworkInfo();
        if (null == activeNetwork) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onActivationCompleted : No Active Network");
        } else {
            if (1 == NetworkService.updateNetworkType()){

                if(AppUtils.isBeforeKitKat()) {
                    startRoveIn2();

                } else {
                   AppLibRegistry.getAppHost();
                    if(AppUtils.isDefaultSmsApp2()) {
                        startRoveIn2();
                    } else {
                        AppUtils.isKitKatOrLater();
                    }
                }

            }
            if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) && activeNetwork.isConnected()) {
                wifiEstablished = true;
            }

            AnalyticsUtil.uploadInitialReports();


        }

    }


    /**
     * Same rove-in rule as onActivationCompleted, without the analytics upload.
     */
    public static void onAirplaneModeOff() {
        NetworkInfo activeNetwork = NgnAppInfo.getConnectivityManager().getActiveNetworkInfo();
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff");
        if (null == activeNetwork) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onActivationCompleted : No Active Network");
        } else {

            if (1 == NetworkService.updateNetworkType()){

                if(AppUtils.isBeforeKitKat()) {
                    startRoveIn2();

                } else {
                    AppLibRegistry.getAppHost();
                    if(AppUtils.isDefaultSmsApp2()) {
                        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "device is kitkat and above, our app is default messaging or Messaging is disabled");
                        startRoveIn2();
                    }

                }

            }
            if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) && activeNetwork.isConnected()) {
                wifiEstablished = true;
            }

        }

    }
    /**
     * Releases the wake lock when the Wi-Fi calling feature is off. On a connected Wi-Fi network
     * it sets wifiEstablished and runs the rove-in check if updateNetworkType returns 1.
     */
    public static void onAppRestart(){
        NetworkInfo networkInfo = null;
        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAppReStart calling  startRoveIn()");

        if (!(isWifiCallingFeatureEnabled())){

            IxvoliaTimerService.releaseWakeLock();
        }

        networkInfo = NetworkService.getCurrentNetworkInfo();
        if (null == networkInfo) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onAppRestart : No Active Network");
        } else {


            if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    &&
                    (networkInfo.isConnected())) {

                wifiEstablished = true;

                if (1 == NetworkService.updateNetworkType()) {
                    RegistrationRulesUtil.startRoveIn2();
                }

            }
        }
    }
    /**
     * Outside a handover, refreshes the registration through AlarmHandler.handleRegRefreshPullback
     * when mmtel is registered, the current caps allow Wi-Fi calling and a registration service
     * exists. During a handover it only logs.
     */
    public static void onNotifyShortened(){

        DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Enter onNotifyShortened");
        final Context mContext = NgnAppInfo.getContext();

        if (HandoverUtil.isHOTriggered()) {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "Calling handover drop shortened handling");

        } else {
            DebugLog.logInfo("SmartChat:RegistrationRulesUtil", "onNotifyShortened Is Registered over MMTEL : " + RegFeatureTags.mmtel);
            final FeatureCaps featCapgsRcs = getFeatureCaps();

            if ((featCapgsRcs != null) && (featCapgsRcs.isWiFiCallingFeatureEnabled) && RegFeatureTags.mmtel
                    && Engine.initMediaStack().getRegistrationService() != null) {

                if ((DebugLog.getCurrentLevel() == DebugLog.verboseLevel) && (!(FeatureFlags.registrationInProgress)) && !(FeatureFlags.deregistrationInProgress) && (!(socTimerRunning))) {
                    RegistrationRulesUtil.showToastForRegFeat(109, mContext);
                }

                FeatureFlags.AlarmHandler.handleRegRefreshPullback();

            }
        }

    }

}
