package com.selnevan.ello.ngn.api.cache;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.text.TextUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.PublicationEventType;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.BaseSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnPublicationSession;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.MessageMode;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.rssi.services.SipTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.SdpMessage;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/*
 * SIP service: dialog event handling and the cellular network callback.
 */
public final class NgnSipService implements NgnSessionService, tinyWRAPConstants {

    private static final String TAG = "SmartChat:NgnSipService";
    /**
     * Seconds. The value is multiplied by 1000 before it reaches SipTimerHandler.
     */
    private static int keepAliveInterval = 0; //in secs
    /**
     * Seconds, read from the register response. It is multiplied by 1000 for the refresh timer.
     */
    private static int registrationRefresh = 0; //in secs
    public static boolean analyticsEnabled = false;
    public static boolean incomingVoiceCall = false;
    public static String contactHeader = null;
    public static String customRouteParam = null;
    public static String callerUri = null;
    public static int qosTimeoutSeconds = 15;
    private static PowerManager.WakeLock registrationWakeLock = null;
    public static boolean conferenceEnabled = false;
    public static boolean isSmsPending = false;
    public static tdav_codec_id_t audioCodec = tdav_codec_id_t.tdav_codec_id_none;
    public static boolean isStackRunning = false;
    public static boolean conferenceCallActive = false;
    public static boolean contactSyncing = false;
    public static boolean canRegister = true;

    private static long lastUpdateTime = 0;
    private static int lastCallId = -1;
    private static int lastRegistrationTimeout;
    private static int pendingRequestCount;
    private static int registrationObjectCount = 0;
    /**
     * volatile, so writes made from one thread are visible to readers on other threads.
     */
    private static volatile ConnectivityManager connectivityManager;
    private static final Random random = new Random();

    /**
     * Settings and resolver are taken once, when the service is constructed.
     */
    private final NgnSettings configStore = Engine.initMediaStack().getSettings();
    private final IpVersionResolver ipVersionResolver = Engine.initMediaStack().getIpVersionResolver();

    public static boolean autoAnswer = false;

    public static boolean hangupPending = false;

    public static String conferenceUri = "";

    private static ConferenceDialog activeSession;

    private static CarrierRules configuration = null;

    private static int configPull401Count = 0;
    private static int configPull403Count = 0;

    /**
     * Network callback limited to cellular networks that offer internet capability. Availability
     * records the network and re-resolves the IP version. Loss clears registration state.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        public NetworkCallbackListener() {
            networkRequest =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
        }

        @Override
        public void onAvailable( Network network) {
            super.onAvailable(network);

            DebugLog.logInfo(TAG, "NetworkCallbackListener.onAvailable: network : " + network);
            // The network is stored before the resolver refresh, so the refresh sees the new
            // network.
            activeNetwork = network;

            Engine.initMediaStack().getIpVersionResolver().refresh();
        }

        @Override
        public void onLost( Network network) {
            super.onLost(network);

            DebugLog.logWarn(TAG, "NetworkCallbackListener.onLost: network : " + network);
            // Losing the cellular network resets registration state without waiting for a SIP
            // event.
            clearRegistrationState();
        }
    }

    /**
     * Forwards dialog events to its owning service, which dispatches them to listeners.
     */
    public static final class AlarmHandler {

        private static boolean initialized = false;
        private final NgnSipService owner;

        AlarmHandler(NgnSipService owner) {
            this.owner = owner;
        }

        /**
         * Maps a dialog event from the SIP stack to session state changes and dispatched events.
         * Events without a base session are ignored. The method always returns 0, even after the
         * early return for a registration transport error.
         */
        public final int handleDialogEvent(DialogEvent event){
            final String phrase = event.getPhrase();
            short code = event.getCode();

            SipSession session = event.getBaseSession();

            if (session != null) {
                long sessionId = session.getId();

                SipMessage message = event.getSipMessage();
                // Response code of the SIP message when it is a response, else the event code
                short responseCode = code;
                if (message != null && message.isResponse())
                    responseCode = message.getResponseCode();

                DebugLog.logDebug(TAG,
                        String.format("OnDialogEvent (%d,%s,%d)", responseCode, phrase, sessionId));

                BaseSession mySession = null;
                AvSession myAvSession = null;
                NgnInviteSession myInviteSession = null;

                // The switch uses the event code, not the SIP response code. In every case the
                // registration session is tested first, then call, publication and conference
                // dialogs, so an id that belongs to the registration dialog is never handled as a
                // call.
                switch (code) {
                    case tsip_event_code_dialog_transport_error:
                        DebugLog.logInfo(TAG, "tsip_event_code_dialog_transport_error");
                        // Transport error analytics go out before the session state is reset
                        // below. Afterwards the state no longer reflects the call that failed.
                        if (AvSession.hasActiveSession()){
                            //Send Engine Invite transport error to Analytics
                            final int connNetType = NetworkService.getNetworkCallType();
                            if(configuration == null){
                                configuration = AppLibRegistry.getAppHost();
                            }
                            configuration.sendRequest("INVITE_TIMEOUT",connNetType, CallRecord.CallDirection.MO);

                            // Arms the ABNORMAL end records that the registration-terminated
                            // branch sends for every call still open once this transport error
                            // takes the registration down.
                            conferenceCallActive=true;
                            DebugLog.logDebug(TAG, "Transport error jitterBuffer: " + RegistrationRulesUtil.getAvgJitter());
                            DebugLog.logDebug(TAG, "Transport error packetloss: " + RegistrationRulesUtil.getAvgPacketLoss());
                        }
                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            myAvSession.setState(NgnInviteSession.CallState.NONE);
                        }
                        // A transport error on the registration dialog returns right away. No
                        // invite, publication or subscription handling follows. Releasing the wake
                        // lock here keeps it from staying held after a failed register.
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            DebugLog.logInfo(TAG, "Registration");
                            // The isHeld check matters because releasing a reference-counted wake
                            // lock that is not held throws a RuntimeException.
                            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                                DebugLog.logDebug(TAG, "BENCHMARKING Wakelock mRegistrationLock released");
                                registrationWakeLock.release();
                            }
                            isStackRunning = true;
                            incomingVoiceCall = false;
                            return 0;
                        }

