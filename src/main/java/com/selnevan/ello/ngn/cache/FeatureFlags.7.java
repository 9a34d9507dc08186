package com.selnevan.ello.ngn.cache;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.SystemClock;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.GenericCache;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.RegCacheContract;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.services.messaging.sms.SmsMessagingService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.StackStatusUtil;
import org.doubango.tinyWRAP.OptionsEvent;
import org.doubango.tinyWRAP.OptionsSession;
import org.doubango.tinyWRAP.RegistrationEvent;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_options_event_type_t;
import org.doubango.tinyWRAP.tsip_register_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;

/**
 * All flags are static, so every instance and both nested handlers share a single copy per
 * process.
 */
public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {
    private static int stateCounter = 0;
    public static boolean analyticsEnabled = false;
    public static boolean serviceReady = false;
    public static boolean configPullRetries = false;
    public static String customRouteParam = null;
    public static String cachedValue = null;
    public static boolean serviceActive = false;
    /**
     * Holds the value from getRegNextNonce of the latest register response.
     */
    public static String lastNotifyXml = null;
    public static boolean isStackRunning = false;
    public static boolean contactSyncing = false;
    /**
     * Set on a 403 register response; nothing in this code resets it.
     */
    public static boolean forbiddenError = false;
    public static boolean isPushEnabled = false;
    public static boolean autoAnswer = false;
    public static boolean hangupPending = false;
    public static String cachedText = "";
    /**
     * Taken from the event phrase on an IPsec unreachable event and reset to 0 when the tunnel
     * comes up.
     */
    private static int activeSessionCount = 0;

    /**
     * Handles the SIP stack, options and registration events.
     */
    public static final class AlarmHandler {

        private final FeatureFlags owner;

        /**
         * Static, so one map is shared by all handler instances.
         */
        private static final GenericCache<Integer, String> callIdMap = new GenericCache<>();
        private static boolean conferenceRefer = false;

        /**
         * Dispatches the given options event.
         *
         * @param optionsEvent The options event which needs to be delegated.
         *
         * @return Returns -1 when an incoming options session is queued for acceptance, otherwise 0.
         */
        public final int onOptionsEvent(OptionsEvent optionsEvent) {
            tsip_options_event_type_t notifyEvent = optionsEvent.getType();
            // Ownership is taken for every options event type, not only incoming ones.
            OptionsSession mySession = optionsEvent.takeSessionOwnership();
            switch (notifyEvent) {
                case tsip_i_options:
                    DebugLog.logDebug("SmartChat:NgnSipService", "tsip_i_options ");
                    if (mySession != null) {
                        DebugLog.logDebug("SmartChat:NgnSipService", "queuing options accept");
                        // Acceptance runs on a new thread so this callback returns at once. -1
                        // tells the caller the session was queued.
                        new Thread(new OptionsAcceptRunnable(AlarmHandler.this, mySession)).start();
                        return -1;
                    } else {
                        DebugLog.logDebug("SmartChat:NgnSipService", "incoming options session is null");
                    }
                    break;
                default:
                    break;
            }
            return 0;
        }

        /**
         * Dispatches the given registration event.
         *
         * @param registrationEvent The registration event which needs to be delegated.
         *
         * @return Returns 0.
         */
        public final int onRegistrationEvent(RegistrationEvent registrationEvent) {
            long transactionId;
            String message = null;
            tsip_register_event_type_t event = registrationEvent.getType();
            message = registrationEvent.getPhrase();
            SipSession session = registrationEvent.getBaseSession();
            SipMessage sipMessage = null;
            short errorCode = registrationEvent.getCode();

            // Events without a base session are ignored and nothing is logged. The SIP message is
            // only fetched when a session exists.
            if (session != null) {
                transactionId = session.getId();
                sipMessage = registrationEvent.getSipMessage();
            } else {
                return 0;
            }

            DebugLog.logDebug("SmartChat:NgnSipService", "OnRegistrationEvent: " + message);
            DebugLog.logDebug("SmartChat:NgnSipService", "my code : " + errorCode);

            switch (event) {
                case tsip_ao_register:
                    String contactHeader = sipMessage.getContactHeader();
                    DebugLog.logInfo("SmartChat:NgnSipService", "contactHeader : " + contactHeader);
                    // The refresh value is doubled and then scaled by 1000, so a refresh value of
                    // 600 gives 1,200,000 ms. Callers treat the result as milliseconds and add it
                    // to SystemClock.elapsedRealtime().
                    long expireHeader = (long) (sipMessage.getRefreshValue() * 2 * 1000);  // Convert to ms
                    lastNotifyXml = sipMessage.getRegNextNonce();
                    DebugLog.logInfo("SmartChat:NgnSipService", "onRegistration nextNonce : " + lastNotifyXml);

                    RegistrationRulesUtil.updateRegResFeatureTags(contactHeader);
                    if (errorCode == 200) {
                        DebugLog.logDebug("SmartChat:NgnSipService", "Register response expire header: " + expireHeader);

                        ConfigPullOnVersion.getInstance().resetReconfigCounters();

                        // A zero expiry on a 200 is treated as a deregistration. The break leaves
                        // the whole switch, so P-Preferred-Identity, the associated URI,
                        // Service-Route and the error handling below are all skipped for this
                        // response.
                        if (expireHeader == 0) {
                            DebugLog.logInfo("SmartChat:NgnSipService",  "Wrongly entered here . its a DEREGISTER case Expires" + expireHeader);
                            break;
                        }

                        if (contactHeader != null) {
                            int indexSip = contactHeader.indexOf("sip:");
                            if (indexSip < 0) {
                                DebugLog.logInfo("SmartChat:NgnSipService",
                                        "Sip uri not present in contact header : " + contactHeader);
                                break;
                            }
                            int indexSemiColon = contactHeader.indexOf(";", indexSip);
                            int indexGreater = contactHeader.indexOf(">", indexSip);
                            int indexEnd = contactHeader.length();
                            if (indexSemiColon >= 0) {
                                indexEnd = Math.min(indexEnd, indexSemiColon);
                            }
                            if (indexGreater >= 0) {
                                indexEnd = Math.min(indexEnd, indexGreater);
                            }
                            String contact = contactHeader.substring(indexSip, indexEnd);
                            DebugLog.logDebug("SmartChat:NgnSipService", "Sip uri present in contact: " + contact);
                            // The two flags pick one of three actions. Without analyticsEnabled,
                            // the URI is stored as the registered URI with its expiry and
                            // committed to settings. With analyticsEnabled but not contactSyncing,
                            // it is stored as an associated URI. With both set, the stored
                            // registered URI is deleted from the registration cache instead.
                            if(!analyticsEnabled){
                                // The expiry is an elapsedRealtime deadline, not wall-clock time.
                                // It is unaffected by clock changes but counts from boot, so it
                                // only has meaning within the same boot.
                                saveRegisteredUri(contact, SystemClock.elapsedRealtime() + expireHeader);
                                Engine.getInstance().getSettings().putString(ConfigKeys.REGISTERED_SIP_URI, contact);
                                Engine.getInstance().getSettings().commit();
                                DebugLog.logDebug("SmartChat:NgnSipService", "Sip uri present in perference is "
                                        + Engine.getInstance().getSettings().getString(ConfigKeys.REGISTERED_SIP_URI, contact));
                            } else if(analyticsEnabled && (contactSyncing == false)){
                                saveAssociatedUri(contact, SystemClock.elapsedRealtime() + expireHeader);
                            } else if(contactSyncing == true && analyticsEnabled == true){
                                // The contact is passed as the default, so when no registered URI
                                // is stored, delUri equals the current contact and rows holding
                                // that contact are deleted.
                                String delUri = Engine.getInstance().getSettings().getString(ConfigKeys.REGISTERED_SIP_URI, contact);
                                if(delUri != null){
                                    Cursor cursor = null;
                                    // Any failure while reading the cache is logged and swallowed;
                                    // the finally block still closes the cursor. Every row whose
                                    // sip_uri equals delUri gets a delete call.
                                    try {
                                        cursor =  NgnApplication.getContext().getContentResolver().query(RegCacheContract.Registration.CONTENT_URI , null, null, null, null);
                                        if(cursor != null  && cursor.getCount() > 0){
                                            while(cursor.moveToNext()){
                                                String saveUri = cursor.getString(cursor.getColumnIndex("sip_uri"));
                                                if(delUri.equals(saveUri)){
                                                    deleteRegisteredUri(delUri);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        DebugLog.logError("SmartChat:NgnSipService", e.toString());
                                    }finally {
                                        if(cursor != null){
                                            cursor.close();
                                        }
                                    }
                                } else {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "delUri is null");
                                }
                            }
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService",
                                    "Contact header is NULL , So returning contactHeader : " + contactHeader);
                            break;
                        }
                    }

                    // This block and the loop below also run for non-200 responses, because the
                    // 200-only checks above sit inside their own if. The old P-Preferred-Identity
                    // is removed before the new one is added, so the stack carries at most one
                    // from this code.
                    String associateUri = sipMessage.getSipHeaderValue("P-Associated-URI", 0);
                    DebugLog.logDebug("SmartChat:NgnSipService", "associateUri index 0 : " + associateUri);

                    if (associateUri != null) {

                        Engine.getInstance().getSipService().getStack().removeHeader("P-Preferred-Identity");
                        String primaryURI = associateUri.replaceAll("<", "");
                        primaryURI = primaryURI.replaceAll(">", "");

                        Engine.getInstance().getSipService().getStack().addHeader("P-Preferred-Identity", primaryURI);
                        // Listeners are only notified when something is left after the angle
                        // brackets are stripped.
                        if(!StringUtils.isEmpty(primaryURI)){
                            notifyListeners(primaryURI);
                        }
                    }

                    String myUri = null;
                    int index = 0;
                    // Scans P-Associated-URI values in order until one contains "sip:", and stores
                    // that one without angle brackets. The scan stops at the first null. If no
                    // entry matches, setAssociatedUri is not called and the earlier value stays.
                    while ((myUri = sipMessage.getSipHeaderValue("P-Associated-URI", index)) != null) {

                        if (myUri.contains("sip:")) {
                            myUri = myUri.replaceAll("<", "");
                            myUri = myUri.replaceAll(">", "");
                            setAssociatedUri(myUri);
                            break;
                        }

                        index++;
                    }

                    // Overwritten on every register response and may become null when the header
                    // is absent.
                    customRouteParam = sipMessage.getSipHeaderValue("Service-Route");
                    DebugLog.logDebug("SmartChat:NgnSipService", "service route value: " +  customRouteParam);

                    if (errorCode != 200) {
                        DebugLog.logDebug("SmartChat:NgnSipService", "Calling ProcessErrcodes");
                        String contentType = sipMessage.getSipHeaderValue("Content-Type");
                        processErrorCodes(errorCode, tsip_request_type_t.tsip_REGISTER, contentType, sipMessage);
                    }

                    // A 403 sets forbiddenError and is then reported as UNREGISTRATION_OK. This
                    // code never clears the flag. A 408 is reported the same way without setting
                    // it.
                    if(errorCode == 403){
                        forbiddenError = true;
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(transactionId,
                                NgnRegistrationEventTypes.UNREGISTRATION_OK,
                                errorCode, message));
                    }
                    if(errorCode == 408) {
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(transactionId,
                                NgnRegistrationEventTypes.UNREGISTRATION_OK,
                                errorCode, message));
                    }

                    break;
                default:
                    break;
            }


            return 0;
        }

        /**
         * Dispatches the given stack event.
         *
         * @param stackEvent The stack event which needs to be delegated.
         *
         * @return Returns 0.
         */
        public final int onStackEvent(StackEvent stackEvent) {

            final short code = stackEvent.getCode();

            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent: code = " + (int) code);
            // Runs for every stack event code before the switch, including codes the switch
            // ignores.
            handleErrorCode(code);

            switch (code) {

                case 951:
                    Engine.getInstance().getSipService().getStack().setState(NgnSipStack.StackState.STARTED);
                    isPushEnabled = false;
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack started");
                    clearPendingRequests();
                    resetRegistrationState();
                    // The UI reset runs on its own thread after pending requests and registration
                    // state are cleared.
                    new Thread(new UiResetRunnable(AlarmHandler.this)).start();
                    break;
                case 954:
                    DebugLog.logInfo("SmartChat:NgnSipService", String.format("Failed to start the stack. \nAdditional info:\n%s", stackEvent.getPhrase()));
                    Engine.getInstance().getSipService().getStack().setState(NgnSipStack.StackState.STOPPED);
                    clearPendingRequests();
                    // autoAnswer keeps whatever manageRegRetryTimer returns each time the retry
                    // timer is armed.
                    autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    notifyStackStopped();
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    break;
                case 955:
                    DebugLog.logInfo("SmartChat:NgnSipService", "Failed to stop the stack");
                    // The stop failed, so the state goes back to STARTED to match a stack that is
                    // still running.
                    Engine.getInstance().getSipService().getStack().setState(NgnSipStack.StackState.STARTED);
                    autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    break;
                case 953:
                    Engine.getInstance().getSipService().getStack().setState(NgnSipStack.StackState.STOPPED);
                    isStackRunning = false;
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack stopped");
                    StackStatusUtil.onStackStopped();
                    // Outbox messages are marked failed once the stack has stopped. Pending
                    // multipart parts are then concatenated so they do not stay in the table.
                    SmsMessagingService.markAllOutboxSmsFailed();
                    if(!Engine.getInstance().getMessagingService().isMultiPartSmsTableEmpty()) {
                        Engine.getInstance().getMessagingService().concatenateMultiPartSms(true);
                        DebugLog.logInfo("SmartChat:NgnSipService", "Emptied multipart sms table");
                    }
                    // With the tunnel up, only the tunnel is closed and no retry is armed here.
                    // Otherwise the retry timer is armed only under the same conditions as the
                    // other stop paths. notifyStackStopped runs on both paths.
                    if (NgnShimLayerService.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_UP) {
                        NgnShimLayerService.closeIpsecTunnel();
                    } else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent SIM Status==> " + hangupPending);
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> " + RegistrationRulesUtil.isRSSIHysterisisTimerRunning);
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> " + Engine.getInstance().isStarted());
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> " + RegistrationRulesUtil.isSocTimerRunning());
                        if (hangupPending && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning()) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
                            autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                        }
                    }
                    notifyStackStopped();
                    break;

                case 960:
                    DebugLog.logInfo("SmartChat:NgnSipService", "ipsec dst unreachable");
                    DebugLog.logInfo("SmartChat:NgnSipService", "ipsec_dest_unreachable"+"retrials left = " + stackEvent.getPhrase());
                    if(!StringUtils.isEmpty(stackEvent.getPhrase())){
                        // The phrase must be empty or a decimal integer; anything else throws
                        // NumberFormatException out of this method. The value decides below
                        // whether a reset thread runs or the retry timer is armed.
                        activeSessionCount = Integer.parseInt(stackEvent.getPhrase());
                    }
                    configPullRetries = false;
                    startRegistration();
                    clearSessions();
                    clearCachedHeaders();
                    NgnShimLayerService.sipStack.setTunnelState(NgnSipStack.TunnelState.TUNNEL_DOWN);
                    clearPendingRequests();
                    DebugLog.logInfo("SmartChat:NgnSipService", "StackState = " + NgnShimLayerService.sipStack.getState());
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    // The stack is stopped on a separate thread only when it is not already
                    // STOPPING, STOPPED or NONE. Otherwise a reset or the retry timer is started
                    // directly, and only while hangupPending is set, the engine is started and
                    // neither the RSSI hysteresis nor the SOC timer is active.
                    if (!(NgnShimLayerService.sipStack.getState() == NgnSipStack.StackState.STOPPING || NgnShimLayerService.sipStack.getState() ==  NgnSipStack.StackState.STOPPED || NgnShimLayerService.sipStack.getState() ==  NgnSipStack.StackState.NONE) ) {
                        new Thread(new SipStackCheckStopRunnable(AlarmHandler.this)).start();
                    }else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (hangupPending && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerActive) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            if (activeSessionCount > 0) {
                                 new Thread(new SipStackResetRunnable(AlarmHandler.this)).start();
                            } else {
                                autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                            }
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                    }
                    break;

                case 959:
                    NgnShimLayerService.sipStack.setTunnelState(NgnSipStack.TunnelState.TUNNEL_DOWN);
                    clearPendingRequests();
                    if (hangupPending && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning()) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    } else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
                    }
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    if (!(NgnShimLayerService.sipStack.getState() == NgnSipStack.StackState.STOPPING || NgnShimLayerService.sipStack.getState() ==  NgnSipStack.StackState.STOPPED || NgnShimLayerService.sipStack.getState() ==  NgnSipStack.StackState.NONE) ) {
                        new Thread(new SipStackStopRunnable(AlarmHandler.this)).start();
                    }else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (hangupPending && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerActive) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                    }
                    break;

                case 956:
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack disconnected");
                    // Same reset as the tunnel failure paths, but notification happens on a new
                    // thread.
                    configPullRetries = false;
                    startRegistration();
                    clearSessions();
                    clearCachedHeaders();
                    new Thread(new StackStopNotifyTask(AlarmHandler.this)).start();
                    break;

                case 957:
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack keepalive received");
                    clearSessions();
                    break;

                case 958:
                    NgnShimLayerService.setTunnelState(NgnSipStack.TunnelState.TUNNEL_UP);
                    DebugLog.logInfo("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip" + stackEvent.getPhrase());
                    clearPendingRequests();
                    // The local address comes from the event phrase and is set before
                    // handleTunnelUp runs.
                    NgnShimLayerService.sipConfig.setLocalAddress(stackEvent.getPhrase());
                    handleTunnelUp();
                    // A tunnel coming up discards the count taken from an earlier phrase, so a
                    // later stopped-stack path arms the retry timer instead of the reset thread.
                    activeSessionCount = 0;
                    new Thread(new UiUpdateRunnable(AlarmHandler.this)).start();
                    break;

                case 961:
                    // Fixed 10000 ms, independent of the configured DPD interval used below.
                    IxvoliaTimerHandler.getInstance().manageIpsecDpdTimer(true, 10000L);
                    break;

                case 962:
                    int dpdTime = Engine.getInstance().getSettings().getInt(ConfigKeys.IPSEC_DPD_INTERVAL, ConfigKeys.DEFAULT_IPSEC_DPD_INTERVAL);
                    // The setting is in seconds; 30 becomes 30000 ms.
                    IxvoliaTimerHandler.getInstance().manageIpsecDpdTimer(true, dpdTime * 1000);
                    break;

                // Both codes share one handler. Unlike the other tunnel-down paths, this one never
                // stops the stack; it only arms the retry timer when the conditions hold.
                case 963:
                case 964:
                    DebugLog.logInfo("SmartChat:NgnSipService", "ipsec auth or cert failure");
                    configPullRetries = false;
                    startRegistration();
                    clearSessions();
                    clearCachedHeaders();
                    NgnShimLayerService.sipStack.setTunnelState(NgnSipStack.TunnelState.TUNNEL_DOWN);
                    clearPendingRequests();
                    DebugLog.logInfo("SmartChat:NgnSipService", "StackState = " + NgnShimLayerService.sipStack.getState());
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    if (hangupPending && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerActive) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        autoAnswer = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    }
                    break;
                default:
                    break;
            }
            return 0;
        }
    }

    /**
     * Network callback listener for the cellular network with internet capability.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        /**
         * Builds the request into the outer networkRequest field: cellular transport with internet
         * capability. Constructing the listener does not register it.
         */
        public NetworkCallbackListener() {
            super();

            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
        }

        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            DebugLog.logInfo("SmartChat:NgnSipService", "NetworkCallbackListener.onAvailable: network : " + network);
            // Stored before the stack starts, so the stack start sees the new network.
            activeNetwork = network;
            Engine.getInstance().getNetworkService().startStack();
        }

        @Override
        public final void onLost(Network network) {
            super.onLost(network);
            DebugLog.logWarn("SmartChat:NgnSipService", "NetworkCallbackListener.onLost: network : " + network);
            // Losing the network only clears registration state; the stack itself is not stopped
            // here.
            clearRegistrationState();
        }
    }
}
