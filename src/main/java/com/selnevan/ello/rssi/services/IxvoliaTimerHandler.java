/*
 * Arms, re-arms and cancels the app's timers, and turns each expiry into a call into registration,
 * keep-alive, SIP-stack, chat or analytics code. Most public manage and update methods check
 * powerSaveMode. When it is off, sendMessage passes the request to IxvoliaTimerService. When it is
 * on, a private static set method programs AlarmManager with one of the static PendingIntents. The
 * service reports back to a MessageHandler on a background HandlerThread: what=2 hands over the
 * service's Messenger and flushes the requests queued before it, what=1 carries an RSSI reading,
 * and codes 3 to 20 each trigger one action. Shared state is the singleton instance, the static
 * PendingIntents, socExpiryTime, and running flags kept on RegistrationRulesUtil and FeatureFlags.
 */
package com.selnevan.ello.rssi.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.ChatResendManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Schedules the app's timers in one of two ways. When powerSaveMode is off, each request goes as a
 * Message to IxvoliaTimerService. When it is on, the alarm is set directly on AlarmManager, and the
 * broadcast action named by each Intent fires when it expires. In the IPC messages, arg1 is 1 to
 * start and 0 to stop, or the new interval itself for the update codes, and obj carries the delay
 * in milliseconds.
 */
public final class IxvoliaTimerHandler
{
    /**
     * Log tag; start() also uses it as the name of the HandlerThread it creates.
     */
    private static final String TAG = "SmartChat:IxvoliaTimerHandler";
    
    /**
     * Absolute ELAPSED_REALTIME moment at which the shared SOC alarm is due. It is written by
     * setSmsSocTimer, setMmsDownloadTimer and setMmiRoveoutTimer and compared with
     * SystemClock.elapsedRealtime() to get the time left. It is not cleared on cancel, so it only
     * means something while RegistrationRulesUtil.socTimerRunning is true.
     */
    private static long socExpiryTime;
    
    /**
     * Each action string below is wrapped in its own broadcast PendingIntent. In power-save mode
     * that action is broadcast when the matching alarm expires, and cancel() must be given the
     * same PendingIntent to remove the alarm.
     */
    static Intent defaultMsgCheckIntent = new Intent("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK");
    
