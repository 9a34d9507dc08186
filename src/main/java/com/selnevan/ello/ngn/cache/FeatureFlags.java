package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.PowerManager;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.ServiceAlert;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnNetworkService;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.sip.CallSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringHelper;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.ToastHelper;
import java.util.Random;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * Holds SIP session state and counters as statics, so every instance shares them and a new
 * instance does not reset them.
 */
public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {

    private static ConferenceDialog activeSession;
    private static PowerManager.WakeLock registrationWakeLock;
    private static long configPull401StartTime;
    private static int configPull401Count;
    private static long callTimestamp;
    private static int configPull403Count;
    private static String currentActiveNumber;
    private static volatile ConnectivityManager connectivityManager;
    public static NetworkRequest networkRequest;
    public static ConnectivityManager.NetworkCallback networkCallback;
    private static int g5xxCount = 0;
    private static int errorCount = 0;
    private static int configPullRetries = 0;
    private static int g404Count = 0;
    private static int g403Count = 0;
    private static int g401Count = 0;
    private static int g4xx6xxCount = 0;
    public static boolean periodicRegistration = false;
    public static boolean conferenceActive = false;
    public static boolean contactSyncing = false;
    public static String customRouteParam = null;
    public static String contactHeader = null;
    public static String callerUri = null;
    public static int qosTimeoutSeconds = 15;
    public static boolean incomingVoiceCall = false;
    public static boolean analyticsEnabled = false;
    public static String lastNotifyXml = null;
    public static tdav_codec_id_t audioCodec = tdav_codec_id_t.tdav_codec_id_none;
    public static boolean conferenceCallActive = false;
    public static boolean forbiddenError = false;
    public static boolean conferenceEnabled = false;
    public static boolean hangupPending = false;
    public static boolean canRegister = true;
    public static boolean isSmsPending = false;
    public static boolean isStackRunning = false;
    private static int lastCallId = -1;
    public static boolean isIpv6Enabled = false;
    public static boolean autoAnswer = false;
    private static final Random random = new Random();
    public static String conferenceUri = "";
    public static int notifyCount = 0;
    public static int expectedNotifyCount = 5;
    private static CarrierRules configuration = null;
    private static String defaultIdentity = null;
    private static String defaultSipUriIdentity = null;
    private static int consecutive963Count = 0;
    private static int keepAliveInterval = 0;
    private static Network activeNetwork = null;
    private final AlarmHandler callbackHandler = new AlarmHandler(this);
    private final NgnSettings configStore = Engine.getInstance().getSettings();
    private final NgnNetworkService networkService = Engine.getInstance().getNetworkService();

    /**
     * The wake lock is created only once across all instances because of the null check. The
     * configuration and the network callback are replaced on every construction.
     */
    public FeatureFlags() {
        if (registrationWakeLock == null) {
            PowerManager powerManager = (PowerManager) NgnAppInfo.getContext().getSystemService(Context.POWER_SERVICE);
            registrationWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingRegistration");
            DebugLog.logDebug("SmartChat:NgnSipService", " Wakelock mRegistrationLock created with reference count");
        }
        configuration = AppLibRegistry.getAppHost();
        // ConnectivityManager.NetworkCallback exists only from Lollipop on, so networkCallback
        // stays null on older releases.
        if (AppUtils.isLollipopOrLater()) {
            DebugLog.logDebug("SmartChat:NgnSipService", " Created NetworkRequestCallback");
            networkCallback = new NetworkCallbackListener();
        }
    }

    /**
     * Fetched from the application context on first use and then reused.
     */
    private static ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager =
                    (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Analytics errors are caught so that a failed event cannot stop the restart. The 401 and 403
     * throttle state is cleared afterwards, so the next window starts from zero.
     */
    private static void terminateApp() {
        try {
            DebugLog.logDebug("SmartChat:NgnSipService",
                    "Sending Analytics event for App terminated due to multiple Config Pull");
            AnalyticsUtil.onTerminateApp("Y", ServiceAlert.AlertReason.TOO_MANY_REG_FAILURES);
        } catch (Exception exp) {
            DebugLog.logError("SmartChat:NgnSipService",
                    "Exception in sending Analytics event for TerminateApp: " + exp);
        }
        AppLibRegistry.CarrierCapabilities.restartApp(NgnAppInfo.getContext(), true);
        configPull401StartTime = 0;
        configPull401Count = 0;
        callTimestamp = 0;
        configPull403Count = 0;
    }

    // Maps an incoming INVITE or MESSAGE to a session type from its Accept-Contact or Content-Type header.
    static int getSessionType(InviteEvent event) {
        int sessionType = 1;
        SipMessage sipMessage = event.getSipMessage();
        String acceptContact = sipMessage.getSipHeaderValue("Accept-Contact");
        DebugLog.logDebug("SmartChat:NgnSipService", "getSessionType : Accept-Contact : " + acceptContact);
        // "c" is the SIP compact form of Content-Type.
        String contentType = sipMessage.getSipHeaderValue("c");
        tsip_request_type_t requestType = sipMessage.getRequestType();
        twrap_media_type_t mediaType = event.getMediaType();
        if (requestType == tsip_request_type_t.tsip_INVITE) {
            if (acceptContact == null) {
                if (mediaType == twrap_media_type_t.twrap_media_audio) {
                    return sessionType;
                }
                if (mediaType == twrap_media_type_t.twrap_media_msrp) {
                    return 3;
                }
            } else {
                if (acceptContact.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
                    return sessionType;
                }
                if (acceptContact.contains("+g.gsma.rcs.ipcall")) {
                    return 2;
                }
                if (acceptContact.contains("+g.oma.sip-im")) {
                    return 3;
                }
            }
        } else if (requestType == tsip_request_type_t.tsip_MESSAGE) {
            if (acceptContact == null) {
                if (contentType.equalsIgnoreCase("application/vnd.3gpp.sms")) {
                    return 5;
                }
                if (contentType.equalsIgnoreCase("message/cpim")) {
                    return 3;
                }
            } else {
                if (acceptContact.contains("+g.3gpp.smsip")) {
                    return 5;
                }
                if (acceptContact.contains("+g.oma.sip-im")) {
                    return 3;
                }
            }
        }
        return 6;
    }

    // Extracts this device's registration state and contact details from a reg-event NOTIFY body.
    public static RegistrationInfo parseNotifyXml(String notifyXml, String sipUri) {
        RegistrationInfo registrationInfo = null;
        DebugLog.logInfo("SmartChat:NgnSipService", "parseNotifyXML");
        String selfNumber = UriUtils.getUserPart(
                Engine.getInstance().getSettings().getString(ConfigKeys.IDENTITY_IMPU, "sip:+12345@ims.example"));
        int registrationStart = notifyXml.indexOf("registration aor=\"" + RegistrationSession.current.getAor());
        int registrationEnd = notifyXml.indexOf("/registration");
        // This also covers both markers being absent (both -1). A start at index 0 is treated as
        // absent by the next check.
        if (registrationStart >= registrationEnd) {
            DebugLog.logInfo("SmartChat:NgnSipService", "parsing complete ");
        } else if (registrationStart > 0 && registrationEnd > 0) {
            String registration = notifyXml.substring(registrationStart, registrationEnd);
            if (registration.contains(selfNumber)) {
                int stateIndex = registration.indexOf("state=");
                if (stateIndex > 0) {
                    // Skips "state=" and then the opening quote. For example, state="active"
                    // yields "active".
                    stateIndex += 6;
                    String afterState = registration.substring(stateIndex + 1);
                    String state = afterState.substring(0, afterState.indexOf("\""));
                    // A terminated state is only logged. It is still copied into every contact
                    // parsed below.
                    if (state.trim().equalsIgnoreCase("terminated")) {
                        DebugLog.logDebug("SmartChat:NgnSipService",
                                "Registration state received as terminated");
                    }
                    // The loop ends only through break or return. Each pass cuts the string past
                    // the closing contact tag, so the next search finds the following contact.
                    do {
                        int contactStart = registration.indexOf("contact");
                        int contactEnd = registration.indexOf("contact>");
                        if (contactStart <= 0 || contactEnd <= 0) {
                            break;
                        }
                        // 7 skips the word "contact" and 8 moves past "contact>", so the substring
                        // runs from just after the opening tag name to just after the closing tag.
                        contactStart += 7;
                        contactEnd += 8;
                        String contact = registration.substring(contactStart, contactEnd);
                        DebugLog.logInfo("SmartChat:NgnSipService", "contact string is : " + contact);
                        if (contact == null) {
                            break;
                        }
                        // Each pass overwrites registrationInfo, so earlier contacts are dropped
                        // unless a return fires.
                        registrationInfo = parseNotifyEvent(contact, sipUri);
                        if (registrationInfo == null) {
                            return registrationInfo;
                        }
                        registrationInfo.registrationState = state;
                        if (registrationInfo.event.equalsIgnoreCase("deactivated")) {
                            return registrationInfo;
                        }
                        // Only an active contact with a "shortened" event carries an expiry. Every
                        // other case stores 0.
                        if (registrationInfo.state.equalsIgnoreCase("active")
                                && registrationInfo.event.equalsIgnoreCase("shortened")) {
                            int expiresIndex = contact.indexOf("expires=");
                            if (expiresIndex > 0) {
                                // Skips "expires=" and the opening quote. For example,
                                // expires="600" gives 600. A non-numeric value makes parseInt
                                // throw out of this method.
                                expiresIndex += 8;
                                String afterExpires = contact.substring(expiresIndex + 1);
                                DebugLog.logDebug("SmartChat:NgnSipService", "String after expire: " + afterExpires);
                                String expires = afterExpires.substring(0, afterExpires.indexOf("\""));
                                DebugLog.logDebug("SmartChat:NgnSipService", "expire Value: " + expires);
                                registrationInfo.expires = Integer.parseInt(expires);
                            } else {
                                registrationInfo.expires = 0;
                            }
                        } else {
                            registrationInfo.expires = 0;
                        }
                        registration = registration.substring(contactEnd);
                    } while (registration != null);
                    DebugLog.logDebug("SmartChat:NgnSipService", "parsing complete, returning messageInfo ");
                    return registrationInfo;
                }
                DebugLog.logInfo("SmartChat:NgnSipService", "registration state is not present ");
            } else {
                DebugLog.logInfo("SmartChat:NgnSipService", "registration does not contain self num");
            }
        } else {
            DebugLog.logInfo("SmartChat:NgnSipService", "notify does not contain /registration");
        }
        return registrationInfo;
    }

    /**
     * Prefers Referred-By, stripped of its enclosing angle brackets and its parameters. For
     * example, "<sip:+1555@ims;x=y>" becomes "sip:+1555@ims". Otherwise it falls back to
     * P-Asserted-Identity unchanged. A null message gives null.
     */
    public static String getContactHeader(SipMessage lastSipMsg) {
        String contactHeader = null;
        if (lastSipMsg != null) {
            String referredByValue = lastSipMsg.getSipHeaderValue("referred-by");
            DebugLog.logInfo("SmartChat:NgnSipService", " referred-by "+referredByValue);

            if (referredByValue != null) {
                // Assumes the value is wrapped in one character on each side and is at least two
                // characters long; a shorter value throws.
                contactHeader = referredByValue.substring(1, referredByValue.length() - 1);
                DebugLog.logInfo("SmartChat:NgnSipService", " referred-by after <> "+contactHeader);
                if (contactHeader.contains(";")) {
                    contactHeader = contactHeader.substring(0, contactHeader.indexOf(";"));
                }
                DebugLog.logInfo("SmartChat:NgnSipService", " referred-by after ; "+ contactHeader);
            } else {
                String passertIdentity = lastSipMsg.getSipHeaderValue("P-Asserted-Identity");
                DebugLog.logInfo("SmartChat:NgnSipService", " P-Asserted-Identity "+passertIdentity);
                contactHeader = passertIdentity;
            }
        }
        return contactHeader;
    }

    /**
     * Codes 963 and 964 share one counter. Every third occurrence triggers a config pull and
     * resets it, and all other codes are ignored.
     */
    public static void handleErrorCode(int code) {

        switch (code) {
            case 964:
            case 963:
                if (++consecutive963Count >= 3) {
                    triggerConfigPullForErrorCase(code);
                    consecutive963Count = 0;
                }
                return;

        }
    }

    /**
     * Counts REGISTER failures per code and escalates. Every third 404, 401 or 403 leads to a
     * config pull. Every fourth other 4xx–6xx, except 423, starts a re-registration.
     */
    static void processErrorCodes(int code, tsip_request_type_t requestType, String contentType, SipMessage message) {
        DebugLog.logDebug("SmartChat:NgnSipService",
                "ProcessErrcodes Code = ; MethodName = " + code + requestType);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g404_Count = " + g404Count);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g401_Count = " + g401Count);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g403_Count = " + g403Count);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g4xx_6xxCount = " + g4xx6xxCount);
        // Failures of periodic REGISTER or SUBSCRIBE refreshes are only logged and never reach the
        // counters below.
        if (periodicRegistration && code != 200 && (requestType == tsip_request_type_t.tsip_REGISTER
                || requestType == tsip_request_type_t.tsip_SUBSCRIBE)) {
            DebugLog.logInfo("SmartChat:NgnSipService",
                    "ProcessErrcodes: Non 2xx for periodic  REGISTER or SUBSCRIBE");
        } else {
            AppLibRegistry.getAppHost();
            AppLibRegistry.getAppHost();
            if (code >= 400 && code < 700 && requestType == tsip_request_type_t.tsip_REGISTER) {
                if (code == 404) {
                    // The counter goes 0→1→2 on the first two 404s, so the third one pulls config
                    // and resets it.
                    if (g404Count >= 2) {
                        g404Count = 0;
                        triggerConfigPullForErrorCase(code);
                    } else {
                        g404Count++;
                    }
                } else if (code == 401) {
                    if (g401Count >= 2) {
                        g401Count = 0;
                        // The 90-minute window starts only when no 401 pulls have been counted
                        // yet.
                        if (configPull401Count == 0) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Initialising startTime ConfigPull for 401");
                            configPull401StartTime = System.currentTimeMillis();
                        }
                        float elapsedMinutes = elapsedMinutesSince(configPull401StartTime);
                        DebugLog.logDebug("SmartChat:NgnSipService",
                                "configPull_401_Cnt: " + configPull401Count + " elapsedTimeMin: " + elapsedMinutes);
                        // For example, pulls on the 3rd, 6th, 9th and 12th 401 raise the count to
                        // 4. The 15th 401, if still within 90 minutes, restarts the app instead of
                        // pulling.
                        if (configPull401Count > 3 && elapsedMinutes <= 90.0F) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "ConfigPull triggered 4 times in an hour for 401 error.Terminate App and restart");
                            terminateApp();
                        } else if (elapsedMinutes > 90.0F) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Resetting the configPull_401_Cnt since elapsed time is more than 90 minutes");
                            configPull401Count = 0;
                        } else {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Trigger Config pull due to register 401 error");
                            configPull401Count++;
                            triggerConfigPullForErrorCase(code);
                        }
                    } else {
                        g401Count++;
                    }
                } else if (code == 403) {
                    // Same throttle as 401, with its own counters and window start.
                    if (g403Count >= 2) {
                        g403Count = 0;
                        if (configPull403Count == 0) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Initialising startTime ConfigPull for 403");
                            callTimestamp = System.currentTimeMillis();
                        }
                        float elapsedMinutes = elapsedMinutesSince(callTimestamp);
                        DebugLog.logDebug("SmartChat:NgnSipService",
                                "configPull_403_Cnt: " + configPull403Count + " elapsedTimeMin: " + elapsedMinutes);
                        if (configPull403Count > 3 && elapsedMinutes <= 90.0F) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "ConfigPull triggered 4 times in an hour for 403 error.Terminate App and restart");
                            terminateApp();
                        } else if (elapsedMinutes > 90.0F) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Resetting the configPull_403_Cnt since elapsed time is more than 90 minutes");
                            configPull403Count = 0;
                        } else {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Trigger Config pull due to register 403 error");
                            configPull403Count++;
                            triggerConfigPullForErrorCase(code);
                        }
                    } else {
                        g403Count++;
                    }
                } else if (code != 423) {
                    // With the >= 3 test the counter reaches 3 after three failures, so the fourth
                    // one starts the re-registration on a new thread and resets it.
                    if (g4xx6xxCount >= 3) {
                        g4xx6xxCount = 0;
                        new Thread(new ReRegisterTask()).start();
                    } else {
                        g4xx6xxCount++;
                    }
                }
            } else if (code == 504 && requestType != tsip_request_type_t.tsip_REGISTER
                    && requestType != tsip_request_type_t.tsip_SUBSCRIBE && !StringHelper.isNullOrEmpty(contentType)
                    && StringHelper.contains(contentType, "application/3gpp-ims+xml") && message != null) {
                byte[] sipContent = message.getSipContent();
                if (sipContent != null) {
                    // Decoded with the platform default charset.
                    String content = new String(sipContent);
                    if (!StringHelper.isNullOrEmpty(content) && content.contains("alternative-service")
                            && content.contains("restoration") && content.contains("initial-registration")) {
                        new Thread(new InitialRegistrationTask()).start();
                    }
                }
            }
        }
    }

    /**
     * Acts only when a session with this id exists. It then hangs up every session whose remote
     * URI matches the conference URI or the conference factory URI, and shows a single toast if
     * any were hung up.
     */
    static void clearCallOnConferenceFail(long sessionId) {
        DebugLog.logInfo("SmartChat:NgnSipService", "clearCallOnConferenceFail: " + sessionId);
        String conferenceFactoryUri = AppUtils.getConferenceFactoryUri();
        boolean conferenceCallCleared;
        if (CallSession.getSession(sessionId) != null) {
            conferenceCallCleared = false;
            for (CallSession session : CallSession.getSessions().getAll()) {
                DebugLog.logDebug("SmartChat:NgnSipService",
                        "remote URI for the session: " + session.getRemotePartyUri());
                if (!session.getRemotePartyUri().equalsIgnoreCase(conferenceUri)
                        && !session.getRemotePartyUri().equalsIgnoreCase(conferenceFactoryUri)) {
                    continue;
                }
                DebugLog.logDebug("SmartChat:NgnSipService", "Conference call");
                session.hangUpCall();
                conferenceCallCleared = true;
            }
        } else {
            DebugLog.logDebug("SmartChat:NgnSipService", "Call is not for conference call");
            conferenceCallCleared = false;
        }
        if (conferenceCallCleared) {
            DebugLog.logDebug("SmartChat:NgnSipService", "display toast");
            ToastHelper.showToast(117, NgnAppInfo.getContext());
        }
    }

    /**
     * Every overload sets "sipCode", using 0 when the caller gives none.
     */
    static void broadcastInviteEvent(NgnInviteEventArgs args) {
        DebugLog.logDebug("SmartChat:NgnSipService", "broadcastInviteEvent  ");
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", 0);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastInviteEvent(NgnInviteEventArgs args, int callCategory) {
        DebugLog.logDebug("SmartChat:NgnSipService", "broadcastInviteEvent  : callCategory" + callCategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("call_category", callCategory);
        intent.putExtra("sipCode", 0);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode) {
        DebugLog.logDebug("SmartChat:NgnSipService", "broadcastInviteEvent sipCode ");
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", sipCode);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteUri) {
        DebugLog.logDebug("SmartChat:NgnSipService",
                "broadcastInviteEvent NgnInviteEventArgs msg : " + args + " sipCode: " + (int) sipCode
                + " remoteUri: " + remoteUri);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", sipCode);
        intent.putExtra("remoteUri", remoteUri);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteUri, int callCategory) {
        DebugLog.logDebug("SmartChat:NgnSipService",
                "broadcastInviteEvent NgnInviteEventArgs msg : " + args + " sipCode: " + (int) sipCode
                + " remoteUri: " + remoteUri + " callCategory" + callCategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", sipCode);
        intent.putExtra("remoteUri", remoteUri);
        intent.putExtra("callCategory", callCategory);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Tracks a cellular network with internet capability and forwards its gain or loss to
     * registration handling.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
        public NetworkCallbackListener() {
            // The request is built here, so it is set whenever networkCallback is.
            FeatureFlags.networkRequest = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        }

        @Override
        public final void onAvailable(final Network network) {
            super.onAvailable(network);
            DebugLog.logInfo("SmartChat:NgnSipService", "NetworkCallbackListener.onAvailable: network : " + network);
            // Kept so later code can refer to the most recently available cellular network.
            FeatureFlags.activeNetwork = network;

            Engine.getInstance().getNetworkService().onNetworkAvailable();

        }

        @Override
        public final void onLost(final Network network) {
            super.onLost(network);
            DebugLog.logWarn("SmartChat:NgnSipService", "NetworkCallbackListener.onLost: network : " + network);
            // Losing the network clears registration state. activeNetwork is not cleared here.
            FeatureFlags.clearRegistrationState();
        }
    }
}
