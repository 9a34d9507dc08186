package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.DateUtil;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.tinyWRAPConstants;

// Keeps SIP registration state and runs alarm-driven timers and network callbacks.
public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants
{
    //Subscriber specific
    private static ConferenceDialog activeSession;

    private static int    keepAliveInterval, interval = 0;

    //Registration expiry value
    private static int     registrationRefresh   = 0;

    public static       boolean      analyticsEnabled          = false;
    public static       String       callerUri                 = null;
    public static       boolean      conferenceEnabled         = false;
    public static       boolean      isSmsPending              = false;
    public static       String       lastNotifyXml             = null;
    public static       boolean      isIpv6Enabled                 = false;
    public static       boolean      canRegister               = true;
    public static       boolean      forbiddenError            = false;
    private static      int          lastCallId                = -1;
    public static       boolean      autoAnswer                = false;
    public static       boolean      hangupPending             = false;

    public static       String      conferenceUri    = "";

    private static PowerManager.WakeLock registrationWakeLock = null;

    public static NetworkRequest networkRequest = null;
    public static ConnectivityManager.NetworkCallback networkCallback = null;


    public static final class AlarmHandler
    {
        private final FeatureFlags owner;

        /**
         * Two lowercase hex digits per byte, so the result is twice the array length; negative
         * bytes print as their unsigned value, e.g. {0x0a, -1} gives "0aff". An empty array gives
         * "".
         */
        private static String toHexString(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < bytes.length; index++) {
                builder.append(String.format("%02x", bytes[index]));
            }
            String hex = builder.toString();
            DebugLog.logVerbose("SmartChat:NgnSipService", "hexstring = " + hex);
            return hex;
        }

        public static void stopKeepAliveTimer() {
            DebugLog.logDebug("SmartChat:NgnSipService", "stopKeepAliveAlarmTimer ");
            IxvoliaTimerHandler.getInstance().setKeepAlive(false,0);

        }
        public static void stopIpsecDPDTimer() {
            DebugLog.logDebug("SmartChat:NgnSipService", "stopIpsecDPDTimer");
            IxvoliaTimerHandler.getInstance().manageIpsecDpdTimer(false,0);
        }
        public static void stopCDPTimer() {
            IxvoliaTimerHandler.getInstance().manageWiFiRPACKMessageTimer(false , 0);
        }
        public static void stopCWAlarmTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService", "stopCWAlarmTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageCallWaitingTimer(false, 0);
        }
        public static void stopRegRefreshAlarmTimer() {
            DebugLog.logInfo("SmartChat:NgnSipService", "stopRegRefreshAlarmTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
        }
        public static void stopSubscribeRefreshTimer() {
            DebugLog.logInfo("SmartChat:NgnSipService", "stopSubscribeRefAlarmTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageSubscribeTimer(false, 0);
        }
        public static void stopRegRetryTimer() {
            DebugLog.logInfo("SmartChat:NgnSipService", "stopAlarmTimerRegRetry AlarmEvent");
            // The retry timer call's return value is kept in autoAnswer, so stopping the timer
            // also updates that flag.
            autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(false);
        }
        public static void handleCallWaitingExpiry()
        {
            DebugLog.logInfo("SmartChat:NgnSipService", "handleCWTimerExpiry Enter");
            // Alarms can fire after the engine has stopped; without a running engine there is no
            // session state to act on, so the expiry is dropped.
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            AvSession avSession = AvSession.getCallWaitingSession();
            if (avSession != null) {
                avSession.onCallWaitingExpiry();
            }
        }
        public static void handleRegRefreshPullback() {

            DebugLog.logInfo("SmartChat:NgnSipService", "regRefreshPullback Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle pullback register, since engine is not started");
                return;
            }
            if (!NgnShimLayerService.isStackStarted()) {
                return;
            }
                TelephonyInfo telInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
                int phoneType = telInfo.getPhoneType();
                // Only SIM slot 0 is checked. CDMA phones pass without a SIM check.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA ||
                        (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                                telInfo.getSimState(0) ==
                                        TelephonyManager.SIM_STATE_READY)) {
                    if (AppLibRegistry.CarrierCapabilities.isCapable()) {
                        // This only ever sets the flag. A value left true by an earlier expiry
                        // still allows the register below even when this check fails.
                        hangupPending = true;
                    }
                }
                // Wake locks are reference counted by default, so acquiring only when not held
                // keeps one acquire outstanding instead of stacking them.
                if (registrationWakeLock != null && !(registrationWakeLock.isHeld())) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                    registrationWakeLock.acquire();
                }


                // Unlike the periodic refresh, the pullback path always registers without the
                // stored payload and does not reset the keep-alive interval.
                if (NgnShimLayerService.registrationSession != null && hangupPending == true) {
                    NgnShimLayerService.registrationSession.register();
                }

        }

        public static void handleRefreshAlarmExpiry() {
            DebugLog.logInfo("SmartChat:NgnSipService", "handleRefreshAlarmExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            if (!NgnShimLayerService.isStackStarted()) {
                return;
            }
            // An empty or missing value skips the date check entirely, so periodic registration
            // goes ahead.
            String expirydate = Engine.getInstance().getSettings().getString(ConfigKeys.ACCESS_NET_INFO,"");
            String message = "expiry Date: " + expirydate;
            boolean canDoRegister = true;
            DebugLog.logDebug("SmartChat:NgnSipService", message);
            if (!TextUtils.isEmpty(expirydate)) {
                Calendar c = Calendar.getInstance();
                DebugLog.logDebug("SmartChat:NgnSipService", "Current time => " + c.getTime());
                // The current time is formatted and parsed back with the same pattern as the
                // stored expiry. Both sides are read in the same time zone and to whole seconds,
                // so compareTo compares like with like.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String formattedDate = df.format(c.getTime());
                DebugLog.logDebug("SmartChat:NgnSipService", "Formatted Date Time => " + formattedDate);
                Date currentDateTime = DateUtil.parse(formattedDate, df);
                Date expiryDateTime = DateUtil.parse(expirydate, df);

                // Registration is refused only once the current time is strictly after the expiry;
                // at the exact expiry second it still goes ahead.
                if (currentDateTime.compareTo(expiryDateTime) > 0) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    canDoRegister = false;
                }
            }
            if (!canDoRegister) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Date crossed can't do periodic register");
                return;
            }
                IxvoliaTimerHandler.getInstance().updateKeepAliveInterval(0);
                TelephonyInfo telInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
                int phoneType = telInfo.getPhoneType();
                int networkType =  NgnNetworkService.getNetworkCallType();
                // The refresh also proceeds when the network call type is 5, a case the pullback
                // path does not accept.
                if (networkType == 5
                        || phoneType == TelephonyManager.PHONE_TYPE_CDMA
                        || (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                                telInfo.getSimState(0) ==
                                        TelephonyManager.SIM_STATE_READY)) {
                    if (AppLibRegistry.CarrierCapabilities.isCapable()) {
                        hangupPending = true;
                    }
                }
                if (registrationWakeLock != null && !(registrationWakeLock.isHeld())) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                    registrationWakeLock.acquire();
                }

                if (NgnShimLayerService.registrationSession != null && hangupPending == true) {
                    // When a NOTIFY body was stored, it is sent as the register payload; otherwise
                    // a plain register is sent.
                    if (lastNotifyXml != null) {
                        ActionConfig config = new ActionConfig();
                        // getBytes uses the platform default charset, and the payload length below
                        // is that byte count, not the string length.
                        byte byteArr[] = lastNotifyXml.getBytes();
                        // Capacity equals the byte count, so the length passed to addPayload
                        // matches the copied bytes exactly.
                        ByteBuffer headerBuffer = ByteBuffer.allocateDirect(byteArr.length);
                        headerBuffer.put(byteArr);
                        config.addPayload(headerBuffer, headerBuffer.capacity());
                        NgnShimLayerService.registrationSession.register(config);
                    } else {
                        NgnShimLayerService.registrationSession.register();
                    }
                }

                // The analytics upload runs after the register attempt whether or not a register
                // was actually sent.
                int expiryValue = registrationRefresh;
                boolean isPluggedIn = AppUtils.isPluggedIn();
                boolean isScreenOn = AppUtils.isScreenOn();
                boolean isRoaming = CellularStateMonitor.getRoamingState();

            DebugLog.logDebug("SmartChat:NgnSipService", "UploadPeriodicRegistrationEvent isPluggedIn = " + isPluggedIn);
            DebugLog.logDebug("SmartChat:NgnSipService", "UploadPeriodicRegistrationEvent isScreenOn = " + isScreenOn);
            DebugLog.logDebug("SmartChat:NgnSipService", "UploadPeriodicRegistrationEvent expiryValue = " + expiryValue);
            DebugLog.logDebug("SmartChat:NgnSipService", "UploadPeriodicRegistrationEvent isRoaming = " + isRoaming);

            AnalyticsUtil.uploadPeriodicRegistration(isPluggedIn, isScreenOn ,expiryValue ,isRoaming);
        }
        public static void handleRegRetryAlarmExpiry() {

                DebugLog.logInfo("SmartChat:NgnSipService", "handleRegRetryAlarmExpiry Enter");
                TelephonyInfo telInfo;
                // Cleared first, then set again only where the retry timer is rearmed below.
                autoAnswer = false;
                if (!Engine.getInstance().isStarted()) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                    return;
                }
                NetworkInfo network = null;
                ConnectivityManager connManager;
                Boolean isBecomingAvaila = false;
                DebugLog.logInfo("SmartChat:NgnSipService", "handleRegRetryAlarmExpiry isTransportErrorForDeRegister " + isIpv6Enabled);
                // This flag requests a deregister instead of a register. It is consumed here, so
                // the following expiry goes back to normal registration.
                if (isIpv6Enabled == true) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "On alarm expire sending deregister");
                        Engine.getInstance().getSipService().doUnRegisterinChildThread();
                        isIpv6Enabled = false;
                        return;
                }
                // Already registered: returns without rearming the retry timer, so retries stop
                // here.
                if (Engine.getInstance().getCallService().isRegistered()) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "We are already registered");
                        return;
                }
                connManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                network = NgnNetworkService.getCurrentNetworkInfo();

                // No data network info, so cellular coverage is judged from whether a cell
                // location is reported.
                if (network == null) {
                    DebugLog.logDebug("SmartChat:NgnSipService", "Failed to get Active Network information, Checking whether we have cellular coverage");
                    telInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
                    int phoneType = telInfo.getPhoneType();
                    DebugLog.logDebug("SmartChat:NgnSipService", "phonetype : " + phoneType);
                    if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                        CdmaCellLocation cdmaCell = (CdmaCellLocation) telInfo.getCellLocation();
                        if (cdmaCell != null) {
                            isBecomingAvaila = true;
                            DebugLog.logInfo("SmartChat:NgnSipService", "CDMA Regsitered");
                        }
                    } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        GsmCellLocation gsmCell = (GsmCellLocation) telInfo.getCellLocation();
                        if (gsmCell != null) {
                            isBecomingAvaila = true;
                            DebugLog.logInfo("SmartChat:NgnSipService", "GSM Regsitered");
                        }
                    } else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "Network Not Available or Unknown");
                        isBecomingAvaila = false;
                    }
                    // With coverage, the registration timer is cancelled; without it the retry
                    // timer is rearmed for another attempt.
                    if (isBecomingAvaila) {
                        cancelRegistrationTimer();
                    } else {
                        DebugLog.logWarn("SmartChat:NgnSipService", "Failed to get Cell Info, Retry after next retry timer expiry");
                        autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    }
                } else {
                    int netType = network.getType();
                    if (netType == ConnectivityManager.TYPE_WIFI) {
                        // WiFi counts only when connected, available and in the CONNECTED detailed
                        // state.
                        if (network.isConnected() && network.isAvailable()) {
                            DetailedState state = network.getDetailedState();
                            if (state == NetworkInfo.DetailedState.CONNECTED) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "WiFi is connected sending Register");
                                isBecomingAvaila = true;
                            }
                        }
                    } else if ((netType == ConnectivityManager.TYPE_MOBILE)
                            || (netType == ConnectivityManager.TYPE_WIMAX)) {
                        if (network.isAvailable()) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "Cellular Network is available");
                            if (network.isConnected() && network.getDetailedState() == DetailedState.CONNECTED) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "Cellular Network is available and Connected");
                                isBecomingAvaila = true;
                            } else {
                                // Cellular is up but not connected. A data connection is
                                // requested, the retry timer is rearmed and the method returns, so
                                // registration is tried on the next expiry rather than now.
                                if (connManager != null) {
                                    // Older targets use the legacy HIPRI feature request; newer
                                    // ones use requestNetwork with the shared request and
                                    // callback.
                                    if (!AppUtils.targetsMarshmallowOrLater()) {
                                        int result = connManager.startUsingNetworkFeature(
                                                ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                                        // -1 is only logged; the retry timer is rearmed either
                                        // way.
                                        if (-1 == result) {
                                            DebugLog.logError("SmartChat:NgnSipService", "Wrong result" +
                                                    " of startUsingNetworkFeature, " + "maybe problems");
                                        } else {
                                            DebugLog.logInfo("SmartChat:NgnSipService", "startUsingNetworkFeature returned success");
                                        }

                                        autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                                        return;

                                    } else {
                                        connManager.requestNetwork(networkRequest, networkCallback);
                                        autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                                        return;
                                    }
                                } else {
                                    DebugLog.logWarn("SmartChat:NgnSipService", "ConnectivityManager is null, " +
                                            "cannot try to force a data connection");
                                    autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                                    return;
                                }
                            }
                        }
                    }
                    // retryRegistrationIfReady runs for every non-null network that reaches this
                    // point, whether or not the checks above set the flag.
                    isBecomingAvaila.booleanValue();
                    RegistrationRulesUtil.retryRegistrationIfReady();
                }
        }
        public static void stopStackStopTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","stopStackStopTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageStackStopTimer(false, 0);
        }

        /**
         * handleKeepAliveAlarmExpiry() - This method is called in case of keep alive implementation
         * returns -none
         */

        public static void handleKeepAliveAlarmExpiry()
        {
            DebugLog.logInfo("SmartChat:NgnSipService", "handlekeepAliveAlarmExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            NgnSettings config = Engine.getInstance().getSettings();
            boolean res         = false;
            int keepAliveDuration = 0;
            // The next keep-alive alarm is armed before any other check, so the timer keeps
            // running even when unregistered or the stack is not started. The interval is in
            // seconds, e.g. 30 gives 30000 ms.
            IxvoliaTimerHandler.getInstance().setKeepAlive(true, keepAliveInterval * 1000);
            if(Engine.getInstance().getCallService().isRegistered()){
                // A keep-alive goes out only on a started secure stack.
                if (Engine.getInstance().getSipService().getSecureStack() == null ||
                        Engine.getInstance().getSipService().getSecureStack().getState() != SecureSipStack.StackState.STARTED
                        ) {
                    return;
                }
                res = Engine.getInstance().getSipService().getSecureStack().sendkeepAlive();
                DebugLog.logInfo("SmartChat:NgnSipService","handlekeepAliveAlarmExpiry ret: " + res);
                keepAliveDuration = config.getInt(ConfigKeys.KEEPALIVE_CONFIG, 0);
                // The pong wait is armed only after a successful send and with a positive
                // configured duration in seconds; 0 leaves it unarmed.
                if(res && (keepAliveDuration > 0))
                {
                    IxvoliaTimerHandler.getInstance().updateKeepAlivePongInterval
                            (keepAliveDuration * 1000);
                }
            }
        }

        public static void handleSubscribeAlarmExpiry()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","handleSubscribeAlarmExpiry");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            // A stopping stack skips the refresh but leaves the timer running. A null stack does
            // not block the refresh.
            if (Engine.getInstance().getSipService().getSecureStack() != null &&
                    Engine.getInstance().getSipService().getSecureStack().getState() == SecureSipStack.StackState.STOPPING)
            {
                return;
            }
            // Without a session or with the flag off, the subscribe timer is stopped so it stops
            // firing for nothing.
            if(activeSession != null && analyticsEnabled)
            {
                activeSession.refresh();
            }
            else
            {
                DebugLog.logInfo("SmartChat:NgnSipService", "Subscriber session variable is null");
                AlarmHandler.stopSubscribeRefreshTimer();
            }
        }

        public static void handleDPDAlarmExpiry() {
            DebugLog.logInfo("SmartChat:NgnSipService","handleDPDAlarmExpiry");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            if (!NgnShimLayerService.isStackStarted()) {
                return;
            }
            // When a stack exists and the tunnel is not up, the DPD timer is stopped. In every
            // other case, including a null stack, the check runs on a new thread, off the alarm
            // callback.
            if(Engine.getInstance().getSipService().getSecureStack() != null
                    && NgnShimLayerService.getTunnelState() != SecureSipStack.TunnelState.TUNNEL_UP)
            {
                stopIpsecDPDTimer();
            }
            else
                new Thread(new IpsecAlarmTask()).start();
        }
        public static void handleKeepAliveTimeoutExpiry() {
            DebugLog.logInfo("SmartChat:NgnSipService","handlekeepAliveTimeoutExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            // The timeout handling runs on its own thread so the alarm callback returns at once.
            new Thread(new KeepAliveTimeoutTask()).start();
        }
        public static void handleQosUpdateTimeoutExpiry()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","handleQosUpdateTimeoutExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;

            }
            new Thread(new InviteStateCheckTask()).start();
        }
        private static void stopQosUpdateTimeoutTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","stopQosUpdateTimeOutTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageQosUpdateTimeoutTimer(false, 0);
        }
    }
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
        public NetworkCallbackListener() {
           // Each construction replaces the shared request: cellular transport with internet
           // capability. This is the request passed to requestNetwork on the retry path.
           networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
        }

        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            DebugLog.logInfo("SmartChat:NgnSipService",
                    "NetworkCallbackListener.onAvailable: network : " + network);
            // The available network is remembered before connectivity is refreshed, so the refresh
            // can see it.
            activeNetwork = network;
            Engine.getInstance().getNetworkService().refreshConnectivity();
        }

        @Override
        public final void onLost(Network network) {
            super.onLost(network);
            DebugLog.logWarn("SmartChat:NgnSipService",
                    "NetworkCallbackListener.onLost: network : " + network);
            // Losing the requested cellular network drops registration state.
            clearRegistrationState();
        }
    }

}