    /**
     * All PendingIntents use request code 0 and flags 0; they stay distinct because their Intents
     * carry different actions. They are built during class initialisation from
     * NgnAppInfo.getContext(), so that context has to be ready before this class is first touched.
     */
    private static final PendingIntent defaultMsgCheckPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(),
            0, defaultMsgCheckIntent, 0);
    
    static Intent keepAliveIntent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE");
    
    private static final PendingIntent keepAlivePendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0,
            keepAliveIntent, 0);
    
    /**
     * Armed by setKeepAlivePongTimer with a positive interval and cancelled by it with zero or
     * less; the keep-alive setters use keepAlivePendingIntent instead.
     */
    static Intent keepAliveMissedIntent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED");
    
    private static final PendingIntent keepAliveMissedPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, keepAliveMissedIntent, 0);
    
    /**
     * Its delay is read from configuration in setHysteresisTimer rather than passed by the caller.
     */
    static Intent hysteresisIntent = new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER");
    
    final static PendingIntent hysteresisPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, hysteresisIntent, 0);
    
    static Intent regRetryIntent = new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY");
    
    private static final PendingIntent regRetryPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, regRetryIntent, 0);
    
    /**
     * Base of the registration-retry backoff in milliseconds. setRegRetryTimer doubles it before
     * arming, so with the start value 5000 the first retry waits 10000 ms. updateRegRetryInterval
     * puts it back to 5000 in power-save mode.
     */
    public static long regRetryInterval = 5000;
    
    static Intent regRefreshIntent = new Intent("com.selnevan.ello.ALARM_RECEIVED_REFRESH");
    
    private static final PendingIntent regRefreshPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, regRefreshIntent, 0);
    
    /**
     * One alarm shared by the SMS SOC, MMS download and MMI roveout setters. Arming any of them
     * replaces the others' pending alarm, and stopping any of them cancels it for all three.
     */
    static Intent socTimerIntent = new Intent("com.selnevan.ello.ALARM_SOC_TIMER");
    
    private static final PendingIntent socTimerPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(),
            0, socTimerIntent, 0);
    
    static Intent wifiRpAckTimeoutIntent = new Intent("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT");
    
    private static final PendingIntent wifiRpAckTimeoutPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, wifiRpAckTimeoutIntent, 0);
    
    static Intent subscribeRefreshIntent = new Intent("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH");
    
    private static final PendingIntent subscribeRefreshPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, subscribeRefreshIntent, 0);
    
    static Intent stackStopIntent = new Intent("com.selnevan.ello.ALARM_STACK_STOP");
    
    private static final PendingIntent stackStopPendingIntent = PendingIntent.getBroadcast(NgnAppInfo
            .getContext(), 0, stackStopIntent, 0);
    
    static Intent ipsecDpdIntent = new Intent("com.selnevan.ello.ALARM_IPSEC_DPD");
    
    private static final PendingIntent ipsecDpdPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(),
            0, ipsecDpdIntent, 0);
    
    static Intent qosUpdateMissedIntent = new Intent("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED");
    
    private static final PendingIntent qosUpdateMissedPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, qosUpdateMissedIntent, 0);
    
    static Intent callWaitingIntent = new Intent("com.selnevan.ello.CALL_WAITING_TIMER");
    
    private static final PendingIntent callWaitingPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(),
            0, callWaitingIntent, 0);
    
    static Intent engineNotStartedIntent = new Intent("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
    
    private static final PendingIntent engineNotStartedPendingIntent = PendingIntent.getBroadcast(NgnAppInfo
            .getContext(), 0, engineNotStartedIntent, 0);
    
    /**
     * Used with setRepeating, so unlike the other alarms it recurs daily once armed, until it is
     * cancelled.
     */
    static Intent analyticsSummaryIntent = new Intent("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT");
    
    private static final PendingIntent analyticsSummaryPendingIntent = PendingIntent.getBroadcast(NgnAppInfo
            .getContext(), 0, analyticsSummaryIntent, 0);
    
    static Intent versionValidityIntent = new Intent("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
    
    private static final PendingIntent versionValidityPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, versionValidityIntent, 0);
    
    /**
     * Only setAppRestartTimer arms this, and manageAppRestartTimer always asks for 10000 ms.
     */
    private static Intent appRestartIntent = new Intent("com.selnevan.ello.ALARM_APP_RESTART_TIMER");
    
    private static final PendingIntent appRestartPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(),
            0, appRestartIntent, 0);
    
    /**
     * stopAllTimersExceptConfigPull cancels this directly through AlarmManager; no setter in this
     * class takes it.
     */
    static Intent newDayEventIntent = new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
    
    private static final PendingIntent newDayEventPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0,
            newDayEventIntent, 0);
    
    /**
     * Created on the first getInstance() call; sendMessage also goes through getInstance() to
     * check the looper and call start().
     */
    private static IxvoliaTimerHandler instance = null;
    
    /**
     * Created in start() on the background looper; it handles every message the service sends
     * back.
     */
    private MessageHandler messageHandler;
    
    /**
     * Wraps messageHandler and goes to the service as EXTRA_MESSENGER, so the service has a way to
     * reply.
     */
    private Messenger handlerMessenger;
    
    /**
     * The service's Messenger, null until a what=2 message delivers it. It is checked and set
     * under the pendingMessages lock, so no request can be queued after the flush in the what=2
     * case has run.
     */
    private Messenger serviceMessenger;
    
    /**
     * Requests made before the service Messenger is known, kept in call order; the what=2 case
     * flushes and empties the list. It also serves as the lock for serviceMessenger.
     */
    private final java.util.List<Message> pendingMessages = new java.util.ArrayList<Message>();
    
    /**
     * Non-null once start() has run; sendMessage uses this so it does not call start() again.
     */
    private Looper looper;
    
    /**
     * Chooses the path for most manage and update methods: false routes requests over IPC to
     * IxvoliaTimerService, true programs AlarmManager in this process.
     */
    private boolean powerSaveMode = false;
    
    /**
     * Runs on the HandlerThread made in start(), so every callback below runs off the main thread,
     * one message at a time, in arrival order.
     */
    private final class MessageHandler extends Handler
    {
        public MessageHandler(Looper looper)
        {
            super(looper);
        }
        
        /**
         * Dispatches on message.what; a code not listed falls through the switch and only produces
         * the debug log line.
         */
        @Override
        public final void handleMessage(Message message)
        {
            DebugLog.logDebug(TAG, "handleMessage() what=" + message.what);
            switch(message.what)
            {
                // what=1: obj holds an RSSI reading as decimal text, which is parsed to an int. A
                // non-numeric value makes Integer.parseInt throw NumberFormatException on this
                // thread.
                case 1:
                    DebugLog.logDebug(TAG, "handleMessage() rssi= " + (String)message.obj);
                    
                    String input = (String)message.obj.toString();
                    
                    DebugLog.logDebug(TAG, "handleMessage() rssi= " + input);
                    
                    if(input != null)
                    {
                        int rssi = Integer.parseInt(input);
                        
                        // The value -202 goes to updateAvgRssiOnCellularData; any other reading,
                        // e.g. -70, goes to updateRssi.
                        if(rssi == -202)
                        {
                            RegistrationRulesUtil.updateAvgRssiOnCellularData(rssi);
                        }
                        else
                        {
                            RegistrationRulesUtil.updateRssi(rssi);
                        }
                    }
                    break;
                
                case 2:
                    // Until this message arrives, sendMessage has no target. The IPC requests
                    // kept until now go to the service here, in their order.
                    synchronized(pendingMessages)
                    {
                        serviceMessenger = (Messenger)message.obj;
                        // A RemoteException on one queued message is logged and the loop goes on,
                        // so later requests are still tried. The list is cleared afterwards
                        // whether or not each send succeeded.
                        for(Message pending : pendingMessages)
                        {
                            try
                            {
                                serviceMessenger.send(pending);
                            }
                            catch (RemoteException e)
                            {
                                DebugLog.logDebug(TAG, "Couldnt send message to WifiMonitorService" + e);
                            }
                        }
                        pendingMessages.clear();
                    }
                    
                break;
                
                // From here most codes pass the event to a single callback and use obj only in the
                // log line, where it must be a String for the cast.
                case 3:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onKeepAliveTimer();
                    
                break;
                
                case 4:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onKeepAliveMissedTimer();
                    
                break;
                
                case 5:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    RegistrationRulesUtil.onHysteresisTimerExpiry();
                    
                break;
                
                case 6:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onRegistrationRetryTimer();
                    
                break;
                
                case 7:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onRegistrationRefreshTimer();
                    
                    break;
                
                case 8:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    RegistrationRulesUtil.onSocTimerExpiry();
                    
                break;
                
                case 9:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    // what=9 retries the chat messages held by ChatResendManager.
                    ChatResendManager.getInstance().resendPendingMessages();
                    
                break;
                
                case 10:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onSubscribeRefreshTimer();
                    
                break;
                
                case 11:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    
                    // what=11 inspects the SIP stack; a null stack counts as stopped and nothing
                    // else is done.
                    SecureSipStack sipStack = Engine.initMediaStack().getSipService().getStack();
                    if(sipStack != null)
                    {
                        SecureSipStack.StackState stackState = sipStack.getState();
                        DebugLog.logInfo(TAG, "INTENT_ALARM_STACK_STOP  Stack State = " + stackState);
                        DebugLog.logInfo(TAG, "INTENT_ALARM_STACK_STOP  IPSEC State = "
                                + sipStack.getTunnelState());
                        // A stack still STOPPING or STARTING, or a tunnel still CLOSING or
                        // ONGOING, when this fires is treated as hung and the whole app is killed.
                        // Any other state leaves it running.
                        if((stackState == SecureSipStack.StackState.STOPPING)
                                || (stackState == SecureSipStack.StackState.STARTING)
                                || (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_CLOSING)
                                || (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_ONGOING))
                        {
                            DebugLog.logWarn(TAG, "!-- SIP STACK IS HUNG - KILING THE APP --!");
                            AppLibRegistry.appLib.killApp(NgnAppInfo.getContext(),
                                    true);
                        }
                    }
                    else
                    {
                        DebugLog.logInfo(TAG, "INTENT_ALARM_STACK_STOP  SipStack is stopped");
                    }
                    
                break;
                
                case 12:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onIpsecDpdTimer();
                    
                break;
                
                case 13:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    DebugLog.logInfo(TAG, "INTENT_ALARM_QOS_UPDATE_MISSED");
                    FeatureFlags.AlarmHandler.onQosUpdateMissedTimer();
                    
                break;
                
                case 14:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    FeatureFlags.AlarmHandler.onCallWaitingTimer();
                    
                break;
                
                case 15:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    // what=15 broadcasts the engine-not-started action with extra started=false.
                    // This is the same action that engineNotStartedIntent fires in power-save
                    // mode.
                    Intent startEngine = new Intent("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
                    startEngine.putExtra("started", false);
                    NgnAppInfo.getContext().sendBroadcast(startEngine);
                    
                break;
                
                case 16:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    AnalyticsManager.dispatchAnalyticsTask();
                break;
                
                case 17:
                    
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    // The validity flag is set first, so it is already true when the other config
                    // pull is triggered.
                    ConfigPullOnVersion.getInstance().setVersionValidityFlag(true);
                    ConfigPullOnVersion.getInstance().triggerOtherConfigPull();
                
                break;
                
                case 18:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    
                    Engine eng = Engine.initMediaStack();
                    // what=18 starts the engine only when it is not running, so a repeat of this
                    // message while it runs does nothing.
                    if(eng.isStarted() == false){
                        DebugLog.logDebug(TAG, "Engine not started, start the Engine");
                        Engine.initMediaStack().start();
                    }
                break;
                
                case 19:
                    
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    // what=19 broadcasts the new-day analytics action from this background thread.
                    Intent analytics_intent = new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
                    NgnAppInfo.getContext().sendBroadcast(analytics_intent);
                    // The new-day alarm fires once: armed again for the same time the next night.
                    IxvoliaTimerHandler.this.sendMessage(91, 1, AlarmManager.INTERVAL_DAY);
                    
                    break;
                
                case 20:
                    DebugLog.logDebug(TAG, "handleMessage case is " + (String)message.obj);
                    // what=20 asks RegistrationRulesUtil to check default messaging; no timer is
                    // re-armed here.
                    RegistrationRulesUtil.checkDefaultMessaging();
                    
                break;
                
            }
        }
    }
    
    // Forwards a timer command to IxvoliaTimerService; while no service messenger is known
    // the command is kept for it and the service is started.
    private boolean sendMessage(int msgForWifi, int requestId, Object obj)
    {
        // Message.obtain takes a Message from the global pool; once sent or queued, it is not
        // touched again here.
        Message msg = Message.obtain();
        // what selects the service-side command, arg1 holds the start/stop flag or an interval,
        // and obj holds a delay, a boxed number or null.
        msg.what = msgForWifi;
        msg.arg1 = requestId;
        msg.obj = obj;
        // A null serviceMessenger means the what=2 reply has not arrived yet. The command is
        // kept until it does, the service is started once if start() has not run yet, and false
        // is returned.
        synchronized(pendingMessages)
        {
            if(serviceMessenger == null)
            {
                pendingMessages.add(msg);
                // Only the first queued request can start the service, and only while looper is
                // null, so a burst of early calls starts it once and the rest just join the queue.
                if(pendingMessages.size() == 1 && getInstance().looper == null)
                {
                    getInstance().start();
                }
                return false;
            }
        }
        {
            try
            {
                // True is returned only when this send goes through.
                serviceMessenger.send(msg);
                return true;
                
            }
            catch (RemoteException e)
            {
                // A failed send is logged and not retried; the method returns false.
                DebugLog.logDebug(TAG, "Couldnt send message to WifiMonitorService" + e);
            }
        }
        return false;
    }
    
    /**
     * Sends code 51 with arg1 0 whatever powerSaveMode is; no AlarmManager alarm is touched here.
     */
    public final void removePendingMessages()
    {
        DebugLog.logDebug(TAG, "removePendingMessages");
        sendMessage(51, 0, null);
    }
    
    /**
     * b sets how much is stopped. With b false everything stops, including the version-validity
     * timer and IPC polling. With b true the method only acts in power-save mode, and those two
     * are kept.
     */
    public final void stopAllTimersExceptConfigPull(boolean b)
    {
        DebugLog.logDebug(TAG, "stopAllTimersExceptConfigPull");
        // Example: b=true with powerSaveMode=false gives (false && true) || false, so nothing is
        // stopped. b=false always enters.
        if((powerSaveMode && b) || (!b))
        {
            DebugLog.logDebug(TAG, "stopping all Timers except config");
            
            // Each call below goes straight to AlarmManager whatever powerSaveMode is;
            // manageIPCPolling is the one call here that sends a message to the service.
            setAppRestartTimer(false, 0);
            setCallWaitingTimer(false, 0);
            setEngineTimerOnLaunch(false, 0);
            setHysteresisTimer(false);
            setIpsecDpdTimer(false, 0);
            setKeepAliveTimer(false, 0);
            // Stopping the MMI roveout, MMS download and SMS SOC timers all cancels the same
            // socTimerPendingIntent and clears socTimerRunning.
            setMmiRoveoutTimer(false);
            setMmsDownloadTimer(false);
            Context context = NgnAppInfo.getContext();
            DebugLog.logDebug(TAG, "manageAlarmNewDayEventAlarm");
            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(newDayEventPendingIntent);
            DebugLog.logDebug(TAG, "AlarmNewDayEventAlarm Timer stopped");
            setQosUpdateTimeoutTimer(false, 0);
            setRegRefreshTimer(false, 0);
            setRegRetryTimer(false);
            setSmsSocTimer(false);
            setStackStopTimer(false, 0);
            setSubscribeTimer(false, 0);
            setWifiRpAckTimer(false, 0);
            setAnalyticsAlarm(false, 0);
            // A zero interval makes setKeepAlivePongTimer cancel the keep-alive-missed alarm.
            setKeepAlivePongTimer(0);
            if(!b)
            {
                // a full stop also cancels the version validity timer and the polling
                setActivationVersionValidityTimer(false, 0);
                manageIPCPolling(false);
            }
            // The wake lock is released after the alarms are cancelled; the default-message-check
            // timer is stopped last, which also clears its running flag.
            IxvoliaTimerService.releaseWakeLock();
            setDefaultMessageCheckTimer(false);
        }
    }
    
    /**
     * Creates the instance on first call but does not start it; the first queued sendMessage calls
     * start() if it has not run yet.
     */
    public static IxvoliaTimerHandler getInstance()
    {
        if(instance == null)
        {
            instance = new IxvoliaTimerHandler();
        }
        DebugLog.logInfo(TAG, "getInstance");
        return instance;
    }
    
    /**
     * Starts a background-priority HandlerThread and passes its Messenger to IxvoliaTimerService in
     * the start intent. powerSaveMode is set only to true here and is never cleared. Once an app
     * host is registered, all timers use AlarmManager directly.
     */
    public final void start()
    {
        DebugLog.logInfo(TAG, "start");
        
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        if(AppLibRegistry.getAppHost() != null)
        {
            powerSaveMode = true;
        }
        
        DebugLog.logDebug(TAG, "\tsetPowerSaveModeOnOrOff value is " + powerSaveMode);
        
        // getLooper() waits until the thread has prepared its looper, so it has to follow
        // thread.start().
        looper = thread.getLooper();
        messageHandler = new MessageHandler(looper);
        handlerMessenger = new Messenger(messageHandler);
        
        Context context = NgnAppInfo.getContext();
        Intent intent = new Intent(IxvoliaTimerService.ACTION_START_SERVICE, null, context, IxvoliaTimerService.class);
        // Replies from the service, including the what=2 handshake, come back through this
        // Messenger.
        intent.putExtra("EXTRA_MESSENGER", handlerMessenger);
        
        // The service is started in both modes; powerSaveMode only changes how timers are armed,
        // not whether the service runs.
        NgnAppInfo.getContext().startService(intent);
        DebugLog.logDebug(TAG, "IxvoliaTimerService starting");
        
    }
    
    public final boolean isPowerSaveMode()
    {
        return powerSaveMode;
    }
    
    /**
     * Arms a one-shot default-messaging check 10000 ms ahead on the elapsed clock.
     * RegistrationRulesUtil.defaultMsgCheckTimerRunning guards it, so a second start while armed
     * neither moves nor duplicates the alarm. Returns true when started or already running, and
     * false on stop.
     */
    public static boolean setDefaultMessageCheckTimer(boolean start)
        {
            boolean ret = false;
            Context context = NgnAppInfo.getContext();
            DebugLog.logDebug(TAG, "manageAlarmDefaultMessagingCheckTimer");
            
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            
            if(start)
            {
                if(RegistrationRulesUtil.defaultMsgCheckTimerRunning == false){
                    IxvoliaTimerService.getDefaultPollInterval();
                    RegistrationRulesUtil.defaultMsgCheckTimerRunning = true;
                    // setExactAndAllowWhileIdle, available from Android 6, can fire during Doze;
                    // plain set() is used otherwise, and the system may batch it.
                    if(AppUtils.targetsMarshmallowOrLater())
                    {
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + 10000L,
                                defaultMsgCheckPendingIntent);
                    }
                    else
                    {
                        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                                + 10000L, defaultMsgCheckPendingIntent);
                    }
                    ret = true;
                    DebugLog.logDebug(TAG, "DefaultMessageCheckTimer set Interval=10000 milliseconds");
                }
                else{
                    ret = true;
                }
                
            }
            else
            {
                // Cancelling also clears the flag, so the next start arms a fresh alarm.
                am.cancel(defaultMsgCheckPendingIntent);
                RegistrationRulesUtil.defaultMsgCheckTimerRunning = false;
                DebugLog.logDebug(TAG, "DefaultMessageCheckTimer stopped");
                
            }
            
            return ret;
        }
    
    /**
     * The IPC path sends code 94 and returns whether it was delivered. The direct path returns
     * true after arming, or when the alarm is already armed.
     */
    public final boolean manageDefaultMessagingCheckTimer()
    {
        boolean ret = false;
        DebugLog.logDebug(TAG, "manageDefaultMessagingCheckTimer");
        
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCDefaultMessagingCheckTimer");
            ret = sendMessage(94, 1, null);
        }
        else
        {
            ret = setDefaultMessageCheckTimer(true);
        }
        
        return ret;
    }
    
    /**
     * Arms the keep-alive alarm interval milliseconds from now on the wall clock, cancelling any
     * pending one first. Returns true when armed and false when stopped.
     */
    private static boolean setKeepAliveTimer(boolean start, long interval)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmKeepAliveTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            am.cancel(keepAlivePendingIntent);
            if(AppUtils.targetsMarshmallowOrLater())
            {
                // RTC_WAKEUP is based on System.currentTimeMillis() and wakes the device, so a
                // change to the system clock moves the firing time, unlike the ELAPSED_REALTIME
                // alarms elsewhere in this class.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, keepAlivePendingIntent);
            }
            else
            {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, keepAlivePendingIntent);
            }
            ret = true;
            DebugLog.logDebug(TAG, "KeepAlive set Interval=" + interval + " milliseconds");
        }
        else
        {
            am.cancel(keepAlivePendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "KeepAlive Timer stopped");
        }
        
        return ret;
        
    }
    
    /**
     * Start sends code 35 with arg1 1 and the interval as obj; stop sends arg1 0 with 0 as obj.
     */
    public final void manageKeepAlive(boolean start, long interval)
    {
        DebugLog.logDebug(TAG, "manageKeepAlive");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCKeepAlive");
            if(start)
            {
                sendMessage(35, 1, interval);
            }
            else
            {
                sendMessage(35, 0, 0);
            }
        }
        else
        {
            setKeepAliveTimer(start, interval);
        }
        
    }
    
    /**
     * Arms or cancels the keep-alive-missed alarm from one int: a positive value arms it that many
     * milliseconds ahead, while zero or a negative value cancels it. Setting the same
     * PendingIntent again replaces any alarm already pending for it.
     */
    private static boolean setKeepAlivePongTimer(int interval)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "updateAlarmKeepAlivePongTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(interval > 0)
        {
            
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, keepAliveMissedPendingIntent);
            }
            else
            {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                        keepAliveMissedPendingIntent);
            }
            ret = true;
            DebugLog.logDebug(TAG, "KeepAlivePong set Interval=" + interval + " milliseconds");
        }
        else
        {
            am.cancel(keepAliveMissedPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "KeepAlivePong Timer stopped");
        }
        
        return ret;
        
    }
    
    /**
     * Code 38 puts the interval itself in arg1, so it is limited to int range, about 24.8 days in
     * milliseconds.
     */
    public final void updateKeepAlivePongInterval(int interval)
    {
        DebugLog.logDebug(TAG, "updateKeepAlivePongInterval");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "updateIPCKeepAlivePongInterval");
            sendMessage(38, interval, null);
        }
        else
        {
            setKeepAlivePongTimer(interval);
        }
    }
    
    /**
     * Re-arms keep-alive with a new interval. In power-save mode zero or less cancels it instead,
     * as in setKeepAlivePongTimer. Over IPC, code 37 carries the interval in arg1.
     */
    public final void updateKeepAliveInterval(int interval)
    {
        DebugLog.logDebug(TAG, "updateKeepAliveInterval");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "updateKeepAliveInterval");
            sendMessage(37, interval, null);
        }
        else
        {
            Context context = NgnAppInfo.getContext();
            DebugLog.logDebug(TAG, "updateAlarmKeepAliveTimer");
            
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if(interval > 0)
            {
                if(AppUtils.targetsMarshmallowOrLater())
                {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + interval, keepAlivePendingIntent);
                }
                else
                {
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, keepAlivePendingIntent);
                }
                
                DebugLog.logDebug(TAG, "KeepAlive set Interval=" + interval + " milliseconds");
            }
            else
            {
                am.cancel(keepAlivePendingIntent);
                DebugLog.logDebug(TAG, "KeepAlive Timer stopped");
            }
            
        }
        
    }
    
    /**
     * On start this returns whether the request was sent or armed; on stop it returns false in
     * both paths.
     */
    public final boolean manageHystersisTimer(boolean start)
    {
        DebugLog.logDebug(TAG, "manageHystersisTimer");
        boolean ret = false;
        if(!powerSaveMode)
        {
            ret = manageIPCHystersisTimer(start);
        }
        else
        {
            ret = setHysteresisTimer(start);
        }
        return ret;
        
    }
    
    public final boolean manageIPCHystersisTimer(boolean start)
    {
        DebugLog.logDebug(TAG, "manageIPCHystersisTimer");
        boolean ret = false;
        
        if(start)
        {
            ret = sendMessage(40, 1, null);
        }
        else
        {
            // The stop result is discarded, so stopping always returns false.
            sendMessage(40, 0, null);
        }
        
        return ret;
        
    }
    
    /**
     * Arms or cancels the hysteresis alarm on the elapsed clock; the delay is configured in
     * seconds.
     */
    private static boolean setHysteresisTimer(boolean start)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmHysteresisTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            
            // VAL_MSISTERIS_POLL_INTERVAL is in seconds and is multiplied by 1000; with the
            // default 15, the alarm fires 15000 ms later.
            int interval = Engine.initMediaStack().getConfigurationService()
                    .getInt(ConfigKeys.VAL_MSISTERIS_POLL_INTERVAL, 15) * 1000;
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, hysteresisPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                        hysteresisPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "Hysteresis set Interval=" + interval + " milliseconds");
        }
        else
        {
            am.cancel(hysteresisPendingIntent);
            
            ret = false;
            DebugLog.logDebug(TAG, "Hysteresis Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 43 with arg1 1 or 0 over IPC; on that path regRetryInterval is neither read nor changed
     * here.
     */
    public final boolean manageRegRetryTimer(boolean start)
    {
        DebugLog.logDebug(TAG, "manageRegRetryTimer");
        boolean ret = false;
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCRegRetryTimer");
            if(start)
            {
                ret = sendMessage(43, 1, null);
            }
            else
            {
                sendMessage(43, 0, null);
            }
        }
        else
        {
            ret = setRegRetryTimer(start);
        }
        return ret;
        
    }
    
    /**
     * Arms the registration-retry alarm with exponential backoff. FeatureFlags.retryAlarmRunning
     * turns a start while already armed into a no-op that still returns true, so the interval
     * doubles only once per armed alarm.
     */
    private static boolean setRegRetryTimer(boolean start)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmRegRetryTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            
            if(FeatureFlags.retryAlarmRunning == false)
            {
                // double the retry interval, capped at five minutes
                regRetryInterval = Math.min(2 * regRetryInterval, 300000);
                // Successive starts from 5000 give 10000, 20000, 40000, 80000, 160000 and then
                // 300000 ms, where the cap holds from then on.
                FeatureFlags.retryAlarmRunning = true;
                if(AppUtils.targetsMarshmallowOrLater())
                {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + regRetryInterval, regRetryPendingIntent);
                }
                else
                {
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                            + regRetryInterval, regRetryPendingIntent);
                }
                ret = true;
                DebugLog.logDebug(TAG, "RegRetry set Interval=" + regRetryInterval + " milliseconds");
            }
            else
            {
                ret = true;
            }
        }
        else
        {
            // Stopping clears the running flag but keeps regRetryInterval, so the next start keeps
            // growing the backoff until updateRegRetryInterval resets it.
            am.cancel(regRetryPendingIntent);
            FeatureFlags.retryAlarmRunning = false;
            ret = false;
            DebugLog.logDebug(TAG, "RegRetry Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Resets the backoff base to 5000 ms. Over IPC the value travels in arg1 of code 46. In
     * power-save mode only the static field changes, and no pending alarm is moved.
     */
    public final void updateRegRetryInterval()
    {
        DebugLog.logDebug(TAG, "updateRegRetryInterval");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "updateIPCRegRetryInterval");
            sendMessage(46, 5000,
                    null);
        }
        else
        {
            Context context = NgnAppInfo.getContext();
            DebugLog.logDebug(TAG, "UpdateAlarmRegRetryInterval");
            // After this reset, the next setRegRetryTimer start arms 10000 ms, because the value
            // is doubled before use.
            regRetryInterval = 5000;
        }
    }
    
    /**
     * Code 58 over IPC carries the caller's interval; the direct path takes its window from
     * configuration instead.
     */
    public final boolean manageSmsSoctimer(boolean start, long interval)
    {
        DebugLog.logDebug(TAG, "manageSmsSoctimer");
        boolean ret = false;
        if(!powerSaveMode)
        {
            
            DebugLog.logDebug(TAG, "manageIPCSmsSoctimer");
            if(start)
            {
                ret = sendMessage(58, 1, interval);
            }
            else
            {
                sendMessage(58, 0, 0);
            }
        }
        else
        {
            ret = setSmsSocTimer(start);
        }
        return ret;
        
    }
    
    /**
     * Arms the SOC window shared with the MMS download and MMI roveout setters, for
     * VAL_MMS_RECEPTION_WINDOW seconds (default 100, i.e. 100000 ms). When a window is already
     * running and the new one would end sooner, the later end is kept and true is returned.
     */
    private static boolean setSmsSocTimer(boolean start)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmSmsSoctimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            
            int interval = Engine.initMediaStack().getConfigurationService()
                    .getInt(ConfigKeys.VAL_MMS_RECEPTION_WINDOW, 100) * 1000;
            if(RegistrationRulesUtil.socTimerRunning == true)
            {
                DebugLog.logDebug(TAG, "SOC Timer Already started.");
                DebugLog.logDebug(TAG, "manageAlarmSmsSoctimer socTotalTime: " + socExpiryTime);
                long timeDiffInMillis = socExpiryTime - SystemClock.elapsedRealtime();
                DebugLog.logDebug(TAG, "manageAlarmSmsSoctimer timeDiffInMillis: " + timeDiffInMillis);
                // Example: with 40000 ms left and a 100000 ms window, 100000 < 40000 is false, so
                // the alarm moves out to now plus 100000; with 150000 left it would stay. An equal
                // value re-arms at the same end moment.
                if(interval < timeDiffInMillis)
                {
                    DebugLog.logDebug(TAG,
                            "CONDITION: socTimer is smaller than remaining Soc time.Return");
                    return true;
                }
            }
            // The old alarm is cancelled and socExpiryTime recorded before arming, so later
            // callers compare against this new end.
            am.cancel(socTimerPendingIntent);
            socExpiryTime = SystemClock.elapsedRealtime() + interval;
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, socExpiryTime,
                        socTimerPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, socExpiryTime, socTimerPendingIntent);
            }
            RegistrationRulesUtil.socTimerRunning = true;
            ret = true;
            DebugLog.logDebug(TAG, "SmsSoc set Interval with systemelapsedtime=" + socExpiryTime + " milliseconds");
        }
        else
        {
            // Stopping cancels the shared alarm, whichever of the three setters armed it.
            am.cancel(socTimerPendingIntent);
            RegistrationRulesUtil.socTimerRunning = false;
            ret = false;
            DebugLog.logDebug(TAG, "SmsSoc Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Uses the same rule and the same VAL_MMS_RECEPTION_WINDOW key as setSmsSocTimer, so both
     * compute identical windows and differ only in log text.
     */
    private static boolean setMmsDownloadTimer(boolean start)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmMmsDownloadTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            
            int mmsTimer = Engine.initMediaStack().getConfigurationService()
                    .getInt(ConfigKeys.VAL_MMS_RECEPTION_WINDOW, 100) * 1000;
            DebugLog.logDebug(TAG, "manageAlarmMmsDownloadTimer mmsTimer : " + mmsTimer);
            if(RegistrationRulesUtil.socTimerRunning == true)
            {
                DebugLog.logDebug(TAG, "SOC Timer Already started.");
                DebugLog.logDebug(TAG, "manageAlarmMmsDownloadTimer socTotalTime: " + socExpiryTime);
                long timeDiffInMillis = socExpiryTime - SystemClock.elapsedRealtime();
                DebugLog.logDebug(TAG, "manageAlarmMmsDownloadTimer timeDiffInMillis: "
                        + timeDiffInMillis);
                if(mmsTimer < timeDiffInMillis)
                {
                    DebugLog.logDebug(TAG,
                            "CONDITION: mmsTimer is smaller than remaining Soc time.Return");
                    return true;
                }
            }
            am.cancel(socTimerPendingIntent);
            socExpiryTime = SystemClock.elapsedRealtime() + mmsTimer;
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, socExpiryTime,
                        socTimerPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, socExpiryTime, socTimerPendingIntent);
            }
            RegistrationRulesUtil.socTimerRunning = true;
            ret = true;
            DebugLog.logDebug(TAG,
                    "MmsDownload set Interval with systemelapsedtime=" + socExpiryTime + " milliseconds");
        }
        else
        {
            am.cancel(socTimerPendingIntent);
            RegistrationRulesUtil.socTimerRunning = false;
            ret = false;
            DebugLog.logDebug(TAG, "MmsDownload Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Same extend-only rule on the shared SOC alarm, with the window from VAL_MMI_SOC_TIME seconds
     * (default 60, i.e. 60000 ms). Example: with 80000 ms of an SMS window left, 60000 < 80000, so
     * the longer window stays.
     */
    private static boolean setMmiRoveoutTimer(boolean start)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmMmiRoveoutTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            
            int mmiTimer = Engine.initMediaStack().getConfigurationService()
                    .getInt(ConfigKeys.VAL_MMI_SOC_TIME, 60) * 1000;
            DebugLog.logDebug(TAG, "manageAlarmMmiRoveoutTimer mmiTimer : " + mmiTimer);
            if(RegistrationRulesUtil.socTimerRunning == true)
            {
                DebugLog.logDebug(TAG, "SOC Timer Already started.");
                DebugLog.logDebug(TAG, "manageAlarmMmiRoveoutTimer socTotalTime: " + socExpiryTime);
                long timeDiffInMillis = socExpiryTime - SystemClock.elapsedRealtime();
                DebugLog.logDebug(TAG, "manageAlarmMmiRoveoutTimer timeDiffInMillis: "
                        + timeDiffInMillis);
                if(mmiTimer < timeDiffInMillis)
                {
                    DebugLog.logDebug(TAG,
                            "CONDITION: mmiTimer is smaller than remaining Soc time.Return");
                    return true;
                }
            }
            am.cancel(socTimerPendingIntent);
            socExpiryTime = mmiTimer + SystemClock.elapsedRealtime();
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, socExpiryTime,
                        socTimerPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, socExpiryTime, socTimerPendingIntent);
            }
            RegistrationRulesUtil.socTimerRunning = true;
            ret = true;
            DebugLog.logDebug(TAG,
                    "MmiRoveout set Interval with systemelapsedtime=" + socExpiryTime + " milliseconds");
        }
        else
        {
            am.cancel(socTimerPendingIntent);
            DebugLog.logDebug(TAG, "mMmiRoveout Timer stopped");
            RegistrationRulesUtil.socTimerRunning = false;
            ret = false;
        }
        return ret;
        
    }
    
    /**
     * Starts or stops the service's polling with code 32. There is no AlarmManager path, so this
     * always goes over IPC and is queued before the handshake.
     */
    public final void manageIPCPolling(boolean start)
    {
        DebugLog.logDebug(TAG, "manageIPCPolling");
        if(start)
        {
            sendMessage(32, 1, null);
        }
        else
        {
            sendMessage(32, 0, null);
        }
    }
    
    /**
     * Only starts: code 52 with arg1 1 and the caller's time over IPC, or the configured MMI
     * window in power-save mode.
     */
    public final boolean manageMmiRoveoutTimer(long time)
    {
        DebugLog.logDebug(TAG, "manageMmiRoveoutTimer");
        boolean ret = false;
        
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCMmiRoveoutTimer");
            ret = sendMessage(52, 1, time);
        }
        else
        {
            ret = setMmiRoveoutTimer(true);
        }
        return ret;
        
    }
    
    /**
     * Code 55 over IPC; in power-save mode the window comes from configuration, and the time
     * argument is not passed on.
     */
    public final boolean manageMmsDownloadTimer(boolean start, long time)
    {
        
        DebugLog.logDebug(TAG, "manageMmsDownloadTimer");
        boolean ret = false;
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCMmsDownloadTimer");
            if(start)
            {
                ret = sendMessage(55, 1, time);
            }
            else
            {
                sendMessage(55, 0, 0);
            }
        }
        else
        {
            ret = setMmsDownloadTimer(start);
        }
        return ret;
        
    }
    
    /**
     * Re-arms registration refresh interval milliseconds from now, with code 50 carrying the value
     * in arg1. The direct path cancels first and has no stop branch, so zero arms an alarm that is
     * due at once.
     */
    public final void updateRegRefreshInterval(int interval)
    {
        DebugLog.logDebug(TAG, "updateRegRefreshInterval");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "updateIPCRegRefreshInterval");
            sendMessage(50, interval, null);
        }
        else
        {
            Context context = NgnAppInfo.getContext();
            DebugLog.logDebug(TAG, "UpdateAlarmRegisterRefreshTimer");
            
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(regRefreshPendingIntent);
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, regRefreshPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                        regRefreshPendingIntent);
            }
            DebugLog.logDebug(TAG, "RegRefresh set Interval=" + interval + " milliseconds");
        }
        
    }
    
    /**
     * Start sends code 47 with time; setRegRefreshTimer arms the same regRefreshPendingIntent that
     * updateRegRefreshInterval replaces.
     */
    public final boolean manageRegisterRefreshTimer(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageRegisterRefreshTimer");
        boolean ret = false;
        
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCRegisterRefreshTimer");
            if(start)
            {
                ret = sendMessage(47, 1, time);
            }
            else
            {
                sendMessage(47, 0, 0);
            }
        }
        else
        {
            ret = setRegRefreshTimer(start, time);
        }
        return ret;
        
    }
    
    /**
     * time is a delay from now on the elapsed clock; arming again replaces any pending refresh
     * alarm.
     */
    private static boolean setRegRefreshTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmRegisterRefreshTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, regRefreshPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        regRefreshPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "RegRefresh set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(regRefreshPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "RegRefresh Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 61 over IPC; this method returns nothing, so the direct path's result is dropped.
     */
    public final void manageWiFiRPACKMessageTimer(boolean start, long time)
    {
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCWiFiRPACKMessageTimer");
            if(start)
            {
                sendMessage(61, 1, time);
            }
            else
            {
                sendMessage(61, 0, 0);
            }
        }
        else
        {
            setWifiRpAckTimer(start, time);
        }
        
    }
    
    /**
     * Arms or cancels the RP-ACK timeout alarm time milliseconds from now on the elapsed clock,
     * and returns true only when it is armed.
     */
    private static boolean setWifiRpAckTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmWiFiRPACKMessageTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, wifiRpAckTimeoutPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        wifiRpAckTimeoutPendingIntent);
            }
            
            DebugLog.logDebug(TAG, "RPAck set Interval=" + time + " milliseconds");
            ret = true;
        }
        else
        {
            am.cancel(wifiRpAckTimeoutPendingIntent);
            DebugLog.logDebug(TAG, "RPAck Timer stopped");
            ret = false;
        }
        return ret;
        
    }
    
    /**
     * Code 64 over IPC, with time as obj on start.
     */
    public final void manageSubscribeTimer(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageSubscribeTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCSubscribeTimer");
            if(start)
            {
                sendMessage(64, 1, time);
            }
            else
            {
                sendMessage(64, 0, 0);
            }
        }
        else
        {
            setSubscribeTimer(start, time);
        }
    }
    
    /**
     * Arms or cancels the subscribe-refresh alarm on the elapsed clock, and returns true only when
     * it is armed.
     */
    private static boolean setSubscribeTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmSubscribeTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, subscribeRefreshPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        subscribeRefreshPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "SubscribeRefresh set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(subscribeRefreshPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "SubscribeRefresh Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 67 over IPC; otherwise setStackStopTimer arms or cancels the stack-stop alarm.
     */
    public final void manageStackStopTimer(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageStackStopTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCStackStopTimer");
            if(start)
            {
                sendMessage(67, 1, time);
            }
            else
            {
                sendMessage(67, 0, 0);
            }
        }
        else
        {
            setStackStopTimer(start, time);
        }
    }
    
    /**
     * Arms or cancels the stack-stop alarm time milliseconds from now on the elapsed clock.
     */
    private static boolean setStackStopTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmStackStopTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, stackStopPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        stackStopPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "StackStop set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(stackStopPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "StackStop Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 70 over IPC; otherwise setIpsecDpdTimer arms or cancels ipsecDpdPendingIntent.
     */
    public final void manageIpsecDPDTimer(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageIpsecDPDTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCIpsecDPDTimer");
            if(start)
            {
                sendMessage(70, 1, time);
            }
            else
            {
                sendMessage(70, 0, 0);
            }
        }
        else
        {
            setIpsecDpdTimer(start, time);
        }
    }
    
    /**
     * Uses the elapsed clock, so time spent asleep counts toward the delay but wall-clock changes
     * do not.
     */
    private static boolean setIpsecDpdTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmIpsecDPDTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, ipsecDpdPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        ipsecDpdPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "IpsecDpd set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(ipsecDpdPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "IpsecDpd Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 73 over IPC, with time as obj on start.
     */
    public final void manageQosUpdateTimeoutTimer(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageQosUpdateTimeoutTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCQosUpdateTimeoutTimer");
            if(start)
            {
                sendMessage(73, 1, time);
            }
            else
            {
                sendMessage(73, 0, 0);
            }
        }
        else
        {
            setQosUpdateTimeoutTimer(start, time);
        }
    }
    
    /**
     * Uses RTC_WAKEUP on the wall clock, like the keep-alive and call-waiting alarms, so it can
     * wake the device.
     */
    private static boolean setQosUpdateTimeoutTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmQosUpdateTimeoutTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                        qosUpdateMissedPendingIntent);
            }
            else
            {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, qosUpdateMissedPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "QosUpdate set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(qosUpdateMissedPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "QosUpdate Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 76 over IPC; otherwise setCallWaitingTimer.
     */
    public final void manageCWTimer(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageCWTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCCWTimer");
            if(start)
            {
                sendMessage(76, 1, time);
            }
            else
            {
                sendMessage(76, 0, 0);
            }
        }
        else
        {
            setCallWaitingTimer(start, time);
        }
    }
    
    /**
     * Arms a wall-clock RTC_WAKEUP alarm time milliseconds ahead, or cancels it; returns false on
     * stop.
     */
    private static boolean setCallWaitingTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmCWTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                        callWaitingPendingIntent);
            }
            else
            {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, callWaitingPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "CallWaiting set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(callWaitingPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "CallWaiting Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Delegates to manageIPCEngineTimerOnLaunch while powerSaveMode is off.
     */
    public final void manageEngineTimerOnLaunch(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageEngineTimerOnLaunch");
        if(!powerSaveMode)
        {
            manageIPCEngineTimerOnLaunch(start, time);
        }
        else
        {
            setEngineTimerOnLaunch(start, time);
        }
    }
    
    /**
     * Sends code 79 without checking powerSaveMode.
     */
    public final void manageIPCEngineTimerOnLaunch(boolean start, long time)
    {
        DebugLog.logDebug(TAG, "manageIPCEngineTimerOnLaunch");
        if(start)
        {
            sendMessage(79, 1, time);
        }
        else
        {
            sendMessage(79, 0, 0);
        }
    }
    
    /**
     * Arms or cancels the engine-not-started alarm, which broadcasts the same action that the
     * what=15 case sends by hand.
     */
    private static boolean setEngineTimerOnLaunch(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmEngineTimerOnLaunch");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, engineNotStartedPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        engineNotStartedPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "EngineTimerOnLaunch set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(engineNotStartedPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "EngineTimerOnLaunch Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Code 34 carries the new interval in arg1; this method has no power-save branch.
     */
    public final void updatePollInterval(int interval)
    {
        DebugLog.logDebug(TAG, "updatePollInterval");
        sendMessage(34, interval, null);
        
    }
    
    /**
     * time is an absolute wall-clock moment, not a delay, and the alarm repeats every
     * AlarmManager.INTERVAL_DAY after it; since Android 4.4, setRepeating alarms are inexact.
     * Returns true on start and false on stop.
     */
    private static boolean setAnalyticsAlarm(boolean start, long time)
    {
        boolean ret = false;
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmAnalyticsAlarm");
        
        AlarmManager ama = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            ama.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY,
                    analyticsSummaryPendingIntent);
            
            ret = true;
            DebugLog.logDebug(TAG, "AnalyticsAlarm set Interval=" + time + " milliseconds");
        }
        else
        {
            ama.cancel(analyticsSummaryPendingIntent);
            DebugLog.logDebug(TAG, "AnalyticsAlarm Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Over IPC the service gets a delay on code 91, the same code what=19 uses for its daily
     * re-arm. In power-save mode the absolute time goes to setRepeating. This method only starts
     * the alarm.
     */
    public final void manageAnalyticsAlarm(long time)
    {
        DebugLog.logDebug(TAG, "manageAnalyticsAlarm");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCAnalyticsAlarm");
            // The service takes a delay: the next time of day at time, on the new-day event alarm.
            long delay = time - System.currentTimeMillis();
            // Example: time at 02:00 today when it is 03:00 gives -3600000 ms; adding 86400000
            // gives 82800000, so the next firing is 02:00 tomorrow.
            if(delay < 0)
            {
                delay += AlarmManager.INTERVAL_DAY;
            }
            sendMessage(91, 1, delay);
        }
        else
        {
            setAnalyticsAlarm(true, time);
        }
        
    }
    
    /**
     * Cancels, then arms the version-validity alarm time milliseconds ahead on the elapsed clock.
     * In this class, only a full stop in stopAllTimersExceptConfigPull cancels it.
     */
    private static boolean setActivationVersionValidityTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmActivationVersionValidityTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            am.cancel(versionValidityPendingIntent);
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, versionValidityPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        versionValidityPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "VersionValidity set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(versionValidityPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "VersionValidity - Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Always a start: code 85 with time over IPC, or in power-save mode a fresh alarm that
     * replaces any pending one.
     */
    public final void manageActivationVersionValidityTimer(long time)
    {
        DebugLog.logDebug(TAG, "manageActivationVersionValidityTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCActivationVersionValidityTimer");
            sendMessage(85, 1, time);
        }
        else
        {
            setActivationVersionValidityTimer(true, time);
        }
    }
    
    /**
     * Arms or cancels the app-restart alarm on the elapsed clock; returns true only when armed.
     */
    private static boolean setAppRestartTimer(boolean start, long time)
    {
        boolean ret = false;
        
        Context context = NgnAppInfo.getContext();
        DebugLog.logDebug(TAG, "manageAlarmAppRestartTimer");
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(start)
        {
            if(AppUtils.targetsMarshmallowOrLater())
            {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, appRestartPendingIntent);
            }
            else
            {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time,
                        appRestartPendingIntent);
            }
            
            ret = true;
            DebugLog.logDebug(TAG, "AppRestart set Interval=" + time + " milliseconds");
        }
        else
        {
            am.cancel(appRestartPendingIntent);
            ret = false;
            DebugLog.logDebug(TAG, "AppRestart Timer stopped");
        }
        return ret;
        
    }
    
    /**
     * Always arms a 10000 ms restart delay, as code 88 over IPC or as the local alarm.
     */
    public final void manageAppRestartTimer()
    {
        DebugLog.logDebug(TAG, "manageAppRestartTimer");
        if(!powerSaveMode)
        {
            DebugLog.logDebug(TAG, "manageIPCAppRestartTimer");
            sendMessage(88, 1, 10000L);
        }
        else
        {
            setAppRestartTimer(true, 10000L);
        }
    }
    
}
