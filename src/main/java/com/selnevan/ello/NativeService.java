/*
 * Starts the NGN engine in a long-lived service and writes finished calls into the call logs.
 * onStartCommand returns early on Marshmallow or later unless all permissions are granted and the
 * app is battery-whitelisted. Otherwise it attaches the cellular monitor to telephony events and,
 * on the first start only, registers a CallEventReceiver and hands a StartRequest to a
 * ServiceStarter task, which starts the engine off the main thread. The static serviceStarted flag
 * limits that setup to one run until onDestroy clears it; onDestroy also unregisters the receiver
 * and stops telephony listening. insertCallEvent is static and needs no instance.
 */
package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.SipNativeService;
import com.selnevan.ello.ngn.api.NgnCallLogService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * NativeService is the main service to start NativeEngine
 * 
 */
public class NativeService extends SipNativeService {

    /**
     * Broadcast action built from the class's canonical name, giving
     * "com.selnevan.ello.NativeService.ACTION_STATE_EVENT".
     */
    public static final String stateEventAction = NativeService.class.getCanonicalName() + ".ACTION_STATE_EVENT";

    long callStartTime = 0L;
    int lastSignalStrength = -113;
    /**
     * Row ids returned by ProviderUtil.insertCallLog for calls logged here. The set is created on
     * the first successful insert and stays null until then; additions are synchronized on the set
     * itself.
     */
    public static Set<Integer> callLogIds;

    /**
     * Engine taken when the instance is created; ServiceStarter starts this same engine.
     */
    final NgnEngine engine = Engine.initMediaStack();
    /**
     * Static so it spans instances: set on the first full onStartCommand and cleared in onDestroy,
     * it keeps repeated start commands from registering a second receiver or starting the engine
     * again.
     */
    private static boolean serviceStarted = false;
    private BroadcastReceiver stateReceiver;
    /**
     * Created once in onCreate; onDestroy releases it only when it is held.
     */
    PowerManager.WakeLock wakeLock;
    TelephonyManager telephonyManager;
    /**
     * Kept so onDestroy can detach this same listener with LISTEN_NONE.
     */
    CellularStateMonitor phoneStateListener;