                        break;
                    case tsip_event_code_dialog_connecting:
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            NgnShimLayerService.registrationSession.setConnectionState(BaseSession.ConnectionState.CONNECTING);
                            this.owner.dispatchRegistrationEvent(new NgnRegistrationEventArgs(
                                    sessionId, RegistrationEventType.REGISTRATION_INPROGRESS, code, phrase));
                            break;
                        }

                        myAvSession = AvSession.getSessionById(sessionId);

                        if (myAvSession != null) {
                            myAvSession.setConnectionState(BaseSession.ConnectionState.CONNECTING);
                            myAvSession.setState(NgnInviteSession.CallState.INPROGRESS);

                            DebugLog.logDebug(TAG, "InviteState.INPROGRESS"
                                    + " callCategory"+myAvSession.getAudioRoute());
                            // The call count is incremented only for audio routes other than 1.
                            // The terminated branch decrements under the same test, so both sides
                            // must change together to keep the count balanced.
                            if(myAvSession!=null && myAvSession.getAudioRoute()!= 1) {
                                DebugLog.logDebug(TAG, "OnDialogEvent call count increment");
                                event.incrCallCount();
                            }

                            this.owner.dispatchInviteEventWithCategory(new NgnInviteEventArgs(
                                    sessionId, InviteEventType.INPROGRESS,
                                    myAvSession.getMediaType(), phrase), responseCode,
                                    myAvSession.getRemotePartyUri(),myAvSession.getAudioRoute());
                            break;
                        }

