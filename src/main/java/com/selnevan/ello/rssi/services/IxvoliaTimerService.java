/*
 * Runs the app's timers and Wi-Fi RSSI polling on a background HandlerThread and reports each
 * expiry or reading as a Message to the Messenger that arrives in the start intent. onStartCommand
 * builds the thread and TimerHandler once and sends the client a Messenger for that handler. Then,
 * if reflection finds the platform's hidden Wi-Fi messenger and message codes, it connects a
 * WifiChannel and waits on a latch until the handler reports the result. The client drives each
 * timer with ENABLE and UPDATE messages; the handler keeps every on flag and interval on its own
 * thread, schedules expiries as delayed messages and turns them into outgoing codes through
 * sendTimerMessage. Static fields are shared by every instance, and the client count changes only
 * under syncLock; a ScreenReceiver and the charging hooks arm and cancel a 30-minute wake-up alarm
 * while the screen is off, the device is not charging and Wi-Fi is connected.
 */
package com.selnevan.ello.rssi.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Display;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.rssi.channel.WifiChannel;
import com.selnevan.ello.device.ReflectionException;
import com.selnevan.ello.rssi.reflect.ReflectionUtils;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.BatteryMonitor;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.NetworkUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * This is the background timer service.This service runs in a Handler thread and posts the timer events
 * or other events to the main thread to take action.
 */
public class IxvoliaTimerService extends Service {

    private static final String SELNEVAN_TAG = "SmartChat:IxvoliaTimerService";
    /**
     * Key of the Messenger extra that onStartCommand reads from a start intent; every timer expiry
     * and RSSI report is sent to the messenger stored under it.
     */
    private static final String EXTRA_MESSENGER = "EXTRA_MESSENGER";

    /**
     * Only a start intent with this action reaches the set-up in onStartCommand; any other action,
     * or a null intent, just gets START_STICKY back.
     */
    public static final String ACTION_START_SERVICE = IxvoliaTimerService.class.getCanonicalName() + ".ACTION_START_SERVICE";

    /**
     * Counts start commands that passed the action check, changed only while holding syncLock. The
     * call that moves it from 0 to 1 builds the thread, handler and channel; onDestroy and
     * finalize count it down and tear the channel or thread down when it reaches 0.
     */
    private static int clientCount = 0;
    private static final Object syncLock = new Object();
    /**
     * Static, so one channel serves every instance. onStartCommand creates it, and the handler
     * sets it back to null on a failed half-connect or on a disconnect; while it is null, polling
     * reads RSSI from WifiManager and onStartCommand lets later start intents into its start
     * branch again.
     */
    private static WifiChannel wifiChannel;
    /**
     * Created with a count of 1 just before connect is called, so the handler's countdown on
     * CMD_CHANNEL_HALF_CONNECTED can never come before the latch exists.
     */
    private static CountDownLatch connectedLatch;