    /**
     * insertCallEvent Insert the voice chat or call event in call log
     */
    public static void insertCallEvent(long callStartTime, int eventType, String msisdn, boolean isMTVoiceCall,
            int mediaType) {

        DebugLog.logDebug("SmartChat:NativeService", "insertVoiceChatEvent() : isMTVoiceCall : " + isMTVoiceCall
                + " msisdn : " + msisdn);

        NgnCallLogService callLogService;
        final NgnEngine initMediaStack = Engine.initMediaStack();
        callLogService = initMediaStack.getCallLogService();

        // Whole seconds of callStartTime, which is in milliseconds: 125400 gives 125, and 0 stays
        // 0.
        long tempDuration = (callStartTime != 0 ? (callStartTime / 1000) : 0);
        DebugLog.logDebug("SmartChat:NativeService", "tempDuration : " + tempDuration);

        // Milliseconds from callStartTime to now, stored as the voice chat's startTime or the
        // call's date. With callStartTime 0 this is the whole current epoch time.
        long duration = System.currentTimeMillis() - callStartTime;

        // mediaType 1 goes to the voice-chat list through addVoiceChat. Any other value becomes an
        // NgnEventCall, which is first written through ProviderUtil and then added with addCall.
        if (mediaType == 1) {
            NgnEventVoiceChat eventVoiceChat = new NgnEventVoiceChat();
            eventVoiceChat.startTime = duration;

            DebugLog.logDebug("SmartChat:NativeService", "eventType : " + eventType);
            // eventType 1 to 3 map straight to callType 3, 4 and 5. Types 4, 6 and 7 depend only
            // on direction: 1 when isMTVoiceCall, else 2. Any other value leaves callType at the
            // event's default.
            switch (eventType) {
                case 1:
                    eventVoiceChat.callType = 3;
                    break;
                case 2:
                    eventVoiceChat.callType = 4;
                    break;
                case 3:
                    eventVoiceChat.callType = 5;
                    break;
                case 4:
                    if (isMTVoiceCall) {
                        eventVoiceChat.callType = 1;
                    }
                    else {
                        eventVoiceChat.callType = 2;
                    }
                    break;
                case 5:
                    DebugLog.logInfo("SmartChat:NativeService", "CALL_EVENT_BUSY_HERE");
                    // For an MT busy event, callType is 3 while any session is in progress,
                    // incoming or remote ringing, and 5 otherwise. An MO busy event gives 4.
                    if (isMTVoiceCall) {
                        if (AvCallManager.isInProgressSession() || AvCallManager.isIncomingSession()
                                || AvCallManager.isRemoteRingingSession()) {
                            eventVoiceChat.callType = 3;
                        }
                        else {
                            eventVoiceChat.callType = 5;
                        }
                    }
                    else {
                        eventVoiceChat.callType = 4;
                    }
                    break;
                case 6:
                    // Cases 6 and 7 first stop any call progress tone still playing, then map by
                    // direction exactly like case 4.
                    Engine.initMediaStack().getToneManager().stopTone();
                    if (isMTVoiceCall) {
                        eventVoiceChat.callType = 1;
                    }
                    else {
                        eventVoiceChat.callType = 2;
                    }
                    break;
                case 7:
                    Engine.initMediaStack().getToneManager().stopTone();
                    if (isMTVoiceCall) {
                        eventVoiceChat.callType = 1;
                    }
                    else {
                        eventVoiceChat.callType = 2;
                    }
                    break;
            }
            DebugLog.logDebug("SmartChat:NativeService", "eventVoiceChat.callType : " + eventVoiceChat.callType);
            eventVoiceChat.mediaType = mediaType;
            eventVoiceChat.number = msisdn;
            eventVoiceChat.duration = tempDuration;
            // Voice chats are stored with status 1; the call records below use status 0.
            eventVoiceChat.status = 1;

            // add call at end
            callLogService.addVoiceChat(eventVoiceChat);
        }
        else {
            // Reached for every mediaType other than 1, including 2.
            NgnEventCall eventWiFiCall = new NgnEventCall();
            eventWiFiCall.date = duration;
            // A call this service logs went over Wi-Fi (path 2; the cellular log's rows are path 1).
            eventWiFiCall.callPath = 2;

            DebugLog.logDebug("SmartChat:NativeService", "eventType : " + eventType);
            switch (eventType) {
                case 1:
                    eventWiFiCall.callType = 3;
                    break;
                case 2:
                    eventWiFiCall.callType = 4;
                    break;
                case 3:
                    eventWiFiCall.callType = 5;
                    break;
                case 4:
                    if (isMTVoiceCall) {
                        eventWiFiCall.callType = 1;
                    }
                    else {
                        eventWiFiCall.callType = 2;
                    }
                    break;
                case 5:
                    DebugLog.logInfo("SmartChat:NativeService", "CALL_EVENT_BUSY_HERE");
                    // Unlike the voice-chat branch, an MT busy event with no active session maps
                    // to 1 here, and an MO busy event maps to 2.
                    if (isMTVoiceCall) {
                        if (AvCallManager.isInProgressSession() || AvCallManager.isIncomingSession()
                                || AvCallManager.isRemoteRingingSession()) {
                            eventWiFiCall.callType = 3;
                        }
                        else {
                            eventWiFiCall.callType = 1;
                        }
                    }
                    else {
                        eventWiFiCall.callType = 2;
                    }
                    break;
                case 6:
                    Engine.initMediaStack().getToneManager().stopTone();
                    if (isMTVoiceCall) {
                        eventWiFiCall.callType = 1;
                    }
                    else {
                        eventWiFiCall.callType = 2;
                    }
                    break;
                case 7:
                    Engine.initMediaStack().getToneManager().stopTone();
                    if (isMTVoiceCall) {
                        eventWiFiCall.callType = 1;
                    }
                    else {
                        eventWiFiCall.callType = 2;
                    }
                    break;
            }
            DebugLog.logDebug("SmartChat:NativeService", "eventWiFiCall.callType : " + eventWiFiCall.callType);
            // Only mediaType 2 is copied onto the call; other values leave the event's default
            // mediaType.
            if (mediaType == 2) {
                eventWiFiCall.mediaType = 2;
            }

            eventWiFiCall.number = msisdn;
            eventWiFiCall.duration = (int) tempDuration;
            eventWiFiCall.status = 0;

            // add call at end
            int pos = ProviderUtil.insertCallLog(eventWiFiCall);
            if (-1 != pos) {
                if (callLogIds == null) {
                    callLogIds = new HashSet<Integer>();
                }

                synchronized (callLogIds) {
                    callLogIds.add(pos);
                }
                DebugLog.logDebug("SmartChat:NativeService", "mCallLogUri.size() : " + callLogIds.size());
                eventWiFiCall.callId = pos;
            }

            // addCall runs whether or not the provider insert gave an id; callId is set only when
            // it did.
            callLogService.addCall(eventWiFiCall);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logInfo("SmartChat:NativeService", "onCreate()");
        
        // The flags make acquiring the lock turn the screen on, and keep it on briefly after
        // release. The null check stops a repeated onCreate from replacing an existing lock.
        PowerManager poweMngr = (PowerManager)getSystemService(POWER_SERVICE);
        if (poweMngr != null && wakeLock == null) {
            wakeLock = poweMngr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "SmartChat:NativeService");
        }
        
        // The logger is started from the application context held by NgnAppInfo, not from this
        // service.
        if (!LoggerService.isRunning) {
            DebugLog.logDebug("SmartChat:NativeService", "Logger service not started, start the service");
            NgnAppInfo.getContext().startService(new Intent(NgnAppInfo.getContext(), LoggerService.class));
        }
    }


