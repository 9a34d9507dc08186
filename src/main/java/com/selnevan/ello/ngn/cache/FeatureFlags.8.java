package com.selnevan.ello.ngn.cache;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.os.SystemClock;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.events.NgnEventType;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.GenericCache;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.services.messaging.sms.SmsMessagingService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.util.Random;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.SubscriptionSession;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.tsip_subscribe_event_type_t;

// SIP service state. The nested AlarmHandler reacts to subscription, registration and stack
// events; NetworkCallbackListener tracks the cellular network.
public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {

    /**
     * All of this state is static, so every FeatureFlags and AlarmHandler instance reads and
     * resets the same values.
     */
    public static boolean canRegister = true;
    private static int registrationRefresh = 0, configPullRetries = 0, g5xxCount = 0;
    private static int keepAliveInterval = 0;
    private static int errorCount = 0, configPull401Count = 0;
    private static int activeSessionCount = 0;
    public static boolean analyticsEnabled = false;
    private static PowerManager.WakeLock registrationWakeLock = null;
    private static ConferenceDialog activeSession;
    /**
     * Settings and the IP version resolver are fetched from Engine once, when the instance is
     * built.
     */
    private final NgnSettings settingAdapter = Engine.initMediaStack().getSettings();
    private final IpVersionResolver versionResolver = Engine.initMediaStack().getIpVersionResolver();
    public static boolean incomingVoiceCall = false;
    public static String contactHeader = null;
    public static String customRouteParam = null;
    public static String callerUri = null;
    public static boolean conferenceEnabled = false;
    public static boolean isSmsPending = false;
    public static String lastNotifyXml = null;
    public static boolean isStackRunning = false, contactSyncing = false, conferenceActive = false;
    private static long callTimestamp;
    public static boolean forbiddenError = false;
    public static boolean autoAnswer = false;
    public static boolean hangupPending = false;
    public static NetworkRequest networkRequest;
    private static final Random travel = new Random();
    public static String extraInfo = "";
    private static CarrierRules carrierRules = null;
    private static Network activeNetwork = null;

    public static final class AlarmHandler {
        private static final GenericCache<Integer, String> callIdMap = new GenericCache<>();
        private final FeatureFlags owner;
        /**
         * One flag shared by all handlers. True means a conference REFER is pending.
         */
        private static boolean conferenceRefer = false;

        /**
         * Returns all registration state to idle. Flags are cleared, timers stopped, sessions and
         * the wake lock released and any triggered handover cancelled. Timers stop before sessions
         * are released.
         */
        public final void resetParameters() {
            DebugLog.logInfo("SmartChat:NgnSipService", "resetParameters Enter");
            FeatureFlags.analyticsEnabled = false;
            FeatureFlags.incomingVoiceCall = false;
            FeatureFlags.contactSyncing = false;
            FeatureFlags.activeSessionCount = 0;
            getAuthState();
            stopKeepAliveTimer();
            stopKeepAliveTimeoutTimer();
            stopQosUpdateTimeoutTimer();
            FeatureFlags.resetPendingState();
            FeatureFlags.resetConferenceState();
            // Released and nulled so a second reset doesn't release the same session twice.
            if (NgnShimLayerService.registrationSession != null) {
                NgnShimLayerService.registrationSession.release();
                NgnShimLayerService.registrationSession = null;
            }
            if (FeatureFlags.activeSession != null) {
                FeatureFlags.activeSession.release();
                FeatureFlags.activeSession = null;
            }
            owner.versionResolver.reset();
            getDomain();
            stopSubscribeRefreshTimer();
            stopStackStopTimer();
            AvSession.releaseAllSessions();
            // Releasing a WakeLock that isn't held throws, hence the isHeld() check.
            if (FeatureFlags.registrationWakeLock != null && FeatureFlags.registrationWakeLock.isHeld()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
                FeatureFlags.registrationWakeLock.release();
            }
            if (HandoverUtil.isHOTriggered()) {
                HandoverUtil.cancelHOTimer();
                HandoverUtil.handoverReady = false;
                HandoverUtil.handoutPending = false;
                HandoverUtil.setTriggerHo(false);
            }
            // With VoLTE coexistence the IPC polling stops and no re-registration follows.
            // Otherwise RSSI polling returns to its configured interval.
            if (RegistrationRulesUtil.voLteCoexistence) {
                DebugLog.logWarn("SmartChat:NgnSipService", "VoLTE Co-Existence detected, we are not registering back");
                IxvoliaTimerHandler.getInstance().setIpcPolling(false);
            } else {
                RegistrationRulesUtil.updateRssiPollInterval(RegistrationRulesUtil.rssiPollInterval);
            }
            // The last NOTIFY body is kept across a PS handover and dropped otherwise.
            if (!NgnShimLayerService.isPsHandoverOngoing()) {
                FeatureFlags.lastNotifyXml = null;
            }
            FeatureFlags.isSmsPending = false;
            FeatureFlags.conferenceEnabled = false;
            DebugLog.logInfo("SmartChat:NgnSipService", "resetParameters Leave");
        }

        public final void onStackStopped() {
            // The state is set to STOPPED before any cleanup, so code called during cleanup sees
            // the stack as stopped.
            Engine.initMediaStack().getSipStack().getSecureStack().setState(SecureSipStack.StackState.STOPPED);
            FeatureFlags.isStackRunning = false;
            DebugLog.logInfo("SmartChat:NgnSipService", "Stack stopped");
            AppLibRegistry.getAppHost();
            // Pending outbox messages are marked failed, and any buffered multipart SMS parts are
            // concatenated so the table is left empty.
            SmsMessagingService.markAllOutboxSmsFailed();
            if (!Engine.initMediaStack().getSmsService().isMultiPartSmsTableEmpty()) {
                Engine.initMediaStack().getSmsService().concatenateMultiPartSms(true);
                DebugLog.logInfo("SmartChat:NgnSipService", "Emptied multipart sms table");
            }

            // With the IPsec tunnel up, only the tunnel is closed and no retry is started. In both
            // branches resetParameters runs last.
            if (NgnShimLayerService.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_UP) {
                NgnShimLayerService.closeIpsecTunnel();
            } else {
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent SIM Status==> " + FeatureFlags.hangupPending);
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> " + RegistrationRulesUtil.hysteresisRunning);
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> " + Engine.initMediaStack().isRunning());
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> " + RegistrationRulesUtil.isSocTimerRunning());

                // A registration retry starts only when hangupPending is set, the engine is
                // running and neither the RSSI hysteresis nor the SOC timer is running. The timer
                // call's result is stored in autoAnswer.
                if (FeatureFlags.hangupPending && !RegistrationRulesUtil.hysteresisRunning && Engine.initMediaStack().isRunning() && !RegistrationRulesUtil.isSocTimerRunning()) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");

                    FeatureFlags.autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                } else {
                    DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                }
            }
            resetParameters();
        }

        public final int onSubscriptionEvent(SubscriptionEvent event) {
            // Until the service is ready every subscription event is ignored. The method returns 0
            // in all cases.
            if (NgnShimLayerService.isServiceReady()) {
                tsip_subscribe_event_type_t type = event.getType();
                SubscriptionSession session = event.getSession();
                short statusCode = event.getCode();
                String statusPhrase = event.getPhrase();

                DebugLog.logInfo("SmartChat:NgnSipService", "OnSubscriptionEvent type: " + type);

                switch (type) {
                    case tsip_i_notify:
                        SipMessage sipMessage = event.getSipMessage();
                        if (sipMessage != null && session != null) {
                            final String contentType = sipMessage.getSipHeaderValue("c");
                            String conferenceUri = sipMessage.getSipHeaderValue("From");
                            String contactUri = sipMessage.getRequestUri();
                            byte[] contentData = sipMessage.getSipContent();
                            // A NOTIFY without a body is dropped here, with no cache cleanup, no
                            // parsing and no INCOMING_NOTIFY dispatch.
                            if (contentData == null) {
                                break;
                            }
                            String content = new String(contentData);
                            DebugLog.logDebug("SmartChat:NgnSipService", "SipContent : " + content);
                            DebugLog.logDebug("SmartChat:NgnSipService", "Conference Uri received in Notify: " + conferenceUri);
                            DebugLog.logDebug("SmartChat:NgnSipService", "Contact Uri received in Notify: " + contactUri);
                            // Drop cached registrations whose expiry time has passed.
                            Cursor cursor = null;
                            final Long current;
                            try {
                                // This cleanup runs on every NOTIFY with a body, whatever its
                                // content type. The cursor is closed in finally even when the
                                // query or the scan throws.
                                cursor = NgnAppInfo.getContext().getContentResolver().query(SmartChatContract.RegCacheESeries.uri, null, null, null, null);
                                try {
                                    current = SystemClock.elapsedRealtime();
                                    if (cursor != null && cursor.getCount() > 0) {
                                        while (cursor.moveToNext()) {
                                            String expiryTime = cursor.getString(cursor.getColumnIndex("expiry_time"));
                                            String deleteSipUri = cursor.getString(cursor.getColumnIndex("sip_uri"));
                                            DebugLog.logDebug("SmartChat:NgnSipService", "Current " + current + "and stored Timer is " + expiryTime);
                                            // The stored expiry must be on the
                                            // SystemClock.elapsedRealtime() clock, in milliseconds
                                            // since boot, or rows expire at the wrong time. A row
                                            // whose value won't parse ends the scan, so later rows
                                            // wait for the next NOTIFY.
                                            if (Long.parseLong(expiryTime) <= current) {
                                                deleteRegisteredUri(deleteSipUri);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugLog.logError("SmartChat:NgnSipService", "Caught exception" + e);
                                }
                            } catch (Exception e) {
                                DebugLog.logError("SmartChat:NgnSipService", "Caught exception" + e);
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }

                            if (StringUtils.containsIgnoreCase(contentType, "application/reginfo+xml")) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "Notify for registration");
                                RegistrationInfo regInfo = FeatureFlags.parseRegistrationNotify(content, contactUri);
                                // All three of event, contactState and state must be present.
                                // expiryTime isn't checked and may be zero.
                                if (regInfo != null && regInfo.event != null && regInfo.contactState != null && regInfo.state != null) {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "Notification message detail : ContactState : " + regInfo.contactState + " Event : " + regInfo.event + " ExpiryTime : " + regInfo.expiryTime);
                                    if (NetworkService.isCellularCallExists(NgnAppInfo.getContext()) && regInfo.expiryTime != 0) {
                                        DebugLog.logDebug("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
                                    }
                                    if (regInfo.event.equalsIgnoreCase("shortened")) {
                                        DebugLog.logInfo("SmartChat:NgnSipService", "Notify received for shortened");
                                        if (RemoteTestUtil.isRemoteTestInProgress())
                                            TestResponseSender.notifyRegnStatus("Shortened");
                                        // While a handover is triggered with pull-back enabled, a
                                        // shortened registration marks the hand-out pending and
                                        // tries the handover call now. The timer retries later if
                                        // that call can't start.
                                        if (HandoverUtil.isHOTriggered() && RegistrationRulesUtil.isPullBackEnabled()) {
                                            HandoverUtil.handoutPending = true;
                                            if (!HandoverUtil.performHandoverCall()) {
                                                HandoverUtil.startHOTimer();
                                            }
                                        }
                                    }

                                    // A VoLTE registration doesn't deregister while any AV session
                                    // is active. During a triggered handover nothing below runs,
                                    // so a shortened notify is handled only by the branch above.
                                    if (RegistrationRulesUtil.voLteCoexistence && AvSession.getSessionCount() != 0) {
                                        DebugLog.logInfo("SmartChat:NgnSipService", "volte registration detected, but not deregistering as wifi call is in progress");
                                    } else if (!HandoverUtil.isHOTriggered()) {
                                        // A terminated contact or registration state wins over the
                                        // event value, so it deactivates even when the event says
                                        // shortened.
                                        if (regInfo.contactState.equalsIgnoreCase("terminated") || regInfo.state.equalsIgnoreCase("terminated")) {
                                            DebugLog.logInfo("SmartChat:NgnSipService", "Notify received for terminated");
                                            RegistrationRulesUtil.onNotifyDeactivated();
                                        } else if (regInfo.event.equalsIgnoreCase("shortened")) {
                                            DebugLog.logInfo("SmartChat:NgnSipService", "Notify received for shortened");
                                            RegistrationRulesUtil.onNotifyShortened();
                                        } else if (regInfo.event.equalsIgnoreCase("deactivated")) {
                                            DebugLog.logInfo("SmartChat:NgnSipService", "Notify received for deactivated");
                                            RegistrationRulesUtil.onNotifyDeactivated();
                                        }
                                    }
                                } else {
                                    DebugLog.logInfo("SmartChat:NgnSipService", "After pasrsingNotifyXML message info or some of the parameters are null");
                                }
                            } else if (StringUtils.containsIgnoreCase(contentType, "application/watcherinfo+xml")) {
                                // Watcher info notifications need no handling.
                            } else if (StringUtils.containsIgnoreCase(contentType, "application/conference-info+xml")) {
                                DebugLog.logDebug("SmartChat:NgnSipService", "Receive notify request for Conference");
                                int jitter = RegistrationRulesUtil.getAvgJitter();
                                int packetLoss = RegistrationRulesUtil.getAvgPacketLoss();
                                FeatureFlags.updateConferenceLegs(content, packetLoss, jitter);
                                if (this.conferenceRefer) {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "Seding REFER to conference participants OnSubscriptionEvent case tsip_i_notify");
                                    AvSession session2 = AvSession.getConferenceSession();
                                    if (session2 != null) {
                                        AvSession.referConferenceParticipants(session2.getSessionId());
                                    }
                                    // Cleared after the first conference NOTIFY so later NOTIFYs
                                    // don't send the REFER again.
                                    this.conferenceRefer = false;
                                }
                            } else if (StringUtils.containsIgnoreCase(contentType, "application/vnd.radisys.msml-dialog-base+xml")) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "Sip Info received for Camel setup");
                                FeatureFlags.parseCamelSetup(content);
                            }
                            long sessionID = session.getId();
                            ConferenceDialog conferenceDialog = ConferenceDialog.getByCallId(sessionID);
                            final NgnSubscriptionEventArgs eargs = new NgnSubscriptionEventArgs(sessionID,
                                    NgnEventType.INCOMING_NOTIFY, statusCode, statusPhrase, contentData, contentType, conferenceDialog == null ? ConferenceDialog.ConferenceType.None : conferenceDialog.getConferenceType());
                            FeatureFlags.dispatchSubscriptionEvent(eargs);
                        }

                        break;

                    case tsip_ao_subscribe:
                        DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response received");
                        SipMessage sipResponse = event.getSipMessage();
                        // Every non-200 response goes to the failure handler, 1xx and other 2xx
                        // included. The 3xx to 6xx branch below also ends a pending conference.
                        if (statusCode != 200) {
                            FeatureFlags.handleSubscribeFailure(statusCode, tsip_request_type_t.tsip_SUBSCRIBE, sipResponse.getSipHeaderValue("Content-Type"), sipResponse);
                        }

                        if (statusCode == 200) {
                            DebugLog.logDebug("SmartChat:NgnSipService", "200 OK for subscribe is received");
                            String expValue = sipResponse.getSipHeaderValue("Expires");
                            DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response expire header: " + expValue);
                            String eventValue = sipResponse.getSipHeaderValue("Event");
                            DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response eventType header: " + eventValue);
                            if (expValue == null) {
                                String contactValue = sipResponse.getSipHeaderValue("Contact");
                                DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response contact: " + contactValue);
                                if (contactValue != null && contactValue.contains("expires")) {
                                    int index = contactValue.lastIndexOf("expires=");
                                    int maxValue = contactValue.length();
                                    // Takes everything after the last "expires=" up to the end of
                                    // the Contact value. Anything there other than digits and
                                    // surrounding whitespace makes the parse below fail, which is
                                    // logged and leaves the refresh timer unset.
                                    expValue = contactValue.substring(index + 8, maxValue);
                                }
                            }
                            DebugLog.logInfo("SmartChat:NgnSipService", "Final expire value: " + expValue);
                            if (expValue != null) {
                                Long exp = null;
                                try {
                                    exp = Long.parseLong(expValue.trim());
                                } catch (NumberFormatException e) {
                                    DebugLog.logError("SmartChat:NgnSipService", "Invalid expire value in subscribe response: " + expValue);
                                }
                                if (exp != null) {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response received expire value: " + exp + " string: " + expValue);
                                    // Refresh the subscription at half of the granted expiry.
                                    Long interval = (exp / 2L) * 1000L;
                                    IxvoliaTimerHandler.getInstance().manageSubscribeTimer(true, interval);
                                }
                            }

                            // The conference is marked REFERRED only for a 200 on the conference
                            // event package while a REFER is pending.
                            if (eventValue != null && eventValue.equalsIgnoreCase("conference") && this.conferenceRefer) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "Received 200 OK for Conference Subscribe");
                                DebugLog.logDebug("SmartChat:NgnSipService", "NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
                                if (AvSession.isConferenceCallRunning()) {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_subscribe");
                                    AvSession.updateConferenceLegs();
                                }

                                AvSession session1 = AvSession.getConferenceSession();
                                if (session1 != null) {
                                    session1.setReferStatus(NgnInviteSession.ReferStatus.REFERRED);
                                }
                            }
                        } else if (statusCode >= 300 && statusCode <= 699) {
                            DebugLog.logDebug("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
                            if (this.conferenceRefer) {
                                // The release runs on its own thread, so this callback returns
                                // without waiting for it.
                                Thread endThread = new Thread(new SessionReleaseTask(this));
                                endThread.start();
                            }
                        }
                        break;
                }
            }

            return 0;
        }

        public final void onRegisterDialogConnected(SipMessage msg) {
            DebugLog.logDebug("SmartChat:NgnSipService", "onRegisterDialogConnected");
            FeatureFlags.analyticsEnabled = true;
            // canRegister goes false once registered. The counters and timestamps below are reset
            // so they count from zero for this registration.
            FeatureFlags.canRegister = false;
            FeatureFlags.incomingVoiceCall = false;

            FeatureFlags.resetRegisterCount();
            FeatureFlags.resetCallCount();
            FeatureFlags.resetKeepAliveCount();
            FeatureFlags.resetSessionCounter();
            FeatureFlags.resetCallTimestamp();
            FeatureFlags.resetErrorCount();
            FeatureFlags.resetSubscribeTimestamp();
            FeatureFlags.resetRefreshCount();

            IxvoliaTimerHandler.getInstance().updateRegRetryInterval();

            NgnShimLayerService.updatePcscfAddress();

            // Registration has succeeded, so the retry timer is no longer needed.
            stopRegRetryTimer();

            // Without a message, no refresh or keep-alive timer is started and contactHeader keeps
            // its previous value.
            if (msg != null) {
                FeatureFlags.registrationRefresh = msg.getRefreshValue();
                // The refresh value is in seconds and the timer takes milliseconds, so 3600
                // becomes 3600000.
                IxvoliaTimerHandler.getInstance().manageRegisterRefreshTimer(true, FeatureFlags.registrationRefresh * 1000);

                if (FeatureFlags.customRouteParam != null) {
                    // contactHeader is the domain, ":", the isSecure() result, then either
                    // customRouteParam or "lr".
                    FeatureFlags.contactHeader = NgnShimLayerService.sipConfig.getDomain() + ":" + NgnShimLayerService.sipConfig.isSecure() + ";" + FeatureFlags.customRouteParam;
                } else {
                    FeatureFlags.contactHeader = NgnShimLayerService.sipConfig.getDomain() + ":" + NgnShimLayerService.sipConfig.isSecure() + ";lr";
                }

                // Keep-alive runs only when the setting is on (default true) and the transport
                // name doesn't contain "UDP".
                if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.KEEP_ALIVE_ENABLED, true) && !NgnShimLayerService.sipConfig.getTransport().contains("UDP")) {
                    int timerVal = msg.getKeepAlive();
                    DebugLog.logInfo("SmartChat:NgnSipService", "message.keepalive " + timerVal);
                    // Server keep-alive values from 1 to 20 are raised to 20 seconds. Zero or a
                    // negative value falls back to the KEEP_ALIVE_INTERVAL setting (default 120).
                    // A value of 21 or more is used unchanged. For example, 15 becomes 20, so the
                    // timer gets 20000 ms.
                    if (timerVal <= 21) {
                        if (timerVal > 0 && timerVal < 21) {
                            timerVal = 20;
                        } else {
                            timerVal = this.owner.settingAdapter.getInt(ConfigKeys.KEEP_ALIVE_INTERVAL, 120);
                        }
                    }
                    keepAliveInterval = timerVal;
                    DebugLog.logInfo("SmartChat:NgnSipService", "Sending keep alive = " + keepAliveInterval);
                    IxvoliaTimerHandler.getInstance().setKeepAlive(true, keepAliveInterval * 1000);
                }
            }
        }
    }

    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        public NetworkCallbackListener() {
            // Builds the request for cellular networks with internet capability and stores it in
            // the static field. The callback doesn't register itself.
            FeatureFlags.networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            DebugLog.logInfo("SmartChat:NgnSipService", "NetworkCallbackListener.onAvailable: network : " + network);
            // Remembers the newest cellular network and refreshes IP version detection for it.
            FeatureFlags.activeNetwork = network;
            Engine.initMediaStack().getIpVersionResolver().refresh();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            DebugLog.logWarn("SmartChat:NgnSipService", "NetworkCallbackListener.onLost: network : " + network);
            // Any lost network clears registration state. It isn't compared with activeNetwork.
            FeatureFlags.clearRegistrationState();
        }
    }
}