    /**
     * Replaced by every start intent that reaches the start branch; sendTimerMessage drops its
     * message while this is null.
     */
    private Messenger activityMessenger;/*main activity messanger handler,which is used to send messages to main activity*/
    /**
     * Looper thread named WifiMonitor on which TimerHandler runs. It stops when the handler quits
     * its looper on a disconnect, or when onDestroy quits it directly because no channel exists.
     */
    private static HandlerThread wifiThread;
    private TimerHandler timerHandler;
    /**
     * Last packet-count reading; read and reset only from the handler thread.
     */
    private RssiInfo rssiInfo;
    /**
     * Set by the constructor to the newest instance. getPowerManager and onStartCommand reach
     * system services through it, so the static wake-lock helpers need a constructed service
     * first.
     */
    public static Context appContext;
    /**
     * Fetched lazily by getPowerManager and then reused.
     */
    public static PowerManager mPowerManager; /*used to set Acquired & Released Wakelock*/
    /**
     * Fetched on the first isScreenOn2 call on SDK 20 or later.
     */
    private DisplayManager mDisplayManager;
    private WifiManager mWifiManager = null;
    /**
     * Hidden Wi-Fi state-machine messenger, read by reflection on SDK 16 only; the channel
     * connects to it there.
     */
    private Messenger mWifiStateMessenger;
    /**
     * Hidden Wi-Fi service messenger, read by reflection on SDK 17 and later; the channel connects
     * to it there.
     */
    private Messenger mWifiServiceMessenger = null;
    /**
     * Returned from onBind; LocalBinder has no members, so bound clients talk to the service only
     * through the Messengers.
     */
    private final IBinder mServiceBinder = new LocalBinder();
    /**
     * Non-null from onCreate until onDestroy unregisters it; onDestroy and finalize test it before
     * touching battery monitoring and the client count.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Written by onCreate and ScreenReceiver; startHackTimer will not arm the alarm while it is
     * true.
     */
    private static boolean mScreenOn = false;
    private static Intent mHackTimerIntent = new Intent("com.selnevan.ello.ALARM_HACK_TIMER");
    /**
     * Broadcast PendingIntent for the wake-up alarm, built once when the class loads, so
     * NgnAppInfo.getContext() must already return a context at that point. Request code and flags
     * are both 0.
     */
    private static final PendingIntent mHackTimerPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0, mHackTimerIntent, 0);
    /**
     * True from the moment startHackTimer arms the alarm until stopHackTimer cancels it; while
     * true, startHackTimer and the screen-off branch do nothing, so repeated events do not re-arm
     * the alarm.
     */
    private static boolean mHackTimerOn = false;
    /**
     * Also resolved at class load through NgnAppInfo.getContext(), like the PendingIntent above.
     */
    private static AlarmManager mAlarmManager = (AlarmManager)NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE);
    /**
     * The mm:ss pattern formats minutes and seconds only, for example 07:42; it and the shared
     * Date below are reused by every RSSI report.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("mm:ss");
    private static Date now = new Date();
    /**
     * Null until acquireWakeLock creates it, and reset to null by releaseWakeLock after a release,
     * so each acquire after a release builds a new wake lock.
     */
    public static PowerManager.WakeLock mWakeLock = null;

    // AsyncChannel messages and status
    private static final int CMD_CHANNEL_HALF_CONNECTED = 69632;
    private static final int CMD_CHANNEL_FULLY_CONNECTED = 69634;
    private static final int CMD_CHANNEL_DISCONNECTED = 69636;
    /**
     * Value of arg1 in a CMD_CHANNEL_HALF_CONNECTED message when the channel set-up succeeded; any
     * other value is treated as failure.
     */
    private static final int STATUS_SUCCESSFUL = 0;

    /**
     * Reported as if it were an RSSI value when a packet-count fetch fails and Wi-Fi calling over
     * cellular is enabled.
     */
    private static final int LINK_NOT_AVAILABLE = -202;

    // define messages for application activity
    public static final int MSG_AVAIL_RSSI = 1;
    /**
     * Codes in this public group are the what values sent to activityMessenger. MSG_AVAIL_RSSI
     * carries an RSSI string as obj, MSG_WIFI_MONITOR_SERVCE_MESSENGER carries the Messenger for
     * timerHandler, and every other code carries the expiry name as obj.
     */
    public static final int MSG_WIFI_MONITOR_SERVCE_MESSENGER = 2;
    public static final int MSG_KEEP_ALIVE_EXPIRED = 3;
    public static final int MSG_KEEP_ALIVE_PONG_MISSED = 4;
    public static final int MSG_NOTIFY_HYSTERSIS_TIMER_EXPIRED = 5;
    public static final int MSG_NOTIFY_REG_RETRY_TIMER_EXPIRED = 6;
    public static final int MSG_NOTIFY_REGISTER_REFRESH_EXPIRED = 7;
    public static final int MSG_NOTIFY_SOC_TIMER_EXPIRED = 8;
    public static final int MSG_NOTIFY_RP_ACK_MESSAGE_TIMER_EXPIRED = 9;
    public static final int MSG_NOTIFY_SUBSCRIBE_TIMER_EXPIRED = 10;
    public static final int MSG_NOTIFY_STACK_STOP_TIMER_EXPIRED = 11;
    public static final int MSG_NOTIFY_IPSEC_DPD_TIMER_EXPIRED = 12;
    public static final int MSG_NOTIFY_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED = 13;
    public static final int MSG_NOTIFY_CW_TIMER_EXPIRED = 14;
    public static final int MSG_NOTIFY_ENGINE_TIMER_ON_LAUNCH_EXPIRED = 15;
    public static final int MSG_NOTIFY_ANALYTICS_ALRAM_EXPIRED = 16;
    public static final int MSG_NOTIFY_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED = 17;
    public static final int MSG_NOTIFY_APP_RESTART_TIMER_EXPIRED = 18;
    public static final int MSG_NOTIFY_NEW_DAY_EVENT_ALRAM_EXPIRED = 19;
    public static final int MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED = 20;

    // define messages for wifi monitor service
    private static final int MSG_ENABLE_IPC_POLLING = 32;
    /**
     * Codes accepted by timerHandler. Most timers use three: ENABLE (arg1 1 turns on, any other
     * value off; for most timers obj is a Number interval in milliseconds), START (schedules the
     * expiry) and EXPIRED (clears the flag and reports to the client).
     */
    private static final int MSG_POLL = 33;
    private static final int MSG_UPDATE_POLLING_PERIOD = 34;
    private static final int MSG_ENABLE_IPC_KEEP_ALIVE = 35;
    private static final int MSG_KEEP_ALIVE = 36;
    private static final int MSG_UPDATE_KEEP_ALIVE_PERIOD = 37;
    private static final int MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD = 38;
    private static final int MSG_KEEP_ALIVE_PONG_RECVD = 39;
    private static final int MSG_ENABLE_IPC_HYSTERSIS = 40;
    private static final int MSG_START_HYSTERSIS_TIMER = 41;
    private static final int MSG_HYSTERSIS_TIMER_EXPIRED = 42;
    private static final int MSG_ENABLE_IPC_REG_RETRY = 43;
    private static final int MSG_START_REG_RETRY_TIMER = 44;
    private static final int MSG_REG_RETRY_TIMER_EXPIRED = 45;
    private static final int MSG_UPDATE_IPC_REG_RETRY = 46;
    private static final int MSG_ENABLE_IPC_REGISTER_REFRESH = 47;
    private static final int MSG_START_IPC_REGISTER_REFRESH = 48;
    private static final int MSG_REGISTER_REFRESH_EXPIRED = 49;
    private static final int MSG_UPDATE_IPC_REGISTER_REFRESH = 50;
    /**
     * Package-private, unlike its neighbours; its handler case clears queued timer messages.
     */
    static final int RESET_COUNT_ON_TERMINATE_APP = 51;
    private static final int MSG_ENABLE_IPC_SOC_TIMER = 52;
    private static final int MSG_START_IPC_SOC_TIMER = 53;
    private static final int MSG_SOC_TIMER_EXPIRED = 54;
    private static final int MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER = 55;
    private static final int MSG_START_IPC_MMS_DOWNLOAD_TIMER = 56;
    private static final int MSG_MMS_DOWNLOAD_TIMER_EXPIRED = 57;
    private static final int MSG_ENABLE_IPC_SMS_SOC_TIMER = 58;
    private static final int MSG_START_IPC_SMS_SOC_TIMER = 59;
    private static final int MSG_SMS_SOC_TIMER_EXPIRED = 60;
    private static final int MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER = 61;
    private static final int MSG_SMS_RP_ACK_MESSAGE_TIMER = 62;
    private static final int MSG_RP_ACK_MESSAGE_TIMER_EXPIRED = 63;
    private static final int MSG_ENABLE_IPC_SUBSCRIBE = 64;
    private static final int MSG_START_SUBSCRIBE_TIMER = 65;
    private static final int MSG_SUBSCRIBE_TIMER_EXPIRED = 66;
    private static final int MSG_ENABLE_IPC_STACK_STOP = 67;
    private static final int MSG_START_STACK_STOP_TIMER = 68;
    private static final int MSG_STACK_STOP_TIMER_EXPIRED = 69;
    private static final int MSG_ENABLE_IPC_IPSEC_DPD_TIMER = 70;
    private static final int MSG_START_IPSEC_DPD_TIMER = 71;
    private static final int MSG_IPSEC_DPD_TIMER_EXPIRED = 72;
    private static final int MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER = 73;
    private static final int MSG_START_QOS_UPDATE_TIMEOUT_TIMER = 74;
    private static final int MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED = 75;
    private static final int MSG_ENABLE_IPC_CW_TIMER = 76;
    private static final int MSG_START_CW_TIMER = 77;
    private static final int MSG_CW_TIMER_EXPIRED = 78;
    private static final int MSG_ENABLE_IPC_ENGINE_TIMER_ON_LAUNCH = 79;
    private static final int MSG_START_ENGINE_TIMER_ON_LAUNCH = 80;
    private static final int MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED = 81;
    private static final int MSG_ENABLE_IPC_ANALYTICS_ALRAM = 82;
    private static final int MSG_START_ANALYTICS_ALRAM = 83;
    private static final int MSG_ANALYTICS_ALRAM_EXPIRED = 84;
    private static final int MSG_ENABLE_IPC_ACTIVATION_VERSION_VALIDITY_TIMER = 85;
    private static final int MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER = 86;
    private static final int MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED = 87;
    private static final int MSG_ENABLE_APP_RESTART_TIMER = 88;
    private static final int MSG_START_APP_RESTART_TIMER = 89;
    private static final int MSG_APP_RESTART_TIMER_EXPIRED = 90;
    private static final int MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM = 91;
    private static final int MSG_START_NEW_DAY_EVENT_ALRAM = 92;
    private static final int MSG_NEW_DAY_EVENT_ALRAM_EXPIRED = 93;
    private static final int MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER = 94;
    private static final int MSG_DEF_MSG_APP_CHK_TIMER = 95;

    // hidden messages
    private static int RSSI_FETCH = 135191;
    /**
     * The initial values stay in use unless initWifiMessages reads the platform's values, which it
     * does on SDK 16 only. Because these fields are not final, the handler matches them with if
     * tests in its default branch rather than as case labels.
     */
    private static int RSSI_FETCH_SUCCEEDED = 135192;
    private static int RSSI_FETCH_FAILED = 135193;

    /**
     * Zero until initWifiMessages reads them from the WifiManager class on SDK 17 or later.
     */
    private static int RSSI_PKTCNT_FETCH;
    private static int RSSI_PKTCNT_FETCH_SUCCEEDED;
    private static int RSSI_PKTCNT_FETCH_FAILED;

    /**
     * Public and static. Each keep-alive tick and each default-messaging-app check tick sets it to
     * 1 and reports an expiry when it finds it already above 0, so only a reset to 0 between two
     * ticks prevents that report.
     */
    public static int keepAliveSentCount = 0;

    private boolean ipcPollingOn = false;
    /**
     * Delay between MSG_POLL ticks; only MSG_UPDATE_POLLING_PERIOD changes it, and only while
     * polling is on.
     */
    private long ipcPollInterval = 3000; // 3 seconds

    private boolean ipcKeepAliveOn = false;
    /**
     * Overwritten by the obj Number of every MSG_ENABLE_IPC_KEEP_ALIVE, so this default applies
     * only until the first enable or disable.
     */
    private long ipcKeepAliveInterval = 2 * 60 * 1000L; // 2 minutes
    /**
     * Overwritten from arg1 by MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD before it is used to schedule
     * anything.
     */
    private long ipcKeepAlivePongInterval = 2 * 60 * 1000L; // 2 minutes

    private boolean ipcHysterisisOn = false;
    /**
     * MSG_START_HYSTERSIS_TIMER sets this back to 15 seconds every time, so a different value
     * stored here is never used for scheduling.
     */
    private long hysterisisInterval = 15 * 1000L; // 15 seconds

    private boolean ipcRegRetryOn = false;
    /**
     * Doubled before each use and capped at 300 seconds: starting from 5000 ms the waits are 10,
     * 20, 40, 80, 160 and then 300 seconds.
     */
    private long ipcRegRetryInterval = 5 * 1000L; //5 seconds
    private boolean ipcRegisterRefreshOn = false;
    /**
     * Replaced by each register-refresh enable's obj and by MSG_UPDATE_IPC_REGISTER_REFRESH's
     * arg1.
     */
    private long ipcRegisterRefreshInterval = 5 * 60 * 1000L; //300 seconds
    private boolean ipcSocTimerOn = false;
    /**
     * ipcSocTimerOn, socTimerStarted and socTriggerTime are read and written by the SOC, MMS
     * download and SMS SOC cases alike. socTriggerTime is the elapsedRealtime at which the pending
     * expiry is due, and socTimerStarted says whether one is pending.
     */
    private long ipcSocTimerInterval = 1 * 60 * 1000L; //1 min
    private long ipcMmsDownloadInterval = 100 * 1000L; //100 sec
    private long ipcSmsSocInterval = 100 * 1000L; //100 sec
    private long socTriggerTime = 0;
    private boolean ipcRpAckMessageTimerOn = false;
    /**
     * Each interval from here down that starts at 0 stays 0 until its timer's enable message
     * stores obj. The RP-ack and subscribe start cases skip scheduling while theirs is 0; the
     * other timers schedule with whatever value is stored.
     */
    private long ipcRpAckInterval = 0;
    private boolean ipcSubscribeOn = false;
    private long ipcSubscribeInterval = 0;
    private boolean ipcStackStopOn = false;
    private long ipcStackStopInterval = 0;
    private boolean ipcIpsecDpdOn = false;
    private long ipcIpsecDpdInterval = 0;
    private boolean ipcQosUpdateOn = false;
    private long ipcQosUpdateInterval = 0;
    private boolean ipcCwOn = false;
    private long ipcCwInterval = 0;
    private boolean socTimerStarted = false;
    private boolean ipcEngineLaunchOn = false;
    private long ipcEngineLaunchInterval = 0;
    private boolean ipcAnalyticsOn = false;
    private long ipcAnalyticsInterval = 0;
    private boolean ipcActivationValidityOn = false;
    private long ipcActivationValidityInterval = 0;
    private boolean ipcAppRestartOn = false;
    private long ipcAppRestartInterval = 0;
    private boolean ipcNewDayOn = false;
    private long ipcNewDayInterval = 0;
    private boolean ipcDefMsgPollingOn = false;
    /**
     * Fixed tick of the default-messaging-app check; no handler case changes it.
     */
    private long ipcDefMsgPollingInterval = 10000; // 10 seconds

    /**
     * Publishes this instance as appContext at construction, which happens before onCreate, so the
     * static helpers can reach system services.
     */
    public IxvoliaTimerService() {
        appContext = this;
    }

    /**
     * Static hook: charging cancels the wake-up alarm, and startHackTimer refuses to re-arm it
     * while BatteryMonitor reports charging.
     */
    public static void onChargingStarted() {

        DebugLog.logDebug(SELNEVAN_TAG, "onChargingStarted. Stopping the hack timer");
        stopHackTimer();
    }

    /*send timer message to main activity*/
    private void sendTimerMessage(String mTime) {
        // Each known expiry name, compared ignoring case, maps to one activity code and is sent
        // with the name as obj. Any other string, such as "-55" from an RSSI reading, falls
        // through to the last branch and goes out as MSG_AVAIL_RSSI. Nothing is sent while
        // activityMessenger is null, and a RemoteException is dropped, so an event for a gone
        // client is lost without a trace.
        if (mTime.equalsIgnoreCase("MSG_KEEP_ALIVE_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send keep alive");
            Message msg = Message.obtain();
            msg.what = MSG_KEEP_ALIVE_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_KEEP_ALIVE_PONG_MISSED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send keep alive pong is missed");
            Message msg = Message.obtain();
            msg.what = MSG_KEEP_ALIVE_PONG_MISSED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_HYSTERSIS_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send hystersis timer expired");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_HYSTERSIS_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_REG_RETRY_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send regRetry timer expired");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_REG_RETRY_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_REGISTER_REFRESH_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send Register Refresh timer expired");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_REGISTER_REFRESH_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_SOC_TIMER_EXPIRED")) {
            // The MMS download and SMS SOC expiries are also reported under this name, so the
            // client receives one code for all three timers.
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to Rove in");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_SOC_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_RP_ACK_MESSAGE_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send pending message and retry the failed message");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_RP_ACK_MESSAGE_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_SUBSCRIBE_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to send period subscription");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_SUBSCRIBE_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_STACK_STOP_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to call terminate app as stack is stopped/started in time");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_STACK_STOP_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_IPSEC_DPD_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to call handleDPDAlarmExpiry");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_IPSEC_DPD_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to handle qos update timeout expiry");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_CW_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to hanlde CW timer expire ");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_CW_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to hanlde Engine timer launch expire ");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_ENGINE_TIMER_ON_LAUNCH_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_ANALYTICS_ALRAM_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to hanlde Analytics Alaram expire ");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_ANALYTICS_ALRAM_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to hanlde Activation Version Validity Timer expire ");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_APP_RESTART_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to handle App Restart Timer expire ");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_APP_RESTART_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (mTime.equalsIgnoreCase("MSG_NEW_DAY_EVENT_ALRAM_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to handle App Restart Timer expire ");
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_NEW_DAY_EVENT_ALRAM_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }else if (mTime.equalsIgnoreCase("MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED")) {
            DebugLog.logDebug(SELNEVAN_TAG, "Msg  Sending to TimerHandler to handle MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED");
            Message msg = Message.obtain();
            msg.what = MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
        else {
            // obj carries the string exactly as received, for example "-202" for
            // LINK_NOT_AVAILABLE, so the client parses the number itself.
            now.setTime(java.lang.System.currentTimeMillis());
            String date = String.format(Locale.US, "%s   %s", format.format(now), mTime);
            Message msg = Message.obtain();
            msg.what = MSG_AVAIL_RSSI;
            msg.obj = mTime;
            try {
                if (activityMessenger != null)
                    activityMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Sets up the hidden Wi-Fi messages for RSSI polling. It returns false below SDK 16, when the
     * platform has no Wi-Fi service messenger or it is null, or when a message code cannot be read.
     * A failing invoke is rethrown as ReflectionException. The codes it reads are static and shared by every instance.
     */
    private boolean initWifiMessages(WifiManager wifiManager) {

        if (Build.VERSION.SDK_INT < 16) {
            // minimum version, no messages
            return false;
        }

        // SDK 16 reads the state machine's messenger and takes the three fetch codes from
        // WifiWatchdogStateMachine, overwriting the RSSI_FETCH defaults.
        if (Build.VERSION.SDK_INT == 16) {

            Method getMessenger = ReflectionUtils.getMethod(wifiManager.getClass(), "getWifiStateMachineMessenger");
            try {
                mWifiStateMessenger = (Messenger) getMessenger.invoke(wifiManager);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new ReflectionException("Error invoking getWifiStateMachineMessenger()", e);
            }
            if (mWifiStateMessenger == null) {
                DebugLog.logInfo(SELNEVAN_TAG, "mWifiStateMachineMessenger == null");
                return false;
            }

            try {
                Class<?> watchdogStateMachineClass = ReflectionUtils.findClass("android.net.wifi.WifiWatchdogStateMachine");
                // A null instance makes getFieldValue read a static field; the int casts unbox, so
                // a missing or non-Integer value throws inside the try and turns into a false
                // result.
                RSSI_FETCH = (int) ReflectionUtils.getFieldValue(watchdogStateMachineClass, null, "RSSI_FETCH");
                RSSI_FETCH_SUCCEEDED = (int) ReflectionUtils.getFieldValue(watchdogStateMachineClass, null, "RSSI_FETCH_SUCCEEDED");
                RSSI_FETCH_FAILED = (int) ReflectionUtils.getFieldValue(watchdogStateMachineClass, null, "RSSI_FETCH_FAILED");
            } catch (Exception e) {
                DebugLog.logErrorWithException(SELNEVAN_TAG, "Exceptioin getting WifiManager message values", e);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            Method getMessenger;
            try {
                getMessenger = ReflectionUtils.getMethod(wifiManager.getClass(), "getWifiServiceMessenger");
            } catch (ReflectionException e) {
                // Later platforms no longer have the hidden messenger: no messages.
                return false;
            }
            try {
                mWifiServiceMessenger = (Messenger) getMessenger.invoke(wifiManager);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new ReflectionException("Error invoking getWifiServiceMessenger()", e);
            }
            if (mWifiServiceMessenger == null) {
                DebugLog.logInfo(SELNEVAN_TAG, "WifiServiceMessenger == null");
                return false;
            }

            try {
                // On SDK 17 and later the packet-count codes come from the WifiManager class
                // itself, and the RSSI_FETCH fields keep their defaults.
                RSSI_PKTCNT_FETCH = (int) ReflectionUtils.getFieldValue(wifiManager.getClass(), null, "RSSI_PKTCNT_FETCH");
                RSSI_PKTCNT_FETCH_SUCCEEDED = (int) ReflectionUtils.getFieldValue(wifiManager.getClass(), null, "RSSI_PKTCNT_FETCH_SUCCEEDED");
                RSSI_PKTCNT_FETCH_FAILED = (int) ReflectionUtils.getFieldValue(wifiManager.getClass(), null, "RSSI_PKTCNT_FETCH_FAILED");
            } catch (Exception e) {
                DebugLog.logErrorWithException(SELNEVAN_TAG, "Exceptioin getting WifiManager message values", e);
                return false;
            }
        }
        // Reached only when a messenger and all three codes for this SDK level were obtained;
        // onStartCommand creates the channel only on this result.
        return true;
    }

    /**
     * Arms the alarm through startHackTimer, which still checks screen, charging, Wi-Fi and SDK
     * level, so nothing is armed if BatteryMonitor.isCharging() has not yet turned false.
     */
    public static void onChargingStopped() {

        DebugLog.logDebug(SELNEVAN_TAG, "onChargingStopped. Turning the hack timer");
        startHackTimer();
    }

    /**
     * Lazily creates one partial wake lock, which keeps the CPU running while the screen may turn
     * off, and acquires it at most once: a call while it is held only logs. Android wake locks are
     * reference-counted by default, so this isHeld check is what lets a single releaseWakeLock
     * call balance any number of acquire calls.
     */
    public static void acquireWakeLock() {
        if (mWakeLock == null) {
            mWakeLock = getPowerManager().newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "partial wake lock");
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
            DebugLog.logDebug(SELNEVAN_TAG, "BENCHMARKING Wakelock PARTIAL_WAKE_LOCK acquired");
        } else {
            DebugLog.logDebug(SELNEVAN_TAG, "PARTIAL_WAKE_LOCK is already acquired");
        }
    }

    /**
     * Releases only a lock that is held and then drops the reference; with no lock or an unheld
     * one it only logs, so onDestroy can call it whether or not power-save mode skipped acquiring.
     */
    public static void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            DebugLog.logDebug(SELNEVAN_TAG, "BENCHMARKING Wakelock PARTIAL_WAKE_LOCK released");
        } else {
            DebugLog.logDebug(SELNEVAN_TAG, "mWakeLock is null or wakelock is not held. Ignoring release request");
        }
    }

    /**
     * 10 seconds in milliseconds; it is not the value ipcPollInterval starts with, which is 3
     * seconds.
     */
    public static long getDefaultPollInterval(){
        return 10000;
    }

    /**
     * Cached on first use. It needs appContext, so a wake-lock helper called before any instance
     * is constructed throws NullPointerException.
     */
    private static PowerManager getPowerManager(){
        if(mPowerManager== null){
            mPowerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        }
        return mPowerManager;
    }

    /**
     * On SDK 20 and later the screen counts as on if any display reports a state other than
     * STATE_OFF, so a dozing or secondary display also counts as on; earlier releases ask
     * PowerManager.isScreenOn().
     */
    private boolean isScreenOn2() {
        boolean bsScreenOn = false;
        if (Build.VERSION.SDK_INT >= 20) {
        if(mDisplayManager == null)
            mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        for (Display display : mDisplayManager.getDisplays()) {
            if (display.getState() !=  Display.STATE_OFF)
                bsScreenOn = true;
        }
        } else {
            bsScreenOn = getPowerManager().isScreenOn();
        }
        return bsScreenOn;
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm 30 minutes, 30*60*1000 = 1,800,000 ms, after the current
     * wall-clock time. It returns without arming if the alarm is already armed, the screen is on,
     * the device is charging, Wi-Fi is not connected or the SDK is below 23. Cancelling first
     * drops any earlier alarm on the same PendingIntent before the new one is set.
     */
    private static void startHackTimer(){
        if(mHackTimerOn||mScreenOn||BatteryMonitor.isCharging()||!NetworkUtils.isWifiConnected() || Build.VERSION.SDK_INT < 23)
            return;
        DebugLog.logDebug(SELNEVAN_TAG,"Start hack timer");
        mAlarmManager.cancel(mHackTimerPendingIntent);
        long triggerTime= System.currentTimeMillis()+30*60*1000;
        mAlarmManager.set(AlarmManager.RTC_WAKEUP,triggerTime,mHackTimerPendingIntent);
        mHackTimerOn = true;
    }

    /**
     * Clears the flag and cancels the alarm only when it is armed, so repeated screen-on or
     * charging events do no extra work.
     */
    private static void stopHackTimer(){
        if(mHackTimerOn){
            DebugLog.logDebug(SELNEVAN_TAG,"Stop hack timer");
            mHackTimerOn = false;
            mAlarmManager.cancel(mHackTimerPendingIntent);
        }
    }

    /**
     * Runs when the service object is collected. The && chain decrements clientCount only while
     * mReceiver is set; onDestroy sets mReceiver to null before its own decrement, so a destroyed
     * instance is not counted down a second time here.
     */
    @Override
    protected void finalize() throws Throwable {

        try {
            synchronized (syncLock) {
                if (mReceiver != null && --clientCount == 0 && wifiChannel != null) {
                    wifiChannel.disconnect();
                }
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Bound clients receive the memberless LocalBinder; all timer traffic goes through the
     * Messengers instead.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        DebugLog.logDebug(SELNEVAN_TAG, "onBind()");
        return mServiceBinder;
    }

    /**
     * Registers for screen on and off before reading the current state. A change between the two
     * steps is still delivered to the receiver on the main thread after onCreate returns, so it
     * overwrites the value read here. Battery monitoring is started last; startHackTimer consults
     * its charging state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(SELNEVAN_TAG, "onCreate()");
        mReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        mScreenOn = isScreenOn2();
        DebugLog.logDebug(SELNEVAN_TAG, "mScreenOn "+mScreenOn);
        //Battery Monitoring
        BatteryMonitor.startMonitoring(appContext);
        DebugLog.logDebug(SELNEVAN_TAG, "Started monitoring battery");
    }

    /**
     * Undoes onCreate only if the receiver is still registered, then gives up this instance's
     * share of the client count. At zero a live channel is disconnected, or, with no channel, the
     * WifiMonitor thread is quit directly. The wake lock is released in finally even if disconnect
     * throws.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(SELNEVAN_TAG, "onDestroy()");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
            //Battery Monitoring
            BatteryMonitor.stopMonitoring(appContext);
            DebugLog.logDebug(SELNEVAN_TAG, "Stopped monitoring battery");
        }

        try {
            synchronized (syncLock) {
                // The pre-decrement runs in the first condition, so the else-if sees the already
                // decremented count.
                if (--clientCount == 0 && wifiChannel != null) {
                    wifiChannel.disconnect();
                } else if (clientCount == 0 && wifiThread != null) {
                    wifiThread.quit();
                }
            }
        } finally {
            releaseWakeLock();
            super.onDestroy();
        }
    }

    /**
     * Keeps mScreenOn. The screen-off branch repeats startHackTimer's conditions and calls
     * AvSession.onPowerKeyPressed only when they hold.
     */
    public final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(SELNEVAN_TAG, "onReceive: " + intent.getAction());
            Runtime.getRuntime().gc();
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                DebugLog.logDebug(SELNEVAN_TAG, "Screen On");
                mScreenOn = true;
                // Screen on cancels any armed alarm; startHackTimer refuses to arm again until the
                // screen goes off.
                stopHackTimer();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // mScreenOn must be cleared before startHackTimer runs, because that method does
                // nothing while mScreenOn is true.
                mScreenOn = false;
                if (!mHackTimerOn && !BatteryMonitor.isCharging() && NetworkUtils.isWifiConnected() && Build.VERSION.SDK_INT >= 23) {
                    DebugLog.logDebug(SELNEVAN_TAG, "Screen OFF");
                    AvSession.onPowerKeyPressed();
                    startHackTimer();
                }
            }
        }
    }

    /**
     * Has no members, so a client bound through onBind gets no API from it.
     */
    public final class LocalBinder extends Binder{
    }

    /**
     * Returns START_STICKY on every path. Set-up runs only for ACTION_START_SERVICE while no
     * channel exists; a null intent is logged as "null intent" and skipped because that text never
     * equals the action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : "null intent";
        DebugLog.logDebug(SELNEVAN_TAG, "onStartCommand() startId=" + startId
                + " flags=" + flags + " action=" + action);
        //Below conditions are added to launch the service only when engine is started.

        if ((AppUtils.targetsMarshmallowOrLater()) && (!Engine.getInstance().isStarted())) {
            DebugLog.logDebug(SELNEVAN_TAG, "Engine not started. Do not start IxvoliaTimerService");
            return Service.START_STICKY;
        }

        // wifiChannel stays null on platforms without the hidden messenger, so every later start
        // intent also enters this branch: it replaces activityMessenger and raises clientCount,
        // but only the call that makes the count 1 builds the thread.
        if (ACTION_START_SERVICE.equals(action) && wifiChannel == null) {

            activityMessenger = (Messenger) intent.getParcelableExtra(EXTRA_MESSENGER);
            if (activityMessenger == null) {
                DebugLog.logDebug(SELNEVAN_TAG, "received null value for mMainActivityMessenger");
            }

            // Power-save mode, as reported by IxvoliaTimerHandler, skips taking the wake lock for
            // this start.
            if (!IxvoliaTimerHandler.getInstance().isPowerSaveMode())
                acquireWakeLock();
            else
                mWakeLock = null;

            synchronized (syncLock) {
                // Pre-increment: only the change from 0 to 1 builds the shared thread, handler and
                // channel.
                if (++clientCount == 1) {
                    mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                    wifiThread = new HandlerThread("WifiMonitor");
                    wifiThread.start();
                    rssiInfo = new RssiInfo();
                    // The handler is built on the new thread's looper, so every handleMessage
                    // call, channel replies included, runs on WifiMonitor and not on the main
                    // thread.
                    timerHandler = new TimerHandler(wifiThread.getLooper());

                    //Send moniter service messanger to main Activity
                    DebugLog.logDebug(SELNEVAN_TAG, "before sending MSG_WIFI_MONITOR_SERVCE_MESSENGER to MainActivity");
                    if (activityMessenger != null) {
                        Message msg = Message.obtain();
                        msg.what = MSG_WIFI_MONITOR_SERVCE_MESSENGER;
                        // The client sends its ENABLE and UPDATE messages to this Messenger, which
                        // delivers them to timerHandler.
                        msg.obj = new Messenger(timerHandler);
                        try {
                            activityMessenger.send(msg);
                            DebugLog.logDebug(SELNEVAN_TAG, "after sending MSG_WIFI_MONITOR_SERVCE");
                        } catch (RemoteException e) {
                            DebugLog.logErrorWithException(SELNEVAN_TAG, "Exception sending message to MainActivity", e);
                        }
                    }

                    // When this returns false, no channel or latch is created; polling then reads
                    // the platform's Wi-Fi RSSI.
                    if (initWifiMessages(mWifiManager)) {
                        wifiChannel = new WifiChannel();
                        connectedLatch = new CountDownLatch(1);
                        DebugLog.logDebug(SELNEVAN_TAG, "AsyncChannel connecting");

                        // The channel targets the messenger that matches the branch
                        // initWifiMessages took, and its replies arrive at timerHandler.
                        if (Build.VERSION.SDK_INT == 16) {
                            wifiChannel.connect(appContext, timerHandler, mWifiStateMessenger);
                        } else if (Build.VERSION.SDK_INT >= 17) {
                            wifiChannel.connect(appContext, timerHandler, mWifiServiceMessenger);
                        }
                        try {

                            // Blocks the calling thread, while holding syncLock, until the
                            // handler's CMD_CHANNEL_HALF_CONNECTED case counts down. That case
                            // runs on WifiMonitor and takes no lock, so it can proceed while this
                            // thread waits; after an interrupt the method simply continues.
                            connectedLatch.await();
                        } catch (InterruptedException e) {
                            DebugLog.logError(SELNEVAN_TAG, "interrupted wait at init");
                        }
                    }

                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Every ipc* flag and interval is read and written only here, on the WifiMonitor thread, so
     * none of them needs locking. Messages reach it from the client's Messenger, from its own
     * delayed posts and from the channel.
     */
    private final class TimerHandler extends Handler {

        /**
         * True after a successful half-connect and false after a failed one or a disconnect.
         * Channel fetches, keep-alive ticks, register-refresh reports and the
         * default-messaging-app check act only while it is true.
         */
        private boolean channelConnected = false;

        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            DebugLog.logInfo(SELNEVAN_TAG, "handleMessage() what=" + msg.what);

            switch (msg.what) {
                // Code 1 is an outgoing code and needs no work when it arrives here.
                case MSG_AVAIL_RSSI:
                    break;
                case CMD_CHANNEL_HALF_CONNECTED:
                    DebugLog.logInfo(SELNEVAN_TAG, "AsyncChannel.CMD_CHANNEL_HALF_CONNECTED");
                    // On success the channel is marked usable and a queued MSG_POLL is dropped. On
                    // failure the channel becomes null, which switches polling to WifiManager's
                    // connection info. Either way the latch is released so onStartCommand can
                    // return.
                    if (msg.arg1 == STATUS_SUCCESSFUL) {
                        channelConnected = true;
                        DebugLog.logInfo(SELNEVAN_TAG, "AsyncChannel.STATUS_SUCCESSFUL");
                        removeMessages(MSG_POLL);
                    } else {
                        channelConnected = false;
                        DebugLog.logInfo(SELNEVAN_TAG, "Failed to set up channel connection");
                        wifiChannel = null;
                    }
                    connectedLatch.countDown();
                    break;
                case CMD_CHANNEL_FULLY_CONNECTED:
                    DebugLog.logInfo(SELNEVAN_TAG, "AsyncChannel.CMD_CHANNEL_FULLY_CONNECTED");
                    break;
                case CMD_CHANNEL_DISCONNECTED:
                    DebugLog.logInfo(SELNEVAN_TAG, "AsyncChannel.CMD_CHANNEL_DISCONNECTED");
                    // Quitting the looper ends the WifiMonitor thread, and with it every delayed
                    // timer message still queued on this handler.
                    wifiChannel = null;
                    channelConnected = false;
                    // shutdown thread
                    getLooper().quit();
                    break;

                //Handle enableIPCPolling
                case MSG_ENABLE_IPC_POLLING:
                    // Only a change from off to on queues an immediate poll, so a repeated enable
                    // does not start a second poll loop.
                    if (msg.arg1 == 1 && !ipcPollingOn)
                        sendEmptyMessage(MSG_POLL);
                    ipcPollingOn = (msg.arg1 == 1);
                    // Turning off drops the queued poll, so a later enable starts one loop only.
                    if (!ipcPollingOn)
                        removeMessages(MSG_POLL);
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_POLLING received mIpcPollingOn = " + ipcPollingOn);
                    break;

                case MSG_POLL:
                    // Each tick reschedules itself before doing its work, so the loop runs at
                    // ipcPollInterval until polling is turned off. Example: with 3000 ms, ticks
                    // run at 0, 3000 and 6000 ms after enabling.
                    if (ipcPollingOn)
                        sendEmptyMessageDelayed(MSG_POLL, ipcPollInterval);
                    // With a connected channel the fetch reply arrives later in the default
                    // branch. Without a channel the RSSI is read directly. A channel that exists
                    // but is not connected, or polling that is off, only zeroes rssiInfo.
                    if (ipcPollingOn && channelConnected && wifiChannel != null) {

                        if (Build.VERSION.SDK_INT == 16) {
                            wifiChannel.sendMessage(RSSI_FETCH);
                        } else if (Build.VERSION.SDK_INT >= 17) {
                            wifiChannel.sendMessage(RSSI_PKTCNT_FETCH);
                        }
                    }
                    else if (ipcPollingOn && wifiChannel == null) {
                        // no hidden channel on this platform: the connection info's RSSI
                        sendTimerMessage("" + mWifiManager.getConnectionInfo().getRssi());
                    }
                    else {
                        // reset the values when the wifi channel isn't available
                        rssiInfo.update(null);
                    }
                    break;

                case MSG_UPDATE_POLLING_PERIOD:
                    if (ipcPollingOn) {
                        // The new period applies from the next reschedule; the poll already queued
                        // keeps its old delay. An update while polling is off is ignored.
                        ipcPollInterval = msg.arg1;
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_POLLING_PERIOD received mIpcPollInterval = " + ipcPollInterval);
                    }
                    break;

                //Handle enableIPCPing
                case MSG_ENABLE_IPC_KEEP_ALIVE:
                    // Turning on resets keepAliveSentCount so the first tick never reports an
                    // expiry. obj is read as a Number on every enable or disable, so a null or
                    // non-Number obj throws here.
                    if (msg.arg1 == 1 && !ipcKeepAliveOn) {
                        sendEmptyMessage(MSG_KEEP_ALIVE);
                        /*reset keep alive sent count*/
                        keepAliveSentCount = 0;
                    }

                    ipcKeepAliveOn = (msg.arg1 == 1);

                    ipcKeepAliveInterval = ((Number) msg.obj).longValue();

                    // Turning off also cancels any pending pong timeout.
                    if (!ipcKeepAliveOn) {
                        removeMessages(MSG_KEEP_ALIVE);
                        removeMessages(MSG_KEEP_ALIVE_PONG_RECVD);
                    }

                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_KEEP_ALIVE  case mIpcKeepALiveOn , mIpcKeepAliveInterval" + ipcKeepAliveOn + ipcKeepAliveInterval);
                    break;

                case MSG_KEEP_ALIVE:
                    // Self-rescheduling like MSG_POLL. A tick reports MSG_KEEP_ALIVE_EXPIRED when
                    // keepAliveSentCount is still above 0 from the previous tick, then sets it to
                    // 1 again. Example: tick 1 sees 0 and sets 1; if nothing sets it back to 0
                    // before tick 2, tick 2 reports. Without a connected channel a tick only
                    // reschedules.
                    if (ipcKeepAliveOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_KEEP_ALIVE -mIpcKeepAliveInterval = " + ipcKeepAliveInterval);
                        sendEmptyMessageDelayed(MSG_KEEP_ALIVE, ipcKeepAliveInterval);
                    }

                    if (ipcKeepAliveOn && channelConnected && wifiChannel != null) {
                        if (keepAliveSentCount > 0) {
                            // the count was not reset since the previous iteration
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_KEEP_ALIVE case");
                            sendTimerMessage("MSG_KEEP_ALIVE_EXPIRED");
                        }
                        keepAliveSentCount = 1;
                    }
                    break;

                case MSG_UPDATE_KEEP_ALIVE_PERIOD:
                    if (ipcKeepAliveOn) {
                        // Cancels the queued tick and reschedules with the new period. A period of
                        // 0 leaves keep-alive on but stops ticking until a non-zero period is
                        // sent.
                        ipcKeepAliveInterval = msg.arg1;
                        removeMessages(MSG_KEEP_ALIVE);
                        if (ipcKeepAliveInterval != 0) {
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_POLLING_PERIOD sendEmptyMessageDelayed(MSG_KEEP_ALIVE)");
                            sendEmptyMessageDelayed(MSG_KEEP_ALIVE, ipcKeepAliveInterval);
                        }
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_KEEP_ALIVE_PERIOD case mIpcKeepAliveInterval = " + ipcKeepAliveInterval);
                    }
                    break;

                case MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD:
                    if (ipcKeepAliveOn) {
                        // A non-zero period queues a one-shot MSG_KEEP_ALIVE_PONG_RECVD after that
                        // delay without removing one already queued; a period of 0 removes the
                        // queued one.
                        ipcKeepAlivePongInterval = msg.arg1;
                        if (ipcKeepAlivePongInterval == 0) {
                            removeMessages(MSG_KEEP_ALIVE_PONG_RECVD);
                        } else {
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD sendEmptyMessageDelayed");
                            sendEmptyMessageDelayed(MSG_KEEP_ALIVE_PONG_RECVD, ipcKeepAlivePongInterval);
                        }
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD case mIpcKeepAlivePongInterval = " + ipcKeepAlivePongInterval);
                    }
                    break;

                case MSG_KEEP_ALIVE_PONG_RECVD:

                    // When that delayed message fires while keep-alive is on, it is reported to
                    // the client as MSG_KEEP_ALIVE_PONG_MISSED.
                    if (ipcKeepAliveOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_KEEP_ALIVE_PONG_RECVD ");
                        sendTimerMessage("MSG_KEEP_ALIVE_PONG_MISSED");
                    }
                    break;

                case MSG_ENABLE_IPC_HYSTERSIS:
                    // Unlike most timers, turning this one off removes no queued expiry; the
                    // expiry case then finds the flag false and does nothing.
                    if (msg.arg1 == 1 && !ipcHysterisisOn) {
                        sendEmptyMessage(MSG_START_HYSTERSIS_TIMER);
                    }
                    ipcHysterisisOn = (msg.arg1 == 1);
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_HYSTERSIS received mIpcHystersisOn = " + ipcHysterisisOn);
                    break;

                case MSG_START_HYSTERSIS_TIMER:
                    if (ipcHysterisisOn) {
                        hysterisisInterval = 15 * 1000L;
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_HYSTERSIS_TIMER for inerval " + hysterisisInterval);
                        // sendEmptyMessageDelayed counts SystemClock.uptimeMillis, which stops in
                        // deep sleep, so these delays stretch unless something such as the partial
                        // wake lock keeps the CPU running.
                        sendEmptyMessageDelayed(MSG_HYSTERSIS_TIMER_EXPIRED, hysterisisInterval);
                    }
                    break;

                case MSG_HYSTERSIS_TIMER_EXPIRED:

                    if (ipcHysterisisOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_HYSTERSIS_TIMER_EXPIRED calling main activity to take action");
                        // Clearing the flag makes the timer one-shot: it runs again only after
                        // another enable with arg1 1. The other EXPIRED cases below follow the
                        // same rule.
                        ipcHysterisisOn = false;
                        sendTimerMessage("MSG_HYSTERSIS_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_REG_RETRY:
                    if (msg.arg1 == 1 && !ipcRegRetryOn) {
                        sendEmptyMessage(MSG_START_REG_RETRY_TIMER);
                    }
                    ipcRegRetryOn = (msg.arg1 == 1);

                    // Turning off cancels the queued expiry but keeps the current interval, so the
                    // next enable continues the back-off from where it stopped.
                    if (!ipcRegRetryOn) {
                        removeMessages(MSG_REG_RETRY_TIMER_EXPIRED);
                    }

                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_REG_RETRY received mIpcRegRetryOn = " + ipcRegRetryOn);
                    break;

                case MSG_START_REG_RETRY_TIMER:
                    if (ipcRegRetryOn) {
                        // Doubling happens before scheduling, so the first wait after a reset to
                        // 5000 ms is 10000 ms. Once the wait reaches the 300000 ms cap, every
                        // start also clears AvCallManager.pendingResume.
                        ipcRegRetryInterval = Math.min((ipcRegRetryInterval << 1), 300 * 1000L);//at most 5min

                        if (ipcRegRetryInterval >= (300 * 1000L))
                            AvCallManager.pendingResume = false;

                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_REG_RETRY_TIMER received mIpcRegRetryInterval = " + ipcRegRetryInterval);
                        sendEmptyMessageDelayed(MSG_REG_RETRY_TIMER_EXPIRED, ipcRegRetryInterval);

                    }
                    break;

                case MSG_REG_RETRY_TIMER_EXPIRED:

                    if (ipcRegRetryOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_REG_RETRY_TIMER_EXPIRED calling main activity to take action");
                        ipcRegRetryOn = false;
                        sendTimerMessage("MSG_REG_RETRY_TIMER_EXPIRED");
                    }
                    break;
                case MSG_UPDATE_IPC_REG_RETRY:
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_IPC_REG_RETRY,reseting the timer to 5 seconds");
                    // The interval becomes arg1, which the next MSG_START_REG_RETRY_TIMER doubles
                    // before use.
                    ipcRegRetryInterval = msg.arg1;
                    break;
                case MSG_ENABLE_IPC_REGISTER_REFRESH:
                    if (msg.arg1 == 1 && !ipcRegisterRefreshOn) {
                        sendEmptyMessage(MSG_START_IPC_REGISTER_REFRESH);
                    }
                    ipcRegisterRefreshOn = (msg.arg1 == 1);
                    // The interval is replaced on disable too, so a disable message must still
                    // carry a Number obj.
                    ipcRegisterRefreshInterval = ((Number) msg.obj).longValue();
                    if (!ipcRegisterRefreshOn) {
                        removeMessages(MSG_REGISTER_REFRESH_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_REGISTER_REFRESH received mIpcRegsiterRefreshOn = " + ipcRegisterRefreshOn);
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_REGISTER_REFRESH received mIpcRegsiterRefreshInterval = " + ipcRegisterRefreshInterval);
                    break;

                case MSG_START_IPC_REGISTER_REFRESH:
                    if (ipcRegisterRefreshOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_REGISTER_REFRESH -mIpcRegsiterRefreshInterval = " + ipcRegisterRefreshInterval);
                        sendEmptyMessageDelayed(MSG_REGISTER_REFRESH_EXPIRED, ipcRegisterRefreshInterval);
                    }
                    break;

                case MSG_REGISTER_REFRESH_EXPIRED:
                    // Reports only while the channel is connected; otherwise the expiry passes
                    // with nothing sent. It does not reschedule itself and the flag stays on, so a
                    // later enable with arg1 1 queues no new start;
                    // MSG_UPDATE_IPC_REGISTER_REFRESH is what arms it again.
                    if (ipcRegisterRefreshOn) {
                        if (ipcRegisterRefreshOn && channelConnected && wifiChannel != null) {
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_REGISTER_REFRESH_EXPIRED");
                            sendTimerMessage("MSG_REGISTER_REFRESH_EXPIRED");
                        }
                    }
                    break;

                case MSG_UPDATE_IPC_REGISTER_REFRESH:

                    // Replaces any queued expiry with one due arg1 milliseconds from now; ignored
                    // while the timer is off.
                    if (ipcRegisterRefreshOn) {
                        removeMessages(MSG_REGISTER_REFRESH_EXPIRED);
                        ipcRegisterRefreshInterval = msg.arg1;
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_UPDATE_IPC_REGISTER_REFRESH -mIpcRegsiterRefreshInterval = " + ipcRegisterRefreshInterval);
                        sendEmptyMessageDelayed(MSG_REGISTER_REFRESH_EXPIRED, ipcRegisterRefreshInterval);
                    }
                    break;

                case RESET_COUNT_ON_TERMINATE_APP:
                    DebugLog.logInfo(SELNEVAN_TAG, "Terminate app is called need to reset all pending message in the queue");
                    DebugLog.logInfo(SELNEVAN_TAG, "removePendingMessages() ,All Pending messages are removed");
                    // Drops queued messages of the listed codes only; the ipc* flags, intervals
                    // and socTimerStarted keep their values.
                    removeMessages(MSG_POLL);
                    removeMessages(MSG_KEEP_ALIVE_PONG_RECVD);
                    removeMessages(MSG_KEEP_ALIVE);
                    removeMessages(MSG_HYSTERSIS_TIMER_EXPIRED);
                    removeMessages(MSG_REG_RETRY_TIMER_EXPIRED);
                    removeMessages(MSG_REGISTER_REFRESH_EXPIRED);
                    removeMessages(MSG_SOC_TIMER_EXPIRED);
                    removeMessages(MSG_MMS_DOWNLOAD_TIMER_EXPIRED);
                    removeMessages(MSG_SMS_SOC_TIMER_EXPIRED);
                    removeMessages(MSG_RP_ACK_MESSAGE_TIMER_EXPIRED);
                    removeMessages(MSG_SUBSCRIBE_TIMER_EXPIRED);
                    removeMessages(MSG_STACK_STOP_TIMER_EXPIRED);
                    removeMessages(MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED);
                    removeMessages(MSG_CW_TIMER_EXPIRED);
                    removeMessages(MSG_IPSEC_DPD_TIMER_EXPIRED);
                    removeMessages(MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED);
                    removeMessages(MSG_ANALYTICS_ALRAM_EXPIRED);
                    removeMessages(MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED);
                    removeMessages(MSG_NEW_DAY_EVENT_ALRAM_EXPIRED);
                    removeMessages(MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER);
                    removeMessages(MSG_DEF_MSG_APP_CHK_TIMER);
                    break;

                case MSG_ENABLE_IPC_SOC_TIMER:
                    if (msg.arg1 == 1 && !ipcSocTimerOn) {
                        sendEmptyMessage(MSG_START_IPC_SOC_TIMER);
                    }
                    ipcSocTimerOn = (msg.arg1 == 1);
                    // Stored even when turning off, so the next enable's start case sees the
                    // latest obj.
                    ipcSocTimerInterval = ((Number) msg.obj).longValue();
                    if (!ipcSocTimerOn)
                    {
                        removeMessages(MSG_SOC_TIMER_EXPIRED);
                        socTimerStarted = false;
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_MMI_ROVEOUT_TIMER received mIpcSocTimerOn  and inetrval is " + ipcSocTimerOn + ipcSocTimerInterval);
                    break;

                // If an expiry is already pending, it is kept when it falls later than the
                // requested one would, and replaced otherwise. Example: a 60000 ms timer started
                // 20000 ms ago has 40000 ms left; a new 30000 ms request keeps it, while a new
                // 50000 ms request reschedules it 50000 ms from now.
                case MSG_START_IPC_SOC_TIMER:
                    if(ipcSocTimerOn){

                        if(socTimerStarted){
                            DebugLog.logDebug(SELNEVAN_TAG, "SOC Timer Already started.");
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_MMI_ROVEOUT_TIMER socTotalTime: " + socTriggerTime);
                            // elapsedRealtime keeps counting through deep sleep and ignores
                            // wall-clock changes, so the remaining time stays comparable with an
                            // interval.
                            long timeDiffInMillis =  socTriggerTime - SystemClock.elapsedRealtime();
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_MMI_ROVEOUT_TIMER timeDiffInMillis: " + timeDiffInMillis);
                            if(ipcSocTimerInterval < timeDiffInMillis) {
                                DebugLog.logDebug(SELNEVAN_TAG, "CONDITION: mmiTimer is smaller than remaining Soc time.Return");
                                break;
                            }

                        }
                        socTriggerTime = SystemClock.elapsedRealtime() + ipcSocTimerInterval;
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_MMI_ROVEOUT_TIMER   mIpcsocTriggerTime is"+ socTriggerTime );

                        removeMessages(MSG_SOC_TIMER_EXPIRED);
                        sendEmptyMessageDelayed(MSG_SOC_TIMER_EXPIRED, ipcSocTimerInterval);
                        socTimerStarted = true;
                    }
                    break;

                case MSG_SOC_TIMER_EXPIRED:

                    if (ipcSocTimerOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_MMI_ROVEOUT_TIMER_EXPIRED calling main activity to take action");
                        ipcSocTimerOn = false;
                        socTimerStarted = false;
                        sendTimerMessage("MSG_SOC_TIMER_EXPIRED");
                    }
                    break;
                case MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER:
                    // This case tests and writes ipcSocTimerOn and socTimerStarted, the same
                    // fields the SOC cases use, so enabling or disabling here also changes what
                    // those cases see.
                    if (msg.arg1 == 1 && !ipcSocTimerOn) {
                        sendEmptyMessage(MSG_START_IPC_MMS_DOWNLOAD_TIMER);
                    }
                    ipcSocTimerOn = (msg.arg1 == 1);
                    ipcMmsDownloadInterval = ((Number) msg.obj).longValue();
                    if (!ipcSocTimerOn)
                    {
                        removeMessages(MSG_MMS_DOWNLOAD_TIMER_EXPIRED);
                        socTimerStarted = false;
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER received mIpcSocTimerOn  and interval is " + ipcSocTimerOn + ipcMmsDownloadInterval);
                    break;

                // Same keep-the-later-expiry rule as MSG_START_IPC_SOC_TIMER, using
                // ipcMmsDownloadInterval and the shared socTriggerTime.
                case MSG_START_IPC_MMS_DOWNLOAD_TIMER:
                    if(ipcSocTimerOn){

                        if(socTimerStarted){
                            DebugLog.logDebug(SELNEVAN_TAG, "SOC Timer Already started.");
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_MMS_DOWNLAOD_TIMER socTotalTime: " + socTriggerTime );
                            long timeDiffInMillis =  socTriggerTime - SystemClock.elapsedRealtime();
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_MMS_DOWNLAOD_TIMER timeDiffInMillis: " + timeDiffInMillis );
                            if(ipcMmsDownloadInterval < timeDiffInMillis) {
                                DebugLog.logDebug(SELNEVAN_TAG, "CONDITION: mIpcMMSDownloadInterval is smaller than remaining Soc time.Return");
                                break;
                            }

                        }
                        socTriggerTime = SystemClock.elapsedRealtime() + ipcMmsDownloadInterval;
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_MMS_DOWNLAOD_TIMER   mIpcsocTriggerTime is"+ socTriggerTime );

                        removeMessages(MSG_MMS_DOWNLOAD_TIMER_EXPIRED);
                        sendEmptyMessageDelayed( MSG_MMS_DOWNLOAD_TIMER_EXPIRED, ipcMmsDownloadInterval);
                        socTimerStarted = true;
                    }
                    break;

                case MSG_MMS_DOWNLOAD_TIMER_EXPIRED:

                    if (ipcSocTimerOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_MMS_DOWNLOAD_TIMER_EXPIRED calling main activity to take action");
                        ipcSocTimerOn = false;
                        socTimerStarted = false;
                        sendTimerMessage("MSG_SOC_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_SMS_SOC_TIMER:
                    // Like the MMS download enable, this works on the shared ipcSocTimerOn and
                    // socTimerStarted.
                    if (msg.arg1 == 1 && !ipcSocTimerOn) {
                        sendEmptyMessage(MSG_START_IPC_SMS_SOC_TIMER);
                    }
                    ipcSocTimerOn = (msg.arg1 == 1);
                    ipcSmsSocInterval = ((Number) msg.obj).longValue();
                    if (!ipcSocTimerOn)
                    {
                        removeMessages(MSG_SMS_SOC_TIMER_EXPIRED);
                        socTimerStarted = false;
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "mIpcSocTimerOn received mIpcSocTimerOn  and interval is " + ipcSocTimerOn + ipcSmsSocInterval);
                    break;

                // Same keep-the-later-expiry rule as MSG_START_IPC_SOC_TIMER, using
                // ipcSmsSocInterval.
                case MSG_START_IPC_SMS_SOC_TIMER:
                    if(ipcSocTimerOn){

                        if(socTimerStarted){
                            DebugLog.logDebug(SELNEVAN_TAG, "SOC Timer Already started.");
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_SMS_SOC_TIMER socTotalTime: " + socTriggerTime );
                            long timeDiffInMillis =  socTriggerTime - SystemClock.elapsedRealtime();
                            DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_SMS_SOC_TIMER timeDiffInMillis: " + timeDiffInMillis );
                            if(ipcSmsSocInterval < timeDiffInMillis) {
                                DebugLog.logDebug(SELNEVAN_TAG, "CONDITION: mIpcSocTimerInterval is smaller than remaining Soc time.Return");
                                break;
                            }

                        }
                        socTriggerTime = SystemClock.elapsedRealtime() + ipcSmsSocInterval;
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPC_SMS_SOC_TIMER   mIpcSocTriggerTime is"+ socTriggerTime );

                        removeMessages(MSG_SMS_SOC_TIMER_EXPIRED);
                        sendEmptyMessageDelayed(MSG_SMS_SOC_TIMER_EXPIRED, ipcSmsSocInterval);
                        socTimerStarted = true;
                    }
                    break;

                case MSG_SMS_SOC_TIMER_EXPIRED:

                    if (ipcSocTimerOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_SMS_SOC_TIMER_EXPIRED calling main activity to take action");
                        ipcSocTimerOn = false;
                        socTimerStarted = false;
                        sendTimerMessage("MSG_SOC_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER:
                    if (msg.arg1 == 1 && !ipcRpAckMessageTimerOn) {
                        sendEmptyMessage(MSG_SMS_RP_ACK_MESSAGE_TIMER);
                    }
                    ipcRpAckMessageTimerOn = (msg.arg1 == 1);
                    ipcRpAckInterval = ((Number) msg.obj).longValue();
                    if (!ipcRpAckMessageTimerOn) {
                        removeMessages(MSG_RP_ACK_MESSAGE_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER received mIpcRpAckMessageTimerOn ," +
                            "mIpcRpAckMessageInterval = " + ipcRpAckMessageTimerOn + ipcRpAckInterval);
                    break;

                case MSG_SMS_RP_ACK_MESSAGE_TIMER:
                    if (ipcRpAckMessageTimerOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_SMS_RP_ACK_MESSAGE_TIMER for inerval " + ipcRpAckInterval);
                        // A 0 interval, the value before any enable supplies one, schedules
                        // nothing and leaves the timer on with no expiry pending.
                        if (ipcRpAckInterval > 0) {
                            sendEmptyMessageDelayed(MSG_RP_ACK_MESSAGE_TIMER_EXPIRED, ipcRpAckInterval);
                        }
                    }
                    break;

                case MSG_RP_ACK_MESSAGE_TIMER_EXPIRED:
                    if (ipcRpAckMessageTimerOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_RP_ACK_MESSAGE_TIMER_EXPIRED calling main activity to take action");
                        ipcRpAckMessageTimerOn = false;
                        sendTimerMessage("MSG_RP_ACK_MESSAGE_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_SUBSCRIBE:
                    if (msg.arg1 == 1 && !ipcSubscribeOn) {
                        sendEmptyMessage(MSG_START_SUBSCRIBE_TIMER);
                    }
                    ipcSubscribeOn = (msg.arg1 == 1);
                    ipcSubscribeInterval = ((Number) msg.obj).longValue();
                    if (!ipcSubscribeOn) {
                        removeMessages(MSG_SUBSCRIBE_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_SUBSCRIBE_TIMER received mIpcSubscribeTimerOn and mIpcSubscribeInterval = " + ipcSubscribeOn + ipcSubscribeInterval);
                    break;

                case MSG_START_SUBSCRIBE_TIMER:
                    if (ipcSubscribeOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_SUBSCRIBE_TIMER for inerval " + ipcSubscribeInterval);
                        // As with RP-ack, a 0 interval leaves the timer on with no expiry queued.
                        if (ipcSubscribeInterval > 0) {
                            sendEmptyMessageDelayed(MSG_SUBSCRIBE_TIMER_EXPIRED, ipcSubscribeInterval);
                        }
                    }
                    break;

                case MSG_SUBSCRIBE_TIMER_EXPIRED:
                    if (ipcSubscribeOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_SUBSCRIBE_TIMER_EXPIRED calling main activity to take action");
                        ipcSubscribeOn = false;
                        sendTimerMessage("MSG_SUBSCRIBE_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_STACK_STOP:
                    if (msg.arg1 == 1 && !ipcStackStopOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "For stack stop");
                        sendEmptyMessage(MSG_START_STACK_STOP_TIMER);
                    }
                    ipcStackStopOn = (msg.arg1 == 1);
                    ipcStackStopInterval = ((Number) msg.obj).longValue();
                    if (!ipcStackStopOn) {
                        removeMessages(MSG_STACK_STOP_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_STACK_STOP_TIMER received mIpcStackStopTimerOn and mIpcStackStopInterval = " + ipcStackStopOn + ipcStackStopInterval);
                    break;

                case MSG_START_STACK_STOP_TIMER:
                    if (ipcStackStopOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_STACK_STOP_TIMER for inerval " + ipcStackStopInterval);
                        // Unlike RP-ack and subscribe, the expiry is scheduled even for a 0
                        // interval, which makes it due as soon as the queue reaches it.
                        if (ipcStackStopInterval > 0) {
                            DebugLog.logDebug(SELNEVAN_TAG, " For stack stop");
                        }
                        sendEmptyMessageDelayed(MSG_STACK_STOP_TIMER_EXPIRED, ipcStackStopInterval);
                    }
                    break;

                case MSG_STACK_STOP_TIMER_EXPIRED:
                    if (ipcStackStopOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_STACK_STOP_TIMER_EXPIRED calling main activity to take action");
                        ipcStackStopOn = false;
                        sendTimerMessage("MSG_STACK_STOP_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_IPSEC_DPD_TIMER:
                    // While the timer is already on, the flag is left unchanged whatever arg1
                    // says, and a fresh start message replaces any queued one; an expiry that is
                    // already pending is not removed.
                    if (msg.arg1 == 1 && !ipcIpsecDpdOn) {
                        sendEmptyMessage(MSG_START_IPSEC_DPD_TIMER);
                    }
                    if (!ipcIpsecDpdOn) {
                        ipcIpsecDpdOn = (msg.arg1 == 1);
                    } else {
                        removeMessages(MSG_START_IPSEC_DPD_TIMER);
                        sendEmptyMessage(MSG_START_IPSEC_DPD_TIMER);
                    }
                    // Stored after the start messages are queued; they run later on this thread,
                    // so they use this new value.
                    ipcIpsecDpdInterval = ((Number) msg.obj).longValue();
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_IPSEC_DPD_TIMER received mIpcIpsecDPDTimerOn and mIpcIpsecDPDInterval = " + ipcIpsecDpdOn + ipcIpsecDpdInterval);
                    break;

                case MSG_START_IPSEC_DPD_TIMER:
                    if (ipcIpsecDpdOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_IPSEC_DPD_TIMER for inerval " + ipcIpsecDpdInterval);
                        sendEmptyMessageDelayed(MSG_IPSEC_DPD_TIMER_EXPIRED, ipcIpsecDpdInterval);
                    }
                    break;

                case MSG_IPSEC_DPD_TIMER_EXPIRED:
                    if (ipcIpsecDpdOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_IPSEC_DPD_TIMER_EXPIRED calling main activity to take action");
                        ipcIpsecDpdOn = false;
                        sendTimerMessage("MSG_IPSEC_DPD_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER:
                    if (msg.arg1 == 1 && !ipcQosUpdateOn) {
                        sendEmptyMessage(MSG_START_QOS_UPDATE_TIMEOUT_TIMER);
                    }
                    ipcQosUpdateOn = (msg.arg1 == 1);
                    ipcQosUpdateInterval = ((Number) msg.obj).longValue();
                    if (!ipcQosUpdateOn) {
                        removeMessages(MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER received mIpcQosUpdateTimeoutTimerOn and " +
                            "mIpcQosUpdateTimeoutInterval = " + ipcQosUpdateOn + ipcQosUpdateInterval);
                    break;

                case MSG_START_QOS_UPDATE_TIMEOUT_TIMER:
                    if (ipcQosUpdateOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_QOS_UPDATE_TIMEOUT_TIMER for inerval " + ipcQosUpdateInterval);
                        // The delay counts from when this start message is handled, not from when
                        // the enable was sent.
                        sendEmptyMessageDelayed(MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED, ipcQosUpdateInterval);
                    }
                    break;

                case MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED:
                    if (ipcQosUpdateOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED calling main activity to take action");
                        ipcQosUpdateOn = false;
                        sendTimerMessage("MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_CW_TIMER:
                    if (msg.arg1 == 1 && !ipcCwOn) {
                        // Same enable pattern as the other one-shot timers: a start is queued only
                        // on an off-to-on change, and turning off cancels the pending expiry.
                        sendEmptyMessage(MSG_START_CW_TIMER);
                    }
                    ipcCwOn = (msg.arg1 == 1);
                    ipcCwInterval = ((Number) msg.obj).longValue();
                    if (!ipcCwOn) {
                        removeMessages(MSG_CW_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_CW_TIMER received mIpcCWTimerOn and mIpcCWInterval = " + ipcCwOn + ipcCwInterval);
                    break;

                case MSG_START_CW_TIMER:
                    if (ipcCwOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_CW_TIMER for inerval " + ipcCwInterval);
                        sendEmptyMessageDelayed(MSG_CW_TIMER_EXPIRED, ipcCwInterval);
                    }
                    break;

                case MSG_CW_TIMER_EXPIRED:
                    if (ipcCwOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_CW_TIMER_EXPIRED calling main activity to take action");
                        ipcCwOn = false;
                        sendTimerMessage("MSG_CW_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_ENGINE_TIMER_ON_LAUNCH:
                    if (msg.arg1 == 1 && !ipcEngineLaunchOn) {
                        sendEmptyMessage(MSG_START_ENGINE_TIMER_ON_LAUNCH);
                    }
                    ipcEngineLaunchOn = (msg.arg1 == 1);
                    ipcEngineLaunchInterval = ((Number) msg.obj).longValue();
                    if (!ipcEngineLaunchOn) {
                        removeMessages(MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_ENGINE_TIMER_ON_LAUNCH received mIpcEngineTimerLaunchOn and mIpcEngineTimerLaunchInterval = " + ipcEngineLaunchOn + ipcEngineLaunchInterval);
                    break;

                case MSG_START_ENGINE_TIMER_ON_LAUNCH:
                    if (ipcEngineLaunchOn){
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_ENGINE_TIMER_ON_LAUNCH for inerval " + ipcEngineLaunchInterval);
                        // Example: an obj of 60000 fires one minute after this message is handled,
                        // while the CPU stays awake.
                        sendEmptyMessageDelayed(MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED, ipcEngineLaunchInterval);
                    }
                    break;

                case MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED:
                    if (ipcEngineLaunchOn){
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED calling main activity to take action");
                        ipcEngineLaunchOn = false;
                        sendTimerMessage("MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_ANALYTICS_ALRAM:
                    if (msg.arg1 == 1 && !ipcAnalyticsOn) {
                        sendEmptyMessage(MSG_START_ANALYTICS_ALRAM);
                    }
                    ipcAnalyticsOn = (msg.arg1 == 1);
                    ipcAnalyticsInterval = ((Number) msg.obj).longValue();
                    if (!ipcAnalyticsOn) {
                        removeMessages(MSG_ANALYTICS_ALRAM_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_ANALYTICS_ALRAM received mIpcAnalyticsAlarmOn and mIpcAnalyticsAlaramInterval = " + ipcAnalyticsOn + ipcAnalyticsInterval);
                    break;

                case MSG_START_ANALYTICS_ALRAM:
                    if (ipcAnalyticsOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_ANALYTICS_ALRAM for inerval " + ipcAnalyticsInterval);
                        // A repeated enable while already on only replaces the stored interval;
                        // the expiry already queued keeps its old delay.
                        sendEmptyMessageDelayed(MSG_ANALYTICS_ALRAM_EXPIRED, ipcAnalyticsInterval);
                    }
                    break;

                case MSG_ANALYTICS_ALRAM_EXPIRED:
                    if (ipcAnalyticsOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_ANALYTICS_ALRAM_EXPIRED calling main activity to take action");
                        ipcAnalyticsOn = false;
                        sendTimerMessage("MSG_ANALYTICS_ALRAM_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_ACTIVATION_VERSION_VALIDITY_TIMER:
                    if (msg.arg1 == 1 && !ipcActivationValidityOn) {
                        sendEmptyMessage(MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER);
                    }
                    ipcActivationValidityOn = (msg.arg1 == 1);
                    ipcActivationValidityInterval = ((Number) msg.obj).longValue();
                    if (!ipcActivationValidityOn) {
                        removeMessages(MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_ACTIVATION_VERSION_VALIDITY_TIMER received mIpcActivationVersionValidityTimerOn and mIpcActivationVersionValidityTimerInterval = " + ipcActivationValidityOn + ipcActivationValidityInterval);
                    break;

                case MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER:
                    if (ipcActivationValidityOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER for inerval " + ipcActivationValidityInterval);
                        // With a 0 interval the expiry is due as soon as the queue reaches it.
                        sendEmptyMessageDelayed(MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED, ipcActivationValidityInterval);
                    }
                    break;

                case MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED:
                    if (ipcActivationValidityOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED calling main activity to take action");
                        ipcActivationValidityOn = false;
                        sendTimerMessage("MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_APP_RESTART_TIMER:
                    if (msg.arg1 == 1 && !ipcAppRestartOn) {
                        sendEmptyMessage(MSG_START_APP_RESTART_TIMER);
                    }
                    ipcAppRestartOn = (msg.arg1 == 1);
                    ipcAppRestartInterval = ((Number) msg.obj).longValue();
                    if (!ipcAppRestartOn) {
                        // RESET_COUNT_ON_TERMINATE_APP does not list
                        // MSG_APP_RESTART_TIMER_EXPIRED, so a pending app-restart expiry stays
                        // queued through that reset.
                        removeMessages(MSG_APP_RESTART_TIMER_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_APP_RESTART_TIMER received mIpcAppRestartTimerOn and mIpcAppRestartTimerInterval = " + ipcAppRestartOn + ipcAppRestartInterval);
                    break;

                case MSG_START_APP_RESTART_TIMER:
                    if (ipcAppRestartOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_APP_RESTART_TIMER for inerval " + ipcAppRestartInterval);
                        sendEmptyMessageDelayed(MSG_APP_RESTART_TIMER_EXPIRED, ipcAppRestartInterval);
                    }
                    break;

                case MSG_APP_RESTART_TIMER_EXPIRED:
                    if (ipcAppRestartOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_APP_RESTART_TIMER_EXPIRED calling main activity to take action");
                        ipcAppRestartOn = false;
                        sendTimerMessage("MSG_APP_RESTART_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM:
                    if (msg.arg1 == 1 && !ipcNewDayOn) {
                        sendEmptyMessage(MSG_START_NEW_DAY_EVENT_ALRAM);
                    }
                    ipcNewDayOn = (msg.arg1 == 1);
                    // The interval is a plain delay from when the start is handled, for example
                    // 3600000 ms for one hour; no calendar time is computed here.
                    ipcNewDayInterval = ((Number) msg.obj).longValue();
                    if (!ipcNewDayOn) {
                        removeMessages(MSG_NEW_DAY_EVENT_ALRAM_EXPIRED);
                    }
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM received mIpcNewDayEventTimerOn and mIpcNewDayEventTimerInterval = " + ipcNewDayOn + ipcNewDayInterval);
                    break;

                case MSG_START_NEW_DAY_EVENT_ALRAM:
                    if (ipcNewDayOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_START_NEW_DAY_EVENT_ALRAM for inerval " + ipcNewDayInterval);
                        sendEmptyMessageDelayed(MSG_NEW_DAY_EVENT_ALRAM_EXPIRED, ipcNewDayInterval);
                    }
                    break;

                case MSG_NEW_DAY_EVENT_ALRAM_EXPIRED:
                    if (ipcNewDayOn) {
                        DebugLog.logDebug(SELNEVAN_TAG, "MSG_NEW_DAY_EVENT_ALRAM_EXPIRED calling main activity to take action");
                        ipcNewDayOn = false;
                        sendTimerMessage("MSG_NEW_DAY_EVENT_ALRAM_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER:
                    // Like polling, only an off-to-on change queues an immediate tick, and turning
                    // off drops the queued one.
                    if (msg.arg1 == 1 && !ipcDefMsgPollingOn)
                        sendEmptyMessage(MSG_DEF_MSG_APP_CHK_TIMER);
                    ipcDefMsgPollingOn = (msg.arg1 == 1);
                    DebugLog.logDebug(SELNEVAN_TAG, "MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER received mIpcDefMsgPollingOn = " + ipcDefMsgPollingOn);

                    if (!ipcDefMsgPollingOn)
                        removeMessages(MSG_DEF_MSG_APP_CHK_TIMER);
                    break;

                case MSG_DEF_MSG_APP_CHK_TIMER:
                    // Ticks every 10 seconds and reports MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED under
                    // the same keepAliveSentCount rule as MSG_KEEP_ALIVE, sharing that counter
                    // with the keep-alive tick.
                    if (ipcDefMsgPollingOn)
                        sendEmptyMessageDelayed(MSG_DEF_MSG_APP_CHK_TIMER, ipcDefMsgPollingInterval);
                    if (ipcDefMsgPollingOn && channelConnected && wifiChannel != null) {
                        if (keepAliveSentCount > 0) {
                            // the count was not reset since the previous iteration
                            DebugLog.logDebug(SELNEVAN_TAG, "DEF_MSG_APP_CHK_TIMER expired");
                            sendTimerMessage("MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED");
                        }
                        keepAliveSentCount = 1;
                    }
                    break;

                // --- messages from the wifi driver ---:
                default:
                    // The RSSI codes are set at run time, so they are matched here by if tests
                    // rather than case labels. A packet-count success carries a
                    // RssiPacketCountInfo in obj, which is read by reflection into rssiInfo before
                    // the RSSI is reported.
                    if (RSSI_PKTCNT_FETCH_SUCCEEDED == msg.what) {
                        rssiInfo.update(msg.obj);
                        DebugLog.logInfo(SELNEVAN_TAG, "IPC\trssi = " + rssiInfo.rssi + "   txgood=" + rssiInfo.txGood + "   txbad=" + rssiInfo.txBad);
                        sendTimerMessage("" + rssiInfo.rssi);
                    } else if (RSSI_PKTCNT_FETCH_FAILED == msg.what) {
                        rssiInfo.update(null);
                        DebugLog.logWarn(SELNEVAN_TAG, "sRSSI_PKTCNT_FETCH_FAILED");
                        // On a packet-count failure the client hears LINK_NOT_AVAILABLE as an RSSI
                        // value only when Wi-Fi calling over cellular is enabled; otherwise
                        // nothing is sent. arg1 is overwritten only to build that string.
                        if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                            msg.arg1 = LINK_NOT_AVAILABLE;
                            sendTimerMessage("" + msg.arg1);
                        }
                    } else if (RSSI_FETCH_SUCCEEDED == msg.what) {
                        // The SDK 16 reply carries the RSSI in arg1 and leaves rssiInfo untouched.
                        DebugLog.logInfo(SELNEVAN_TAG, "IPC\trssi = " + msg.arg1);
                        sendTimerMessage("" + msg.arg1);
                    } else if (RSSI_FETCH_FAILED == msg.what) {
                        rssiInfo.update(null);
                        DebugLog.logInfo(SELNEVAN_TAG, "sRSSI_FETCH_FAILED");
                    } else {
                        DebugLog.logError(SELNEVAN_TAG, "Unexpected Message: what=" + msg.what + " arg1=" + msg.arg1
                                + " arg2=" + msg.arg2);
                    }
            }
        }
    }

    /**
     * Holds the last packet-count reply: rssi plus the txgood and txbad counters, all 0 after
     * construction, after a failure, or after a poll without a usable channel.
     */
    private final class RssiInfo {
        public int rssi, txGood, txBad;
        /**
         * Looked up once by getInfoClass and reused for every later reply.
         */
        private Class<?> infoClass;

        /**
         * Starts at zeros without reflection; the platform class is looked up only when the first
         * non-null reply arrives.
         */
        public RssiInfo() {
            update(null);
        }

        private Class<?> getInfoClass() {
            if (infoClass == null)
                infoClass = ReflectionUtils.findClass("android.net.wifi.RssiPacketCountInfo");
            return infoClass;
        }

        /**
         * Null resets all three to 0. Otherwise each field is read by name from the platform
         * object and unboxed into an int.
         */
        public final void update(Object rssiPktCount) {
            if (rssiPktCount == null)
                rssi = txBad = txGood = 0;
            else {
                rssi = (int) ReflectionUtils.getFieldValue(getInfoClass(), rssiPktCount, "rssi");
                txGood = (int) ReflectionUtils.getFieldValue(getInfoClass(), rssiPktCount, "txgood");
                txBad = (int) ReflectionUtils.getFieldValue(getInfoClass(), rssiPktCount, "txbad");
            }
        }
    }
}