    @Override
    public void onDestroy() {
        DebugLog.logInfo("SmartChat:NativeService", "onDestroy()");
        // Nulled after unregistering, so a second pass cannot unregister the same receiver again.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
     
        // telephonyManager is still null if every onStartCommand returned early on the permission
        // or whitelist checks.
        if(telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Clearing the static flag lets the next instance's onStartCommand repeat the full setup.
        serviceStarted = false;

        // Called after the local cleanup, so the parent's teardown runs last.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo("SmartChat:NativeService", "onStartCommand()");

        // Both early returns still answer START_STICKY, so the system may restart the service and
        // run these checks again.
        if (AppUtils.isMarshmallowOrLater()) {
            if (!AppUtils.areAllPermissionsGranted()) {
                DebugLog.logInfo("SmartChat:NativeService", "All permissions are not granted. Do not start the service");
                return START_STICKY;
            } else if (!AppUtils.isAppInBatteryWhitelist()) {
                DebugLog.logInfo("SmartChat:NativeService", "App is not in Whitelist. Do not start the service");
                return START_STICKY;
            }
        }
        // Runs on every start command, even after the first, so roaming state is refreshed and the
        // listener re-registered with telephony each time.
        phoneStateListener = CellularStateMonitor.getInstance();
        phoneStateListener.updateRoamingState();
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (!serviceStarted) {
            serviceStarted = true;
            // A null intent, as delivered on a sticky restart, counts as not boot-complete.
            boolean isBootComplete = intent != null ? intent.getBooleanExtra("boot_complete",
                    false) : false;
            // Receives registration-changed, invite and messaging broadcasts for this service
            // until onDestroy unregisters it.
            stateReceiver = new CallEventReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
            intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
            intentFilter.addAction("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
            registerReceiver(stateReceiver, intentFilter);
            StartRequest startRequest = new StartRequest(this, isBootComplete);
            // The engine start runs on the AsyncTask's background thread, so onStartCommand
            // returns without blocking the main thread.
            new ServiceStarter().execute(startRequest);

        }
        else
            DebugLog.logInfo("SmartChat:NativeService", "Service already started : return from here");
        return START_STICKY;
    }

    /**
     * Carries the start context and boot flag into ServiceStarter; doInBackground reads only
     * bootComplete.
     */
    final class StartRequest {
        Context context;
        boolean bootComplete;

        StartRequest(Context c, boolean bootComplete) {
            this.context = c;
            this.bootComplete = bootComplete;
        }

    }

    /**
     * execute is given a single StartRequest, so params[0] is that request.
     */
    private final class ServiceStarter extends AsyncTask<StartRequest, Void, Void> {

        @Override
        protected final Void doInBackground(StartRequest... params) {
            DebugLog.logInfo("SmartChat:NativeService", "doInBackground()");
            boolean bootComplete = params[0].bootComplete;
            // Read from configuration on each start, defaulting to false, and published to
            // RegistrationRulesUtil before any engine start is tried.
            RegistrationRulesUtil.appDeactivated = Engine.initMediaStack().getConfigurationService()
                    .getBoolean(ConfigKeys.APP_DEACTIVATED, false);

            if (RegistrationRulesUtil.appDeactivated) {
                DebugLog.logInfo("SmartChat:NativeService",
                        "doInBackground , not starting any service as deactivate is set to true due to volte Co-exists. ");
            }
            else {
                // A non-boot start always calls engine.start(). A boot start calls it only when
                // the engine is not already starting: bootComplete true with isStarting() true
                // skips it.
                if (!bootComplete || !engine.isStarting()) {
                    DebugLog.logInfo("SmartChat:NativeService", "Triggering mEngine.start() if not started");

                    // The RssiTimerTask thread is launched only when engine.start() reports
                    // success, and it is given this task.
                    if (engine.start()) {
                        final Thread backgroundThread = new Thread(new RssiTimerTask(this));
                        backgroundThread.start();
                    }
                }
                else {
                    DebugLog.logInfo("SmartChat:NativeService",
                            "User has already tapped on the application, so do not start engine again");
                }
            }
            return null;
        }
    }
}