                        BaseSession myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            myPubSess.setConnectionState(BaseSession.ConnectionState.CONNECTING);
                            this.owner.dispatchPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId, PublicationEventType.PUBLICATION_INPROGRESS, code, phrase));
                            break;
                        }

                        final BaseSession myConfDialSess = ConferenceDialog.getById(sessionId);
                        if (myConfDialSess != null) {
                            myConfDialSess.setConnectionState(BaseSession.ConnectionState.CONNECTING);
                            this.owner.dispatchSubscriptionEvent(new NgnSubscriptionEventArgs(
                                    sessionId, SubscriptionEventType.SUBSCRIPTION_INPROGRESS, code, phrase,
                                    null, null, ((ConferenceDialog) myConfDialSess).getType()));
                        }
                        break;
                    case tsip_event_code_dialog_connected:
                        Engine.initMediaStack();
                        // Missing KEEP_ALIVE_ENABLED counts as enabled.
                        final boolean keep_alive_enabled = Engine.initMediaStack().getSettings()
                                .getBoolean(ConfigKeys.KEEP_ALIVE_ENABLED, true);

                        // A periodic re-register is matched by phrase, before the session id is
                        // compared. It only refreshes the register and keep-alive timers and
                        // releases the wake lock. The full post-registration sequence below is
                        // skipped.
                        if (phrase.equalsIgnoreCase("Periodic SIP Register")) {
                            DebugLog.logInfo(TAG,"Read the refresh value");

                            registrationRefresh = message.getRefreshValue();
                            // Refresh and keep-alive values are in seconds, while SipTimerHandler
                            // takes milliseconds. A refresh of 600 becomes 600000.
                            SipTimerHandler.getInstance().updateRegRefreshInterval(registrationRefresh * 1000);

                            // Keep-alives are scheduled only when enabled and the transport string
                            // does not contain "UDP". The check is case-sensitive.
                            if (keep_alive_enabled && !NgnShimLayerService.sipConfig.getTransport().contains("UDP")) {
                                int ping_timer = message.getKeepAlive();
                                DebugLog.logInfo(TAG,"message.keepalive in case of periodicReg : " + ping_timer);
                                // The advertised keep-alive is clamped before use. A value from 1
                                // to 20 is raised to 20. Exactly 21, zero or a negative value
                                // falls back to the configured KEEP_ALIVE_INTERVAL, which defaults
                                // to 120. Anything above 21 passes through unchanged, so 30 stays
                                // 30 and is scheduled as 30000 ms.
                                if (ping_timer <= 21) {
                                    if (ping_timer > 0 && ping_timer < 21) {
                                        ping_timer = 20;
                                    } else {
                                        ping_timer = owner.configStore.getInt(
                                                ConfigKeys.KEEP_ALIVE_INTERVAL, 120);
                                    }
                                }

                                keepAliveInterval = ping_timer;
                                DebugLog.logInfo(TAG,"Sending keep alive after periodic reg pingTimer = " + keepAliveInterval);
                                SipTimerHandler.getInstance().updateKeepAliveInterval(keepAliveInterval * 1000);
                            }

                            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                                DebugLog.logInfo(TAG,"BENCHMARKING Wakelock mRegistrationLock" +
                                        " Released wake lock");
                                registrationWakeLock.release();
                            }
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                                DebugLog.logInfo(TAG,"BENCHMARKING Wakelock mRegistrationLock" +
                                        " Released wake lock");
                                registrationWakeLock.release();
                            }

                            NgnShimLayerService.registrationSession.setConnectionState(BaseSession.ConnectionState.CONNECTED);

                            if(RemoteTestUtil.isRemoteTestInProgress())
                                TestResponseSender.notifyRegnStatus("Registered");

                            analyticsEnabled = true;

                            // The registration interface decides the flags. On WLAN, conferencing
                            // is enabled, the pending-SMS flag is cleared and registration state
                            // is reset. On any other interface, SMS is marked pending and
                            // conferencing is disabled.
                            if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.IntfType.TYPE_WLAN) {
                                conferenceEnabled = true;
                                DebugLog.logInfo(TAG, "App is Registered On Wifi ");
                                NgnSipService.isSmsPending = false;
                                NgnSipService.clearRegistrationState();
                            } else {
                                NgnSipService.isSmsPending = true;
                                DebugLog.logInfo(TAG, "App is Registered On Cellular ");
                                conferenceEnabled = false;
                            }

                            // After a successful register this stays false. Only a
                            // registration-dialog termination that happens while contactSyncing is
                            // set turns it back to true.
                            canRegister = false;
                            incomingVoiceCall = false;

                            NgnSipService.computeRegistrationTimeout();

                            NgnSipService.startRegistrationTimers();
                            NgnSipService.startSessionTimers();

                            NgnSipService.resetSipStack();
                            NgnSipService.refreshIpsec();
                            NgnSipService.sendRegistrationStatus();
                            notifyCallStateChanged();
                            NgnSipService.startCsProcedure();

                            SipTimerHandler.getInstance().onRegistered();

                            NgnShimLayerService.updatePcscfAddress();
                            RegistrationRulesUtil.updateRegistrationStatus2();

                            this.owner.dispatchRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                    RegistrationEventType.REGISTRATION_OK, responseCode, phrase));

                            // The refresh value is read again here and the register refresh timer
                            // is started in milliseconds. A refresh of 3600 arms the timer with
                            // 3600000.
                            clearRegistrationState();
                            registrationRefresh = message.getRefreshValue();
                            SipTimerHandler.getInstance().manageRegisterRefreshTimer(true,registrationRefresh*1000);

                            /* CONTACT HEADER with lr */
                            if (customRouteParam != null) {
                                // The contact header is host and port, followed either by the
                                // custom route parameter or by plain lr. With port 5060 and no
                                // custom parameter, the value ends in ":5060;lr".
                                contactHeader = NgnShimLayerService.sipConfig.getHost() + ":" + NgnShimLayerService.sipConfig.getPort() + ";" + customRouteParam;
                            } else {
                                contactHeader = NgnShimLayerService.sipConfig.getHost() + ":" + NgnShimLayerService.sipConfig.getPort() + ";lr";
                            }
                            if (keep_alive_enabled && !NgnShimLayerService.sipConfig.getTransport().contains("UDP")) {
                                int ping_timer = message.getKeepAlive();
                                DebugLog.logInfo(TAG,"message.keepalive " + ping_timer);

                                // Same clamp as in the periodic-registration branch: 1 to 20
                                // becomes 20; 21, zero or below uses the configured interval
                                // (default 120); values above 21 are kept. Change both copies
                                // together or the two paths will schedule different keep-alives.
                                if (ping_timer <= 21) {
                                    if (ping_timer > 0 && ping_timer < 21) {
                                        ping_timer = 20;
                                    } else {
                                        ping_timer = owner.configStore.getInt(
                                                ConfigKeys.KEEP_ALIVE_INTERVAL, 120);
                                    }
                                }

                                keepAliveInterval = ping_timer;
                                DebugLog.logInfo(TAG,"Sending keep alive = " + keepAliveInterval);
                                SipTimerHandler.getInstance().setKeepAlive(true,keepAliveInterval * 1000);
                            }

                            // A reg-event subscription dialog of type Reg is created after every
                            // successful register. A failed send is only logged. The dialog is
                            // kept in activeSession and released when the registration dialog
                            // terminates.
                            activeSession =
                                    ConferenceDialog.create(Engine.initMediaStack().getUserSession().getUserName(),
                                            Engine.initMediaStack().getDomainSession().getDomain(), ConferenceDialog.ConferenceType.Reg);
                            if (activeSession.send()) {
                                DebugLog.logInfo(TAG,"Sending Subscribe Successfull");
                            } else {
                                DebugLog.logWarn(TAG,"Sending Subscribe UnSuccessfull");
                            }
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            // A connected event carrying the "Trigger Handover" phrase leaves the
                            // call state and listeners untouched.
                            if (phrase.equalsIgnoreCase("Trigger Handover")){
                                break;
                            }

                            myAvSession.setConnectionState(BaseSession.ConnectionState.CONNECTED);
                            myAvSession.setState(NgnInviteSession.CallState.INCALL);

                            if(message != null) {
                                // The negotiated codec comes from the SDP of the connected
                                // message. If parsing throws, the error is logged and the previous
                                // audioCodec stays in place.
                                SdpMessage sdpMessage = message.getSdpMessage();
                                if (sdpMessage != null) {
                                    try {
                                        audioCodec = AvSession.getNegotiatedCodec(sdpMessage.getSDPMessageString());
                                    } catch (Exception e){
                                        DebugLog.logError(TAG, "Exception caught:"+e);
                                    }
                                }
                            }
                            String remotePartyUri;
                            // Incoming call without caller id: show the private number string
                            if (TextUtils.isEmpty(myAvSession.getCallerId()) && myAvSession.isMTVoiceCall
                                    && myAvSession.getAudioRoute() == 2  ) {
                                DebugLog.logDebug(TAG, " SET  PRIAVTE_NUMBER_STRING : "+ myAvSession.getCallerId());
                                remotePartyUri = AppLibRegistry.CarrierCapabilities.getPrivateNumber();
                            } else {
                                remotePartyUri = myAvSession.getRemotePartyUri();
                            }
                            // A call reaching INCALL also marks registration status as registered.
                            RegistrationRulesUtil.setStatus(RegistrationRulesUtil.REG_STATUS_REGISTERED);
                            DebugLog.logDebug(TAG, "mySession.getRemotePartyUri() : "+
                                    remotePartyUri + " myAVSession.sessionID "+
                                    myAvSession.getSessionId()+ " callCategory "+
                                    myAvSession.getAudioRoute());
                            this.owner.dispatchInviteEventWithCategory(new NgnInviteEventArgs(
                                            sessionId, InviteEventType.CONNECTED,
                                            myAvSession.getMediaType(), phrase), responseCode,
                                    remotePartyUri,myAvSession.getAudioRoute());
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            myPubSess.setConnectionState(BaseSession.ConnectionState.CONNECTED);
                            this.owner.dispatchPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId, PublicationEventType.PUBLICATION_OK, responseCode, phrase));
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        BaseSession myConfDialSession = ConferenceDialog.getById(sessionId);
                        if (myConfDialSession != null) {
                            myConfDialSession.setConnectionState(BaseSession.ConnectionState.CONNECTED);
                            this.owner.dispatchSubscriptionEvent(new NgnSubscriptionEventArgs(
                                    sessionId, SubscriptionEventType.SUBSCRIPTION_OK, responseCode, phrase,
                                    null, null, ((ConferenceDialog) myConfDialSession).getType()));
                        }

                        AnalyticsLogger.logAppRegister2();

                        break;
                    case tsip_event_code_dialog_terminating:
                        // Register session connection is terminating
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            DebugLog.logInfo(TAG,"tsip_event_code_dialog_terminating for register dialog received");
                            NgnShimLayerService.registrationSession.setConnectionState(BaseSession.ConnectionState.TERMINATING);

                            analyticsEnabled = false;
                            incomingVoiceCall = false;

                            stopHeartbeat();
                            stopRegistrationTimers();
                            this.owner.dispatchRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                    RegistrationEventType.UNREGISTRATION_INPROGRESS, code, phrase));
                            break;
                        }

                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            int connNetType = NetworkService.getNetworkCallType();
                            DebugLog.logInfo(TAG,"connNetType is "+connNetType);

                            try {
                                DebugLog.logInfo(TAG,"WiFiCallEnd Analytics");

                                // configuration is loaded lazily at every place that needs it,
                                // because any of these branches may be the first to run.
                                if (configuration == null) {
                                    configuration = AppLibRegistry.getAppHost();
                                }
                                NgnInviteSession.CallState mysessionState = myAvSession.getState();
                                DebugLog.logInfo(TAG,"Session state"+mysessionState);

                                // Ending while INPROGRESS is reported as a failed MO call. INCALL,
                                // hold and terminating states are recorded with average jitter and
                                // packet loss, with status HANDOVER when a handover was triggered.
                                // Any other state, RINGING for example, records nothing here.
                                if(mysessionState == NgnInviteSession.CallState.INPROGRESS) {
                                    DebugLog.logInfo(TAG, "WiFiCallEnd due to call disconnected from Mo side when wifi call is in progress state ");
                                    //Case 1: - WiFi Call in Propgress state
                                    configuration.sendRequest("FAILED",connNetType,
                                            CallRecord.CallDirection.MO); //param-NetwrkType,Direction
                                } else if(mysessionState == NgnInviteSession.CallState.INCALL ||
                                        mysessionState == NgnInviteSession.CallState.REMOTEHOLD ||
                                        mysessionState == NgnInviteSession.CallState.HOLD ||
                                        mysessionState == NgnInviteSession.CallState.HOLD_INPROGRESS ||
                                        mysessionState == NgnInviteSession.CallState.TERMINATING){
                                    int avgJitter = RegistrationRulesUtil.getAvgJitter();
                                    int packetLoss = RegistrationRulesUtil.getAvgPacketLoss();

                                    DebugLog.logInfo(TAG,"WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
                                    DebugLog.logInfo(TAG,"WifiCallAnalytics UI term packetLoss: " + packetLoss);
                                    DebugLog.logInfo(TAG,"WiFiCallEnd due to 200 OK response for BYE sent avgJitter: "+avgJitter);
                                    String status = "NORMAL";

                                    if(HandoverUtil.isHOTriggered()){
                                        status = "HANDOVER";
                                    }

                                    if (myAvSession.isMTVoiceCall){
                                        //EndCall DS for incoming side
                                        AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MT;
                                        configuration.recordCall(myAvSession.wifiCallEventId, status,
                                                packetLoss, avgJitter);
                                    } else {
                                        AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MO;
                                        configuration.recordCall(myAvSession.wifiCallEventId, status,
                                                packetLoss, avgJitter);
                                    }
                                }
                            } catch (RecordException e) {
                                DebugLog.logInfo(TAG,"onWiFiCallEnd Analytics Exception");
                                e.printStackTrace();
                            }

                            //End of Call Analytics

                            myAvSession.setConnectionState(BaseSession.ConnectionState.TERMINATING);
                            myAvSession.setState(NgnInviteSession.CallState.TERMINATING);

                            this.owner.dispatchInviteTermWait(new NgnInviteEventArgs(sessionId,
                                            InviteEventType.TERMWAIT, myAvSession.getMediaType(), phrase), responseCode);
                            break;
                        }

                        myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            myPubSess.setConnectionState(BaseSession.ConnectionState.TERMINATING);
                            this.owner.dispatchPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId, PublicationEventType.UNPUBLICATION_INPROGRESS, code, phrase));
                            break;
                        }

                        myConfDialSession = ConferenceDialog.getById(sessionId);
                        if (myConfDialSession != null) {
                            myConfDialSession.setConnectionState(BaseSession.ConnectionState.TERMINATING);
                            this.owner.dispatchSubscriptionEvent(new NgnSubscriptionEventArgs(
                                    sessionId, SubscriptionEventType.UNSUBSCRIPTION_INPROGRESS, code, phrase, null, null,
                                    ((ConferenceDialog) myConfDialSession).getType()));

                            break;
                        }

                        break;
                    case tsip_event_code_dialog_terminated:
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            DebugLog.logInfo(TAG,"Registration/De-Registration");
                            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                                DebugLog.logDebug(TAG, "BENCHMARKING Wakelock mRegistrationLock " +
                                        " released");
                                registrationWakeLock.release();
                            }

                            // Read the state before overwriting it with TERMINATED. The old value
                            // decides further down whether the stack is stopped at once or left
                            // running for an ongoing call.
                            BaseSession.ConnectionState sessionState = NgnShimLayerService.registrationSession.getConnectionState();

                            NgnShimLayerService.registrationSession.setConnectionState(BaseSession.ConnectionState.TERMINATED);

                            if(RemoteTestUtil.isRemoteTestInProgress())
                                TestResponseSender.notifyRegnStatus("Deregistered");

                            stopHeartbeat();
                            cancelRegistrationRetry();
                            resetCallState();
                            resetNetworkState();
                            releaseResources();
                            RegistrationRulesUtil.resetRssiStats();
                            AvCallManager.inCallFlag = false;
                            incomingVoiceCall = false;
                            analyticsEnabled = false;

                            //Conference transport error Analytics
                            int connNetType = NetworkService.getNetworkCallType();
                            // conferenceCallActive is set only by a transport error on an active
                            // call. When a handover is in progress this block is skipped, and the
                            // handover end in the call-terminated branch clears the flag, so the
                            // same call is not also recorded as ABNORMAL here.
                            if(conferenceCallActive && !HandoverUtil.isHOTriggered()) {
                                conferenceCallActive = false;

                                //Sending transport error for every remaining call session
                                for (int i = 0; i < AvSession.getSessionCount(); i++) {
                                    AvSession avSession = AvSession.getSessionAt(i);
                                    if(avSession != null){
                                        DebugLog.logInfo(TAG,"connNetType" + connNetType);
                                        try {
                                            DebugLog.logInfo(TAG,"WiFiCallEnd due to transport error , when wifi call is in Connected state");

                                            if (configuration == null) {
                                                configuration = AppLibRegistry.getAppHost();
                                            }
                                            if(avSession.isMTVoiceCall) {
                                                AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MT;
                                                configuration.recordCall(avSession.wifiCallEventId, "ABNORMAL",
                                                        1, 1);
                                            } else {
                                                AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MO;
                                                configuration.recordCall(avSession.wifiCallEventId, "ABNORMAL",
                                                        1, 1);
                                            }
                                        } catch (RecordException e) {
                                            DebugLog.logInfo(TAG,"onWiFiCallEnd Analytics Exception");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            //End of Analytics
                            RegistrationRulesUtil.updateRegistrationStatus2();

                            this.owner.dispatchRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                    RegistrationEventType.UNREGISTRATION_OK, responseCode, phrase));
                            DebugLog.logInfo(TAG,"Deregistered: call markAllOutboxSmsAsFailed ");
                            if (activeSession != null) {
                                activeSession.release();
                                activeSession = null;
                            }

                            // A contact sync was in progress: allow registering again and clear the flag
                            if (contactSyncing) {
                                canRegister = true;
                                contactSyncing = false;
                            }

                            RegistrationRulesUtil.resetRegResFeatureTags();
                            analyticsEnabled = false;

                            // Stop the stack now when registration had not reached CONNECTED, or
                            // when no call sessions remain. If a registered dialog ends while
                            // calls are still up, the stack is kept so those calls continue. The
                            // stop runs on its own thread, off the dialog event callback.
                            if (!sessionState.equals(BaseSession.ConnectionState.CONNECTED) || AvSession.getSessionCount() == 0) {
                                new Thread(new StackStopIfActiveTask(this)).start();
                            } else
                                DebugLog.logInfo(TAG,"periodic registration failed, wait for idle to stop the stack");

                            break;
                        }

                        // Pager-mode messaging sessions are checked before the call lookup and
                        // released directly.
                        if (NgnMessagingSession.exists(sessionId)) {
                            DebugLog.logInfo(TAG,"PagerMode IM");
                            NgnMessagingSession.release(sessionId);
                            break;
                        }
                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            DebugLog.logInfo(TAG,"Audio/Video/MSRP(Chat, FileTransfer)");
                            AppLibRegistry.getAppHost();

                            AvSession holdCallSession = AvSession.getHoldCallSession();
                            // A held call is resumed when the ending call closes with response
                            // code 903 and the phrase is not "Incoming BYE".
                            if (holdCallSession != null && responseCode == 903 && !phrase.equalsIgnoreCase("Incoming BYE")) {
                                DebugLog.logInfo(TAG, "resuming the call");
                                holdCallSession.resume();
                                holdCallSession.setState(NgnInviteSession.CallState.RESUME_INPROGRESS);
                            }

                            if (myAvSession != null) {

                                // Read before the session is released, since the analytics below
                                // and the merge handling depend on it.
                                boolean isRowIdExist = AvSession.hasConfCallEntry(myAvSession.wifiCallEventId);

                                DebugLog.logInfo(TAG, "case Audio/Video/MSRP isRowIdExist: " + isRowIdExist);

                                // Two sessions at this point means a call-waiting pair, one of
                                // which is now ending.
                                if (AvSession.getSessionCount() == 2) {
                                    DebugLog.logInfo(TAG, "Call waiting call disconnected");
                                    onCallWaitingEnded();
                                }

                                // If the ending session was still putting itself on hold, the
                                // waiting call is accepted directly here.
                                if (myAvSession.getState() == NgnInviteSession.CallState.HOLD_INPROGRESS) {
                                    DebugLog.logInfo(TAG, "Entered in race condition");
                                    AvSession waitingSession = AvSession.getCallWaitingSession();
                                    if (waitingSession != null) {
                                        DebugLog.logDebug(TAG, "Accept call waiting after hold success");
                                        waitingSession.acceptCall();
                                    }
                                }

                                //Voice call Analytics
                                try {
                                    DebugLog.logInfo(TAG,"WiFiCallEnd Analytics");
                                    int connNetType = NetworkService.getNetworkCallType();
                                    DebugLog.logInfo(TAG,"connNetType" + connNetType);
                                    NgnInviteSession.CallState mysessionState = myAvSession.getState();
                                    DebugLog.logInfo(TAG,"Session state" + mysessionState);
                                    if (configuration == null) {
                                        configuration = AppLibRegistry.getAppHost();
                                    }
                                    // A handover end is recorded as HANDOVER and clears
                                    // conferenceCallActive. That stops the registration-terminated
                                    // handler from also recording these calls as ABNORMAL.
                                    if (HandoverUtil.isHOTriggered()) {
                                        conferenceCallActive = false;
                                        int avgJitter = RegistrationRulesUtil.getAvgJitter();
                                        int packetLoss = RegistrationRulesUtil.getAvgPacketLoss();

                                        DebugLog.logInfo(TAG,"WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
                                        DebugLog.logInfo(TAG,"WifiCallAnalytics UI term packetLoss: " + packetLoss);

                                        //EndCall DS for Outgoing side
                                        AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MO;
                                        configuration.recordCall(myAvSession.wifiCallEventId, "HANDOVER",
                                                packetLoss, avgJitter);
                                        RegistrationRulesUtil.onNotifyDeactivated();
                                    } else {
                                        if ((mysessionState == NgnInviteSession.CallState.RINGING ||
                                                mysessionState == NgnInviteSession.CallState.INPROGRESS)) {
                                            DebugLog.logInfo(TAG,"WiFiCall Failed recieved 4xx/5xx/6xx ,when wifi call is in Ringing/Progess state: Call Counts ---" + AvCallManager.roveOutCount);
                                            // More than two rove-out calls makes a failure in
                                            // RINGING or INPROGRESS count as a three-way
                                            // conference failure rather than an MO failure.
                                            if (AvCallManager.roveOutCount > 2) {
                                                //Conference call failed in progress state
                                                DebugLog.logInfo(TAG,"Conference Call Failed");
                                                configuration.sendRequest("FAILED", connNetType,
                                                        CallRecord.CallDirection.THREE_WC); //param-NetwrkType,Direction
                                            } else //normal call
                                                configuration.sendRequest("FAILED",connNetType,
                                                        CallRecord.CallDirection.MO); //param-NetwrkType,Direction

                                        } else if (mysessionState == NgnInviteSession.CallState.INCALL ||
                                                mysessionState == NgnInviteSession.CallState.HOLD ||
                                                mysessionState == NgnInviteSession.CallState.HOLD_INPROGRESS ||
                                                mysessionState == NgnInviteSession.CallState.REMOTEHOLD) {
                                            int avgJitter = RegistrationRulesUtil.getAvgJitter();
                                            int packetLoss = RegistrationRulesUtil.getAvgPacketLoss();

                                            DebugLog.logInfo(TAG,"WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
                                            DebugLog.logInfo(TAG,"WifiCallAnalytics UI term packetLoss: " + packetLoss);
                                            DebugLog.logInfo(TAG,"WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: "+avgJitter+" isRowIdExist: " +isRowIdExist);

                                            // A call that has a conference entry is not recorded
                                            // here as a NORMAL end.
                                            if (!isRowIdExist) {
                                                if (myAvSession.isMTVoiceCall){
                                                    //EndCall DS for incoming side
                                                    AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MT;
                                                    configuration.recordCall(myAvSession.wifiCallEventId, "NORMAL",
                                                            packetLoss, avgJitter);
                                                } else {
                                                    //EndCall DS for Outgoing side
                                                    AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MO;
                                                    configuration.recordCall(myAvSession.wifiCallEventId, "NORMAL",
                                                            packetLoss, avgJitter);
                                                }
                                            }
                                        }
                                    }
                                } catch (RecordException e) {
                                    DebugLog.logInfo(TAG,"onWiFiCallEnd Analytics Exception");
                                    e.printStackTrace();
                                }
                                //End of Analytics
                                myAvSession.setConnectionState(BaseSession.ConnectionState.TERMINATED);
                                myAvSession.setState(NgnInviteSession.CallState.TERMINATED);
                                // This decrement mirrors the increment in the connecting branch
                                // and uses the same audio-route test.
                                if(myAvSession.getAudioRoute()!=1) {
                                    DebugLog.logDebug(TAG, "OnDialogEvent call count decrement");
                                    event.dcrCallCount();
                                }

                                // Direction and duration are captured now because the session may
                                // be released further down.
                                boolean incomingCall = myAvSession.isMTVoiceCall;
                                long callDuration = myAvSession.getSessionTime();
                                String remotePartyNumber;

                                DebugLog.logDebug(TAG, " myAVSession.getCallerId(): "+ myAvSession.getCallerId());
                                DebugLog.logDebug(TAG, " myAVSession.isMTVoiceCall: "+ myAvSession.isMTVoiceCall);
                                DebugLog.logDebug(TAG, " myAVSession.isMTVoiceCall: "+ incomingCall);

                                // Incoming call without caller id: show the private number string
                                if (TextUtils.isEmpty(myAvSession.getCallerId()) &&
                                        incomingCall && myAvSession.getAudioRoute() == 2 ) {
                                    DebugLog.logDebug(TAG, " SET  PRIAVTE_NUMBER_STRING : " + myAvSession.getCallerId());
                                    remotePartyNumber = AppLibRegistry.CarrierCapabilities.getPrivateNumber();
                                } else {
                                    remotePartyNumber = myAvSession.getRemotePartyUri();
                                }

                                DebugLog.logDebug(TAG, "myAvSession.getRemotePartyUri() : "+ remotePartyNumber +
                                        " myAvSession.getSessionId" + myAvSession.getSessionId());

                                String mergeNumber = AppUtils.getConferenceUri();
                                // The ending call is the conference leg when its remote party
                                // matches either conference URI. Listeners then see the carrier's
                                // merge number instead.
                                if (remotePartyNumber.equalsIgnoreCase(conferenceUri)
                                        || remotePartyNumber.equalsIgnoreCase(mergeNumber)) {

                                    DebugLog.logInfo(TAG,"terminate for merge call");
                                    remotePartyNumber = AppLibRegistry.CarrierCapabilities.getMergeNumber();

                                    int avgJitter = RegistrationRulesUtil.getAvgJitter();
                                    int pkLoss = RegistrationRulesUtil.getAvgPacketLoss();
                                    DebugLog.logInfo(TAG, "avgJitter" + avgJitter);
                                    DebugLog.logInfo(TAG, "pkLoss" + pkLoss);
                                    DebugLog.logInfo(TAG, "connNetType" + NetworkService.getNetworkCallType());

                                    AvSession confAvSession = AvSession.getConferenceSession();
                                    if (confAvSession != null) {
                                        String conf_callId = confAvSession.callId;
                                        try {
                                            AnalyticsUtil.onConfCallEnd("NORMAL", conf_callId,pkLoss, avgJitter);
                                        } catch (RecordException e) {
                                            DebugLog.logError(TAG, "onConfCallEnd Analytics Exception");
                                            e.printStackTrace();
                                        }
                                    }

                                    DebugLog.logDebug(TAG, "NgnAVSession.connected_ConfMember.size()"
                                            + AvSession.connectedConfMembers.size());

                                    // With more than two connected members the conference legs are
                                    // hung up. Otherwise the conference-failure path ends the
                                    // legs.
                                    if (AvSession.connectedConfMembers.size() > 2) {
                                        //Disconnect three call conference
                                        AvSession.hangupConferenceLegs();
                                    } else {
                                        //Disconnect call conference
                                        AvSession.hangupConfCallLegsOnConfFail();
                                    }


                                    // Observers and member lists are cleared while holding each
                                    // list's own lock.
                                    if (AvSession.conferenceMemberIds != null) {
                                        synchronized (AvSession.conferenceMemberIds) {
                                            AvSession.conferenceMemberIds.deleteObservers();
                                            AvSession.conferenceMemberIds.getMemberList().clear();
                                        }
                                    }
                                    if (AvSession.connectedConfMembers != null) {
                                        synchronized (AvSession.connectedConfMembers) {
                                            AvSession.connectedConfMembers.clear();
                                        }
                                    }
                                    AvSession.releaseSession(myAvSession);
                                } else {
                                    DebugLog.logDebug(TAG, "Recived Bye for 1-1 normal call "+myAvSession.wifiCallEventId);
                                    NgnInviteSession.CallState mysessionState = myAvSession.getState();
                                    int avSessionCount = AvSession.getSessionCount();
                                    DebugLog.logInfo(TAG,"Session state and size" + mysessionState + avSessionCount);
                                    // With other sessions still open, this call's end is recorded.
                                    // The status is HANDOVER if a handover was triggered,
                                    // otherwise NORMAL.
                                    if(avSessionCount > 1) {
                                        NetworkService.getNetworkCallType();
                                        int avgJitter = RegistrationRulesUtil.getAvgJitter();
                                        int packetLoss = RegistrationRulesUtil.getAvgPacketLoss();

                                        DebugLog.logInfo(TAG, "  avgJitter: " + avgJitter);

                                        String status = "NORMAL";
                                        if (HandoverUtil.isHOTriggered() ) {
                                            status = "HANDOVER";
                                        }
                                        try {
                                            //EndCall DS for incoming side
                                            AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MT;
                                            configuration.recordCall(myAvSession.wifiCallEventId, status,
                                                    packetLoss, avgJitter);
                                        } catch (RecordException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(avSessionCount == 1) {
                                        AvSession conferenceSession = AvSession.getConferenceSession();
                                        if ((conferenceSession != null)
                                                && (conferenceSession.getState() != NgnInviteSession.CallState.TERMINATING)) {
                                            DebugLog.logDebug(TAG, "Received BYE for both first and second calls");
                                        }
                                    }
                                }

                                int AVSessionSize = AvSession.getSessionCount();

                                DebugLog.logDebug(TAG, " AVSession.getSize() " + AVSessionSize);

                                // Music playback is asked to resume only when no call sessions
                                // remain and this session has isTerminated set.
                                if (AVSessionSize == 0) {
                                    if (myAvSession.isTerminated) {
                                        DebugLog.logDebug(TAG, "  music resume ");
                                        Intent i = new Intent("com.android.music.musicservicecommand");
                                        i.putExtra("command", "play");
                                        NgnAppInfo.getContext().sendBroadcast(i);
                                    } else {
                                        DebugLog.logDebug(TAG, "  music no need to resume ");
                                    }
                                }

                                if (RemoteTestUtil.isRemoteTestInProgress())
                                    AvSession.releaseSession(myAvSession);

                                if (myAvSession.isUssd) {

                                    DebugLog.logDebug(TAG, "Terminated came for USSD code: " + (int) responseCode);
                                    AvSession.releaseSession(myAvSession);

                                    // Any USSD response code of 299 or above counts as failure,
                                    // except 903. The session is already released at this point.
                                    if (responseCode >= 299 && responseCode != 903) {
                                        // received ussd termination with error
                                        this.owner.dispatchUssdResult(null, MessageMode.UssdPhase.Failure, responseCode);
                                        break;
                                    }

                                    byte[] btarr = message.getSipContent();

                                    // A USSD termination with a null or empty body is reported as
                                    // a failure.
                                    if (btarr == null || btarr.length == 0) {
                                        DebugLog.logInfo(TAG, "Invalid MESSAGE");
                                        this.owner.dispatchUssdResult(null, MessageMode.UssdPhase.Failure, responseCode);
                                        break;
                                    }

                                    // Replace NUL bytes with line feeds
                                    byte ar[] = new byte[btarr.length];
                                    int index = 0;

                                    for (int i = 0; i < btarr.length; i++) {
                                        if (btarr[i] == 0) {
                                            ar[index++] = (byte) 0x0A;
                                        } else {
                                            ar[index++] = btarr[i];
                                        }
                                    }

                                    ByteArrayOutputStream btstream = new ByteArrayOutputStream();
                                    btstream.write(ar, 0, ar.length);

                                    // ByteArrayOutputStream.toString decodes the bytes with the
                                    // platform default charset.
                                    String xmlContent = new String("" + btstream);
                                    DebugLog.logDebug(TAG, "Response XML: " + xmlContent);

                                    // UI callback
                                    this.owner.dispatchUssdResult(xmlContent, MessageMode.UssdPhase.Success, responseCode);
                                    break;
                                }

                                // Listeners receive the display number chosen above, which may be
                                // the private or merge string, along with direction and call
                                // duration.
                                this.owner.dispatchInviteTerminated(new NgnInviteEventArgs(sessionId,
                                                InviteEventType.TERMINATED, myAvSession.getMediaType(), phrase), responseCode, remotePartyNumber,myAvSession.getAudioRoute(),incomingCall,callDuration);

                                break;
                            } else {
                                mySession.setConnectionState(BaseSession.ConnectionState.TERMINATED);
                                myInviteSession.setState(NgnInviteSession.CallState.TERMINATED);

                                String remotePartyNumber = mySession.getRemotePartyUri();

                                DebugLog.logDebug(TAG, "mySession.getRemotePartyUri() : "
                                        + remotePartyNumber + "mySession.getSessionId"
                                        + mySession.getSessionId());

                                this.owner.dispatchInviteTerminatedNoSession(
                                        new NgnInviteEventArgs(sessionId, InviteEventType.TERMINATED,
                                                myInviteSession.getMediaType(), phrase), responseCode,
                                        remotePartyNumber);

                                AvSession.releaseSession(myAvSession);
                                break;
                            }

                        }

                        myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            DebugLog.logInfo(TAG,"Publication");
                            // The state is read before the overwrite. A dialog that was
                            // TERMINATING reports UNPUBLICATION_OK, and any other state reports
                            // PUBLICATION_NOK.
                            BaseSession.ConnectionState state = myPubSess.getConnectionState();
                            myPubSess.setConnectionState(BaseSession.ConnectionState.TERMINATED);

                            this.owner.dispatchPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId,
                                    (state == BaseSession.ConnectionState.TERMINATING) ? PublicationEventType.UNPUBLICATION_OK :
                                            PublicationEventType.PUBLICATION_NOK, responseCode, phrase));
                            break;
                        }

                        myConfDialSession = ConferenceDialog.getById(sessionId);
                        if (myConfDialSession != null) {
                            DebugLog.logInfo(TAG,"Subscription");
                            // The state is read before the overwrite. TERMINATING maps to
                            // UNSUBSCRIPTION_OK, and any other state maps to SUBSCRIPTION_NOK.
                            BaseSession.ConnectionState condialstate = myConfDialSession.getConnectionState();
                            myConfDialSession.setConnectionState(BaseSession.ConnectionState.TERMINATED);
                            this.owner.dispatchSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
                                            (condialstate == BaseSession.ConnectionState.TERMINATING) ? SubscriptionEventType.UNSUBSCRIPTION_OK
                                                    : SubscriptionEventType.SUBSCRIPTION_NOK, responseCode, phrase, null,
                                            null, ((ConferenceDialog) myConfDialSession).getType()));

                            ConferenceDialog confDialog = ConferenceDialog.getById(sessionId);
                            DebugLog.logInfo(TAG, "Subscription eventType = "
                                    + confDialog.getType());
                            if (confDialog.getType() == ConferenceDialog.ConferenceType.Reg) {
                                // Java's && binds tighter than ||, so a retry starts when the
                                // dialog was CONNECTED with no calls left, or when it was
                                // CONNECTING regardless of calls. A dialog that was TERMINATING,
                                // meaning a requested unsubscribe, never triggers a retry.
                                if (condialstate.equals(BaseSession.ConnectionState.CONNECTED)
                                        && AvSession.getSessionCount() == 0 || condialstate
                                        .equals(BaseSession.ConnectionState.CONNECTING)) {
                                    new Thread(new RegistrationRetryTask(this)).start();
                                }
                            }
                            break;
                        }

                        NgnMessagingSession ngnMessagingSession = NgnMessagingSession.getById(sessionId);
                        if (ngnMessagingSession != null) {
                            DebugLog.logInfo(TAG, "NgnMessagingSession 3GPP");
                            NgnMessagingSession.release(sessionId);
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }

            return 0;
        }

    }

}
