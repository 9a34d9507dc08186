package com.selnevan.ello.ngn.cache;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.events.MessageStatus;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.DateUtil;
import com.selnevan.ello.ngn.utils.GenericCache;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.services.messaging.notification.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.SMSData;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_sms_type_t;

/**
 * Holds process-wide SIP state in static fields, read by the messaging handler below when it
 * builds RP replies.
 */
public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {

    private static final String TAG = "SmartChat:NgnSipService";

    private static int pendingCount = 0;
    private static int retryCount = 0;
    private static int failureCount = 0;
    private static int attemptCount = 0;
    public static boolean settingsChanged = false;
    public static boolean isSRVCCSupported = false;
    public static String contactHeader = null;
    /**
     * When null, RP-ACK and RP-ERROR messages carry a Route header built from callerUri plus
     * ";lr". When set, no Route header is added.
     */
    public static String customRouteParam = null;
    public static String callerUri = null;
    public static boolean isVoLTERcsEnabled = false;
    public static boolean prevSRVCCState = false;
    private static int lastCallId = -1;
    public static boolean isSIPSupported = false;
    private static String cachedRoute = null;

    /**
     * Inner (non-static) class, so the callbacks can update the enclosing instance's network
     * fields.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        /*
         * Creates a NetworkRequest that only cellular networks with
         * internet capability can satisfy.
         */
        public NetworkCallbackListener() {
            super();
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        }

        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            DebugLog.logInfo(TAG, "NetworkCallbackListener.onAvailable: network : " + network);
            // Stored before the connectivity handler runs, so that handler sees this network.
            activeNetwork = network;
            Engine.initMediaStack().getNetworkService().handleConnectivityChange();
        }

        @Override
        public final void onLost(final Network network) {
            super.onLost(network);
            DebugLog.logWarn(TAG,
                    "NetworkCallbackListener.onLost: network : " + network);

            // Losing the cellular network clears registration state. activeNetwork keeps its last
            // value.
            clearRegistrationState();
        }

    }

    /**
     * Handles messaging events for outgoing SMS responses and incoming RP-DATA, RP-ACK and
     * RP-ERROR.
     */
    public static final class AlarmHandler {
        /**
         * Static, so shared by every handler. Maps a message reference parsed from a "SUB" branch
         * to that response's Call-ID. Entries are removed when an RP-ACK with the same MR arrives.
         */
        private static final GenericCache<Integer, String> callIdMap = new GenericCache<Integer, String>();
        private final FeatureFlags owner;

        /**
         * Handle SMS Events
         *
         * @param messagingEvent the SMS Event
         * @return Return 0 on success, negative value otherwise
         */
        public final int onMessagingEvent(MessagingEvent messagingEvent) {
            // Returns 0 on every path except failing to take session ownership.
            tsip_message_event_type_t eventType = messagingEvent.getType();
            ByteArrayOutputStream outMsg = new ByteArrayOutputStream();
            DebugLog.logDebug(TAG, "OnMessagingEvent : type : " + eventType);
            switch (eventType) {

                /**
                 * Handle outgoing SMS response (Response to MESSAGE)
                 */
                case tsip_ao_message: {
                    // retrieve the session
                    final MessagingSession messagingSession = messagingEvent.getSession();
                    final SipMessage message = messagingEvent.getSipMessage();
                    final short code = messagingEvent.getCode();
                    final String phrase = messagingEvent.getPhrase();
                    // mrNum starts as the current outgoing reference and is replaced by the number
                    // after the first "." in the Via branch, e.g. branch "z9hG4bK.17" gives 17.
                    // With a second dot the parse fails, the warning is logged and the default
                    // stays.
                    int mrNum = NgnMessagingSession.smsReference;
                    DebugLog.logDebug(TAG, "OnMessagingEvent phrase: " + phrase);
                    String strBranch = null;

                    // phrase must be non-null. Branch parsing is skipped for transport errors,
                    // which return below before the SIP message is used.
                    if (!phrase.equalsIgnoreCase("Transport_error")) {
                        strBranch = message.getBranchValue();
                        if (strBranch != null) {
                            if (strBranch.contains(".")) {
                                try {
                                    mrNum = Integer.parseInt(strBranch.substring(strBranch.indexOf(".") + 1, strBranch.length()));
                                } catch (NumberFormatException e) {
                                    DebugLog.logWarn(TAG, "OnMessageEvent: unexpected branch value: " + strBranch);
                                }
                            }
                            DebugLog.logInfo(TAG, "OnMessageEvent: mrNum: " + mrNum + "  retryAck: " + lastCallId);

                            // A "SUB" marker wins over the dot form. For "x.SUB5" the dot parse
                            // fails on "SUB5", then this parse yields 5, and the response's
                            // Call-ID is stored under 5.
                            if (strBranch.contains("SUB")) {
                                try {
                                    mrNum = Integer.parseInt(strBranch.substring(strBranch.indexOf("SUB") + 3, strBranch.length()));
                                    String callIDNum = message.getSipHeaderValue("call-ID");
                                    callIdMap.put(mrNum, callIDNum);
                                } catch (NumberFormatException e) {
                                    DebugLog.logWarn(TAG, "OnMessageEvent: unexpected branch value: " + strBranch);
                                }
                            }
                        }
                    }

                    // On a transport error, all pending Wi-Fi SMS are resent and nothing is marked
                    // failed or broadcast.
                    if (phrase.equalsIgnoreCase("Transport_error")) {

                        if (RemoteTestUtil.isRemoteTestInProgress()) {
                            TestResponseSender.notifySmsStatus("timeout");
                        }
                        DebugLog.logDebug(TAG, "Resend pending messages - Transport_error");
                        SmsSender.resendAllPendingWiFiSms();
                        return 0;
                    }

                    // Every response other than exactly 200, including other 2xx and provisional
                    // codes, is passed to onErrorResponse.
                    if (code != 200) {
                        onErrorResponse(code, tsip_request_type_t.tsip_MESSAGE, message.getSipHeaderValue("Content-Type"), message);
                    }

                    // Only final responses are broadcast. 2xx maps to SUCCESS and anything else to
                    // FAILURE.
                    if (messagingSession != null && code >= 200 && message != null) {
                        DebugLog.logInfo(TAG, "OnMessageEvent Broadcast event");
                        // broadcast event
                        broadcastMessagingEvent(new NgnMessagingEventArgs(
                                        messagingSession.getId(),
                                        (code >= 200 && code <= 299) ? MessageStatus.SUCCESS : MessageStatus.FAILURE,
                                        messagingEvent.getPhrase(),
                                        new byte[0], null),
                                message.getSipHeaderValue("f"), DateUtil.currentTimestamp());
                    }

                    // Is Failure ?
                    if (messagingSession != null && code > 299 && message != null) {
                        // If no id is mapped to this MR, msgId stays 0 and the failure updates
                        // below run with 0.
                        if (mrNum >= 0) {
                            DebugLog.logDebug(TAG, "tsip_ao_message :  branch:" + strBranch + "  intMr:" + mrNum);
                            int msgId = 0;
                            // Lookup and removal happen under one lock, so a concurrent event
                            // cannot take the same mapping twice.
                            synchronized (NgnMessagingSession.msgIdByMr) {
                                if (!NgnMessagingSession.msgIdByMr.isEmpty()
                                        && NgnMessagingSession.msgIdByMr.containsKey(mrNum)) {
                                    msgId = NgnMessagingSession.msgIdByMr.get(mrNum);
                                    NgnMessagingSession.msgIdByMr.remove(mrNum);
                                }
                            }

                            DebugLog.logDebug(TAG, "Error response for msg-Id: " + msgId);

                            if (SmsSender.groupCache != null) {
                                int nGroupId = SmsSender.groupCache.groupId;
                                String currentNumber = SmsSender.groupCache.currentNumber;
                                String groupNumber = SmsSender.groupCache.groupNumber;
                                SmsSender.updateWiFiSmsAsFailedForGroup(msgId, nGroupId, currentNumber);
                                SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 2, -1);

                                // The last remaining member closes out the group and clears the
                                // cache. Otherwise the head member is dropped and the rest of the
                                // group stays cached.
                                if (SmsSender.groupCache.memberList.size() <= 1) {
                                    SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.groupCache.groupId, msgId);
                                    SmsSender.groupCache = null;
                                    DebugLog.logDebug(TAG, "Clear the Wifi group cache");
                                } else {
                                    SmsSender.groupCache.memberList.remove(SmsSender.groupCache.memberList.iterator().next());
                                }
                                DebugLog.logDebug(TAG, "Received error response for Broadcast message");
                            } else {
                                SmsSender.markWiFiSmsAsFailed(msgId);
                                if (RemoteTestUtil.isRemoteTestInProgress()) {
                                    TestResponseSender.notifySmsStatus("non-2xx");
                                }
                            }

                            // 128 is the same status the RP-ERROR path writes on failure. Success
                            // paths write -1.
                            Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, 128);
                            DebugLog.logDebug(TAG, "Resend pending messages - error code > 299");
                            SmsSender.resendAllPendingWiFiSms();
                        }
                        DebugLog.logDebug(TAG, "MsgEvent: tsip_i_message");
                        break;
                    }

                    // Reached for any response not treated as a failure above. The timer waits for
                    // the SMSC's RP-ACK, e.g. a configured 30 s gives 30000 ms, and a missing
                    // setting gives 0.
                    DebugLog.logDebug(TAG, "received success response for message");
                    // Set up the RP-ACK timer with the configured value, converted to milliseconds
                    long timer = Engine.initMediaStack().getConfig().getValue(
                            ConfigKeys.RPACK_TIMEOUT_SEC, 0) * 1000;
                    DebugLog.logDebug(TAG, "rpack_timeout" + timer);
                    // Start the alarm timer
                    IxvoliaTimerHandler.getInstance().manageWiFiRPACKMessageTimer(true, timer);
                    break;
                }

                /**
                 * Handle received SMS messages
                 */
                case tsip_i_message: {
                    DebugLog.logDebug(TAG, "MsgEvent: tsip_i_message");

                    SipMessage msg = messagingEvent.getSipMessage();
                    if (msg == null) {
                        return 0;
                    }

                    // "t", "f" and "c" are the SIP compact forms of To, From and Content-Type.
                    String strToUri = msg.getSipHeaderValue("t");
                    String toNumber = UriUtils.toNumber(strToUri);

                    String strSelfNumUri = Engine.initMediaStack().getConfig().getValue(ConfigKeys.SELF_NUMBER_URI,
                            "sip:+12345@ims.example");
                    String selfNum = UriUtils.toNumber(strSelfNumUri);

                    String pAssocNumberUri = Engine.initMediaStack().getIdentity().getAssociatedUri();
                    String pAssocNum = UriUtils.toNumber(pAssocNumberUri);

                    DebugLog.logDebug(TAG, "To Uri:" + strToUri);
                    DebugLog.logDebug(TAG, "To Number:" + toNumber);
                    DebugLog.logDebug(TAG, "selfNumUri:" + strSelfNumUri);
                    DebugLog.logDebug(TAG, "selfNum:" + selfNum);
                    DebugLog.logDebug(TAG, "passocNumberUri:" + pAssocNumberUri);
                    DebugLog.logDebug(TAG, "passocNumber:" + pAssocNum);

                    //Get the session
                    MessagingSession messagingSession = messagingEvent.getSession();
                    // Takes ownership when the event carries no session. Failing here is the only
                    // path in this method that returns -1.
                    if (messagingSession == null) {
                        messagingSession = messagingEvent.takeSessionOwnership();
                    }
                    if (messagingSession == null) {
                        DebugLog.logWarn(TAG, "Failed to take session ownership");
                        return -1;
                    }

                    NgnMessagingSession ngnMessagingSession = NgnMessagingSession.createIncoming(
                            Engine.initMediaStack().getSipService().getSession(), messagingSession, msg);

                    String origSmsUri = msg.getSipHeaderValue("f");

                    String contentType = msg.getSipHeaderValue("c");
                    byte[] content = msg.getSipContent();
                    byte[] byteContent = null;
                    String callId = msg.getSipHeaderValue("call-id");
                    DebugLog.logInfo(TAG, "Call-ID for received message: " + callId);

                    // Reject incoming SMS when we are not registered for SMSoIP
                    if (!RegistrationRulesUtil.isWifiSmsRegistered()) {
                        DebugLog.logInfo(TAG, "Sending 4xx response as we are not "
                                + "registered for SMSoIP");

                        ngnMessagingSession.reject(488, "Not Acceptable");
                        return 0;
                    }

                    if ((content == null) || content.length == 0) {
                        DebugLog.logInfo(TAG, "Invalid MESSAGE");
                        ngnMessagingSession.reject(486, "Rejected");
                        ngnMessagingSession.close();
                        return 0;
                    }

                    if (contentType == null || !StringUtils.headerContains(contentType,
                            "application/vnd.3gpp.sms")) {
                        DebugLog.logInfo(TAG, "Unsupported Media Type");
                        ngnMessagingSession.reject(415, "Unsupported Media Type");
                        return 0;
                    }

                    // Exact string comparison against the configured self number or the
                    // P-Associated number. A mismatch drops the message without any SIP response.
                    // Both numbers must be non-null for compareTo.
                    if (!(selfNum.compareTo(toNumber) == 0 || pAssocNum.compareTo(toNumber) == 0)) {
                        DebugLog.logInfo(TAG, "OnMessagingEvent: The TO-URI address is not equivalent to IMPU or P-Associated, dropping message");
                        return 0;
                    }

                    // Already guaranteed by the content-type check above.
                    if (StringUtils.headerContains(contentType,
                            "application/vnd.3gpp.sms")) {
                        DebugLog.logInfo(TAG, " received SMS_3GPP message ");
                        ByteBuffer buffer = ByteBuffer.allocateDirect(content.length);
                        buffer.put(content);

                        String pai = msg.getSipHeaderValue("P-Asserted-Identity");

                        DebugLog.logInfo(TAG, "SMSC from PAI: " + pai);

                        // decode is given the full buffer capacity, which equals content.length. A
                        // null result leaves byteContent null and sends no response from this
                        // method.
                        SMSData decodedSMS = SMSEncoder.decode(buffer, buffer.capacity(), false);

                        if (decodedSMS != null) {
                            twrap_sms_type_t smsType = decodedSMS.getType();
                            /**
                             * Figure out incoming message type, if smsType is twrap_sms_type_rpdata,
                             * send a response and store this message
                             */
                            if (smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
                                long payLength = decodedSMS.getPayloadLength();
                                DebugLog.logDebug(TAG, "payLength" + payLength);
                                String OrigPhoneNumber = decodedSMS.getOA();
                                DebugLog.logDebug(TAG, "OrigPhoneNumber = " + OrigPhoneNumber);
                                boolean is_MWi_Msg = decodedSMS.getMwiMsg();
                                int MsgClass = decodedSMS.getMsgClass();
                                int dcs = decodedSMS.getDcs();
                                int pid = decodedSMS.getPid();
                                int portNo = decodedSMS.getPortNumber();

                                if (true == is_MWi_Msg) {
                                    DebugLog.logInfo(TAG, " MWI Received ");
                                }
                                DebugLog.logInfo(TAG, "SMS-DELIVER Pid: " + pid + "DCS = " + dcs + " portNo: " + portNo);

                                // The TP originating address takes priority. Without it, the
                                // number comes from the From URI, and if that also fails the
                                // message is dropped with no SIP response.
                                if (null == OrigPhoneNumber) {
                                    OrigPhoneNumber = UriUtils.parseNumber(origSmsUri);
                                    if (null == OrigPhoneNumber) {
                                        DebugLog.logInfo(TAG, "Invalid destination address");
                                        return 0;
                                    }

                                } else {
                                    // Rebuilding the From URI from the TP address makes the later
                                    // broadcast report the decoded originator.
                                    origSmsUri = UriUtils.toSipUri(OrigPhoneNumber);
                                }

                                DebugLog.logInfo(TAG, "3GPP SMSIP MsgClass: " + MsgClass);

                                String smsData = new String(String.valueOf(outMsg));

                                if (smsData.length() > 40) {
                                    String timestamp = smsData.substring(32, 38);
                                    DebugLog.logInfo(TAG, "Service center timestamp from header: " + timestamp);
                                }

                                String SCPhoneNumber = pai;

                                if (null == SCPhoneNumber) {
                                    SCPhoneNumber = Engine.initMediaStack().getConfig().getValue(ConfigKeys.SMSC_URI,
                                            "sip:+331000000000@smsc.example");
                                }

                                DebugLog.logDebug(TAG, " SMSCPhoneNumber: " + SCPhoneNumber);
                                DebugLog.logInfo(TAG, "SMS-DELIVER Pid: " + pid + "DCS = " + dcs + " portNo: " + portNo);

                                // 0xFF marks a supported PID. Any other value is the RP cause
                                // carried in an RP-ERROR and makes the message be rejected below.
                                int networkCause;
                                if (false == isPidSupported(pid)) {
                                    networkCause = 0x8F;
                                } else {
                                    networkCause = 0xFF;
                                }

                                if (null == SCPhoneNumber) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                // The SMSC address, from P-Asserted-Identity or config, must be a
                                // SIP URI. Otherwise the request gets 400.
                                if (!SCPhoneNumber.contains("sip:")) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                // MWI is checked only after the SMSC checks, so an MWI with a
                                // missing or non-SIP SMSC gets 400 and no voicemail broadcast. A
                                // valid MWI is always rejected at SIP level. dcs 0 broadcasts
                                // "clear", any other dcs broadcasts "set".
                                if (true == is_MWi_Msg) {

                                    if (RegistrationRulesUtil.isPullBackEnabled()) {
                                        ngnMessagingSession.reject(480, "Temporarily Unavailable");
                                        RegistrationRulesUtil.onRPError();
                                    } else {
                                        ngnMessagingSession.reject(488, "Not Acceptable");
                                    }

                                    String msgWaitingInd = null;
                                    if (0 == dcs)
                                        msgWaitingInd = "clear";
                                    else
                                        msgWaitingInd = "set";
                                    Intent intent = new Intent("com.ixvolia.wificalling.intent.action.VOICEMAIL");
                                    intent.putExtra("com.ixvolia.wificalling.intent.extra.MESSAGE_WAITING_INDICATOR", msgWaitingInd);
                                    NgnAppInfo.getContext().sendBroadcast(intent);

                                    return 0;
                                }

                                if (networkCause != 0xFF) {
                                    DebugLog.logInfo(TAG, "Message Received with Error");

                                    if (RegistrationRulesUtil.isPullBackEnabled()) {
                                        ngnMessagingSession.reject(480, "Temporarily Unavailable");
                                        RegistrationRulesUtil.onRPError();
                                    } else {
                                        ngnMessagingSession.reject(488, "Not Acceptable");
                                    }

                                    return 0;
                                }

                                // A class 2 message is accepted only on port 2948. Other ports are
                                // rejected the same way as an unsupported PID.
                                if (MsgClass == 2) {
                                    if (portNo != 2948) {
                                        DebugLog.logInfo(TAG, "Unsupported msg class received");
                                        if (RegistrationRulesUtil.isPullBackEnabled()) {
                                            ngnMessagingSession.reject(480, "Temporarily Unavailable");
                                            RegistrationRulesUtil.onRPError();
                                        } else {
                                            ngnMessagingSession.reject(488, "Not Acceptable");
                                        }
                                        return 0;
                                    }
                                }

                                // The SIP MESSAGE is accepted before the RP-level reply is built.
                                // From here on the SMSC learns the outcome only through the RP-ACK
                                // or RP-ERROR sent in a new MESSAGE.
                                ngnMessagingSession.accept();

                                ActionConfig actionConfig = new ActionConfig();
                                if (!AppUtils.isDefaultSmsApp()) {
                                    DebugLog.logDebug(TAG, "Not default SMS app and we got a message");
                                    // By this point networkCause is always 0xFF, because every
                                    // other value returned above. This RP-ERROR is sent so the
                                    // SMSC gets a reply while the message is neither stored nor
                                    // broadcast.
                                    RPMessage encodedRPMessage = SMSEncoder.encodeError(decodedSMS.getMR(),
                                            SCPhoneNumber, OrigPhoneNumber, false, networkCause);
                                    if (encodedRPMessage != null) {
                                        long payloadLength = encodedRPMessage.getPayloadLength();
                                        if (payloadLength > 0) {
                                            ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payloadLength);
                                            long encodedLen = encodedRPMessage.getPayload(bbuffer, bbuffer.capacity());
                                            MessagingSession session = new MessagingSession(
                                                    Engine.initMediaStack().getSipService().getSession());
                                            session.setToUri(SCPhoneNumber);
                                            session.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            session.addHeader("Transfer-Encoding", "binary");
                                            session.addCaps("+g.3gpp.smsip");
                                            // A Route to callerUri with loose routing is added
                                            // only when no custom route parameter is set.
                                            if (FeatureFlags.customRouteParam == null) {
                                                session.addHeader("Route", FeatureFlags.callerUri + ";lr");
                                            }
                                            DebugLog.logInfo(TAG, "NgnSipService.RouteHeader in RPACK response is " + FeatureFlags.contactHeader);
                                            session.addHeader("In-Reply-To", callId);
                                            // delete() frees the native session right after
                                            // sending. The wrapper must not be used afterwards.
                                            session.send(bbuffer, encodedLen, actionConfig);
                                            session.delete();
                                        }
                                        encodedRPMessage.delete();
                                    }
                                } else if (isPidSupported(pid)) {
                                    // The RP-ACK goes out before the payload is checked. A message
                                    // dropped below for zero length, range or reserved text has
                                    // still been acknowledged to the SMSC.
                                    DebugLog.logDebug(TAG, "isPidSupported is true");
                                    RPMessage encodedRPMessage = SMSEncoder.encodeACK(decodedSMS.getMR(),
                                            SCPhoneNumber, OrigPhoneNumber, false);
                                    if (encodedRPMessage != null) {
                                        long payloadLength = encodedRPMessage.getPayloadLength();
                                        if (payloadLength > 0) {
                                            ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payloadLength);
                                            long encodedLen = encodedRPMessage.getPayload(bbuffer, bbuffer.capacity());
                                            MessagingSession session = new MessagingSession(
                                                    Engine.initMediaStack().getSipService().getSession());
                                            session.setToUri(SCPhoneNumber);
                                            session.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            session.addHeader("In-Reply-To", callId);
                                            session.addCaps("+g.3gpp.smsip");
                                            if (FeatureFlags.customRouteParam == null) {
                                                session.addHeader("Route", FeatureFlags.callerUri + ";lr");
                                            }
                                            session.send(bbuffer, encodedLen, actionConfig);
                                            session.delete();
                                        }
                                        encodedRPMessage.delete();

                                        // Class 0 with PID 0x40 is acknowledged but neither stored
                                        // nor broadcast.
                                        if ((0 == MsgClass) && (0x40 == pid)) {
                                            DebugLog.logDebug(TAG, "isPIDSupported is true "
                                                    + " and message class is 0 , returning , without processing MT SMS further/updating DB");
                                            return 0;
                                        }
                                    }

                                    if (payLength <= 0) {
                                        DebugLog.logInfo(TAG, "payLength is zero ");
                                        return 0;
                                    }

                                    if (payLength > Integer.MAX_VALUE) {
                                        DebugLog.logInfo(TAG, "payLength out of range: " + payLength);
                                        return 0;
                                    }

                                    int partId = decodedSMS.getPartId();
                                    int numParts = decodedSMS.getNumParts();
                                    int refNum = decodedSMS.getRefId();

                                    ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payLength);
                                    byte[] data = new byte[(int) payLength];
                                    long payload_len;
                                    payload_len = decodedSMS.getPayload(bbuffer, bbuffer.capacity());
                                    // Clamps the native result to [0, capacity] so the get() calls
                                    // below cannot read past the buffer. For example, -1 becomes
                                    // 0, and 200 with a capacity of 160 becomes 160.
                                    payload_len = Math.min(Math.max(payload_len, 0), bbuffer.capacity());
                                    String SMSContentType = decodedSMS.getContentType();
                                    DebugLog.logInfo(TAG, "SMS-DELIVER payload contentType : " + SMSContentType);

                                    String retVal;
                                    // dcs 2 is decoded as UCS2. dcs 1 is binary when the content
                                    // type is MMS or the segment is on port 2948 with all segment
                                    // fields set. Everything else is read as text through
                                    // ByteArrayOutputStream.toString(), which uses the platform
                                    // default charset.
                                    if (dcs == 2) {
                                        bbuffer.get(data, 0, (int) payload_len);
                                        //Decoding UCS2 here
                                        retVal = NgnMessagingSession.decodeMessage((int) payload_len, data);
                                        DebugLog.logInfo(TAG, "SMS-DELIVER payload buffer after ucs2: " + retVal);
                                        byteContent = null;
                                    } else if ((dcs == 1) &&
                                            ((SMSContentType != null && SMSContentType.contains("vnd.wap.mms-message"))
                                                    || (portNo == 2948) && partId != -1 && numParts != -1 && refNum != -1)) {

                                        DebugLog.logInfo(TAG, "receive MT MMS");

                                        if (payload_len > 0) {
                                            byteContent = new byte[(int) payload_len];
                                            bbuffer.get(byteContent, 0, (int) payload_len);
                                        } else {
                                            byteContent = null;
                                        }

                                        // With payload_len 0 the loop body never runs, so a null
                                        // byteContent is not dereferenced.
                                        for (int ii = 0; ii < payload_len; ii++) {
                                            DebugLog.logVerbose(TAG, "content : " + String.format("%02x", (0xFF & byteContent[ii])));
                                        }

                                        // The earlier condition only lets the port-based case in
                                        // when all three segment fields are set. So only MMS
                                        // content-type payloads reach here unsegmented, and they
                                        // are handed off whole instead of being stored.
                                        if (partId == -1 && numParts == -1 && refNum == -1) {
                                            processSmsDeliverPayload(byteContent);
                                            return 0;
                                        }

                                        // MMS segments are cached as hex text so they can share
                                        // the string-based part cache.
                                        retVal = toHexString(byteContent);
                                    } else {
                                        ByteArrayOutputStream msgStream = new ByteArrayOutputStream();
                                        if (payload_len <= 0) {
                                            DebugLog.logInfo(TAG, "received Wi-Fi Msg : pay load Length is ZERO");
                                            return 0;
                                        }
                                        byteContent = new byte[(int) payload_len];
                                        bbuffer.get(byteContent, 0, (int) payload_len);
                                        msgStream.write(byteContent, 0, (int) payload_len);
                                        retVal = msgStream.toString();
                                    }

                                    /* If any reserved msgs received, dont process  */
                                    if (isReservedSmsMsg(retVal)) {
                                        DebugLog.logDebug(TAG, "received a reserverd text: "
                                                + retVal);
                                        return 0;
                                    }

                                    // Incoming analytics skip MMS payloads.
                                    if (!(SMSContentType != null && SMSContentType.contains(
                                            "vnd.wap.mms-message"))) {
                                        int connNetType = NetworkService.getNetworkCallType();
                                        DebugLog.logInfo(TAG, "connNetType " + connNetType);
                                        AnalyticsUtil.countSms(AnalyticsUtil.MessageDirection.MT,
                                                connNetType);
                                        DebugLog.logInfo(TAG, "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
                                    }
                                    long timeStamp = System.currentTimeMillis();

                                    // Messages from visible CDV numbers are stored as read and
                                    // raise no notification.
                                    boolean isFromVmnContact = AppUtils.isNumberFromVisibleCdv(OrigPhoneNumber);

                                    /*
                                     *  If PartId , numparts, and ref Number are -1, normal SMS.
                                     *  Else, store the segments and concatenate before storing to DB.
                                     */
                                    if (partId != -1 && numParts != -1 && refNum != -1) {

                                        if (!Engine.initMediaStack().getSmsPartCache().containsPart(OrigPhoneNumber, refNum)) {
                                            if (!Engine.initMediaStack().getSmsPartCache().isEmpty()) {
                                                Engine.initMediaStack().getSmsPartCache().setPending(true);
                                            }
                                        }

                                        Engine.initMediaStack().getSmsPartCache().addPart(OrigPhoneNumber, retVal,
                                                timeStamp, partId, numParts, refNum, portNo);

                                        // Completeness is keyed by sender and part count, not by
                                        // reference number.
                                        if (!Engine.initMediaStack().getSmsPartCache().isComplete(OrigPhoneNumber, numParts)) {
                                            //Not completely received
                                            DebugLog.logInfo(TAG, "Not all parts have received");
                                        } else {
                                            Engine.initMediaStack().getSmsPartCache().setPending(false);
                                        }
                                        return 0;
                                    }

                                    // A single-part message arriving while segments are still
                                    // cached marks the cache as pending.
                                    if (!Engine.initMediaStack().getSmsPartCache().isEmpty()) {
                                        Engine.initMediaStack().getSmsPartCache().setPending(true);
                                    }

                                    ContentValues contentValues = new ContentValues();

                                    DebugLog.logInfo(TAG, "isNumberFromVisibleCdv : " + isFromVmnContact);

                                    contentValues.put("address", OrigPhoneNumber);
                                    contentValues.put("date", timeStamp);

                                    if (isFromVmnContact) {
                                        contentValues.put("read", "1");
                                    } else {
                                        contentValues.put("read", "0");
                                    }

                                    // type 1 is the inbox type and status -1 means no status in
                                    // the Android SMS provider columns.
                                    contentValues.put("type", 1);
                                    contentValues.put("body", retVal);
                                    contentValues.put("service_center", SCPhoneNumber);
                                    contentValues.put("protocol", "0");
                                    contentValues.put("status", "-1");

                                    // On dual-SIM devices the row is tied to slot 0. Columns named
                                    // sim_slot, phone_id, sim_id or sub_id get 0, and any other
                                    // column name gets the subscription id. Nothing is added when
                                    // slot 0 has no subscription (-1).
                                    if (AppUtils.hasDualSim()) {
                                        int subscriptionId = DeviceManager.getInstance(NgnAppInfo.getContext()).getSubIdForSlot(0);
                                        String smsSubscriptionColumn = DeviceManager.getInstance(
                                                NgnAppInfo.getContext()).
                                                getSmsSubscriptionColumn();

                                        DebugLog.logDebug(TAG, "subscriptionId : " + subscriptionId +
                                                " smsSubscriptionColumn : " + smsSubscriptionColumn);

                                        if (-1 != subscriptionId) {
                                            if (smsSubscriptionColumn.equals("sim_slot")
                                                    || smsSubscriptionColumn.equals("phone_id")
                                                    || smsSubscriptionColumn.equals("sim_id")
                                                    || smsSubscriptionColumn.equals("sub_id")) {

                                                contentValues.put(smsSubscriptionColumn, 0);
                                            } else {
                                                contentValues.put(smsSubscriptionColumn, subscriptionId);
                                            }

                                            // Some devices keep phone_id as a separate column from
                                            // the subscription column, so it is also set to 0.
                                            if (DeviceManager.getInstance(NgnAppInfo.getContext()).hasPhoneIdInMessages()
                                                    && !(smsSubscriptionColumn.equalsIgnoreCase(
                                                    "phone_id"))) {
                                                DebugLog.logDebug(TAG, "Phone ID and Subscription columns" +
                                                        " are different so insert phone_id");
                                                contentValues.put("phone_id", 0);
                                            }
                                        }
                                    }

                                    // Only reached when this app is the default SMS app, which
                                    // Android requires before writing to the SMS provider.
                                    Uri uri = Uri.parse("content://sms/");
                                    Uri insertedMsgUri = NgnAppInfo.getContext().
                                            getContentResolver().insert(uri, contentValues);

                                    String lastIndex = insertedMsgUri.getLastPathSegment();
                                    int lastId = Integer.parseInt(lastIndex);
                                    Engine.initMediaStack().getSmsPartCache().updateInboxStatus(lastId, -1);

                                    ThreadResolver.recordThread(OrigPhoneNumber, "received", "SMS");
                                    if (!isFromVmnContact) {
                                        if (Engine.initMediaStack().getConfig().
                                                getValue(ConfigKeys.NOTIFY_ON_SMS, true)) {
                                            ThreadResolver.sendNotification(true, true, true);
                                        } else {
                                            ThreadResolver.sendNotification(false, true, true);
                                        }
                                    }

                                    if (RemoteTestUtil.isRemoteTestInProgress()) {
                                        TestResponseSender.notifyRecvSms(OrigPhoneNumber, retVal);
                                    }
                                } else {
                                    RPMessage encodedRPMessage = SMSEncoder.encodeError(decodedSMS.getMR(),
                                            SCPhoneNumber, OrigPhoneNumber, false, networkCause);
                                    if (encodedRPMessage != null) {
                                        long payloadLength = encodedRPMessage.getPayloadLength();
                                        if (payloadLength > 0) {
                                            ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payloadLength);
                                            long encodedLen = encodedRPMessage.getPayload(bbuffer, bbuffer.capacity());
                                            MessagingSession session = new MessagingSession(
                                                    Engine.initMediaStack().getSipService().getSession());
                                            session.setToUri(SCPhoneNumber);
                                            if (FeatureFlags.customRouteParam == null) {
                                                session.addHeader("Route", FeatureFlags.callerUri + ";lr");
                                            }
                                            session.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            session.addHeader("Transfer-Encoding", "binary");
                                            session.addHeader("In-Reply-To", callId);
                                            session.addCaps("+g.3gpp.smsip");
                                            session.send(bbuffer, encodedLen, actionConfig);
                                            session.delete();
                                        }
                                        encodedRPMessage.delete();
                                    }
                                }
                                actionConfig.delete();
                            } else if (smsType == twrap_sms_type_t.twrap_sms_type_ack) {
                                int mrNum = decodedSMS.getMR();
                                DebugLog.logInfo(TAG, "RP-ACK/SUBMIT REPORT" +
                                        "  mrNum : " + mrNum + "replyTo: " + msg.getSipHeaderValue("In-Reply-To"));
                                // Drops the Call-ID recorded for this MR when the MESSAGE response
                                // branch was parsed.
                                if (!callIdMap.isEmpty()) {
                                    callIdMap.get(mrNum);
                                    callIdMap.remove(mrNum);
                                }
                                if (null == pai) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                if (!pai.contains("sip:")) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                // Only an ACK whose TP-MR matches the latest outgoing reference is
                                // accepted. Any other MR gets 488 and leaves the MR maps
                                // untouched.
                                if (NgnMessagingSession.smsReference != mrNum) {
                                    DebugLog.logInfo(TAG, "RP-ACK/SUBMIT REPORT" +
                                            "  TP-MR = " + mrNum + " expected MR = " + NgnMessagingSession.smsReference);
                                    ngnMessagingSession.reject(488, "Not Acceptable");
                                    return 0;
                                }

                                String DstNum = null;

                                // Each MR's recipient and message id are consumed once. msgId
                                // stays 0 when nothing is mapped.
                                synchronized (NgnMessagingSession.recipientByMr) {
                                    if (!NgnMessagingSession.recipientByMr.isEmpty()
                                            && NgnMessagingSession.recipientByMr.containsKey(mrNum)) {
                                        DstNum = NgnMessagingSession.recipientByMr.get(mrNum);
                                        NgnMessagingSession.recipientByMr.remove(mrNum);
                                    }
                                }

                                int msgId = 0;
                                synchronized (NgnMessagingSession.msgIdByMr) {
                                    if (!NgnMessagingSession.msgIdByMr.isEmpty()
                                            && NgnMessagingSession.msgIdByMr.containsKey(mrNum)) {
                                        msgId = NgnMessagingSession.msgIdByMr.get(mrNum);
                                        NgnMessagingSession.msgIdByMr.remove(mrNum);
                                    }
                                }

                                DebugLog.logDebug(TAG, "DStnumber for RP-ACK: " + DstNum);

                                boolean sent = true;
                                // The pending ACK is cleared before the chunk and group handling,
                                // which may send the next message.
                                clearPendingSmsAck();

                                // During a chunked send each RP-ACK triggers the next chunk.
                                // Message state, analytics and the pending resend are skipped
                                // until chunkCache is cleared.
                                if (SmsSender.chunkCache != null) {
                                    ngnMessagingSession.accept();
                                    SmsSender.sendNextChunkSms();
                                    return 0;
                                }

                                int broadcastGroupId = 0;
                                // Assumes memberList is non-empty. iterator().next() on an empty
                                // collection throws NoSuchElementException. The member at the head
                                // of iteration is treated as the one just acknowledged.
                                if (SmsSender.groupCache != null) {
                                    SmsSender.groupCache.memberList.remove(SmsSender.groupCache.memberList.iterator().next());
                                    String groupNumber = SmsSender.groupCache.groupNumber;
                                    DebugLog.logDebug(TAG, "Broadcast message memberList: " + SmsSender.groupCache.memberList);
                                    SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 2, -1);
                                    Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, -1);

                                    // If members remain, the next one is sent and sent=false skips
                                    // the single-message completion below. The last member instead
                                    // records the group id so completion uses the group update.
                                    if (SmsSender.groupCache.memberList.size() > 0) {
                                        ngnMessagingSession.accept();
                                        SmsSender.sendSmstoNextGroupMember();
                                        sent = false;
                                    } else {
                                        broadcastGroupId = SmsSender.groupCache.groupId;
                                        SmsSender.groupCache = null;
                                        SmsSender.updateBroadcastWiFiSmsStateSent(broadcastGroupId, msgId);
                                    }
                                } else {
                                    DebugLog.logDebug(TAG, "Wifi Group cache is null");
                                }
                                DebugLog.logDebug(TAG, "Wifi messaage GroupID " + broadcastGroupId);
                                if (sent && NgnMessagingSession.smsReference == mrNum) {
                                    ngnMessagingSession.accept();
                                    // broadcastGroupId stays 0 unless the last group member was
                                    // just acknowledged. A group id of 0 or less takes the
                                    // single-message update.
                                    if (broadcastGroupId > 0) {
                                        SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 2, -1);
                                        SmsSender.updateBroadcastWiFiSmsStateSent(broadcastGroupId, msgId);
                                    } else {
                                        SmsSender.updateWiFiSmsStateSent(msgId);
                                    }

                                    if (RemoteTestUtil.isRemoteTestInProgress()) {
                                        TestResponseSender.notifySmsStatus("success");
                                    }
                                    Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, -1);

                                    // Outgoing analytics count only a fully completed send, not
                                    // each chunk or group member.
                                    int connNetType = NetworkService.getNetworkCallType();
                                    DebugLog.logInfo(TAG, "connNetType " + connNetType);
                                    AnalyticsUtil.countSms(AnalyticsUtil.MessageDirection.MO,
                                            connNetType);
                                    DebugLog.logInfo(TAG, "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
                                    DebugLog.logDebug(TAG, "Resend pending messages - SUCCESS");
                                    SmsSender.resendAllPendingWiFiSms();
                                }
                                byteContent = null;
                            } else if (smsType == twrap_sms_type_t.twrap_sms_type_error) {
                                int cause;
                                int mrNum = decodedSMS.getMR();
                                cause = decodedSMS.getCause();
                                int msgId = 0;

                                DebugLog.logInfo(TAG, "RP-ERROR/SUBMIT ERROR" +
                                        " : mrNum : " + mrNum + " Error Cause: " + cause);
                                if (null == pai) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                if (!pai.contains("sip:")) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                ngnMessagingSession.accept();
                                String DstNum = null;
                                synchronized (NgnMessagingSession.recipientByMr) {
                                    if (!NgnMessagingSession.recipientByMr.isEmpty()
                                            && NgnMessagingSession.recipientByMr.containsKey(mrNum)) {
                                        DstNum = NgnMessagingSession.recipientByMr.get(mrNum);
                                        NgnMessagingSession.recipientByMr.remove(mrNum);
                                    }
                                    DebugLog.logInfo(TAG, "Dst number for RP-Error: " + DstNum);

                                    /* Notify user that message wont be sent*/
                                    if (cause == 10) {
                                        String displayText = String.format("Message are barred to %s", DstNum);
                                        Intent intent = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
                                        intent.putExtra("display-text", displayText);
                                        NgnAppInfo.getContext().sendBroadcast(intent);
                                    }
                                }

                                if (RemoteTestUtil.isRemoteTestInProgress()) {
                                    TestResponseSender.notifySmsStatus("non-2xx");
                                }

                                synchronized (NgnMessagingSession.msgIdByMr) {
                                    if (!NgnMessagingSession.msgIdByMr.isEmpty()
                                            && NgnMessagingSession.msgIdByMr.containsKey(mrNum)) {
                                        msgId = NgnMessagingSession.msgIdByMr.get(mrNum);
                                        NgnMessagingSession.msgIdByMr.remove(mrNum);
                                    }
                                }

                                // An RP-ERROR abandons any chunked send in progress, so later
                                // chunks of that message are not sent.
                                if (SmsSender.chunkCache != null) {
                                    DebugLog.logInfo(TAG, "Resetting mChunkmessages if it is not null ,when RP error is received");
                                    SmsSender.chunkCache = null;
                                }

                                clearPendingSmsAck();
                                Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, 128);

                                // In a group, the failure is recorded for the current member and
                                // sending moves on to the next member. Pending messages are resent
                                // only after the last member.
                                if (SmsSender.groupCache != null) {
                                    DebugLog.logInfo(TAG, "Failed for group member");
                                    String failedNum = SmsSender.groupCache.currentNumber;
                                    int nGroupId = SmsSender.groupCache.groupId;

                                    DebugLog.logDebug(TAG, "Failed Number: " + failedNum + " groupId " + nGroupId);

                                    DebugLog.logInfo(TAG, "Received error for group messages");
                                    String groupNumber = SmsSender.groupCache.groupNumber;

                                    SmsSender.updateWiFiSmsAsFailedForGroup(msgId, nGroupId, failedNum);
                                    SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 5, 128);
                                    SmsSender.groupCache.sendStatus = 0;

                                    SmsSender.groupCache.memberList.remove(SmsSender.groupCache.memberList.iterator().next());
                                    DebugLog.logDebug(TAG, "memberList size: " + SmsSender.groupCache.memberList.size());

                                    if (SmsSender.groupCache.memberList.size() > 0) {
                                        SmsSender.sendSmstoNextGroupMember();
                                    } else {
                                        SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.groupCache.groupId, msgId);
                                        SmsSender.groupCache = null;
                                        DebugLog.logDebug(TAG, "Resend pending messages - FAILED, Group Message");
                                        SmsSender.resendAllPendingWiFiSms();
                                    }
                                } else {
                                    DebugLog.logDebug(TAG, "Resend pending messages - FAILED, Single Message");
                                    SmsSender.markWiFiSmsAsFailed(msgId);
                                    SmsSender.resendAllPendingWiFiSms();
                                }
                                byteContent = null;
                            } else {
                                byteContent = null;
                            }
                        } else {
                            byteContent = null;
                        }

                        // Content is non-null here only for a single-part message that was not
                        // UCS2 and was written to the inbox. UCS2, MMS, concatenated, report and
                        // non-default-app paths either leave it null or return earlier. origSmsUri
                        // was rebuilt from the decoded originating address.
                        if (byteContent != null) {
                            // Broadcast message
                            broadcastMessagingEvent(new NgnMessagingEventArgs(
                                            messagingSession.getId(),
                                            MessageStatus.INCOMING,
                                            messagingEvent.getPhrase(),
                                            byteContent,
                                            contentType),
                                    origSmsUri, DateUtil.currentTimestamp());
                        }
                        break;
                    }
                    DebugLog.logInfo(TAG, "Enter else case");
                    return 0;
                }

                // Other event types are ignored and return 0.
                default:
                    break;
            }

            return 0;
        }
    }

}
