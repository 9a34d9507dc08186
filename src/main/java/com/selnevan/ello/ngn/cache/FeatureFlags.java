/*
 * Keeps SIP registration, call and messaging state for the whole process in static fields, and
 * reacts to events from the native SIP stack, from alarm timers and from the cellular network
 * callback. The stack callback passes each event to the nested AlarmHandler. Its handlers update
 * the shared flags, arm or disarm timers through IxvoliaTimerHandler, answer or reject sessions,
 * and report results as broadcast intents. Registration failures feed counters in
 * processErrorCodes that start configuration pulls and, past a limit, restart the app.
 * NetworkCallbackListener requests a cellular network, and bindProcessToNetwork later binds the
 * process to it. A FeatureFlags instance must exist before AlarmHandler.instance, networkCallback
 * or networkRequest are used.
 */
package com.selnevan.ello.ngn.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import com.ixvolia.android.incallui.InCallActivity;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.analytics.ServiceAlert;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.CamelSetupTone;
import com.selnevan.ello.ngn.events.MessageStatus;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.PublicationEventType;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.sip.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.sip.NgnInviteSession.ReferStatus;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnPublicationSession;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ngn.utils.DateUtil;
import com.selnevan.ello.ngn.utils.NgnHashMap;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ngn.config.ussd.ResponseType;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.services.messaging.sms.SmsMessagingService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Scanner;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.OptionsEvent;
import org.doubango.tinyWRAP.OptionsSession;
import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.RegistrationEvent;
import org.doubango.tinyWRAP.SMSData;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.SdpMessage;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.SubscriptionSession;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.tsip_options_event_type_t;
import org.doubango.tinyWRAP.tsip_register_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.tsip_subscribe_event_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.doubango.tinyWRAP.twrap_sms_type_t;

/**
 * Holds SIP session state and counters as statics, so every instance shares them and a new
 * instance does not reset them.
 *
 * Service that controls the SIP stack (Start/Stop). Psedo Android Service.
 */
// Keeps SIP registration state and runs alarm-driven timers and network callbacks.
/*
 * SIP service: dialog event handling and the cellular network callback.
 */
// SIP service state. The nested AlarmHandler reacts to subscription, registration and stack
// events; NetworkCallbackListener tracks the cellular network.
public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {

    private static final String TAG = "SmartChat:NgnSipService";
    /**
     * Registration-event subscription dialog of type Reg, created when the register dialog first
     * connects. onSubscribeRefreshTimer refreshes it and isConnected checks its state.
     * resetParameters, or the register dialog's termination, releases it and sets it back to null,
     * so every reader checks it for null first.
     */
    private static ConferenceDialog activeSession;
    /**
     * Partial wake lock shared by every instance and created only by the first constructor. The
     * refresh and pullback timer handlers acquire it before sending REGISTER. It is released when
     * the register dialog connects, terminates or hits a transport error, and by stop() and
     * resetParameters(). Every acquire and release is guarded by isHeld(), so a second acquire or
     * a stray release does not happen.
     */
    private static PowerManager.WakeLock registrationWakeLock;
    /**
     * Start of the 90-minute window in which configuration pulls caused by REGISTER 401 are
     * counted. processErrorCodes sets it when configPull401Count is zero, and terminateApp clears
     * it together with the count.
     */
    private static long configPull401StartTime;
    /**
     * Number of configuration pulls started for REGISTER 401 inside the current window. When it is
     * above 3 and the window is at most 90 minutes old, the next 401 round restarts the app
     * instead of pulling again.
     */
    private static int configPull401Count;
    /**
     * Start of the 90-minute window for REGISTER 403 configuration pulls, the 403 counterpart of
     * configPull401StartTime. processErrorCodes sets it when configPull403Count is zero.
     * resetCallTimestamp and terminateApp set it back to 0.
     */
    private static long callTimestamp;
    /**
     * Number of configuration pulls started for REGISTER 403 inside the window that callTimestamp
     * opens. The same limit of more than 3 within 90 minutes applies.
     */
    private static int configPull403Count;
    /**
     * Remote party URI of the call whose INVITE last got a 200 OK outside a conference. A later
     * sipfrag NOTIFY adds its number to the connected conference members while
     * AvCallManager.wifiRovingFlag is set.
     */
    private static String currentActiveNumber;
    /**
     * Fetched lazily by getConnectivityManager. It is volatile, so a value written on one thread
     * is seen by the stack, alarm and network callback threads.
     */
    private static volatile ConnectivityManager connectivityManager;
    /**
     * Request for a cellular network with internet capability, built by NetworkCallbackListener's
     * constructor. It stays null until a FeatureFlags instance has been created on Lollipop or
     * later, and requestNetwork needs it.
     */
    public static NetworkRequest networkRequest;
    /**
     * Set by the constructor on Lollipop or later and passed to requestNetwork and
     * unregisterNetworkCallback. While it is null, clearRegistrationState does nothing except
     * clear activeNetwork.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;
    private static int g5xxCount = 0;
    private static int errorCount = 0;
    private static int configPullRetries = 0;
    /**
     * Consecutive REGISTER 404 responses. processErrorCodes starts a configuration pull on every
     * third one, and resetCallCount clears it after a successful registration.
     */
    private static int g404Count = 0;
    /**
     * Consecutive REGISTER 403 responses. Every third one opens a throttled pull round;
     * resetSessionCounter clears it after a successful registration.
     */
    private static int g403Count = 0;
    /**
     * Consecutive REGISTER 401 responses. Every third one opens a throttled pull round;
     * resetKeepAliveCount clears it after a successful registration.
     */
    private static int g401Count = 0;
    /**
     * Other REGISTER responses from 400 to 699, except 401, 403, 404 and 423. Every fourth one
     * starts ReRegisterTask on a new thread; resetRegisterCount clears it.
     */
    private static int g4xx6xxCount = 0;
    /**
     * While set, processErrorCodes ignores non-200 responses to REGISTER and SUBSCRIBE, so a
     * failing periodic refresh moves none of the failure counters.
     */
    public static boolean periodicRegistration = false;
    public static boolean wifiDisabledByCall = false;
    public static boolean conferenceActive = false;
    /**
     * Set while a deregistration is under way. With it set, a 200 to REGISTER deletes the stored
     * registered URI from the registration cache instead of saving one. When the register dialog
     * terminates, it sets deregistered and is cleared. resetParameters clears it too.
     */
    public static boolean deregistrationInProgress = false;
    /**
     * Service-Route header of the last REGISTER response, or null when absent. It is the tail of
     * contactHeader. The RP-ACK and RP-ERROR MESSAGEs add a Route of pcscfHostPort with ";lr" only
     * while it is null.
     */
    public static String serviceRoute = null;
    /**
     * Built after each successful registration from the user name, ":", then the port or the
     * isSecure() value, then ";" and serviceRoute or "lr". The messaging code here only logs it.
     */
    public static String contactHeader = null;
    /**
     * Host and port used as "pcscfHostPort;lr" in the Route header of RP-ACK and RP-ERROR messages
     * while serviceRoute is null.
     */
    public static String pcscfHostPort = null;
    public static int timeoutSeconds = 15;
    public static boolean registrationInProgress = false;
    public static boolean registered = false;
    public static boolean simSignalEnabled;
    /**
     * Next nonce taken from the last REGISTER response. onRegistrationRefreshTimer attaches it as
     * the payload of the refresh REGISTER. resetParameters clears it unless a PS handover is
     * ongoing.
     */
    public static String registerPayload = null;
    /**
     * Codec negotiated from the SDP of the latest connected call or of a media no-change event,
     * found by AvSession.getNegotiatedCodecId.
     */
    public static tdav_codec_id_t audioCodec = tdav_codec_id_t.tdav_codec_id_none;
    /**
     * Set by a dialog transport error while a call is in progress. When the register dialog then
     * terminates outside a handover, every remaining call is recorded as ended ABNORMAL and the
     * flag is cleared. A call end during a handover also clears it.
     */
    public static boolean conferenceCallActive = false;
    /**
     * Set when a REGISTER gets 403, just before UNREGISTRATION_OK is broadcast for it.
     */
    public static boolean forbidden = false;
    /**
     * True when the last successful registration ran over WLAN. The register dialog connect sets
     * it, and cellularRegistered is the opposite; resetParameters clears both.
     */
    public static boolean wifiRegistered = false;
    /**
     * Set by the pullback and refresh timer handlers once the SIM is usable on a capable carrier.
     * It gates sending REGISTER there, and arming the retry timer after stack stops and IPsec
     * failures.
     */
    public static boolean simReady = false;
    /**
     * Starts true. A successful registration clears it, and the register dialog's termination
     * during a deregistration sets it again.
     */
    public static boolean deregistered = true;
    /**
     * True when the last successful registration ran over a non-WLAN interface. While it is true,
     * the cellular network request and process binding are kept.
     */
    public static boolean cellularRegistered = false;
    /**
     * Set when the register dialog fails with a transport error; cleared whenever the stack stops.
     */
    public static boolean registrationFailed = false;
    private static int lastCallId = -1;
    /**
     * When set, the next expiry of the retry timer calls the registration service's isRegistered
     * instead of retrying, and then clears the flag.
     */
    public static boolean isIpv6Enabled = false;
    /**
     * Result of the last manageRegRetryTimer call, written wherever that timer is armed or
     * stopped. It is cleared at the start of every retry expiry.
     */
    public static boolean retryAlarmRunning = false;
    private static final Random random = new Random();
    /**
     * Conference URI taken from the Contact of a 200 OK from a conference focus. Calls whose
     * remote URI equals it, or one of AppUtils' conference URIs, are treated as conference calls
     * on failure and on termination.
     */
    public static String conferenceUri = "";
    /**
     * Counts the results of sipfrag NOTIFYs after an explicit call transfer. It returns to 0 when
     * it equals expectedNotifyCount, or when a failure follows one counted NOTIFY.
     */
    public static int notifyCount = 0;
    public static int expectedNotifyCount = 5;
    /**
     * Carrier rules from AppLibRegistry.getAppHost(), set by the constructor. Analytics code
     * fetches it again wherever it is found null before use.
     */
    private static CarrierRules configuration = null;
    /**
     * Identity returned by getUserName. It is filled lazily from DEFAULT_IDENTITY, and
     * notifyListeners replaces it with the first P-Associated-URI of a REGISTER response.
     */
    private static String defaultIdentity = null;
    /**
     * Identity returned by getDomain. setDefaultSipUriIdentity replaces it with the first
     * P-Associated-URI containing "sip:". onMessagingEvent compares the To number of incoming SMS
     * with the number in it.
     */
    private static String defaultSipUriIdentity = null;
    /**
     * Counts stack events 963 and 964; other codes do not reset it. The third one starts a
     * configuration pull and sets it back to 0.
     */
    private static int consecutive963Count = 0;
    /**
     * Keep-alive period in seconds from the last register or periodic register response, after
     * clamping. onKeepAliveTimer re-arms with it times 1000.
     */
    private static int keepAliveInterval = 0;
    /**
     * Network most recently reported by NetworkCallbackListener.onAvailable. bindProcessToNetwork
     * binds to it, and clearRegistrationState sets it back to null.
     */
    private static Network activeNetwork = null;
    /**
     * Each instance has its own handler bound to it. The constructor publishes it through the
     * static instance field, so the most recently built instance receives the alarm callbacks.
     */
    private final AlarmHandler callbackHandler = new AlarmHandler(this);
    /** The alarm receivers reach the timer expiry handlers through this. */
    public static AlarmHandler instance;
    /**
     * Settings read when the instance is built. They supply the KEEP_ALIVE_INTERVAL fallback when
     * a keep-alive value is clamped.
     */
    private final NgnSettings configStore = Engine.getInstance().getSettings();
	private static int contactRequestRetries = 0;
	private static long lastTimestamp;
	/**
	 * Returned by getStatus. It is set from the phrase of stack event 960 and zeroed when the
	 * tunnel comes up (958) and by resetParameters. While it is positive after a 960 with the
	 * stack already stopped, a stack reset runs instead of the retry timer.
	 */
	private static int activeSessionCount = 0;
    //Registration expiry value
    private static int     registrationRefresh   = 0;
    private static int pendingCount = 0;
    private static int retryCount = 0;
    private static int failureCount = 0;
    private static int attemptCount = 0;
    public static boolean settingsChanged = false;
    public static boolean isSRVCCSupported = false;
    public static boolean isVoLTERcsEnabled = false;
    public static boolean prevSRVCCState = false;
    public static boolean isSIPSupported = false;
    private static String cachedRoute = null;
    private static int stateCounter = 0;
    public static boolean serviceReady = false;
    public static String cachedValue = null;
    public static boolean serviceActive = false;
    public static boolean isPushEnabled = false;
    public static boolean forceActivation = false;
    public static String cachedText = "";
    private static final Random travel = new Random();
    public static String extraInfo = "";
    private static CarrierRules carrierRules = null;
    private static long lastUpdateTime = 0;
    private static int lastRegistrationTimeout;
    private static int pendingRequestCount;
    private static int registrationObjectCount = 0;
    /**
     * Resolved once per instance when the instance is built. resetParameters releases its network
     * lock through AlarmHandler.owner.
     */
    private final IpVersionResolver versionResolver = Engine.initMediaStack().getIpVersionResolver();


    public FeatureFlags() {
        // Publishes this instance's handler so the alarm receivers reach the expiry handlers. A
        // later instance replaces it.
        instance = callbackHandler;
        // The lock is static, so only the first instance creates it and later instances reuse the
        // same lock.
        if (registrationWakeLock == null) {
            PowerManager powerManager = (PowerManager) NgnAppInfo.getContext().getSystemService(Context.POWER_SERVICE);
            registrationWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingRegistration");
            DebugLog.logDebug("SmartChat:NgnSipService", " Wakelock mRegistrationLock created with reference count");
        }
        // Carrier rules are fetched here once. Handlers that find the field null fetch them again
        // before analytics calls.
        configuration = AppLibRegistry.getAppHost();
        // ConnectivityManager.NetworkCallback exists from Lollipop on. On older versions
        // networkCallback stays null, and clearRegistrationState then skips the network teardown.
        if (AppUtils.isLollipopOrLater()) {
            DebugLog.logDebug("SmartChat:NgnSipService", " Created NetworkRequestCallback");
            networkCallback = new NetworkCallbackListener();
        }
    }

    /**
     * Returns the cached ConnectivityManager, fetching it from the application context on first
     * use.
     */
    private static ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager =
                    (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Reports to analytics that the app restarts after too many registration failures, restarts
     * the app, and then zeroes both 90-minute windows and their pull counts. An analytics failure
     * is only logged, so the restart call still follows.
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
        // Starts at 1, which is returned for audio INVITEs without Accept-Contact and for MMTEL
        // ones. Anything not matched below returns 6, including every request type other than
        // INVITE and MESSAGE. Example: an INVITE whose Accept-Contact holds "+g.gsma.rcs.ipcall"
        // gives 2. One that holds both the mmtel tag and ipcall gives 1, because mmtel is tested
        // first.
        int sessionType = 1;
        SipMessage sipMessage = event.getSipMessage();
        String acceptContact = sipMessage.getSipHeaderValue("Accept-Contact");
        DebugLog.logDebug("SmartChat:NgnSipService", "getSessionType : Accept-Contact : " + acceptContact);
        // "c" is the compact form of the Content-Type header. It is consulted only for MESSAGE
        // requests without Accept-Contact.
        String contentType = sipMessage.getSipHeaderValue("c");
        tsip_request_type_t requestType = sipMessage.getRequestType();
        twrap_media_type_t mediaType = event.getMediaType();
        // An INVITE without Accept-Contact is typed by its SDP media: audio gives 1, MSRP gives 3,
        // and any other media falls through to 6.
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
            // A MESSAGE without Accept-Contact is typed by its body: a 3GPP SMS gives 5 and CPIM
            // gives 3. With Accept-Contact, the smsip tag gives 5 and the sip-im tag gives 3.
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
        // Own number taken from the IMPU setting. Only a registration element that mentions it is
        // parsed further.
        String selfNumber = UriUtils.getUserPart(
                Engine.getInstance().getSettings().getString(ConfigKeys.IDENTITY_IMPU, "sip:+12345@ims.example"));
        // Parsing needs the registration element for the configured remote URI and a later
        // "/registration" text. If the start is not before the end, which includes both being
        // absent (-1 and -1), null is returned after the log. A start at index 0 is also rejected
        // by the next check.
        int registrationStart = notifyXml.indexOf("registration aor=\"" + NgnShimLayerService.sipConfig.getRemoteUri());
        int registrationEnd = notifyXml.indexOf("/registration");
        if (registrationStart >= registrationEnd) {
            DebugLog.logInfo("SmartChat:NgnSipService", "parsing complete ");
        } else if (registrationStart > 0 && registrationEnd > 0) {
            String registration = notifyXml.substring(registrationStart, registrationEnd);
            if (registration.contains(selfNumber)) {
                // Example: for 'state="active"', the index lands on "s", adding 6 reaches the
                // opening quote, and the text after it up to the next quote gives "active". A
                // terminated registration state is only logged here and is copied into the result
                // below.
                int stateIndex = registration.indexOf("state=");
                if (stateIndex > 0) {
                    stateIndex += 6;
                    String afterState = registration.substring(stateIndex + 1);
                    String state = afterState.substring(0, afterState.indexOf("\""));
                    if (state.trim().equalsIgnoreCase("terminated")) {
                        DebugLog.logDebug("SmartChat:NgnSipService",
                                "Registration state received as terminated");
                    }
                    // Walks every contact element of the registration. Each pass parses one
                    // contact with parseNotifyEvent and cuts registration after it, so the
                    // returned info belongs to the last contact. Only a null result or a
                    // deactivated event returns early. The loop ends through the break once no
                    // contact text is left.
                    do {
                        int contactStart = registration.indexOf("contact");
                        int contactEnd = registration.indexOf("contact>");
                        if (contactStart <= 0 || contactEnd <= 0) {
                            break;
                        }
                        // Moves past "contact" at the start and past "contact>" at the end, so the
                        // slice runs from the element's attributes to just after its closing tag.
                        contactStart += 7;
                        contactEnd += 8;
                        String contact = registration.substring(contactStart, contactEnd);
                        DebugLog.logInfo("SmartChat:NgnSipService", "contact string is : " + contact);
                        if (contact == null) {
                            break;
                        }
                        registrationInfo = parseNotifyEvent(contact, sipUri);
                        if (registrationInfo == null) {
                            return registrationInfo;
                        }
                        // The registration-level state is stored apart from the contact state that
                        // parseNotifyEvent fills. onSubscriptionEvent treats either one being
                        // terminated as a deactivation.
                        registrationInfo.registrationState = state;
                        // A deactivated contact ends the walk at once, so later contacts do not
                        // overwrite it.
                        if (registrationInfo.event.equalsIgnoreCase("deactivated")) {
                            return registrationInfo;
                        }
                        // Only an active contact with a shortened event keeps an expiry, read from
                        // expires="N" the same way as the state. Example: expires="120" gives 120.
                        // Every other contact gets 0. Integer.parseInt throws on a value that is
                        // not a number.
                        if (registrationInfo.state.equalsIgnoreCase("active")
                                && registrationInfo.event.equalsIgnoreCase("shortened")) {
                            int expiresIndex = contact.indexOf("expires=");
                            if (expiresIndex > 0) {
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

    public static String getContactHeader(SipMessage lastSipMsg) {
        String contactHeader = null;
        if (lastSipMsg != null) {
            String referredByValue = lastSipMsg.getSipHeaderValue("referred-by");
            DebugLog.logInfo("SmartChat:NgnSipService", " referred-by "+referredByValue);

            if (referredByValue != null) {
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
     * Called by onStackEvent for every stack event before its own switch. Only 963 and 964 are
     * counted; every third one starts a configuration pull through triggerConfigPullForErrorCase
     * and restarts the count.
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
     * Turns repeated failure responses into recovery actions. Non-200 REGISTER responses raise
     * per-code counters. 404 pulls the configuration on every third response. 401 and 403 do the
     * same, but throttled inside a 90-minute window that can end in an app restart. Any other 4xx
     * to 6xx except 423 starts ReRegisterTask on every fourth. A 504 to another request, with a
     * 3GPP IMS XML body asking for initial registration, starts InitialRegistrationTask.
     */
    static void processErrorCodes(int code, tsip_request_type_t requestType, String contentType, SipMessage message) {
        DebugLog.logDebug("SmartChat:NgnSipService",
                "ProcessErrcodes Code = ; MethodName = " + code + requestType);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g404_Count = " + g404Count);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g401_Count = " + g401Count);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g403_Count = " + g403Count);
        DebugLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: g4xx_6xxCount = " + g4xx6xxCount);
        // During periodic registration, failures of REGISTER and SUBSCRIBE are ignored completely
        // and no counter moves.
        if (periodicRegistration && code != 200 && (requestType == tsip_request_type_t.tsip_REGISTER
                || requestType == tsip_request_type_t.tsip_SUBSCRIBE)) {
            DebugLog.logInfo("SmartChat:NgnSipService",
                    "ProcessErrcodes: Non 2xx for periodic  REGISTER or SUBSCRIBE");
        } else {
            AppLibRegistry.getAppHost();
            AppLibRegistry.getAppHost();
            if (code >= 400 && code < 700 && requestType == tsip_request_type_t.tsip_REGISTER) {
                if (code == 404) {
                    // Example: with g404Count at 0, the first 404 makes it 1 and the second 2. The
                    // third finds 2, resets it to 0 and pulls. The fourth starts counting again.
                    if (g404Count >= 2) {
                        g404Count = 0;
                        triggerConfigPullForErrorCase(code);
                    } else {
                        g404Count++;
                    }
                } else if (code == 401) {
                    if (g401Count >= 2) {
                        g401Count = 0;
                        // The window opens at the first pull of a round. Later rounds keep
                        // measuring from that moment until the count returns to 0.
                        if (configPull401Count == 0) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Initialising startTime ConfigPull for 401");
                            configPull401StartTime = System.currentTimeMillis();
                        }
                        float elapsedMinutes = elapsedMinutesSince(configPull401StartTime);
                        DebugLog.logDebug("SmartChat:NgnSipService",
                                "configPull_401_Cnt: " + configPull401Count + " elapsedTimeMin: " + elapsedMinutes);
                        // Example: with four pulls already made and 60 minutes since the window
                        // opened, the fifth round restarts the app. After 95 minutes the round
                        // only resets the count to 0, with no pull, and the next round opens a
                        // fresh window.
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
                    if (g403Count >= 2) {
                        g403Count = 0;
                        if (configPull403Count == 0) {
                            DebugLog.logDebug("SmartChat:NgnSipService",
                                    "Initialising startTime ConfigPull for 403");
                            callTimestamp = System.currentTimeMillis();
                        }
                        // Same throttling as for 401, using callTimestamp and configPull403Count.
                        // After resetCallTimestamp has zeroed callTimestamp while
                        // configPull403Count is above 0, the elapsed time is huge, so that round
                        // only resets the count.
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
                    // Example: the first three such responses raise the counter to 3. The fourth
                    // finds 3, resets it and re-registers on a new thread.
                    if (g4xx6xxCount >= 3) {
                        g4xx6xxCount = 0;
                        new Thread(new ReRegisterTask()).start();
                    } else {
                        g4xx6xxCount++;
                    }
                }
            } else if (code == 504 && requestType != tsip_request_type_t.tsip_REGISTER
                    && requestType != tsip_request_type_t.tsip_SUBSCRIBE && !StringUtils.isNullOrEmpty(contentType)
                    && StringUtils.contains(contentType, "application/3gpp-ims+xml") && message != null) {
                // The body is only searched as text for the three keywords. A missing body ends
                // handling without any action.
                byte[] sipContent = message.getSipContent();
                if (sipContent != null) {
                    String content = new String(sipContent);
                    if (!StringUtils.isNullOrEmpty(content) && content.contains("alternative-service")
                            && content.contains("restoration") && content.contains("initial-registration")) {
                        new Thread(new InitialRegistrationTask()).start();
                    }
                }
            }
        }
    }

    /**
     * Acts only while sessionId still names a session. Every session whose remote URI equals
     * conferenceUri or the conference factory URI is hung up. If at least one was hung up, a toast
     * is shown.
     */
    static void clearCallOnConferenceFail(long sessionId) {
        DebugLog.logInfo("SmartChat:NgnSipService", "clearCallOnConferenceFail: " + sessionId);
        String conferenceFactoryUri = AppUtils.getConferenceFactoryUri();
        boolean conferenceCallCleared;
        if (AvSession.getSessionById(sessionId) != null) {
            conferenceCallCleared = false;
            for (AvSession session : AvSession.getSessions().getList()) {
                DebugLog.logDebug("SmartChat:NgnSipService",
                        "remote URI for the session: " + session.getRemotePartyUri());
                if (!session.getRemotePartyUri().equalsIgnoreCase(conferenceUri)
                        && !session.getRemotePartyUri().equalsIgnoreCase(conferenceFactoryUri)) {
                    continue;
                }
                DebugLog.logDebug("SmartChat:NgnSipService", "Conference call");
                session.hangup();
                conferenceCallCleared = true;
            }
        } else {
            DebugLog.logDebug("SmartChat:NgnSipService", "Call is not for conference call");
            conferenceCallCleared = false;
        }
        if (conferenceCallCleared) {
            DebugLog.logDebug("SmartChat:NgnSipService", "display toast");
            AppLibRegistry.appLib.showToast(117, NgnAppInfo.getContext());
        }
    }

    /**
     * Every broadcastInviteEvent overload sends ACTION_INVITE_EVENT with the event args under
     * EXTRA_EMBEDDED. This one puts sipCode as an int 0, while the overloads that take a code put
     * it as a short.
     */
    static void broadcastInviteEvent(NgnInviteEventArgs args) {
        DebugLog.logDebug("SmartChat:NgnSipService", "broadcastInviteEvent  ");
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", 0);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Carries the category under the key "call_category". The overloads that take a remote URI use
     * "callCategory", so a receiver has to read the key its sender used.
     */
    static void broadcastInviteEvent(NgnInviteEventArgs args, int callCategory) {
        DebugLog.logDebug("SmartChat:NgnSipService", "broadcastInviteEvent  : callCategory" + callCategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("call_category", callCategory);
        intent.putExtra("sipCode", 0);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * For a response code with no remote URI or category.
     */
    static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode) {
        DebugLog.logDebug("SmartChat:NgnSipService", "broadcastInviteEvent sipCode ");
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", sipCode);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Adds the remote URI so receivers can tell which party the event concerns.
     */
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
     * Fullest form, used for call termination. callPath tells whether the call was incoming, and
     * callTime holds the session time.
     */
    static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteUri, int callCategory,
            boolean callPath, long callTime) {
        DebugLog.logDebug(TAG, "broadcastInviteEvent NgnInviteEventArgs msg : " + args + " sipCode: " + (int) sipCode
                + " remoteUri: " + remoteUri + " callCategory" + callCategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", sipCode);
        intent.putExtra("remoteUri", remoteUri);
        intent.putExtra("callCategory", callCategory);
        intent.putExtra("callPath", callPath);
        intent.putExtra("callTime", callTime);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * The sender URI and the time travel as extras next to the embedded args.
     */
    static void broadcastMessagingEvent(NgnMessagingEventArgs args, String from, String date) {
        Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
        intent.putExtra("SmartChat:NgnMessagingEventArgsfrom", from);
        intent.putExtra("SmartChat:NgnMessagingEventArgsdate", date);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastPublicationEvent(NgnPublicationEventArgs args) {
        Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
        intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Sends the registration change first. Then, while registered, adds one to today's tracker row
     * for each enabled calling feature. Finally it sends a WiFi calling state intent whose status
     * extra is always true.
     */
    static void broadcastRegistrationEvent(NgnRegistrationEventArgs args) {
        Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
        Intent wifiIntent = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
        wifiIntent.putExtra("wifi_calling_status", true);
        wifiIntent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
        // Counts active sessions in the analytics store
        if (FeaturesUtil.isElloCallingFeatureEnabled(NgnAppInfo.getContext()) && registered) {
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "logElloActive() > labelString : " + "elloactive");
            // Today's row for the label is created with rate 1.0 on the first broadcast and raised
            // by 1.0 on each later one. The count therefore grows once per registration broadcast
            // made while registered.
            RecordInfo record = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "elloactive");
            if (record == null) {
                RecordInfo newRecord = new RecordInfo("totals", "session", "elloactive");
                newRecord.rate = 1.0;
                newRecord.label = "elloactive";
                newRecord.createdAt = System.currentTimeMillis();
                ProviderUtil.insertTracker2(NgnAppInfo.getContext(), newRecord);
            } else {
                record.rate += 1.0;
                ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), record);
            }
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logElloActive()");
        }
        // Same daily tracker update as above for the WiFi calling feature, under the "wifiactive"
        // label.
        if (FeaturesUtil.isWiFiCallingFeatureEnabled(NgnAppInfo.getContext()) && registered) {
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "logWifiActive() > labelString : " + "wifiactive");
            RecordInfo record = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "wifiactive");
            if (record == null) {
                RecordInfo newRecord = new RecordInfo("totals", "session", "wifiactive");
                newRecord.rate = 1.0;
                newRecord.label = "wifiactive";
                newRecord.createdAt = System.currentTimeMillis();
                ProviderUtil.insertTracker2(NgnAppInfo.getContext(), newRecord);
            } else {
                record.rate += 1.0;
                ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), record);
            }
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logWifiActive()");
        }
        // Sent after the tracker updates, whatever the feature flags or registration state.
        NgnAppInfo.getContext().sendBroadcast(wifiIntent);
        DebugLog.logDebug(TAG, "INTENT_WIFI_CALLING_STATE_CHANGED sent");
    }

    static void broadcastSubscriptionEvent(NgnSubscriptionEventArgs args) {
        Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
        intent.putExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Only replaces the cached identity that getUserName returns; nothing is notified.
     */
    public static void notifyListeners(String identity){
        defaultIdentity = identity;
        DebugLog.logInfo(TAG, "setDefaultIdentity..."+defaultIdentity);

    }

    // Parses the user entries and their status from the conference-info XML and
    // removes the saved members that are no longer connected.
    public static void updateConferenceLegs(String stringXml, int virtualSimSlot, int simActivationState) {
        // Two parallel lists: entry i of the URI list pairs with entry i of the status list.
        ArrayList<String> conferenceLegs_Uri= new ArrayList<String>();
        ArrayList<String> conferenceLegs_status=new ArrayList<String>();
        DebugLog.logInfo(TAG, "parseConferenceXml ");
        // fromIndex moves to the end of each user tag, so every "user entity" occurrence is read
        // once.
        int fromIndex=0;

        while(true) {
            int lastIndexOfUser = stringXml.indexOf("user entity", fromIndex);
            if (lastIndexOfUser==-1) {
                break;
            } else {
                fromIndex = stringXml.indexOf(">", lastIndexOfUser);
                if (fromIndex == -1) {
                    DebugLog.logInfo(TAG, "end of user entity tag not found in xml ");
                    break;
                }
                // Example: for '<user entity="sip:+15551234@h">' the slice is 'user
                // entity="sip:+15551234@h"'. The last quote ends the value, and the first "=" plus
                // 2 skips '="', giving "sip:+15551234@h".
                String uri = stringXml.substring(lastIndexOfUser, fromIndex);
                int key = uri.lastIndexOf("\"");
                if (key <= 0) {
                    DebugLog.logInfo(TAG, "quote not found in user entity tag ");
                    // Without a quote, the text before " state" marks the end of the value. If
                    // that is missing too, parsing of the document stops.
                    key = uri.lastIndexOf(" state") - 1;
                    if (key <= 0) {
                        DebugLog.logInfo(TAG, "state not found in xml ");
                        break;
                    }
                }

                int endIndex = key;
                key = uri.indexOf("=");
                if (key + 2 > endIndex) {
                    DebugLog.logInfo(TAG, "uri not found in user entity tag ");
                    break;
                }
                uri = uri.substring(key + 2, endIndex);
                // Looks for the first <status> after this user and moves to the ">" that ends it,
                // so the slice starts at ">".
                int statusIndex = stringXml.indexOf("<status>", lastIndexOfUser);
                statusIndex = stringXml.indexOf(">", statusIndex);
                String xmlStatus = stringXml.substring(statusIndex);
                DebugLog.logInfo(TAG, "sub string: " + xmlStatus);
                if (StringUtils.isEmpty(xmlStatus)) {
                    DebugLog.logInfo(TAG, "status not found in xml ");
                    break;
                }
                int statusQuoteIndex = xmlStatus.lastIndexOf("\"");
                if (statusQuoteIndex <= 0) {
                    statusQuoteIndex = xmlStatus.indexOf("<");
                }
                DebugLog.logInfo(TAG, "index value for status: " + statusQuoteIndex);
                key = xmlStatus.indexOf("<");
                if (key < 1) {
                    DebugLog.logInfo(TAG, "end of status not found in xml ");
                    break;
                }
                // Example: ">connected</status>..." gives "connected", by dropping the leading ">"
                // and cutting at the first "<".
                xmlStatus = xmlStatus.substring(1, key);
                conferenceLegs_Uri.add(uri);
                conferenceLegs_status.add(xmlStatus);
                DebugLog.logDebug(TAG, "URI ==>" + uri);
                DebugLog.logDebug(TAG, "status ==>" + xmlStatus);
            }
        }

        // Own number from the IDENTITY_URI setting, used only for the self-check in the log below.
        String selfNum = UriUtils.extractNumber(Engine.getInstance().getConfigurationService()
                .getString(ConfigKeys.IDENTITY_URI, "sip:+12345@sipcloud.example"));
        DebugLog.logDebug(TAG, "selfNum: " + selfNum);
        ArrayList<String> connectedNumberFromXml = new ArrayList<String>();
        for (int a = 0; a < conferenceLegs_status.size(); a++) {
            String temp_status = (String) conferenceLegs_status.get(a);
            DebugLog.logDebug(TAG, "temp_status: " + temp_status);
            // Only connected and on-hold members count as present. Each of them is also added to
            // AvSession.connectedConfMembers.
            if (temp_status.equalsIgnoreCase("connected") || temp_status.equalsIgnoreCase("on-hold")) {
                String temp_Uri = (String) conferenceLegs_Uri.get(a);
                DebugLog.logDebug(TAG, "temp_status URI: " + (String) conferenceLegs_Uri.get(a) + " temp_Uri: " + temp_Uri);
                String numberFromXml = UriUtils.extractNumber(temp_Uri);
                DebugLog.logDebug(TAG, "numberFromXml: " + numberFromXml);
                connectedNumberFromXml.add(numberFromXml);
                AvSession.connectedConfMembers.add(numberFromXml);
                DebugLog.logDebug(TAG, "isSelfNumberInConfXml: "+numberFromXml.equals(selfNum));
            }
        }

        DebugLog.logDebug(TAG, "AvSession.connected_ConfMember.size(): " + AvSession.connectedConfMembers.size() + " connectedNumberFromXml.size(): " + connectedNumberFromXml.size());
        // Pruning runs only when more numbers are saved than the XML lists as present. A saved
        // number missing from the XML is treated as having left.
        if (AvSession.connectedConfMembers.size() > connectedNumberFromXml.size()) {
            DebugLog.logDebug(TAG, "Some party left the conference.Validate from saved AvSession.connected_ConfMember");
            // The iterator removes entries, so the shared member collection is locked for the
            // whole walk.
            synchronized (AvSession.connectedConfMembers) {
                Iterator<String> iterator = AvSession.connectedConfMembers.iterator();
                while (iterator.hasNext()) {
                    String savedConfNumber = iterator.next();
                    DebugLog.logDebug(TAG, "savedConfNumber: " + savedConfNumber);
                    boolean isNumberExist = FeatureFlags.isNumberInList(savedConfNumber, connectedNumberFromXml);
                    DebugLog.logDebug(TAG, "isNumberExist: " + isNumberExist);
                    if (!isNumberExist) {
                        DebugLog.logDebug(TAG, "Number does not exist." + savedConfNumber + " left the conference");
                        iterator.remove();
                        DebugLog.logDebug(TAG, "updateConferenceCall>> numberRemovedFromConference: " + savedConfNumber + " currentparticipant: " + AvSession.connectedConfMembers.size());
                        if (AvSession.getConferenceSession() != null) {
                            DebugLog.logDebug(TAG, "AvSession.getConferenceSession().getId(): " + AvSession.getConferenceSession().getId());
                            try {
                                // Analytics and participant removal need a conference session;
                                // without one the number is still dropped from the saved list. The
                                // second and third parameters are forwarded here, and the callers
                                // shown pass average packet loss and jitter in them.
                                AnalyticsUtil.onConfCallRemoved("NORMAL", savedConfNumber, virtualSimSlot, simActivationState);
                            } catch (RecordException exe) {
                                DebugLog.logInfo(TAG, "onConfCallRemoved Analytics Exception");
                                exe.printStackTrace();
                            }
                            AppLibRegistry.CarrierCapabilities.removeParticipant(AvSession.getConferenceSession().getId(), savedConfNumber);
                            if (DebugLog.isDebuggable()) {
                                FeatureFlags.setConferenceState(savedConfNumber, false);
                            }
                        } else {
                            DebugLog.logWarn(TAG, "can't update conference since AvSession.getConferenceSession() is NULL");
                        }
                    }
                }
            }
        } else {
            DebugLog.logDebug(TAG, "No party left the conference.No Action required ");
        }
    }

    /**
     * Inserts a new cache row. expires is a deadline in milliseconds on the elapsedRealtime clock,
     * which the registration NOTIFY handler compares with elapsedRealtime.
     */
    public static void saveRegisteredUri(String uri, long expires) {
        DebugLog.logDebug(TAG, "insertRegistredCurrentUriToSCDB : uri : "+uri);
        ContentValues cv = new ContentValues();
        cv.put("sip_uri", uri);
        cv.put("expiry_time", Long.valueOf(expires));
        NgnAppInfo.getContext().getContentResolver().insert(SmartChatContract.RegCacheContract.uri, cv);
    }

    /**
     * Sends a USSD result to the UI. The XML is null for failures, and the code carries the SIP
     * response code, or 0 for intermediate results.
     */
    static void broadcastUssdResponse(String responseXml, ResponseType responseType, short ussdCode) {
        DebugLog.logDebug(TAG, "broadcastUssdResponse");
        Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
        intent.putExtra("responseXML", responseXml);
        intent.putExtra("responseType", responseType);
        intent.putExtra("com.selnevan.ello.ussd_code", ussdCode);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Posts a toast task to the main looper, because a toast needs a looper thread. It is skipped
     * when the current log level is below DebugLog.debugLevel; the callers also check isDebuggable
     * first.
     */
    private static void setConferenceState(final String number, final boolean isJoinConf) {
        DebugLog.logDebug(TAG, "showToastForConferenceParticipant: number: " + number + " isJoinConf: " + isJoinConf);
        if (DebugLog.getCurrentLevel() < DebugLog.debugLevel) {
            DebugLog.logInfo(TAG, "showToastForConferenceParticipant return");
            return;
        }
        final Handler toastHandler = new Handler(Looper.getMainLooper());
        toastHandler.post(new ConferenceToastTask(isJoinConf, number));
    }

    /**
     * Linear search using equals. A null or empty list gives false.
     */
    private static boolean isNumberInList(String savedNumber, ArrayList<String> xmlFetchedParticipants) {
        boolean exists = false;
        DebugLog.logDebug(TAG, "isNumberExists>> savedNumber: " + savedNumber);

            if (xmlFetchedParticipants != null && xmlFetchedParticipants.size() > 0) {
                int a = 0;
                while (true) {
                    if (a >= xmlFetchedParticipants.size()) {
                        break;
                    }
                    String xmlNumber = xmlFetchedParticipants.get(a);
                    DebugLog.logDebug(TAG, "xmlNumber: " + xmlNumber);
                    if (xmlNumber.equals(savedNumber)) {
                        exists = true;
                        break;
                    }
                    a++;
                }
            }
        return exists;
    }

    /**
     * Minutes between prevTime and now, as a float. Example: 5,400,000 ms elapsed gives 90.0,
     * which the 401 and 403 checks still count as inside the window. A prevTime of 0 gives the
     * minutes since the epoch, far above 90.
     */
    private static float elapsedMinutesSince(long prevTime) {
        long now = System.currentTimeMillis();
        float elapsedTimeMin = (now - prevTime) / 60000.0f;
        DebugLog.logDebug(TAG, "elapsedTimeMin: " + elapsedTimeMin);
        return elapsedTimeMin;
    }



	/**
	 * There is nothing to start, so it always succeeds.
	 */
	@Override
	public final boolean start() {
		DebugLog.logInfo("SmartChat:NgnSipService", "starting...");
		return true;
	}

	/**
	 * Only releases the registration wake lock if it is held; the stack and the sessions are left
	 * alone.
	 */
	@Override
	public final boolean stop() {
		DebugLog.logInfo("SmartChat:NgnSipService", "stopping...");
		if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
			DebugLog.logInfo("SmartChat:NgnSipService",
					"BENCHMARKING Wakelock - RegistrationLock Released wake lock");
			registrationWakeLock.release();
		}
		return true;
	}

	/**
	 * Normalizes DEFAULT_IDENTITY once and caches it. notifyListeners can replace the cached value
	 * later.
	 */
	@Override
	public final String getUserName() {
		if (defaultIdentity == null) {
			defaultIdentity = UriUtils
					.normalizeUri(Engine
							.initMediaStack()
							.getSettings()
							.getString(ConfigKeys.DEFAULT_IDENTITY,
									"sip:+12345@sip.example"));
		}
		DebugLog.logInfo("SmartChat:NgnSipService", "getDefaultIdentity..."
				+ defaultIdentity);
		return defaultIdentity;
	}

	/**
	 * Reads the same setting as getUserName but keeps its own cache. setDefaultSipUriIdentity
	 * replaces that cache with the first sip: P-Associated-URI.
	 */
	@Override
	public final String getDomain() {
		if (defaultSipUriIdentity == null) {
			defaultSipUriIdentity = UriUtils.normalizeUri(Engine.initMediaStack().getSettings()
					.getString(ConfigKeys.DEFAULT_IDENTITY,
							"sip:+12345@sip.example"));
		}
		DebugLog.logInfo("SmartChat:NgnSipService", "getDefaultSIPUriIdentity..."
				+ defaultSipUriIdentity);
		return defaultSipUriIdentity;
	}

	/**
	 * True only while the registration session exists and is CONNECTED.
	 */
	@Override
	public final boolean isSecure() {
		if (NgnShimLayerService.registrationSession != null) {
			return NgnShimLayerService.registrationSession.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED;
		}
		return false;
	}

	/**
	 * Only messaging sessions are released; calls keep running.
	 */
	@Override
	public final void stopActiveSessions() {
		NgnMessagingSession.releaseAll();
	}

	/**
	 * The same handler object that AlarmHandler.instance holds while this is the newest instance.
	 */
	@Override
	public final AlarmHandler getEventDispatcher() {
		return callbackHandler;
	}

	// Registration and the stack itself are run by NgnShimLayerService; callers reach them here.
	public final boolean register2(final boolean isReRegister, final Context context,
			final RegistrationRulesUtil.FeatureCaps featureCaps) {
		// Delegates to the registration service; the stack itself is run by NgnShimLayerService.
		return Engine.initMediaStack().getRegistrationService().register2(isReRegister, context, featureCaps);
	}

	/**
	 * Returns the stack held by NgnShimLayerService, not by this object.
	 */
	public final SecureSipStack getStack() {
		return NgnShimLayerService.sipStack;
	}

	public final void stopStack() {
		Engine.initMediaStack().getRegistrationService().isRegistering();
	}

	/**
	 * Runs the retry expiry handler now instead of waiting for the alarm, with all of its checks.
	 */
	public final void retryRegistration() {
		AlarmHandler.onRegistrationRetryTimer();
	}

	/**
	 * Replaces the identity that getDomain returns.
	 */
	public static final void setDefaultSipUriIdentity(final String identity) {
		defaultSipUriIdentity = identity;
		DebugLog.logInfo("SmartChat:NgnSipService", "setDefaultSIPUriIdentity..."
				+ defaultSipUriIdentity);
	}



	/**
	 * Parses one contact element of a registration-event NOTIFY by reading its state and event
	 * attributes. For an active contact, compares the contact URI with each cached registered URI
	 * to detect VoLTE coexistence. For a terminated one, deletes reqUri from the cache.
	 * Coexistence forces the result to terminated and deactivated, and stores the flags. Without
	 * an event attribute, the event is null and the code is 0.
	 */
	private static RegistrationInfo parseNotifyEvent(String subscriptionString,final String reqUri) {
		try {
			RegistrationInfo registrationInfo = new RegistrationInfo();
			int reg_event_startIdx = 0;
			int reg_event_endIdx = 0;
			int tagIdx = 0;
			String tagValueLenStr = null;
			String unknownParam_str = null;
			String regState_str = null;
			String contactReqUri = null;
			int len = 0;

			Boolean volte_coexistence = false;
			// Attributes are found by plain text search, so the first "state=" in the slice wins,
			// and it must be at an index above 0.
			reg_event_startIdx = subscriptionString.indexOf("state=");
			if (reg_event_startIdx > 0) {
				tagIdx = reg_event_startIdx + "state=".length(); // Incrementing beginIndex by length of "state="
				tagIdx = tagIdx + 1; // Incrementing tagIdx by 1 to skip the opening quote
				regState_str = subscriptionString.substring(Math.min(tagIdx,
						subscriptionString.length()));
				DebugLog.logDebug("SmartChat:NgnSipService", "String after state: "
						+ regState_str);
				// Example: 'state="active" ...' gives "active". Without a closing quote the state
				// is null. The Math.min above keeps substring in range when the attribute ends the
				// text.
				reg_event_endIdx = regState_str.indexOf("\"");
				registrationInfo.state = reg_event_endIdx >= 0 ? regState_str
						.substring(0, reg_event_endIdx) : null;
				DebugLog.logDebug("SmartChat:NgnSipService", "State Value: "
						+ registrationInfo.state);
			} else {
				registrationInfo.state = null;
			}

			// The event attribute is read the same way as the state, for example
			// 'event="shortened"' gives "shortened".
			reg_event_startIdx = subscriptionString.indexOf("event=");
			if (reg_event_startIdx > 0) {
				tagIdx = reg_event_startIdx + "event=".length();
				tagIdx = tagIdx + 1;
				regState_str = subscriptionString.substring(Math.min(tagIdx,
						subscriptionString.length()));
				DebugLog.logDebug("SmartChat:NgnSipService", "String after event: "
						+ regState_str);
				reg_event_endIdx = regState_str.indexOf("\"");
				registrationInfo.event = reg_event_endIdx >= 0 ? regState_str
						.substring(0, reg_event_endIdx) : null;
				DebugLog.logDebug("SmartChat:NgnSipService", "Event Value: "
						+ registrationInfo.event);
				if ("active".equalsIgnoreCase(registrationInfo.state)) {
					// The contact URI is the text after the first "uri>", up to the next "</uri>".
					reg_event_startIdx = subscriptionString.indexOf("uri>");
					if (reg_event_startIdx > 0) {
						tagIdx = reg_event_startIdx + "uri".length(); // Incrementing beginIndex by length of "uri"
						tagIdx = tagIdx + 1; // Incrementing tagIdx by 1 to
						// avoid ">"
						contactReqUri = subscriptionString.substring(tagIdx);
						DebugLog.logDebug("SmartChat:NgnSipService",
								"String after uri: " + contactReqUri);
						if (contactReqUri != null
								&& contactReqUri.indexOf("</uri>") >= 0) {
							reg_event_endIdx = contactReqUri.indexOf("</uri>");
							contactReqUri = contactReqUri.substring(0,
									reg_event_endIdx);
							volte_coexistence = false;
							Cursor cursor = null;
							try {
								// Decides coexistence. A row equal to the contact URI sets it
								// false and stops; a differing row sets it true and moves on. So
								// the result is false if any row matches, true if rows exist and
								// none match, and false for an empty cache. An empty URI or one
								// without "sip:" stops at the first row, leaving it false.
								cursor = NgnAppInfo.getContext()
										.getContentResolver()
										.query(SmartChatContract.RegCacheContract.uri, null, null,
												null, null);
								if ((cursor != null) && (cursor.getCount() > 0)) {
									while (cursor.moveToNext()) {
										String storedSipUri = null;
										storedSipUri = cursor
												.getString(cursor
														.getColumnIndex("sip_uri"));
										String contactUri = null;
										int begin = 0;
										int end = 0;
										if (StringUtils.isEmpty(contactReqUri)) {
											DebugLog.logDebug(
													"SmartChat:NgnSipService",
													"contactReqUri is null");
											break;
										}
										begin = contactReqUri.indexOf("sip:");
										if (begin == -1) {
											DebugLog.logDebug(
													"SmartChat:NgnSipService",
													"begin is -1, getting out");
											break;
										}

										end = contactReqUri.indexOf(";",
												begin + 4);
										DebugLog.logDebug("SmartChat:NgnSipService",
												"contactReqUri is"
														+ contactReqUri);

										if (end == -1) {
											DebugLog.logDebug(
													"SmartChat:NgnSipService",
													"end is -1, resetting it to length");
											end = contactReqUri.length();
										}
										contactUri = contactReqUri.substring(
												begin, end);
										contactUri = contactUri.trim();
										storedSipUri = storedSipUri.trim();
										DebugLog.logDebug("SmartChat:NgnSipService",
												"Contact Uri : " + contactUri);
										DebugLog.logDebug("SmartChat:NgnSipService",
												"Strored uri in cache is "
														+ storedSipUri);
										if (contactUri.equals(storedSipUri)) {
											DebugLog.logDebug(
													"SmartChat:NgnSipService",
													"VoLTE co-existence disabled");
											volte_coexistence = false;
											if (reqUri.equals(storedSipUri) && (registrationInfo.state
                                                    .trim()
                                                    .equalsIgnoreCase("terminated"))) {
												deleteRegisteredUri(reqUri);
											}
											break;
										} else {
											DebugLog.logDebug(
													"SmartChat:NgnSipService",
													"Uri is not found in cache");
											AppLibRegistry.getAppHost();
											DebugLog.logDebug(
													"SmartChat:NgnSipService",
													"VoLTE co-existence enabled");
											volte_coexistence = true;
											if (reqUri.equals(storedSipUri) && (registrationInfo.state.trim()
                                                    .equalsIgnoreCase(
                                                            "terminated"))) {
												deleteRegisteredUri(reqUri);
											}
										}
									}
								}
							} catch (Exception e) {
								DebugLog.logError("SmartChat:NgnSipService",
										e.toString());
							} finally {
								// The cursor is closed on every path. An exception inside the loop
								// is only logged and leaves the flag as it was.
								if (cursor != null) {
									cursor.close();
								}
							}

							DebugLog.logDebug("SmartChat:NgnSipService",
									"contactReqUri: " + contactReqUri);
							DebugLog.logDebug("SmartChat:NgnSipService",
									"reqUri: " + reqUri);
						}
					}
				} else if ("terminated".equalsIgnoreCase(registrationInfo.state) && reqUri != null) {
					// For a terminated contact, the request URI row is deleted from the
					// registration cache directly.
					deleteRegisteredUri(reqUri);
				}
				// Each pass takes one unknown-param element and cuts subscriptionString after its
				// closing tag. The loop ends when no opening and closing pair is left, or when the
				// closing tag comes first.
				while ((reg_event_startIdx = subscriptionString
						.indexOf("unknown-param name=")) > 0
						&& (reg_event_endIdx = subscriptionString
								.indexOf("unknown-param>")) > 0) {
					reg_event_startIdx = reg_event_startIdx + "unknown-param name=".length();
					reg_event_endIdx = reg_event_endIdx + "unknown-param>".length();
					if (reg_event_endIdx < reg_event_startIdx) {
						break;
					}

					unknownParam_str = subscriptionString.substring(reg_event_startIdx,
							reg_event_endIdx);
					DebugLog.logInfo("SmartChat:NgnSipService",
							"unknown param string is : " + unknownParam_str);
					if (unknownParam_str != null) {
						// get the unknown param name
						tagIdx = unknownParam_str.indexOf("\">");
						if (tagIdx >= 0) {
							tagValueLenStr = unknownParam_str.substring(tagIdx + 0);
							len = tagValueLenStr.indexOf("</unknown-param>");
							if (len >= 0) {
								tagValueLenStr = tagValueLenStr.substring(0, len);
							}
						}
						subscriptionString = (subscriptionString
								.substring(reg_event_endIdx));
						if (subscriptionString == null) {
							break;
						}
					} else {
						break;
					}
				}

				// Another device's registration marks this contact as gone. The result becomes
				// terminated and deactivated, VOLTE_COEXISTENCE is written false, and
				// RegistrationRulesUtil.voLteCoexistence is set. resetParameters later reads that
				// flag and stops IPC polling instead of resuming registration.
				if (volte_coexistence) {
					registrationInfo.state = "terminated";
					registrationInfo.event = "deactivated";
					NgnSettings setting = Engine.initMediaStack().getSettings();
					if (setting != null) {
						setting.putBoolean(ConfigKeys.VOLTE_COEXISTENCE, false);
						setting.reset();
					}
					RegistrationRulesUtil.voLteCoexistence = true;
				}

			} else {
				// Without an event attribute, event stays null and code is 0; the state read above
				// is kept.
				registrationInfo.event = null;
				registrationInfo.code = 0;
			}
			return registrationInfo;
		} catch (Throwable localThrowable) {
			// Any throwable, checked or not, is rethrown unchanged through rethrowUnchecked,
			// without wrapping.
			throw rethrowUnchecked(localThrowable);
		}
	}

	// Parses tone duration, frequency and attenuation from the camel setup XML
	public static CamelSetupTone parseCamelSetup(final String sip_xml) {
		String sip_info_tag_string = null;
		String sip_info_duration_tag_string = null;
		String sip_info_atten_tag_string = null;
		CamelSetupTone sipInfo = null;
		int sip_info_tag_index = 0;
		int sip_info_tag_end_index = 0;
		int checkValid = 0;

		DebugLog.logDebug("SmartChat:NgnSipService", "parseCamelSetUpXML");

		// Everything is read by text search from the first "tone duration=". Without it, the
		// result keeps its default fields and inMinutes is false.
		sip_info_tag_index = checkValid = sip_xml.indexOf("tone duration=");
		sipInfo = new CamelSetupTone();
		if (checkValid > 0) {
			sip_info_tag_index = sip_info_tag_index + "tone duration=".length();
			sip_info_tag_string = sip_xml.substring(sip_info_tag_index);
			DebugLog.logDebug("SmartChat:NgnSipService",
					"Sip info first substring: " + sip_info_tag_string);
			// Example: after "tone duration=", the text '"30s" ...' gives '"30s', up to and
			// including the first "s". The Scanner below skips non-digits and reads 30, and
			// inMinutes stays false because there is no "m".
			sip_info_tag_index = sip_info_tag_string.indexOf("s");
			if (sip_info_tag_index > 0) {
				sip_info_duration_tag_string = sip_info_tag_string.substring(0,
						sip_info_tag_index + 1);
				DebugLog.logDebug("SmartChat:NgnSipService", "Sip info duration: "
						+sip_info_duration_tag_string);
			}

			// The frequency is the token after "tone1 freq=" up to the next space, with its
			// quotes, for example '"425"'. The working string is cut at that point, so atten is
			// searched after the frequency.
			sip_info_tag_index = sip_info_tag_string.indexOf("tone1 freq=");
			if (sip_info_tag_index > 0) {
				sip_info_tag_index = sip_info_tag_index + "tone1 freq=".length();
				sip_info_tag_string = sip_info_tag_string
						.substring(sip_info_tag_index);
				final int frequencyEnd = sip_info_tag_string.indexOf(" ");
				if (frequencyEnd >= 0) {
					sipInfo.frequency = sip_info_tag_string.substring(0,
							frequencyEnd);
				}
				DebugLog.logDebug("SmartChat:NgnSipService", "Sip info frequency: "
						+ sipInfo.frequency);
			}

			sip_info_tag_index = sip_info_tag_string.indexOf("atten=");
			if (sip_info_tag_index > 0) {
				sip_info_tag_end_index = sip_info_tag_string.indexOf("/>");
				// The value runs from the character after "atten" to "/>", so it keeps the equals
				// sign: 'atten="10"/>' gives '="10"'.
				if (sip_info_tag_end_index > sip_info_tag_index + "atten".length()) {
					sip_info_tag_index = sip_info_tag_index + "atten".length();
					sip_info_atten_tag_string = sip_info_tag_string.substring(
							sip_info_tag_index, sip_info_tag_end_index);
					sipInfo.attenuation = sip_info_atten_tag_string;
					DebugLog.logDebug("SmartChat:NgnSipService", "Sip info atten: "
							+ sipInfo.attenuation);
				}
			}

		}

		// Any "m" in the duration text marks the value as minutes.
		if (sip_info_duration_tag_string != null
				&& sip_info_duration_tag_string.contains("m")) {
			sipInfo.inMinutes = true;
		} else {
			sipInfo.inMinutes = false;
		}

		if (sip_info_duration_tag_string != null) {
			// With \D+ as the delimiter, the first run of digits becomes the first token.
			Scanner scanner = new Scanner(sip_info_duration_tag_string).useDelimiter("\\D+");
			if (scanner.hasNextInt()) {
				sipInfo.duration = scanner.nextInt();
			}
		}
		DebugLog.logDebug("SmartChat:NgnSipService",
				"Sip Info duration in integer format: " + sipInfo.duration);
		return sipInfo;
	}

	/**
	 * Throws the given throwable unchanged. The unchecked cast lets a checked exception leave a
	 * method that does not declare it. The RuntimeException return type only lets callers write
	 * "throw rethrowUnchecked(t)" so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * The pull runs in SessionHangupTask on a new thread, so the stack callback that saw the error
	 * returns at once.
	 */
	private static void triggerConfigPullForErrorCase(final int errorcode) {
	    DebugLog.logDebug("SmartChat:NgnSipService", "Enter triggerConfigPullForErrorCase");
        Thread r = new Thread(new SessionHangupTask(errorcode));
        r.start();
	}

    /**
     * Asks for a cellular network. On Marshmallow targets it calls requestNetwork with
     * networkRequest and networkCallback, and onAvailable then records the network. On older
     * targets it starts the HIPRI feature and arms the retry timer to try again. A FeatureFlags
     * instance must already exist so that the request and callback are set.
     */
    public static void cancelRegistrationTimer() {
        DebugLog.logInfo("SmartChat:NgnSipService", "startRequestnetwork Enter");
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (AppUtils.targetsMarshmallowOrLater()) {
            connectivityManager
                    .requestNetwork(networkRequest, networkCallback);
        } else {
            connectivityManager.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            DebugLog.logInfo("SmartChat:NgnSipService",
                    "Wrong result of startUsingNetworkFeature, maybe problems");
            // retryAlarmRunning holds the result of starting the registration retry timer on the
            // pre-Marshmallow path.
            retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
        }
    }

	// Returns true when the text is handled internally and must not be processed further
	private static boolean isReservedText(final String text) {
		// Starts as reserved, so null and the recognized texts return true and only ordinary text
		// returns false.
		boolean reserved = true;
		DebugLog.logDebug("SmartChat:NgnSipService", "isReservedText = " + text);
		// A null text is treated as reserved, so the caller stores nothing.
		if (text == null) {
			DebugLog.logInfo("SmartChat:NgnSipService", "Received null text. Do not process further.");
		} else if (text.equalsIgnoreCase(SmsSender.selfSmsText)) {
			DebugLog.logInfo("SmartChat:NgnSipService", "CS Procedure SMS received over WI-FI");
		} else {
			AppLibRegistry.getAppHost();
			// A carrier configuration push is consumed here and starts a configuration pull.
			if (CarrierRules.isConfigPush(text)) {
				DebugLog.logInfo("SmartChat:NgnSipService", "Received carrier specific configPush text " + text);
				ConfigPullOnVersion.getInstance().onConfigPushSmsReceived();
			} else {
				reserved = false;
			}
		}
		return reserved;
	}

	/**
	 * Undoes cancelRegistrationTimer and bindProcessToNetwork. Unregistering a callback that is
	 * not registered throws IllegalArgumentException, which is only logged. activeNetwork is
	 * cleared in every case, even without a callback.
	 */
	public static void clearRegistrationState() {
		if (networkCallback != null) {
			ConnectivityManager connectivityManager = getConnectivityManager();
			try {
				if (AppUtils.targetsMarshmallowOrLater()) {
					connectivityManager
							.unregisterNetworkCallback(networkCallback);
					connectivityManager.bindProcessToNetwork(null);
				} else {
					// Older targets stop the HIPRI feature and, on Lollipop, clear the process
					// default network.
					connectivityManager.stopUsingNetworkFeature(
							ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
					if (AppUtils.isLollipopOrLater()) {
						ConnectivityManager.setProcessDefaultNetwork(null);
					}
				}
			} catch (IllegalArgumentException e) {
				DebugLog.logInfo("SmartChat:NgnSipService",
						"Unregister network callback exception" + e);
			}
		}
		activeNetwork = null;
	}

	// Removes the registered sip URI from the cache table
	private static void deleteRegisteredUri(final String sipUri) {
		// Deletes every cache row whose sip_uri equals the given URI and logs how many were
		// removed.
		String currentRegisteredUri = sipUri;
		int count;
		DebugLog.logDebug("SmartChat:NgnSipService",
				"deleteRegistredCurrentUrifromSC_DB : uri : "
						+ currentRegisteredUri);
		count = NgnAppInfo
				.getContext()
				.getContentResolver()
				.delete(SmartChatContract.RegCacheContract.uri, "sip_uri = ?",
						new String[]{currentRegisteredUri});
		DebugLog.logDebug("SmartChat:NgnSipService", "Sip Uri removed from the cache "
				+ currentRegisteredUri + count);
	}

	// Saves the expiry time of the associated sip uri
	public static void saveAssociatedUri(final String associatedSipUris,
			final long finalExpiresTime) {
		// Updates the expiry of existing rows only. When no row has that URI nothing is inserted,
		// and the logged count is 0.
		int count;
		DebugLog.logDebug("SmartChat:NgnSipService",
				"updateRegistredCurrentUriToSCDB : uri : "
						+ associatedSipUris);
		ContentValues values = new ContentValues();
		values.put("expiry_time", finalExpiresTime);
		count = NgnAppInfo
				.getContext()
				.getContentResolver()
				.update(SmartChatContract.RegCacheContract.uri, values, "sip_uri = ?",
						new String[]{associatedSipUris});
		DebugLog.logDebug("SmartChat:NgnSipService", "Updated into  DB is:" +count);

	}

	/**
	 * Binds the process to the network reported by the network callback
	 */
	public static void bindProcessToNetwork() {
		// Does nothing until onAvailable has recorded a network. Marshmallow targets bind the
		// process to it, Lollipop sets it as the process default, and older versions do nothing.
		if (activeNetwork != null) {
			ConnectivityManager connectivityManager = getConnectivityManager();
			try {
				if (AppUtils.targetsMarshmallowOrLater()) {
					connectivityManager.bindProcessToNetwork(activeNetwork);
				} else if (AppUtils.isLollipopOrLater()) {
					ConnectivityManager.setProcessDefaultNetwork(activeNetwork);
				}
			} catch (IllegalArgumentException e) {
				DebugLog.logInfo("SmartChat:NgnSipService",
						"Unregister network callback exception" + e);
			}
		}
	}

	/**
	 * Resets the process network binding
	 */
	public static void resetCallState() {
		// Clears the process binding but leaves the network request in place, unlike
		// clearRegistrationState.
		ConnectivityManager connectivityManager = getConnectivityManager();
		if (connectivityManager != null) {
			try {
				if (AppUtils.targetsMarshmallowOrLater()) {
					connectivityManager.bindProcessToNetwork(null);
				} else if (AppUtils.isLollipopOrLater()) {
					ConnectivityManager.setProcessDefaultNetwork(null);
				}
			} catch (IllegalArgumentException e) {
				DebugLog.logInfo("SmartChat:NgnSipService",
						"Unregister network callback exception" + e);
			}
		}
	}

	/**
	 * True only when both the registration-event subscription dialog and the registration session
	 * are CONNECTED.
	 */
	public static boolean isConnected() {
		if (activeSession != null) {
			return activeSession.getConnectionState().equals(
					NgnSipSession.ConnectionState.CONNECTED)
					&& (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession
					.getConnectionState().equals(
							NgnSipSession.ConnectionState.CONNECTED));
		} else {
			return false;
		}
	}

	/**
	 * Returns the count taken from stack event 960, not the number of live sessions.
	 */
	public static int getStatus() {
		return activeSessionCount;
	}

	// A successful registration starts every failure counter and throttle window from zero.
	static void resetRegisterCount() { g4xx6xxCount = 0; }
	/**
	 * What each reset clears: resetRegisterCount clears g4xx6xxCount, resetCallCount g404Count,
	 * resetKeepAliveCount g401Count, resetSessionCounter g403Count, resetCallTimestamp the 403
	 * window start, resetSubscribeTimestamp lastTimestamp, and resetRefreshCount g5xxCount. The
	 * 401 window start and both pull counts are left as they are.
	 */
	static void resetCallCount() { g404Count = 0; }
	static void resetKeepAliveCount() { g401Count = 0; }
	static void resetSessionCounter() { g403Count = 0; }
	static void resetCallTimestamp() { callTimestamp = 0; }
	static void resetErrorCount() { errorCount = 0; }
	static void resetSubscribeTimestamp() { lastTimestamp = 0; }
	static void resetRefreshCount() { g5xxCount = 0; }



    /**
     * Tracks the cellular network requested through networkCallback. The constructor defines what
     * is requested, onAvailable keeps the network and reruns connectivity handling, and onLost
     * tears the request down.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
        public NetworkCallbackListener() {
            // Rewrites the shared static request each time an instance is built. It asks for
            // cellular transport with internet capability.
            FeatureFlags.networkRequest = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        }

        @Override
        public final void onAvailable(final Network network) {
            super.onAvailable(network);
            DebugLog.logInfo("SmartChat:NgnSipService", "NetworkCallbackListener.onAvailable: network : " + network);
            // Kept so that bindProcessToNetwork can bind to it later.
            FeatureFlags.activeNetwork = network;

            // Lets the network service react to the new network now that activeNetwork is set.
            Engine.getInstance().getNetworkService().handleConnectivityChange();

        }

        @Override
        public final void onLost(final Network network) {
            super.onLost(network);
            DebugLog.logWarn("SmartChat:NgnSipService", "NetworkCallbackListener.onLost: network : " + network);
            // On Marshmallow targets, clearRegistrationState unregisters this callback itself.
            // After a loss nothing more is reported until the network is requested again, for
            // example by cancelRegistrationTimer or the retry timer.
            FeatureFlags.clearRegistrationState();
        }
    }

    /**
     * Handles messaging events for outgoing SMS responses and incoming RP-DATA, RP-ACK and
     * RP-ERROR.
     * Handles the SIP stack, options and registration events.
     * Forwards dialog events to its owning service, which dispatches them to listeners.
     */
	public static final class AlarmHandler {

        /**
         * Maps a message reference parsed from a "SUB" Via branch of a MESSAGE response to its
         * Call-ID. The RP-ACK that carries the same reference removes the entry.
         */
        private static final NgnHashMap<Integer, String> callIdMap = new NgnHashMap<Integer, String>();

		/**
		 * Set once a conference SUBSCRIBE has been sent. The next conference-info NOTIFY sends
		 * REFER to the participants and clears it. While it is set, a 200 to the conference
		 * SUBSCRIBE marks the call REFERRED, and a 3xx to 6xx starts SessionReleaseTask.
		 */
		private static boolean conferenceRefer = false;

		/**
		 * The service whose version resolver resetParameters releases and whose settings give the
		 * keep-alive fallback.
		 */
		private final FeatureFlags owner;

		/**
		 * Private, so only FeatureFlags creates handlers, one per instance.
		 */
		private AlarmHandler(FeatureFlags service) {
			owner = service;
		}

		// The stack callback (NgnShimLayerService.SipEventHandler) hands each event on here.
		public final int dispatch(final DialogEvent event) { return handleDialogEvent(event); }
		/**
		 * A SipMessage on its own means the register dialog connected.
		 */
		public final void dispatch(final SipMessage message) { onRegisterDialogConnected(message); }
		public final int dispatch(final InviteEvent event) { return onInviteEvent(event); }
		public final int dispatch(final MessagingEvent event) { return onMessagingEvent(event); }
		public final int dispatch(final OptionsEvent event) { return onOptionsEvent(event); }
		public final int dispatch(final RegistrationEvent event) { return onRegistrationEvent(event); }
		public final int dispatch(final StackEvent event) { return onStackEvent(event); }
		public final int dispatch(final SubscriptionEvent event) { return onSubscriptionEvent(event); }
		public final void notifyStackStopped() { onStackStopped(); }
		/**
		 * A timeout is handled exactly like a stack stop.
		 */
		public final void notifyTimeout() { onStackStopped(); }
		private static final String TAG = "SmartChat:NgnSipService";

		private static final NgnHashMap<Integer, String> valuesById = new NgnHashMap<>();
        private static boolean initialized = false;

		/**
		 * Stops the keep alive timeout timer.
		 */
		public static void stopKeepAliveTimeoutTimer() {
			DebugLog.logInfo("SmartChat:NgnSipService",
					"stopKeepAlvietimeoutTimer AlarmEvent");

			// An interval of 0 stops the pong timer that onKeepAliveTimer arms after a keep-alive.
			// Stack event 957 calls this when the keep-alive answer arrives.
			IxvoliaTimerHandler.getInstance().updateKeepAlivePongInterval(0);
		}

		/**
		 * Keeps the push data up to and including the content location and stores it as an MMS
		 * PDU. Bytes before the 0x83 marker are copied one by one; after the marker, copying runs
		 * through the first 0x00. Example: 01 83 41 00 55 keeps 01 83 41 00, so pduLen is 4.
		 * Without a marker the whole array is kept.
		 */
		public static void processSmsDeliverPayload(final byte[] pushData) {
			DebugLog.logInfo("SmartChat:NgnSipService", "processSMSDeliverPayloadContent : pushData : "
					+ pushData);
			int i = 0;
			final int pushDataLen = pushData.length;
			DebugLog.logInfo("SmartChat:NgnSipService", "pushDataLen : " + pushDataLen);
			final byte[] data = new byte[pushDataLen];
			int pduLen = 0;
			while (i < pushDataLen) {
				DebugLog.logInfo(
						"SmartChat:NgnSipService",
						"pushData : "
								+ String.format("%02x", 0xff & pushData[i]));
				data[i] = pushData[i];
				pduLen++;
				// 0x83 starts the content location, which ends at the next 0x00
				if (data[i] == (byte) 0x83) {
					DebugLog.logInfo("SmartChat:NgnSipService",
							"Content Location Start Data Point");
					for (int j = i + 1; j < pushDataLen; j++) {
						DebugLog.logInfo("SmartChat:NgnSipService", "pushData : "
								+ String.format("%02x", 0xff & pushData[j]));
						data[j] = pushData[j];
						pduLen++;
						if (data[j] == 0x00) {
							DebugLog.logInfo("SmartChat:NgnSipService",
									"Content Location End Data Point");
							break;
						}
					}
					// The outer loop stops after the content location, so the bytes after it are
					// dropped.
					break;
				}
				i++;
			}
			DebugLog.logInfo("SmartChat:NgnSipService", "pduLen : " + pduLen);
			// Copies only the counted bytes, so the stored PDU has no trailing zeros.
			final byte[] decodeData = new byte[pduLen];
			System.arraycopy(data, 0, decodeData, 0, pduLen);

			// Each stored PDU counts as one received message in analytics.
			final int connNetType = NetworkService.getNetworkCallType();
			DebugLog.logInfo("SmartChat:NgnSipService", "connNetType " + connNetType);
			AnalyticsUtil.countSms(AnalyticsUtil.MessageDirection.MT,connNetType);
			DebugLog.logInfo("SmartChat:NgnSipService",
					"Analytical Recieved MMS over wifi  is Updated");
			AppLibRegistry.CarrierCapabilities.storeMmsPdu(NgnAppInfo.getContext(),
					decodeData);
		}

		/**
		 * Only protocol identifiers 0 and 0x40 are accepted. Any other value leads to an RP error
		 * instead of storing the message.
		 */
		private static boolean isPidSupported(int pid) {
			switch (pid) {
				case 0 :
				case 0x40:
					DebugLog.logDebug("SmartChat:NgnSipService",
							"isPidSupported : pid valid : " + pid);
					return true;
				default:
					DebugLog.logInfo("SmartChat:NgnSipService",
							"isPidSupported : pid received not supported : "
									+ pid);
					return false;
			}
		}

        /**
         * Two lowercase hex digits per byte; a negative byte prints as its unsigned value.
         * Example: {0x0A, (byte) 0xFF} gives "0aff".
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

        /**
         * The stop methods below disarm their timer by passing false and 0 to IxvoliaTimerHandler.
         */
        public static void stopDefaultMessagingTimer() {
            IxvoliaTimerHandler.setDefaultMessageCheckTimer(false);
        }
        public static void stopKeepAliveTimer() {
            DebugLog.logDebug("SmartChat:NgnSipService", "stopKeepAliveAlarmTimer ");
            IxvoliaTimerHandler.getInstance().manageKeepAlive(false,0);

        }
        public static void stopIpsecDPDTimer() {
            DebugLog.logDebug("SmartChat:NgnSipService", "stopIpsecDPDTimer");
            IxvoliaTimerHandler.getInstance().manageIpsecDPDTimer(false,0);
        }
        /**
         * Stops the timer armed by a success response to an outgoing SMS MESSAGE while the RP-ACK
         * is awaited. RP-ACK and RP-ERROR handling call it.
         */
        public static void stopCDPTimer() {
            IxvoliaTimerHandler.getInstance().manageWiFiRPACKMessageTimer(false , 0);
        }
        public static void stopCWAlarmTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService", "stopCWAlarmTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageCWTimer(false, 0);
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
            // The retry timer call's return value is kept in retryAlarmRunning, so stopping the timer
            // also updates that flag.
            retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(false);
        }
        /**
         * Runs when a call-waiting offer was not answered within CALL_WAITING_TIMEOUT seconds
         * (default 30), and rejects that waiting session.
         */
        public static void onCallWaitingTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService", "handleCWTimerExpiry Enter");
            // An alarm can outlive the engine, so nothing happens while the engine is stopped.
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            AvSession avSession = AvSession.getCallWaitingSession();
            if (avSession != null) {
                avSession.rejectCall();
            }
        }
        /**
         * Sends an immediate REGISTER on the existing registration session once the engine and
         * stack run and the SIM is usable. The wake lock is held until the register dialog reports
         * back.
         */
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
                // A CDMA phone, or a GSM phone with slot 0 ready, sets simReady when the carrier
                // is capable. Otherwise simReady keeps its earlier value.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA ||
                        (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                                telInfo.getSimState(0) ==
                                        TelephonyManager.SIM_STATE_READY)) {
                    if (AppLibRegistry.CarrierCapabilities.isCapable()) {
                        simReady = true;
                    }
                }
                if (registrationWakeLock != null && !(registrationWakeLock.isHeld())) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                    registrationWakeLock.acquire();
                }


                // Without a registration session or a ready SIM no REGISTER is sent, but the wake
                // lock acquired above stays held until a later release point.
                if (NgnShimLayerService.registrationSession != null && simReady == true) {
                    NgnShimLayerService.registrationSession.register();
                }

        }

        /**
         * Sends the periodic refresh REGISTER unless the ACCESS_NET_INFO expiry date has passed,
         * and then uploads the periodic registration analytics.
         */
        public static void onRegistrationRefreshTimer() {
            DebugLog.logInfo("SmartChat:NgnSipService", "handleRefreshAlarmExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            if (!NgnShimLayerService.isStackStarted()) {
                return;
            }
            String expirydate = Engine.getInstance().getSettings().getString(ConfigKeys.ACCESS_NET_INFO,"");
            String message = "expiry Date: " + expirydate;
            boolean canDoRegister = true;
            DebugLog.logDebug("SmartChat:NgnSipService", message);
            if (!TextUtils.isEmpty(expirydate)) {
                Calendar c = Calendar.getInstance();
                DebugLog.logDebug("SmartChat:NgnSipService", "Current time => " + c.getTime());
                // Now is formatted and parsed back with the same pattern, so both dates go through
                // one format and time zone and compareTo orders them. Current later than expiry
                // blocks the refresh, and the analytics upload is skipped too.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String formattedDate = df.format(c.getTime());
                DebugLog.logDebug("SmartChat:NgnSipService", "Formatted Date Time => " + formattedDate);
                Date currentDateTime = DateUtil.parse(formattedDate, df);
                Date expiryDateTime = DateUtil.parse(expirydate, df);

                if (currentDateTime.compareTo(expiryDateTime) > 0) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    canDoRegister = false;
                }
            }
            if (!canDoRegister) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Date crossed can't do periodic register");
                return;
            }
                // Sets the keep-alive interval to 0 before re-registering; the response to the
                // register sets a new one.
                IxvoliaTimerHandler.getInstance().updateKeepAliveInterval(0);
                TelephonyInfo telInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
                int phoneType = telInfo.getPhoneType();
                int networkType =  NetworkService.getNetworkCallType();
                // Network call type 5 also counts as usable, besides CDMA or a ready GSM SIM.
                if (networkType == 5
                        || phoneType == TelephonyManager.PHONE_TYPE_CDMA
                        || (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                                telInfo.getSimState(0) ==
                                        TelephonyManager.SIM_STATE_READY)) {
                    if (AppLibRegistry.CarrierCapabilities.isCapable()) {
                        simReady = true;
                    }
                }
                if (registrationWakeLock != null && !(registrationWakeLock.isHeld())) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                    registrationWakeLock.acquire();
                }

                if (NgnShimLayerService.registrationSession != null && simReady == true) {
                    // The nonce from the last REGISTER response goes out as the payload, in a
                    // direct buffer as the native API takes. The ActionConfig is deleted after
                    // sending.
                    if (registerPayload != null) {
                        ActionConfig config = new ActionConfig();
                        byte byteArr[] = registerPayload.getBytes();
                        ByteBuffer headerBuffer = ByteBuffer.allocateDirect(byteArr.length);
                        headerBuffer.put(byteArr);
                        config.addPayload(headerBuffer, headerBuffer.capacity());
                        NgnShimLayerService.registrationSession.register(config);
                        config.delete();
                    } else {
                        NgnShimLayerService.registrationSession.register();
                    }
                }

                // The refresh value from the last register response goes into the analytics upload
                // together with plug, screen and roaming state.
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
        /**
         * Decides what to do when the registration retry timer fires. If isIpv6Enabled is set it
         * calls isRegistered; if already registered it stops. Otherwise it checks connectivity,
         * then either starts registration or asks for a network and re-arms the timer.
         */
        public static void onRegistrationRetryTimer() {

                DebugLog.logInfo("SmartChat:NgnSipService", "handleRegRetryAlarmExpiry Enter");
                TelephonyInfo telInfo;
                // The alarm has fired, so the flag is cleared before any early return.
                retryAlarmRunning = false;
                if (!Engine.getInstance().isStarted()) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                    return;
                }
                NetworkInfo network = null;
                ConnectivityManager connManager;
                Boolean isBecomingAvaila = false;
                DebugLog.logInfo("SmartChat:NgnSipService", "handleRegRetryAlarmExpiry isTransportErrorForDeRegister " + isIpv6Enabled);
                // This path calls the registration service's isRegistered, clears the flag and
                // skips the retry.
                if (isIpv6Enabled == true) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "On alarm expire sending deregister");
                        Engine.getInstance().getRegistrationService().isRegistered();
                        isIpv6Enabled = false;
                        return;
                }
                // Nothing to retry once registered; the timer is not re-armed.
                if (registered) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "We are already registered");
                        return;
                }
                connManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                network = NetworkService.getCurrentNetworkInfo();

                // Without NetworkInfo, a known cell location counts as coverage and the cellular
                // network is requested; otherwise the timer is re-armed.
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
                    if (isBecomingAvaila) {
                        cancelRegistrationTimer();
                    } else {
                        DebugLog.logWarn("SmartChat:NgnSipService", "Failed to get Cell Info, Retry after next retry timer expiry");
                        retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    }
                } else {
                    int netType = network.getType();
                    // WiFi must be connected, available and in state CONNECTED. Mobile and WiMAX
                    // need to be available, and are then checked for a connection.
                    if (netType == ConnectivityManager.TYPE_WIFI) {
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
                                // Mobile is available but not connected: the code asks for the
                                // network, re-arms the timer and returns, so registration waits
                                // for the next expiry.
                                if (connManager != null) {
                                    if (!AppUtils.targetsMarshmallowOrLater()) {
                                        int result = connManager.startUsingNetworkFeature(
                                                ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                                        if (-1 == result) {
                                            DebugLog.logError("SmartChat:NgnSipService", "Wrong result" +
                                                    " of startUsingNetworkFeature, " + "maybe problems");
                                        } else {
                                            DebugLog.logInfo("SmartChat:NgnSipService", "startUsingNetworkFeature returned success");
                                        }

                                        retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                                        return;

                                    } else {
                                        connManager.requestNetwork(networkRequest, networkCallback);
                                        retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                                        return;
                                    }
                                } else {
                                    DebugLog.logWarn("SmartChat:NgnSipService", "ConnectivityManager is null, " +
                                            "cannot try to force a data connection");
                                    retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                                    return;
                                }
                            }
                        }
                    }
                    isBecomingAvaila.booleanValue();
                    // Reached for connected WiFi or mobile, and also for other network types or
                    // WiFi that is not connected. RegistrationRulesUtil decides whether to
                    // register.
                    RegistrationRulesUtil.retryRegistrationIfReady();
                }
        }
        /**
         * Disarms the stack stop timer. Stack event 951 and resetParameters call it.
         */
        public static void stopStackStopTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","stopStackStopTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageStackStopTimer(false, 0);
        }

        /**
         * onKeepAliveTimer() - This method is called in case of keep alive implementation
         * returns -none
         */

        public static void onKeepAliveTimer()
        {
            // Handles the keep-alive alarm. It re-arms itself, and while registered on a started
            // stack it sends a keep-alive and starts the pong timer.
            DebugLog.logInfo("SmartChat:NgnSipService", "handlekeepAliveAlarmExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            NgnSettings config = Engine.getInstance().getSettings();
            boolean res         = false;
            int keepAliveDuration = 0;
            // Re-arms first, so keep-alives keep firing even when not registered or when the stack
            // is down. Example: keepAliveInterval 120 re-arms at 120000 ms.
            IxvoliaTimerHandler.getInstance().manageKeepAlive(true, keepAliveInterval * 1000);
            if(registered){
                if (NgnShimLayerService.sipStack == null ||
                        NgnShimLayerService.sipStack.getState() != SecureSipStack.StackState.STARTED
                        ) {
                    return;
                }
                // After a successful send, a pong timer of KEEPALIVE_CONFIG seconds starts. Stack
                // event 957 stops it; if it fires, onKeepAliveMissedTimer runs.
                res = NgnShimLayerService.sipStack.sendkeepAlive();
                DebugLog.logInfo("SmartChat:NgnSipService","handlekeepAliveAlarmExpiry ret: " + res);
                keepAliveDuration = config.getInt(ConfigKeys.KEEPALIVE_CONFIG, 0);
                if(res && (keepAliveDuration > 0))
                {
                    IxvoliaTimerHandler.getInstance().updateKeepAlivePongInterval
                            (keepAliveDuration * 1000);
                }
            }
        }

        /**
         * Refreshes the registration-event subscription on its timer, and is skipped while the
         * stack is stopping. Without a subscription or a registration, the timer is stopped.
         */
        public static void onSubscribeRefreshTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","handleSubscribeAlarmExpiry");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            if (NgnShimLayerService.sipStack != null &&
                    NgnShimLayerService.sipStack.getState() == SecureSipStack.StackState.STOPPING)
            {
                return;
            }
            // The subscription lives in activeSession, created when the register dialog connected;
            // a 200 to SUBSCRIBE arms this timer at half the granted expiry.
            if(activeSession != null && registered)
            {
                activeSession.refresh();
            }
            else
            {
                DebugLog.logInfo("SmartChat:NgnSipService", "Subscriber session variable is null");
                AlarmHandler.stopSubscribeRefreshTimer();
            }
        }

        /**
         * Runs dead peer detection for the IPsec tunnel. A tunnel that is not up stops the timer;
         * otherwise IpsecAlarmTask runs on a new thread. With sipStack null, the task starts as
         * well.
         */
        public static void onIpsecDpdTimer() {
            DebugLog.logInfo("SmartChat:NgnSipService","handleDPDAlarmExpiry");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            if (!NgnShimLayerService.isStackStarted()) {
                return;
            }
            if(NgnShimLayerService.sipStack != null
                    && NgnShimLayerService.getTunnelState() != SecureSipStack.TunnelState.TUNNEL_UP)
            {
                stopIpsecDPDTimer();
            }
            else
                new Thread(new IpsecAlarmTask()).start();
        }
        /**
         * The keep-alive answer did not arrive in time, so KeepAliveTimeoutTask runs on a new
         * thread.
         */
        public static void onKeepAliveMissedTimer() {
            DebugLog.logInfo("SmartChat:NgnSipService","handlekeepAliveTimeoutExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            new Thread(new KeepAliveTimeoutTask()).start();
        }
        /**
         * No QoS UPDATE came within QOS_TIMEOUT after a precondition INVITE, so
         * InviteStateCheckTask runs on a new thread.
         */
        public static void onQosUpdateMissedTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","handleQosUpdateTimeoutExpiry Enter");
            if (!Engine.getInstance().isStarted()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;

            }
            new Thread(new InviteStateCheckTask()).start();
        }
        /**
         * Disarms the QoS update timer that onInviteEvent arms for precondition calls; stack
         * failures and resetParameters call it.
         */
        private static void stopQosUpdateTimeoutTimer()
        {
            DebugLog.logInfo("SmartChat:NgnSipService","stopQosUpdateTimeOutTimer AlarmEvent");
            IxvoliaTimerHandler.getInstance().manageQosUpdateTimeoutTimer(false, 0);
        }


		/**
		 * Handles all INVITE-dialog events. A new call is classified, checked against features,
		 * registration, existing calls and preconditions, then refused with an error or wrapped as
		 * an AvSession and announced as incoming or call waiting. Responses to our requests drive
		 * ringback, conference setup and error handling. In-dialog requests handle ACK tags and
		 * INFO and NOTIFY bodies, and media and hold events update session state. It returns -1
		 * when a new call is refused, else 0.
		 */
		public final int onInviteEvent(final InviteEvent inviteEvent) {
			final InviteEvent args = inviteEvent;
			final tsip_invite_event_type_t eventType = args.getType();
			final short returnCode = args.getCode();
			final String phrase = args.getPhrase();
			final InviteSession session = args.getSession();
			final int error = args.getErrorVal();
			final SipMessage sipMessage = args.getSipMessage();

			NgnSipSession session2 = null;

			switch (eventType) {
			case tsip_i_newcall: {
				DebugLog.logDebug(TAG, "tsip_i_newcall ");
				// A new call arrives without a session object. If one is present, it is hung up
				// and the event is refused.
				if (session != null) {
					DebugLog.logWarn(TAG, "Invalid incoming session");
					session.hangup();
					return -1;
				}
				final SipMessage message = args.getSipMessage();
				if (message == null) {
					DebugLog.logWarn(TAG, "Invalid message");
					return -1;
				}
				DebugLog.logDebug(TAG, "getSessionType :called ");
				final int sessionType = getSessionType(args);

				final twrap_media_type_t sdpMediaType = args.getMediaType();

				int qosReserved = 1;
				// Any "0" in the phrase marks the caller's QoS as not reserved, which the
				// precondition check below uses.
				if (phrase.contains("0")) {
					qosReserved = 0;
					DebugLog.logInfo(TAG, "Mo Side  QOS is not reserved");
				}

				switch (sdpMediaType) {
				case twrap_media_video:
				case twrap_media_audio_video:
				case twrap_media_audiovideo:
				case twrap_media_audio:
				case twrap_media_audio_t140:
				case twrap_media_audio_video_t140:
				case twrap_media_video_t140: {
					int callCategory;
					// Taking ownership makes this code responsible for the native session. Each
					// refusal below hangs it up with a response line and deletes it, and each
					// ActionConfig is deleted after use.
					final InviteSession callSession2 = args
							.takeCallSessionOwnership();
					if (callSession2 == null) {
						DebugLog.logWarn(TAG,
								"Failed to take audio/video session ownership");
						return -1;
					}

					// The caller comes from Referred-By or P-Asserted-Identity, and falls back to
					// the self URI when both are missing.
					String remotePartyUri = getContactHeader(message);
					if (remotePartyUri == null) {
						remotePartyUri = AppLibRegistry.CarrierCapabilities
								.getSelfUri();
					}

					DebugLog.logInfo(TAG, "caller : " + remotePartyUri);
					String stnNumUri = message
							.getSipHeaderValue("Feature-Caps");

					String stnNumber = null;
					if (!StringUtils.isNullOrEmpty(stnNumUri)) {

						DebugLog.logInfo(TAG, "stnNumUri = " + stnNumUri);

						// The STN number is the text between the first "<" and the first ">" of
						// Feature-Caps, without its scheme. Example: '...atcf="<tel:+15551234>"'
						// gives "tel:+15551234" before stripScheme. Without a ">" past index 1 it
						// stays null.
						int indexDot = stnNumUri.indexOf('<');
						indexDot = indexDot + 1;
						int indexSemi = stnNumUri.indexOf('>');
						if (indexSemi > 1) {
							stnNumUri = stnNumUri.substring(indexDot, indexSemi);
							stnNumber = UriUtils.stripScheme(stnNumUri);
						}
						DebugLog.logInfo(TAG, "On receiving INVITE stnNumber: "
								+ stnNumber);

					} else {
						DebugLog.logInfo(TAG,
								"Feature-Caps header not received");
					}

					// Type 2 needs the isElloCallingFeatureEnabled feature and a registration, or
					// it gets 503. Accepted calls get category 1.
					if (sessionType == 2) {
						if (!FeaturesUtil.isElloCallingFeatureEnabled(
								NgnAppInfo.getContext())
								|| !registered) {
							DebugLog.logInfo(TAG,
									"ello call service is not available return from here");
							final ActionConfig config = new ActionConfig();
							config.setResponseLine((short) 503,
									"Service Unavailable");
							callSession2.hangup(config);
							config.delete();
							callSession2.delete();
							return -1;
						}
						callCategory = 1;
						DebugLog.logInfo(TAG, "setCallCategory Ello");
					} else if (sessionType == 1 || sessionType == 6) {
						// While a video call is connected, voice offers get 488 and a missed-call
						// entry with category 2.
						if (InCallActivity.sIsVideoCallConnected) {
							DebugLog.logError(TAG, "InCallActivity.sIsVideoCallConnected=>"
									+ InCallActivity.sIsVideoCallConnected);
							final ActionConfig config2 = new ActionConfig();
							config2.setResponseLine((short) 488,
									"Not Acceptable Here");
							callSession2.hangup(config2);
							config2.delete();
							callSession2.delete();
							String incNumber = remotePartyUri;

							if (incNumber
									.equalsIgnoreCase(AppLibRegistry.CarrierCapabilities
											.getSelfUri())) {
							} else {
								incNumber = UriUtils.extractNumber(incNumber);
							}
							NativeService.insertCallEvent(0L, 1, incNumber, true,
									2);
							return -1;
						}
						final String selfNumber = UriUtils
								.extractNumber(Engine
										.initMediaStack()
										.getSettings()
										.getString(ConfigKeys.SELF_URI,
												"sip:+12345@sipdomain.example"));
						String num = null;
						final String reqUri = message.getRequestUri();
						DebugLog.logInfo(TAG, "reqUri = " + reqUri);
						if (reqUri != null) {
							num = UriUtils.extractNumber(reqUri);
							DebugLog.logInfo(TAG, "Num from ReqUri:" + num);
						}
						// Category 2 needs the WiFi calling feature, a registration, the mmtel
						// tag, and a Request-URI number equal to SELF_URI's number; otherwise the
						// call gets 503. The call count rises for it, matching the decrease at
						// termination for calls whose route is not 1.
						if (FeaturesUtil.isWiFiCallingFeatureEnabled(NgnAppInfo.getContext())
								&& registered
								&& RegistrationRulesUtil.RegFeatureTags.mmtel) {
							DebugLog.logDebug(TAG, "WifI Call" + " selfNum: "
									+ selfNumber + " num: " + num);
							if (num == null || selfNumber == null
									|| !num.equals(selfNumber)) {
								DebugLog.logInfo(TAG,
										"wificall is NOT to SELFURI");
								final ActionConfig config3 = new ActionConfig();
								config3.setResponseLine((short) 503,
										"Service Unavailable");
								callSession2.hangup(config3);
								config3.delete();
								callSession2.delete();
								return -1;
							}
							callCategory = 2;
							args.incrCallCount();
							DebugLog.logInfo(TAG, "setCallCategory WiFi");
						} else {
							DebugLog.logInfo(TAG,
									"wi-fi calling service is not avilable return from here");
							final ActionConfig config3 = new ActionConfig();
							config3.setResponseLine((short) 503,
									"Service Unavailable");
							callSession2.hangup(config3);
							config3.delete();
							callSession2.delete();
							return -1;
						}
					} else {
						// Any other session type gets 400.
						final ActionConfig config2 = new ActionConfig();
						config2.setResponseLine((short) 400, "Bad Request");
						callSession2.hangup(config2);
						config2.delete();
						callSession2.delete();
						return -1;
					}

					final long newSessionId = callSession2.getId();
					// Precondition check
					final boolean preconditionEnabled = Engine
							.initMediaStack()
							.getSettings()
							.getBoolean(ConfigKeys.PRECONDITION_ENABLED, false);
					DebugLog.logInfo(TAG, "Precondition : "
							+ preconditionEnabled);
					// With preconditions on and QoS not reserved, the INVITE only arms the QoS
					// update timer and marks the session PRECONDITION; the UI is not told.
					// Example: QOS_TIMEOUT 15 arms 15000 ms. With a timeout of 0 or less no timer
					// is armed, but handling still ends here with 0.
					if (preconditionEnabled) {
						if (qosReserved != 0) {
							DebugLog.logDebug(TAG,
									"QOS is reserved at MO side");
						} else {
							int qosTimeout = Engine
									.initMediaStack()
									.getSettings()
									.getInt(ConfigKeys.QOS_TIMEOUT, 15);
							if (qosTimeout > 0) {
								DebugLog.logDebug(
										TAG,
										"QOS is not reserved at MO side,UPDATE should recive within confured timer, so Starting timer for seconds "
												+ qosTimeout);
								IxvoliaTimerHandler.getInstance()
										.manageQosUpdateTimeoutTimer(true,
												qosTimeout * 1000);
								final NgnInviteSession message2 = AvSession
										.getSessionById(newSessionId);
								if (message2 != null) {
									message2.setState(CallState.PRECONDITION);
								}
							}
							DebugLog.logDebug(
									TAG,
									"This Invite recvd only to start qos update timer , so returning from here, no need to give it to UI");
							return 0;
						}
					}

					// During a cellular call, WiFi calls are refused with 480 unless pullback is
					// enabled.
					if (NetworkService.isCellularCallExists(NgnAppInfo
							.getContext())) {
						if (!RegistrationRulesUtil.isPullBackEnabled()) {
							DebugLog.logInfo(TAG,
									"Cellular call is active and pullback is disabled");
							final ActionConfig config4 = new ActionConfig();
							config4.setResponseLine((short) 480,
									"Temporarily Unavailable");
							callSession2.hangup(config4);
							config4.delete();
							callSession2.delete();
							return -1;
						}
					}

					if (callCategory == -1) {
						DebugLog.logInfo(TAG, "call Category not set return from here");
						final ActionConfig config5 = new ActionConfig();
						config5.setResponseLine((short) 400, "Bad request");
						callSession2.hangup(config5);
						config5.delete();
						callSession2.delete();
						return -1;
					}

					// A third call is refused with 486 and logged as a missed call in its
					// category.
					if (AvSession.getSessionCount() == 2) {
						DebugLog.logInfo(TAG,
								"Call Session size is 2 decrement call count");
						final ActionConfig config3 = new ActionConfig();
						config3.setResponseLine((short) 486, "User Busy");
						callSession2.hangup(config3);
						config3.delete();
						callSession2.delete();
						String incNumber = remotePartyUri;

						if (incNumber
								.equalsIgnoreCase(AppLibRegistry.CarrierCapabilities
										.getSelfUri())) {
						} else {
							incNumber = UriUtils.extractNumber(incNumber);
						}
						NativeService.insertCallEvent(0L, 1, incNumber, true,
								callCategory);
						return -1;
					}

					DebugLog.logInfo(TAG, "AvSession.getSize() : "
							+ AvSession.getSessionCount());
					boolean wasMusicPlaying = false;
					// With one call present, the new call gets 486 in these cases: the categories
					// differ, the first call is still incoming, in progress or ringing, the new
					// call is category 1, a USSD session runs, or the first call is busy. USSD
					// refusals are not logged as missed.
					if (AvSession.getSessionCount() == 1) {
						final AvSession currsession = AvSession
								.getCurrentSession();
						final CallState state = currsession.getState();
						DebugLog.logInfo(
								TAG,
								"Existing session call Category is "
										+ currsession.getAudioRoute()
										+ " State: " + state);
						// Copies the existing session's isTerminated flag. After the last call
						// ends, that flag decides whether music playback is resumed.
						wasMusicPlaying = currsession.isTerminated;
						if (currsession.getAudioRoute() != callCategory
								|| state == CallState.INCOMING
								|| state == CallState.INPROGRESS
								|| state == CallState.RINGING
								|| callCategory == 1
								|| currsession.isUssd
								|| currsession.isUserBusy()) {
							DebugLog.logInfo(TAG,
									"Call State not matched or USSD session is running send error response");
							final ActionConfig config3 = new ActionConfig();
							config3.setResponseLine((short) 486,
									"User Busy");
							callSession2.hangup(config3);
							config3.delete();
							callSession2.delete();
							if (!currsession.isUssd) {
								String incNumber = remotePartyUri;
								if (incNumber
										.equalsIgnoreCase(AppLibRegistry.CarrierCapabilities
												.getSelfUri())) {
								} else {
									incNumber = UriUtils
											.extractNumber(incNumber);
								}
								NativeService.insertCallEvent(0L, 1,
										incNumber, true, callCategory);
							}
							return -1;
						}
					}

					// callId here holds the From tag, the caller's tag, and is stored as fromTag
					// below; the Call-ID header goes to callId.
					final String callId = message.getSipTagValue("from");
					final String toTag = message.getSipTagValue("to");

					final String callIdHdr = message
							.getSipHeaderValue("call-id");
					final String stringcontactHdr = message.getContactHeader();

					final String sipContentType = message
							.getSipHeaderValue("Content-Type");

					final String replacedHdr = message
							.getSipHeaderValue("Replaces");

					final String referredByHdr = message
							.getSipHeaderValue("Referred-By");

					DebugLog.logDebug(TAG, "Incoming INIVIE:From tag is "
							+ callId + " to-Tag: " + toTag);

					DebugLog.logDebug(TAG, "Incoming INIVIE:callId header is "
							+ callIdHdr);

					DebugLog.logDebug(TAG,
							"On receive call Content-Type: " + sipContentType);
					DebugLog.logDebug(TAG, "replacedHdr: " + replacedHdr);
					DebugLog.logDebug(TAG, "referredByHdr: "
							+ referredByHdr);
					AvSession avsession = null;
					if (stringcontactHdr != null) {

						DebugLog.logDebug(TAG,
								"Incoming Invite:Contact header is "
										+ stringcontactHdr);

						// A conference focus that replaces a call is answered at once and wrapped
						// as a session carrying the Referred-By value. A focus without Replaces is
						// auto-accepted, and no session or broadcast follows.
						if (replacedHdr != null && !replacedHdr.isEmpty()
								&& stringcontactHdr.contains("isfocus")) {

							DebugLog.logDebug(TAG,
									"Incoming Invite:IR- 92 Conference call & replacedHdr==> "
											+ replacedHdr);
							callSession2.accept(); // 200 OK
							avsession = AvSession.createIncoming(NgnShimLayerService.sipStack,
									(CallSession) callSession2, sdpMediaType,
									message, callCategory, remotePartyUri);
							avsession.videoCallPending = true;
							avsession.replacesHeader = referredByHdr;
						} else if (stringcontactHdr.contains("isfocus")) {

							DebugLog.logDebug(TAG,
									"Incoming Invite:Auto Accept Conference call");
							callSession2.accept();
							return 0;
						} else {
							avsession = AvSession.createIncoming(NgnShimLayerService.sipStack,
									(CallSession) callSession2, sdpMediaType,
									message, callCategory, remotePartyUri);
						}
					}
					// These fields are what later hold, transfer and termination handling read, so
					// they are set before any broadcast.
					avsession.setAudioRoute(callCategory);
					avsession.setRemotePartyUri(remotePartyUri);
					avsession.isTerminated = wasMusicPlaying;
					avsession.callId = callIdHdr;
					avsession.fromTag = callId;
					avsession.toTag = toTag;
					avsession.isIncoming = true;

					DebugLog.logDebug(TAG, "  isMTVoiceCall ===>"
							+ avsession.isIncoming);
					AvSession.sendDialogInfo(avsession);

					DebugLog.logDebug(TAG, " avSession.wasMusicPlaying "
							+ avsession.isTerminated + " isMusicPlaying ");
					// Remember the STN number for this session
					AvSession.stnSessionUris.put(avsession.getSessionId(),
							stnNumber);
					// A second session or a multipart body is offered as call waiting
					if (AvSession.getSessionCount() == 2
							|| sipContentType != null
							&& sipContentType.contains("multipart")) {

						DebugLog.logDebug(TAG, "receive second call");
						avsession.setState(CallState.CALLWAITING);
						broadcastInviteEvent(new NgnInviteEventArgs(avsession
								.getSessionId(),
								InviteEventType.CALLWAITING, avsession
										.getMediaType(), phrase),
								callCategory);

						// Start the Call waiting Timer
						final long timerVal = Engine.initMediaStack()
								.getSettings()
								.getInt(ConfigKeys.CALL_WAITING_TIMEOUT, 30) * 1000;
						// Example: CALL_WAITING_TIMEOUT 30 arms the call-waiting timer at 30000
						// ms. If the call is still waiting when it fires, onCallWaitingTimer
						// rejects it.
						IxvoliaTimerHandler.getInstance().manageCWTimer(
								true, timerVal);

						return 0;
					}

					// A single call is announced as INCOMING with its category.
					broadcastInviteEvent(
							new NgnInviteEventArgs(avsession.getSessionId(),
									InviteEventType.INCOMING, avsession
											.getMediaType(), phrase),
							callCategory);

					return 0;
				}
				default:
					DebugLog.logInfo(TAG, "Invalid media type");
					return 0;
				}
			}
			case tsip_o_ect_accepted: {
				DebugLog.logDebug(TAG, "Receive tsip_o_ect_accepted: ");
				Long sessionId = -1L;
				if (session != null)
					sessionId = session.getId();

				DebugLog.logDebug(TAG,
						"Seding REFER to conference participants case tsip_o_ect_accepted");
				// A transfer was accepted: REFER goes to the conference participants with this
				// session's id, or -1 when the event has no session.
				AvSession.sendReferToConferenceParticipants(sessionId);

				break;
			}
			case tsip_o_ect_notify: {
				Long tsip_nSessionId = -1L;
				DebugLog.logDebug(TAG, "Receive tsip_o_ect_notify: ");
				if (session != null)
					tsip_nSessionId = session.getId();

				DebugLog.logDebug(TAG, "Tsip_Notify: xml Schema phrase: "
						+ phrase);

				// Outcome of the transfer NOTIFY, read from the phrase. "Trying" is ignored.
				// Anything without "OK" hangs up this call and the conference legs, and the
				// counter records the first failure while a second failure resets it. An OK only
				// resets the counter when it already equals expectedNotifyCount.
				if (phrase.contains("Trying")) {
					DebugLog.logDebug(TAG, "Received 100 Trying");

				} else if (!phrase.contains("OK")) {
					DebugLog.logDebug(TAG, "Received non-2xx response end the call");
					session.hangup();
					AvSession.hangupConfCallLegsOnConfFail();

					if (notifyCount == 1) {
						DebugLog.logDebug(TAG,
								"success response for one and failure for another");
						notifyCount = 0;
						break;
					} else {
						notifyCount++;
					}
				} else {

					if (notifyCount == expectedNotifyCount) {
						DebugLog.logDebug(TAG,
								"Notify received for both participant");
						notifyCount = 0;
					}
					break;
				}
				break;
			}
			case tsip_i_request: {
				final SipMessage sipMessage1 = args.getSipMessage();
				Long sessionId_no = 0L;

				DebugLog.logDebug(TAG, "Receivng gError : " + error);
				DebugLog.logDebug(TAG, "onInviteEvent : " + phrase);
				// Requests without a session, or with session id 0, are ignored.
				if (session == null) {
					break;
				}
				sessionId_no = session.getId();
				if (sessionId_no == 0) {
					break;
				} else if (phrase.compareToIgnoreCase("Incoming ACK") == 0) {
				} else if (phrase
						.compareToIgnoreCase("Failed to Start Media Session") == 0) {
				}
				if (sipMessage1 == null) {
					break;
				}
				final AvSession sessionId = AvSession
						.getSessionById(sessionId_no);
				if (sessionId == null) {
					break;
				}
				if (phrase.equalsIgnoreCase("Incoming ACK")) {
					// The REFER's Replaces names the call by the caller's tag (to-tag) and ours
					// (from-tag); the INVITE had no tag of ours, the ACK has both.
					sessionId.toTag = sipMessage1.getSipTagValue("from");
					sessionId.fromTag = sipMessage1.getSipTagValue("to");
				}
				// CONNECTED_ACK is sent only for an ACK on a call that is already INCALL, with
				// code 200, the remote URI and the audio route.
				if (phrase.equalsIgnoreCase("Incoming ACK")
						&& AvSession.getSessionById(sessionId_no).getState() == CallState.INCALL) {
					DebugLog.logDebug(TAG, "Broadcast Incoming ACK");
					final AvSession avsession2 = AvSession
							.getSessionById(sessionId_no);

					broadcastInviteEvent(new NgnInviteEventArgs(sessionId_no,
							InviteEventType.CONNECTED_ACK, avsession2
									.getMediaType(), phrase),
							(short) 200, avsession2.getRemotePartyUri(),
							avsession2.getAudioRoute());

				}

				/* Following code snippet is for handling INCOMING MT INVITE */
				DebugLog.logDebug(
						TAG,
						"sipMessage.getRequestType(): "
								+ sipMessage1.getRequestType());
				// An INVITE arriving inside an existing dialog marks the session as incoming.
				if (phrase.equalsIgnoreCase("Incoming Request.")
						&& sipMessage1.getRequestType() == tsip_request_type_t.tsip_INVITE) {
					final AvSession avsession3 = AvSession
							.getSessionById(sessionId_no);
					avsession3.isIncoming = true;

					DebugLog.logDebug(TAG, "onInviteEvent :isMTVoiceCall "
							+ avsession3.isIncoming);

				}

				if (sipMessage1.getRequestType() == tsip_request_type_t.tsip_INFO) {
					final String sipContentType = sipMessage1
							.getSipHeaderValue("c"); // "c" for
														// CompactForm

					DebugLog.logDebug(TAG, "Content Type receive: "
							+ sipContentType);

					// A device-info body triggers a REMOTE_DEVICE_INFO_CHANGED broadcast for the
					// session.
					if (StringUtils.matchesContentType(sipContentType,
							"doubango/device-info")) {

						final byte[] content = sipMessage1.getSipContent();
						String cntnt = null;

						if (content != null) {
							cntnt = new String(content);

							final String[] lines = cntnt.split("\r\n");
							for (final String line : lines) {
								if (line != null) {
									final String[] params = line.split(":");
								}
							}
							broadcastInviteEvent(new NgnInviteEventArgs(session
									.getId(),
									InviteEventType.REMOTE_DEVICE_INFO_CHANGED,
									((NgnInviteSession) sessionId).getMediaType(), phrase));
						}
					}

					else if (StringUtils
							.matchesContentType(sipContentType,
									"application/vnd.radisys.msml-dialog-base+xml")) {
						// An MSML dialog body makes the tone manager play its MSML dialog.
						final byte[] content = sipMessage1.getSipContent();
						final String cntnt = new String(content);
						DebugLog.logDebug(TAG, "OnInviteEvent SipContent : "
								+ cntnt);
						Engine.initMediaStack().getToneManager()
								.playMsmlDialog();
					} else if (StringUtils.matchesContentType(sipContentType,
							"application/vnd.3gpp.ussd+xml")) {
						final byte[] content = sipMessage1.getSipContent();
						final String cntnt = new String(content);
						DebugLog.logDebug(TAG,
								"OnInviteEvent Info SipContent : " + cntnt);

						// USSD content inside an INFO is passed on as an intermediate response
						// with code 0.
						broadcastUssdResponse(cntnt, ResponseType.Intermediate,
								(short) 0);
					}
				}

				if (sipMessage1.getRequestType() == tsip_request_type_t.tsip_NOTIFY) {
					final String contentType = sipMessage1
							.getSipHeaderValue("c"); // "c" for
														// CompactForm
					DebugLog.logDebug(TAG,
							"Sip Notify Content Type receive on invite dialog: "
									+ contentType);

					// A NOTIFY without Content-Type ends handling with 0.
					if (contentType == null) {
						DebugLog.logInfo(TAG,
								"Sip Notify Content Type receive on invite dialog is NULL");
						return 0;
					}
					final byte[] content = sipMessage1.getSipContent();
					String cntnt = null;

					cntnt = new String(content);
					if (StringUtils.matchesContentType(contentType,
							"message/sipfrag")) {
						DebugLog.logDebug(TAG, "Tsip_Notify: xml Schema: "
								+ cntnt);

						// The sipfrag text is checked by substring. "100" is tested first; then
						// "200" or "503" counts as a result, and anything else ends this call.
						if (cntnt.contains("100")) {
							DebugLog.logDebug(TAG, "Received 100 Trying");
						} else if (cntnt.contains("200")
								|| cntnt.contains("503")) {
							notifyCount++;

							// While roving, the number of the last answered call joins the
							// connected members, and the conference session is taken off hold if
							// it is marked active. Local hold OK sets that mark and resume OK
							// clears it. Otherwise the first conference member list is updated.
							if (AvCallManager.wifiRovingFlag) {
								DebugLog.logDebug(
										TAG,
										"on Notify 200 ok currentActiveNo: "
												+ currentActiveNumber);
								final String addedNumber = UriUtils
										.extractNumber(currentActiveNumber);
								DebugLog.logDebug(TAG, "addedNumber: "
										+ addedNumber);
								DebugLog.logDebug(
										TAG,
										"before AvSession.connected_ConfMember.size(): "
												+ AvSession.connectedConfMembers
														.size());
								AvSession.connectedConfMembers
										.add(addedNumber);
								DebugLog.logDebug(
										TAG,
										"after AvSession.connected_ConfMember.size(): "
												+ AvSession.connectedConfMembers
														.size());

								if (DebugLog.isDebuggable()) {
									setConferenceState(addedNumber, true);
								}

								DebugLog.logDebug(
										TAG,
										"AvSession.getConferenceSession().isLocalHeld(): "
												+ AvSession
														.getConferenceSession()
														.isActive());

								if (AvSession.getConferenceSession()
										.isActive()) {
									if (!AvCallManager.holdCall2(
											AvSession.getConferenceSession()
													.getSessionId(), false)) {
										// Unhold Conf call fail case
										DebugLog.logDebug(TAG,
												"Unhold Conf fail");
									}
								}
							} else {
								DebugLog.logDebug(TAG,
										"Received 200 Ok notify for first conf");
								AvSession.addMemberInConferenceCallList();

								DebugLog.logDebug(
										TAG,
										"After notify recv conferenceMember list size: "
												+ AvSession.conferenceMemberIds
														.size());

							}

							// Once the count reaches expectedNotifyCount it starts again from 0.
							if (notifyCount == expectedNotifyCount) {
								DebugLog.logDebug(TAG,
										"Notify received for both participant");
								notifyCount = 0;
							}
						} else {
							// A failed transfer ends this call. The counter handling is the same
							// as in tsip_o_ect_notify.
							DebugLog.logDebug(TAG,
									"Received non-2xx response end the call");
							session.hangup();
							if (notifyCount == 1) {
								DebugLog.logDebug(
										TAG,
										"success response for one and failure for another");
								notifyCount = 0;
								break;
							} else {

								notifyCount++;
							}
							break;
						}
						break;
					} else if (StringUtils.matchesContentType(contentType,
							"application/conference-info+xml")) {

						DebugLog.logDebug(TAG,
								"Receive notify request for Conference");

						// updateConferenceLegs receives average packet loss and then jitter.
						int avgJitter = RegistrationRulesUtil
								.getAvgJitter();
						int avgPktLoss = RegistrationRulesUtil
								.getAvgPacketLoss();

						updateConferenceLegs(cntnt, avgPktLoss, avgJitter);

						// The first conference-info NOTIFY after the conference SUBSCRIBE sends
						// the REFER to the participants through this dialog, once.
						if (conferenceRefer == true) {
							DebugLog.logDebug(TAG,
									"Seding REFER to conference participants case tsip_i_request");
							AvSession.sendReferToConferenceParticipants(sessionId_no);
							conferenceRefer = false;
						}

					}
				}
				break;
			}
			case tsip_ao_request: {
				long callSessionId = -1;
				if (session != null) {
					callSessionId = session.getId();
				}

				DebugLog.logDebug(
						TAG,
						"Received tsip_ao_request reqType = "
								+ sipMessage.getRequestType());

				// Every non-200 response here is reported as an INVITE failure, including
				// SUBSCRIBE responses on this dialog. For that method only the 504 branch of
				// processErrorCodes can act.
				if (returnCode != 200) {
					final String sipContentType = sipMessage
							.getSipHeaderValue("Content-Type");
					processErrorCodes(returnCode, tsip_request_type_t.tsip_INVITE,
							sipContentType, sipMessage);
				}

				// A SUBSCRIBE on the call dialog: a 200 refreshes the conference legs when a
				// conference runs and marks the call REFERRED, while 3xx to 6xx starts
				// SipStackStartRunnable. Nothing else is done for it.
				if (sipMessage.getRequestType() == tsip_request_type_t.tsip_SUBSCRIBE) {
					if (returnCode == 200) {
						DebugLog.logDebug(TAG, "200 OK for subscribe is received");

						DebugLog.logDebug(
								TAG,
								"AvSession.isConferenceCallRunning(): "
										+ AvSession.isConferenceCallRunning());

						if (AvSession.isConferenceCallRunning()) {
							DebugLog.logDebug(
									TAG,
									"Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_request");
							AvSession.updateConferenceLegs();
						}

						final AvSession avsession4 = AvSession
								.getSessionById(callSessionId);
						avsession4.setReferStatus(ReferStatus.REFERRED);
					} else if (returnCode >= 300 && returnCode <= 699) {
						DebugLog.logDebug(TAG,
								"3XX-6XX response is received for subscribe");
						final Thread thread_ = new Thread(new SipStackStartRunnable(
								this));
						thread_.start();

					}
					break;
				}

				// Responses without a session id, or whose session is unknown, end handling here.
				if (callSessionId < 0) {
					break;
				}
				session2 = AvSession.getSessionById(callSessionId);
				if (session2 == null) {
					break;
				}

				DebugLog.logDebug(TAG, "Code value: " + returnCode);

				// On 180, local ringback is announced unless P-Early-Media allows sending or a
				// busy tone was played. The session turns RINGING, and P-Early-Media and Accept
				// are removed from its later requests.
				if (returnCode == 180) {

					String remoteSdp = sipMessage
							.getSipHeaderValue("P-Early-Media");

					if (remoteSdp != null)
						remoteSdp = remoteSdp.toLowerCase();
					if ((remoteSdp == null
							|| remoteSdp != null
							&& !remoteSdp.contains("sendonly") && !remoteSdp
								.contains("sendrecv"))
							&& !AvSession.getSessionById(callSessionId)
									.isBusyTonePlayed()) {
						DebugLog.logDebug(TAG,
								"P-Early-Media is not present , so start local ringbacktone");
						broadcastInviteEvent(new NgnInviteEventArgs(session2
								.getSessionId(),
								InviteEventType.RINGING, ((NgnInviteSession) session2)
										.getMediaType(), phrase),
								returnCode);

					}

					DebugLog.logDebug(TAG, "remove header on 180");
					((NgnInviteSession) session2)
							.setState(CallState.RINGING);
					session.removeHeader("P-Early-Media");
					session.removeHeader("Accept");
				} else if (returnCode == 183) {
					// On 183, a P-Early-Media of sendonly or sendrecv means the network plays
					// media: a ringing tone is stopped, and the busy-tone flag is set, which
					// suppresses local ringback at 180. Otherwise the ringer is marked stopped.
					String remoteSdp = sipMessage
							.getSipHeaderValue("P-Early-Media");

					if (remoteSdp != null)
						remoteSdp = remoteSdp.toLowerCase();
					if (remoteSdp != null
							&& (remoteSdp.contains("sendonly") || remoteSdp
									.contains("sendrecv"))) {
						DebugLog.logDebug(TAG,
								"P-Early-Media is present , so stop local ringbacktone if its ringing");

						if (AvSession.hasCallRingingOrEarlyMediaSession()) {
							Engine.initMediaStack().getToneManager()
									.stopTone();
						}
						AvSession.getSessionById(callSessionId)
								.setBusyTonePlayed();
					} else {
						AvSession.getSessionById(callSessionId)
								.setRingerStopped();
					}

					DebugLog.logDebug(TAG, "remove header on 183");
					session.removeHeader("P-Early-Media");
					session.removeHeader("Accept");
				} else if (returnCode >= 300 && returnCode <= 699) {

					// A failure on a call to a conference URI clears all conference calls.
					DebugLog.logInfo(TAG, "Received: " + phrase);

					final String conferenceURI = AppUtils
							.getConferenceUri();
					final AvSession avsession6 = AvSession
							.getSessionById(session2.getSessionId());
					if (configuration == null) {

						configuration = AppLibRegistry.getAppHost();
					}

					DebugLog.logDebug(TAG, "Receive error for Invite: "
							+ sipMessage.getSipHeaderValue("To"));

					if (avsession6.getRemotePartyUri().equalsIgnoreCase(
							conferenceUri)
							|| avsession6.getRemotePartyUri().equalsIgnoreCase(
									conferenceURI)) {
						DebugLog.logDebug(TAG,
								"Clearing the conference call on failure");
						clearCallOnConferenceFail(callSessionId);
					}
				} else if (returnCode == 200) {

					DebugLog.logDebug(TAG,
							"Recieved 200 OK for INVITE sessionId = "
									+ session2.getSessionId()
									+ "sessionId = " + callSessionId);

					// Only AV sessions are handled. A 200 from a conference focus during a
					// conference sets up the conference subscription; any other 200 records the
					// dialog identifiers and the STN number.
					if (AvSession.hasSession(session2.getSessionId())) {

						DebugLog.logInfo(TAG,
								"Recieved 200 OK for AV INVITE sessionId = "
										+ session2.getSessionId()
										+ "sessionId = " + callSessionId);

						AvSession sessionId2 = AvSession
								.getSessionById(session2.getSessionId());

						if (sipMessage != null) {

							final String contactHeader = sipMessage
									.getContactHeader();
							DebugLog.logDebug(TAG, "Contact header is "
									+ contactHeader);

							if (contactHeader.contains("isfocus")
									&& AvSession.isConferenceCallRunning()) {

								sessionId2.callId = sipMessage
										.getSipHeaderValue("call-id");
								DebugLog.logDebug(TAG,
										"Conf callId header is "
												+ ((AvSession) session2).callId);

								String confId = null;

								final String conferenceReferMode = Engine
										.initMediaStack()
										.getSettings()
										.getString(
												ConfigKeys.CONFERENCE_REFER_MODE,
												"false");

								DebugLog.logDebug(TAG, "iR923Wc= "
										+ conferenceReferMode);

								final String Contact_hdr = sipMessage
										.getSipHeaderValue("Contact");

								DebugLog.logDebug(TAG, "Contact header is "
										+ Contact_hdr);

								final int positionofblind = Contact_hdr
										.lastIndexOf(">");

								DebugLog.logDebug(
										TAG,
										"Contact_hdr.lastIndexOf(>)=  "
												+ positionofblind);
								if (positionofblind > 0) {
									confId = Contact_hdr.substring(1,
											Contact_hdr.lastIndexOf(">"));
								}

								DebugLog.logDebug(TAG, "conferenceId=  "
										+ confId);

								final int startindex_Contact = contactHeader
										.lastIndexOf("sip:");

								final int endindex_Contact = contactHeader
										.indexOf(";");

								DebugLog.logDebug(TAG,
										"Contact.lastIndexOf(;)=  "
												+ endindex_Contact);

								if (startindex_Contact > 0
										&& endindex_Contact > 0) {
									conferenceUri = contactHeader
											.substring(startindex_Contact,
													endindex_Contact);
								}
								DebugLog.logDebug(TAG,
										"Conference_URI=  " + conferenceUri);

								AvCallManager
										.conferenceCallConnected(session.getId());

								sessionId2.addHeader("Accept",
										"application/conference-info+xml");

								// CONFERENCE_REFER_MODE picks the SUBSCRIBE route. "false" sends
								// it inside the INVITE dialog with a temporary Event header;
								// "true" creates a separate conference dialog. Success on either
								// route sets conferenceRefer; any other value sends nothing.
								if (conferenceReferMode
										.equalsIgnoreCase("false")) {

									DebugLog.logInfo(TAG,
											"Sending Subscribe over INVITE Dialog");
									sessionId2.addHeader("Event",
											"conference");
									if (sessionId2.sendSubscribe3()) {
										DebugLog.logInfo(TAG,
												"Sending Subscribe Successfull");
										sessionId2.removeHeader("Event");
										conferenceRefer = true;
									} else {
										DebugLog.logWarn(TAG,
												"Sending Subscribe UnSuccessfull");
									}

								} else if (conferenceReferMode
										.equalsIgnoreCase("true")) {
									ConferenceDialog conferenceDialog = null;
									conferenceDialog = ConferenceDialog
											.create(NgnShimLayerService.sipStack,
													confId,
													ConferenceDialog.ConferenceType.Conference);
									DebugLog.logInfo(TAG,
											"Sending Subscribe over Separate Dialog");
									if (conferenceDialog.sendSubscribe()) {
										DebugLog.logInfo(TAG,
												"Sending Subscribe Successfull");
										conferenceRefer = true;
									} else {
										DebugLog.logWarn(TAG,
												"Sending Subscribe UnSuccessfull");
									}
								}

							} else {
								((AvSession) session2).callId = sipMessage
										.getSipHeaderValue("call-id");
								((AvSession) session2).fromTag = sipMessage
										.getSipTagValue("from");
								((AvSession) session2).toTag = sipMessage
										.getSipTagValue("to");

								DebugLog.logDebug(TAG, "From tag is "
										+ ((AvSession) session2).fromTag + " toTag: "
										+ ((AvSession) session2).toTag);

								DebugLog.logDebug(TAG,
										"callId header is "
												+ ((AvSession) session2).callId);

								// Kept so that a later sipfrag NOTIFY can add this number to the
								// conference members.
								currentActiveNumber = ((AvSession) session2)
										.getRemotePartyUri();
								DebugLog.logDebug(TAG,
										"currentActiveNo: "
												+ currentActiveNumber);

								// Send dialog-info update.
								AvSession.sendDialogInfo(sessionId2);

								// The STN number from the 200's Feature-Caps replaces the one
								// recorded for this session, using the same "<" to ">" slicing as
								// for incoming calls.
								String stnNumber = null;
								final String stnNumUri = sipMessage
										.getSipHeaderValue("Feature-Caps");
								if (!StringUtils.isNullOrEmpty(stnNumUri)) {
									int index = stnNumUri.indexOf('<');
									index = index + 1;
									final int index2 = stnNumUri
											.indexOf('>');

									if (index2 > 1) {
										stnNumber = stnNumUri.substring(
												index, index2);
										stnNumber = UriUtils
												.stripScheme(stnNumber);
										sessionId2 = AvSession
												.getSessionById(callSessionId);
										AvSession.stnSessionUris.put(
												sessionId2.getSessionId(),
												stnNumber);

									}

									DebugLog.logInfo(
											TAG,
											"Stack ID : "
													+ callSessionId
													+ " Java object ID: "
													+ sessionId2
															.getSessionId());
								}
								DebugLog.logInfo(
										TAG,
										"On receiving INVITE 200 OK stnNumber: "
												+ stnNumber);
							}
						}
					}

				} else if (returnCode > 299) {
					// Reached only for codes above 699, because 300 to 699 are handled above.
					DebugLog.logDebug(TAG, "Receive error for Invite: "
							+ sipMessage.getSipHeaderValue("To"));
					clearCallOnConferenceFail(callSessionId);
				}

				// A 500 is announced as TERMINATED with direction and duration, and skips the
				// generic SIP_RESPONSE broadcast below.
				if (returnCode == 500) {
					DebugLog.logDebug(TAG,
							"Received 500 Server Internal Error for Invite.Terminating the call");
					final AvSession session4 = AvSession
							.getSessionById(session2.getSessionId());
					if (session4 != null) {

						final boolean callPath = session4.isIncoming;

						final long callTime = session4.getSessionTime();

						DebugLog.logDebug(
								TAG,
								"500 Server Internal Error. callPath: "
										+ callPath
										+ " callTime: "
										+ callTime
										+ " getRemotePartyUri(): "
										+ session4.getRemotePartyUri()
										+ " getCallCategory(): "
										+ session4.getAudioRoute());

						broadcastInviteEvent(
								new NgnInviteEventArgs(session2.getSessionId(),
										InviteEventType.TERMINATED,
										((NgnInviteSession) session2).getMediaType(), phrase),
								returnCode, session4.getRemotePartyUri(),
								session4.getAudioRoute(), callPath,
								callTime);
					}
					break;
				}
				// Every other response reaches the UI as SIP_RESPONSE with its code.
				broadcastInviteEvent(new NgnInviteEventArgs(session2
						.getSessionId(),
						InviteEventType.SIP_RESPONSE,
						((NgnInviteSession) session2).getMediaType(), phrase),
						returnCode);
				break;
			}
			case tsip_m_early_media: {
				// Early media sets the session to EARLY_MEDIA and tells the UI; unknown sessions
				// are ignored.
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					((NgnInviteSession) callSession)
							.setState(CallState.EARLY_MEDIA);
					broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.EARLY_MEDIA, ((NgnInviteSession) callSession)
									.getMediaType(), phrase));
				}
				break;
			}
			// Local hold OK: analytics records the hold, and the session is marked active and set
			// to HOLD. During an in-call merge or a remote conference test the UI is only told.
			// Otherwise a waiting call is accepted and a held conference leg is resumed before the
			// broadcast.
			case tsip_m_local_hold_ok: {
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					AppLibRegistry.getAppHost();
					final AvSession callSession_ = AvSession
							.getSessionById(callSessionId);
					if (callSession_ != null) {
						try {
							AnalyticsUtil.onCallHold(callSession_
									.wifiCallEventId);
						} catch (final RecordException e) {
							e.printStackTrace();
						}
					}
					DebugLog.logDebug(TAG,
							"Receive hold resposne as hold success addcall count: "
									+ AvCallManager.roveOutCount);
					// Read before this session is set to HOLD.
					final AvSession heldCall = AvSession.getHoldCallSession();
					((NgnInviteSession) callSession).setActive(true);
					((NgnInviteSession) callSession).setState(CallState.HOLD);
					if (AvCallManager.inCallFlag || RemoteTestUtil.isConferenceCallRunning()) {
						DebugLog.logDebug(TAG, "Need to trigger merge call");
						broadcastInviteEvent(new NgnInviteEventArgs(session
								.getId(),
								InviteEventType.LOCAL_HOLD_OK,
								((NgnInviteSession) callSession).getMediaType(), phrase));
					} else {
						final AvSession callWaitingSession = AvSession
								.getCallWaitingSession();
						if (callWaitingSession != null) {
							DebugLog.logDebug(TAG,
									"Accept call waiting after hold success");
							callWaitingSession.acceptCall();
						}
						// for conference
						if (heldCall != null && heldCall.isConfCallLeg) {
							heldCall.isConfCallLeg = false;
							heldCall.resume();
							heldCall.setState(CallState.RESUME_INPROGRESS);
						}
						broadcastInviteEvent(new NgnInviteEventArgs(session
								.getId(),
								InviteEventType.LOCAL_HOLD_OK,
								((NgnInviteSession) callSession).getMediaType(), phrase));
					}
					break;
				}
				break;
			}
			case tsip_m_updating: {
				DebugLog.logDebug(TAG,
						"media updating " + args.getMediaType());
				final NgnSipSession callSession = AvSession
						.getSessionById(session.getId());
				if (callSession != null) {
					if (callSession instanceof AvSession) {
						twrap_media_type_t mediaType = twrap_media_type_t.twrap_media_none;
						// An audio update is recorded as audiovideo; other types are stored as
						// reported.
						if (args.getMediaType() == twrap_media_type_t.twrap_media_audio) {
							mediaType = twrap_media_type_t.twrap_media_audiovideo;
						} else {
							mediaType = args.getMediaType();
						}
						AvSession.updateMediaType(callSession.getSessionId(),
								mediaType);
					}

					broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.MEDIA_UPDATING,
							((NgnInviteSession) callSession).getMediaType(),
							phrase));
				}
				break;
			}

			case tsip_m_updated: {
				DebugLog.logDebug(TAG,
						"media updated " + args.getMediaType());

				final MediaType ngnMediaType = MediaType
						.fromNative(args.getMediaType());
				DebugLog.logDebug(TAG, "NgnMediaType" + ngnMediaType);

				final NgnSipSession callSession = AvSession
						.getSessionById(session.getId());

				if (callSession != null) {
					if (callSession instanceof AvSession) {

						// With more than one call, an update to audio-video is refused through
						// rejectVideoCall, and no broadcast is sent.
						if (AvSession.getSessionCount() > 1
								&& ngnMediaType == MediaType.AudioVideo) {
							DebugLog.logDebug(TAG,
									"Muticall Scenario rejecting Video call INVITE");
							AvCallManager
									.rejectVideoCall(callSession.getSessionId());
						} else {
							AvSession.updateMediaType(
									callSession.getSessionId(),
									args.getMediaType());
							broadcastInviteEvent(new NgnInviteEventArgs(
									session.getId(),
									InviteEventType.MEDIA_UPDATED,
									((NgnInviteSession) callSession).getMediaType(), phrase));
						}

					}
				}
				break;
			}
			case tsip_m_nochange: {
				DebugLog.logDebug(TAG,
						"media no change " + args.getMediaType());

				final NgnSipSession callSession = AvSession
						.getSessionById(session.getId());

				if (callSession != null) {

					// The negotiated codec is refreshed from the SDP even though the media did not
					// change.
					if (sipMessage != null) {
						final SdpMessage sdpMessage = sipMessage
								.getSdpMessage();
						if (sdpMessage != null) {
							final String cntnt = sdpMessage.getSDPMessageString();
							audioCodec = AvSession.getNegotiatedCodecId(cntnt);
						}

					}

					if (callSession instanceof AvSession) {
						AvSession.updateMediaType(callSession.getSessionId(),
								args.getMediaType());
					}
					broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.MEDIA_NOCHANGE,
							((NgnInviteSession) callSession).getMediaType(),
							phrase));
				}
				break;
			}
			case tsip_m_local_hold_nok: {
				final long callSessionId = session.getId();
				AppLibRegistry.getAppHost();
				final NgnSipSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					DebugLog.logDebug(TAG,
							"Receive hold resposne as hold failure count: "
									+ AvCallManager.roveOutCount);
					final AvSession heldCall = AvSession.getHoldCallSession();
					final MediaType mediaType = ((NgnInviteSession) callSession)
							.getMediaType();
					// With two calls, or roveOutCount at 2, the session that could not be held is
					// hung up and deleted, and the switch and in-call flags are cleared. A waiting
					// call is still accepted and a held call resumed.
					if (AvSession.getSessionCount() == 2 || AvCallManager.roveOutCount == 2) {
						session.hangup();
						session.delete();
						AvCallManager.pendingSwitch = false;
						AvCallManager.inCallFlag = false;
					}

					final AvSession callWaitingSession = AvSession
							.getCallWaitingSession();
					if (callWaitingSession != null) {
						DebugLog.logDebug(TAG,
								"Accept call waiting after hold failure");
						callWaitingSession.acceptCall();
					}

					// for conference
					if (heldCall != null) {
						heldCall.resume();
						heldCall.setState(CallState.RESUME_INPROGRESS);
					}

					if (RemoteTestUtil.isRemoteTestInProgress()) {
						TestResponseSender.notifyCallFailed(
								UriUtils.extractNumber(callSession.getRemotePartyUri()),
								"hold nok");
					}

					broadcastInviteEvent(new NgnInviteEventArgs(callSessionId,
							InviteEventType.LOCAL_HOLD_NOK, mediaType, phrase));

					break;
				}
				break;
			}
			case tsip_m_local_resume_ok: {
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					DebugLog.logDebug(TAG,
							"Receive resume resposne as resume success");
					((NgnInviteSession) callSession).setActive(false);
					((NgnInviteSession) callSession)
							.setState(CallState.INCALL);
					// A successful resume completes any pending switch.
					if (AvCallManager.pendingSwitch) {
						AvCallManager.pendingSwitch = false;
					}
					broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.LOCAL_RESUME_OK,
							((NgnInviteSession) callSession).getMediaType(), phrase));
					break;
				}
				break;
			}
			case tsip_m_local_resume_nok: {
				final long callSessionId = session.getId();
				final AvSession sessionId = AvSession
						.getSessionById(callSessionId);
				if (sessionId != null) {
					DebugLog.logDebug(TAG,
							"Receive resume resposne as resume failure");
					final MediaType mediaType = ((NgnInviteSession) sessionId)
							.getMediaType();
					// With two calls or a pending switch, the call that failed to resume is hung
					// up and deleted.
					if (AvSession.getSessionCount() == 2 || AvCallManager.pendingSwitch) {
						DebugLog.logInfo(TAG,
								"Background CALL Resume failed hence clearing the session");
						session.hangup();
						session.delete();
					}
					broadcastInviteEvent(new NgnInviteEventArgs(callSessionId,
							InviteEventType.LOCAL_RESUME_NOK, mediaType, phrase));

					break;
				}
				break;
			}
			case tsip_m_remote_hold: {
				DebugLog.logDebug(TAG,
						"Receive tsip_m_remote_hold");
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				// Remote hold sets the media flag true and REMOTEHOLD, records the hold in
				// analytics, and tells the UI. Remote resume sets it false and INCALL.
				if (callSession != null) {

					((NgnInviteSession) callSession).setMediaEnabled(true);

					final AvSession callSession_ = AvSession
							.getSessionById(callSessionId);
					if (callSession_ != null) {

						try {
							AnalyticsUtil.onCallHold(callSession_
									.wifiCallEventId);
						} catch (final RecordException e) {
							e.printStackTrace();
						}
					}
					((NgnInviteSession) callSession)
							.setState(CallState.REMOTEHOLD);
					broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.REMOTE_HOLD, ((NgnInviteSession) callSession)
									.getMediaType(), phrase));

					break;
				}
				break;
			}
			case tsip_m_remote_resume: {
				DebugLog.logDebug(TAG,
						"Receive tsip_m_remote_resume");
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					((NgnInviteSession) callSession).setMediaEnabled(false);
					((NgnInviteSession) callSession)
							.setState(CallState.INCALL);
					broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.REMOTE_RESUME,
							((NgnInviteSession) callSession).getMediaType(), phrase));
					break;
				}
				break;
			}
			default:
				break;
			}

			return 0;
		}



        /**
         * Handle SMS Events
         *
         * @param messagingEvent the SMS Event
         * @return Return 0 on success, negative value otherwise
         */
        public final int onMessagingEvent(MessagingEvent messagingEvent) {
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
                    // The default message reference is the last one sent; the Via branch can
                    // override it.
                    int mrNum = NgnMessagingSession.smsReference;
                    DebugLog.logDebug(TAG, "OnMessagingEvent phrase: " + phrase);
                    String strBranch = null;

                    // Example: branch "z9hG4bK.12" gives 12. Branch "...SUB7" gives 7 and maps 7
                    // to this Call-ID in callIdMap. A "SUB" value replaces one taken after the
                    // dot, and an unparsable tail keeps the earlier value.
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

                    // A transport error resends every pending WiFi SMS, and nothing else is done.
                    if (phrase.equalsIgnoreCase("Transport_error")) {

                        if (RemoteTestUtil.isRemoteTestInProgress()) {
                            TestResponseSender.notifySmsStatus("timeout");
                        }
                        DebugLog.logDebug(TAG, "Resend pending messages - Transport_error");
                        SmsSender.resendAllPendingWiFiSms();
                        return 0;
                    }

                    // Non-200 responses go through processErrorCodes as MESSAGE failures, where
                    // only a 504 with an initial-registration body acts.
                    if (code != 200) {
                        processErrorCodes(code, tsip_request_type_t.tsip_MESSAGE, message.getSipHeaderValue("Content-Type"), message);
                    }

                    // Every final response is announced: 2xx as SUCCESS and the others as FAILURE,
                    // with the From header and the current time.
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
                        // The failed message's id is taken from msgIdByMr under its lock and
                        // removed; it is 0 when unknown. A group send marks this member failed and
                        // drops it, clearing the cache after the last one. A single send is marked
                        // failed. Status 128 is stored and pending messages are resent.
                        if (mrNum >= 0) {
                            DebugLog.logDebug(TAG, "tsip_ao_message :  branch:" + strBranch + "  intMr:" + mrNum);
                            int msgId = 0;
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
                                String currentNumber = SmsSender.groupCache.sentNumber;
                                String groupNumber = SmsSender.groupCache.sentNumber;
                                if (SmsSender.groupCache.members.size() <= 1) {
                                    SmsSender.updateBroadcastWiFiSmsStateSent(nGroupId, msgId);
                                }
                                SmsSender.updateWiFiSmsAsFailedForGroup(msgId, nGroupId, currentNumber);
                                SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 2, -1);

                                if (SmsSender.groupCache.members.size() <= 1) {
                                    SmsSender.groupCache = null;
                                    DebugLog.logDebug(TAG, "Clear the Wifi group cache");
                                } else {
                                    SmsSender.groupCache.members.remove(SmsSender.groupCache.members.iterator().next());
                                }
                                DebugLog.logDebug(TAG, "Received error response for Broadcast message");
                            } else {
                                SmsSender.markWiFiSmsAsFailed(msgId);
                                if (RemoteTestUtil.isRemoteTestInProgress()) {
                                    TestResponseSender.notifySmsStatus("non-2xx");
                                }
                            }

                            Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, 128);
                            DebugLog.logDebug(TAG, "Resend pending messages - error code > 299");
                            SmsSender.resendAllPendingWiFiSms();
                        }
                        DebugLog.logDebug(TAG, "MsgEvent: tsip_i_message");
                        break;
                    }

                    // Reached whenever the failure branch above was not taken. The RP-ACK timer is
                    // armed, for example RPACK_TIMEOUT_SEC 30 gives 30000 ms. stopCDPTimer disarms
                    // it when the RP-ACK or RP-ERROR arrives.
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

                    // The To number is compared with the own number from SELF_NUMBER_URI and with
                    // the identity getDomain holds.
                    String strToUri = msg.getSipHeaderValue("t");
                    String toNumber = UriUtils.toNumber(strToUri);

                    String strSelfNumUri = Engine.initMediaStack().getConfig().getValue(ConfigKeys.SELF_NUMBER_URI,
                            "sip:+12345@ims.example");
                    String selfNum = UriUtils.toNumber(strSelfNumUri);

                    String pAssocNumberUri = Engine.initMediaStack().getSipService().getDomain();
                    String pAssocNum = UriUtils.toNumber(pAssocNumberUri);

                    DebugLog.logDebug(TAG, "To Uri:" + strToUri);
                    DebugLog.logDebug(TAG, "To Number:" + toNumber);
                    DebugLog.logDebug(TAG, "selfNumUri:" + strSelfNumUri);
                    DebugLog.logDebug(TAG, "selfNum:" + selfNum);
                    DebugLog.logDebug(TAG, "passocNumberUri:" + pAssocNumberUri);
                    DebugLog.logDebug(TAG, "passocNumber:" + pAssocNum);

                    //Get the session
                    MessagingSession messagingSession = messagingEvent.getSession();
                    // A session the stack does not already hold is taken over. Without one, the
                    // event is refused with -1.
                    if (messagingSession == null) {
                        messagingSession = messagingEvent.takeSessionOwnership();
                    }
                    if (messagingSession == null) {
                        DebugLog.logWarn(TAG, "Failed to take session ownership");
                        return -1;
                    }

                    NgnMessagingSession ngnMessagingSession = NgnMessagingSession.createIncoming(
                            NgnShimLayerService.sipStack, messagingSession, msg);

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

                    // Further checks in order: an empty body gets 486 and the session is released,
                    // a non-SMS Content-Type gets 415, and a To number matching neither own number
                    // is dropped without a response.
                    if ((content == null) || content.length == 0) {
                        DebugLog.logInfo(TAG, "Invalid MESSAGE");
                        ngnMessagingSession.reject(486, "Rejected");
                        NgnMessagingSession.release(ngnMessagingSession.getId());
                        return 0;
                    }

                    if (contentType == null || !StringUtils.headerContains(contentType,
                            "application/vnd.3gpp.sms")) {
                        DebugLog.logInfo(TAG, "Unsupported Media Type");
                        ngnMessagingSession.reject(415, "Unsupported Media Type");
                        return 0;
                    }

                    if (!(selfNum.compareTo(toNumber) == 0 || pAssocNum.compareTo(toNumber) == 0)) {
                        DebugLog.logInfo(TAG, "OnMessagingEvent: The TO-URI address is not equivalent to IMPU or P-Associated, dropping message");
                        return 0;
                    }

                    if (StringUtils.headerContains(contentType,
                            "application/vnd.3gpp.sms")) {
                        DebugLog.logInfo(TAG, " received SMS_3GPP message ");
                        ByteBuffer buffer = ByteBuffer.allocateDirect(content.length);
                        buffer.put(content);

                        String pai = msg.getSipHeaderValue("P-Asserted-Identity");

                        DebugLog.logInfo(TAG, "SMSC from PAI: " + pai);

                        // Decoded as a 3GPP RP message. Its type selects RP-DATA, RP-ACK or
                        // RP-ERROR handling, and any other type stores nothing.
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

                                // Without an originator in the PDU, the From URI gives the number.
                                // Otherwise the From URI is rebuilt from the originator.
                                if (null == OrigPhoneNumber) {
                                    OrigPhoneNumber = UriUtils.parseNumber(origSmsUri);
                                    if (null == OrigPhoneNumber) {
                                        DebugLog.logInfo(TAG, "Invalid destination address");
                                        return 0;
                                    }

                                } else {
                                    origSmsUri = UriUtils.toSipUri(OrigPhoneNumber);
                                }

                                DebugLog.logInfo(TAG, "3GPP SMSIP MsgClass: " + MsgClass);

                                String smsData = new String(String.valueOf(outMsg));

                                if (smsData.length() > 40) {
                                    String timestamp = smsData.substring(32, 38);
                                    DebugLog.logInfo(TAG, "Service center timestamp from header: " + timestamp);
                                }

                                // The SMSC address comes from P-Asserted-Identity, else from
                                // SMSC_URI, and it must be a sip: URI.
                                String SCPhoneNumber = pai;

                                if (null == SCPhoneNumber) {
                                    SCPhoneNumber = Engine.initMediaStack().getConfig().getValue(ConfigKeys.SMSC_URI,
                                            "sip:+331000000000@smsc.example");
                                }

                                DebugLog.logDebug(TAG, " SMSCPhoneNumber: " + SCPhoneNumber);
                                DebugLog.logInfo(TAG, "SMS-DELIVER Pid: " + pid + "DCS = " + dcs + " portNo: " + portNo);

                                // 0xFF marks a supported protocol identifier; any other value
                                // makes the message rejected below.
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

                                if (!SCPhoneNumber.contains("sip:")) {
                                    ngnMessagingSession.reject(400, "Bad Request");
                                    return 0;
                                }

                                // Message waiting indications are refused at SIP level: 480 plus
                                // an RP error count while pullback is enabled, else 488. They are
                                // then broadcast as a voicemail indicator, "clear" when dcs is 0
                                // and "set" otherwise.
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

                                // An unsupported protocol identifier is refused the same way as an
                                // MWI, without storing.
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

                                // Class 2 messages are accepted only on port 2948.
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

                                // From here the SIP MESSAGE is accepted. The RP layer answers
                                // separately, with a new MESSAGE to the SMSC carrying In-Reply-To
                                // set to the Call-ID.
                                ngnMessagingSession.accept();

                                ActionConfig actionConfig = new ActionConfig();
                                // When this app is not the default SMS app, an RP-ERROR is sent
                                // back and nothing is stored. networkCause is 0xFF at this point,
                                // because other values returned above.
                                if (!AppUtils.isDefaultSmsApp()) {
                                    DebugLog.logDebug(TAG, "Not default SMS app and we got a message");
                                    RPMessage encodedRPMessage = SMSEncoder.encodeError(decodedSMS.getMR(),
                                            SCPhoneNumber, OrigPhoneNumber, false, networkCause);
                                    if (encodedRPMessage != null) {
                                        long payloadLength = encodedRPMessage.getPayloadLength();
                                        if (payloadLength > 0) {
                                            ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payloadLength);
                                            long encodedLen = encodedRPMessage.getPayload(bbuffer, bbuffer.capacity());
                                            MessagingSession session = new MessagingSession(
                                                    NgnShimLayerService.sipStack);
                                            session.setToUri(SCPhoneNumber);
                                            session.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            session.addHeader("Transfer-Encoding", "binary");
                                            session.addCaps("+g.3gpp.smsip");
                                            // A Route to pcscfHostPort with loose routing is added
                                            // only when no custom route parameter is set.
                                            if (FeatureFlags.serviceRoute == null) {
                                                session.addHeader("Route", FeatureFlags.pcscfHostPort + ";lr");
                                            }
                                            DebugLog.logInfo(TAG, "NgnSipService.RouteHeader in RPACK response is " + FeatureFlags.contactHeader);
                                            session.addHeader("In-Reply-To", callId);
                                            session.send(bbuffer, encodedLen, actionConfig);
                                            session.delete();
                                        }
                                        encodedRPMessage.delete();
                                    }
                                } else if (isPidSupported(pid)) {
                                    DebugLog.logDebug(TAG, "isPidSupported is true");
                                    RPMessage encodedRPMessage = SMSEncoder.encodeACK(decodedSMS.getMR(),
                                            SCPhoneNumber, OrigPhoneNumber, false);
                                    if (encodedRPMessage != null) {
                                        long payloadLength = encodedRPMessage.getPayloadLength();
                                        if (payloadLength > 0) {
                                            ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payloadLength);
                                            long encodedLen = encodedRPMessage.getPayload(bbuffer, bbuffer.capacity());
                                            MessagingSession session = new MessagingSession(
                                                    NgnShimLayerService.sipStack);
                                            session.setToUri(SCPhoneNumber);
                                            session.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            session.addHeader("In-Reply-To", callId);
                                            session.addCaps("+g.3gpp.smsip");
                                            if (FeatureFlags.serviceRoute == null) {
                                                session.addHeader("Route", FeatureFlags.pcscfHostPort + ";lr");
                                            }
                                            session.send(bbuffer, encodedLen, actionConfig);
                                            session.delete();
                                        }
                                        encodedRPMessage.delete();

                                        // A class 0 message with pid 0x40 is acknowledged but not
                                        // stored or shown.
                                        if ((0 == MsgClass) && (0x40 == pid)) {
                                            DebugLog.logDebug(TAG, "isPIDSupported is true "
                                                    + " and message class is 0 , returning , without processing MT SMS further/updating DB");
                                            return 0;
                                        }
                                    }

                                    // The payload length must be positive and fit in an int before
                                    // buffers are sized from it.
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
                                    // Clamps the copied length to between 0 and the capacity, so
                                    // the reads below stay in range.
                                    payload_len = Math.min(Math.max(payload_len, 0), bbuffer.capacity());
                                    String SMSContentType = decodedSMS.getContentType();
                                    DebugLog.logInfo(TAG, "SMS-DELIVER payload contentType : " + SMSContentType);

                                    String retVal;
                                    // dcs 2 is decoded as UCS2. dcs 1 that is an MMS, or a
                                    // concatenated part on port 2948, is binary. Anything else is
                                    // read as text in the platform charset.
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

                                        for (int ii = 0; ii < payload_len; ii++) {
                                            DebugLog.logVerbose(TAG, "content : " + String.format("%02x", (0xFF & byteContent[ii])));
                                        }

                                        // A whole binary message is an MMS push and goes to
                                        // processSmsDeliverPayload. A binary part is kept as hex
                                        // text together with the other parts.
                                        if (partId == -1 && numParts == -1 && refNum == -1) {
                                            processSmsDeliverPayload(byteContent);
                                            return 0;
                                        }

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
                                    if (isReservedText(retVal)) {
                                        DebugLog.logDebug(TAG, "received a reserverd text: "
                                                + retVal);
                                        return 0;
                                    }

                                    // MMS content is not counted as a received SMS here.
                                    if (!(SMSContentType != null && SMSContentType.contains(
                                            "vnd.wap.mms-message"))) {
                                        int connNetType = NetworkService.getNetworkCallType();
                                        DebugLog.logInfo(TAG, "connNetType " + connNetType);
                                        AnalyticsUtil.countSms(AnalyticsUtil.MessageDirection.MT,
                                                connNetType);
                                        DebugLog.logInfo(TAG, "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
                                    }
                                    long timeStamp = System.currentTimeMillis();

                                    boolean isFromVmnContact = AppUtils.isNumberFromVisibleCdv(OrigPhoneNumber);

                                    /*
                                     *  If PartId , numparts, and ref Number are -1, normal SMS.
                                     *  Else, store the segments and concatenate before storing to DB.
                                     */
                                    if (partId != -1 && numParts != -1 && refNum != -1) {

                                        // Parts are collected in the SMS part cache by originator
                                        // and reference. The cache is flagged pending when a new
                                        // reference arrives while others wait, and unflagged once
                                        // isComplete reports all numParts. A part never reaches
                                        // the SMS store in this method.
                                        if (!Engine.initMediaStack().getSmsPartCache().containsPart(OrigPhoneNumber, refNum)) {
                                            if (!Engine.initMediaStack().getSmsPartCache().isEmpty()) {
                                                Engine.initMediaStack().getSmsPartCache().setPending(true);
                                            }
                                        }

                                        Engine.initMediaStack().getSmsPartCache().addPart(OrigPhoneNumber, retVal,
                                                timeStamp, partId, numParts, refNum, portNo);

                                        if (!Engine.initMediaStack().getSmsPartCache().isComplete(OrigPhoneNumber, numParts)) {
                                            //Not completely received
                                            DebugLog.logInfo(TAG, "Not all parts have received");
                                        } else {
                                            Engine.initMediaStack().getSmsPartCache().setPending(false);
                                        }
                                        return 0;
                                    }

                                    // A single message arriving while parts wait also flags the
                                    // cache pending.
                                    if (!Engine.initMediaStack().getSmsPartCache().isEmpty()) {
                                        Engine.initMediaStack().getSmsPartCache().setPending(true);
                                    }

                                    ContentValues contentValues = new ContentValues();

                                    DebugLog.logInfo(TAG, "isNumberFromVisibleCdv : " + isFromVmnContact);

                                    contentValues.put("address", OrigPhoneNumber);
                                    contentValues.put("date", timeStamp);

                                    // Messages from a number that isNumberFromVisibleCdv accepts
                                    // are stored as read and raise no notification.
                                    if (isFromVmnContact) {
                                        contentValues.put("read", "1");
                                    } else {
                                        contentValues.put("read", "0");
                                    }

                                    // Type 1 is the inbox type of the Android SMS provider; status
                                    // -1 means no delivery status.
                                    contentValues.put("type", 1);
                                    contentValues.put("body", retVal);
                                    contentValues.put("service_center", SCPhoneNumber);
                                    contentValues.put("protocol", "0");
                                    contentValues.put("status", "-1");

                                    // On dual-SIM devices, the subscription column named by
                                    // getMeid gets 0 for slot-like column names, or the slot's
                                    // subscription id otherwise. phone_id 0 is added when the
                                    // device also has that column.
                                    if (AppUtils.hasDualSim()) {
                                        int subscriptionId = DeviceManager.getInstance(NgnAppInfo.getContext()).getSubIdForSlot(0);
                                        String smsSubscriptionColumn = DeviceManager.getInstance(
                                                NgnAppInfo.getContext()).
                                                getMeid();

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

                                            if (DeviceManager.getInstance(NgnAppInfo.getContext()).hasPhoneIdInMessages()
                                                    && !(smsSubscriptionColumn.equalsIgnoreCase(
                                                    "phone_id"))) {
                                                DebugLog.logDebug(TAG, "Phone ID and Subscription columns" +
                                                        " are different so insert phone_id");
                                                contentValues.put("phone_id", 0);
                                            }
                                        }
                                    }

                                    Uri uri = Uri.parse("content://sms/");
                                    Uri insertedMsgUri = NgnAppInfo.getContext().
                                            getContentResolver().insert(uri, contentValues);

                                    // The new row id is the last path segment of the returned URI,
                                    // and the part cache records it as inbox status.
                                    String lastIndex = insertedMsgUri.getLastPathSegment();
                                    int lastId = Integer.parseInt(lastIndex);
                                    Engine.initMediaStack().getSmsPartCache().updateInboxStatus(lastId, -1);

                                    ThreadResolver.recordThread(OrigPhoneNumber, "received", "SMS");
                                    if (!isFromVmnContact) {
                                        // NOTIFY_ON_SMS only decides the first argument of
                                        // sendNotification.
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
                                    // Reached when the protocol identifier is not supported: an
                                    // RP-ERROR with networkCause is sent to the SMSC.
                                    RPMessage encodedRPMessage = SMSEncoder.encodeError(decodedSMS.getMR(),
                                            SCPhoneNumber, OrigPhoneNumber, false, networkCause);
                                    if (encodedRPMessage != null) {
                                        long payloadLength = encodedRPMessage.getPayloadLength();
                                        if (payloadLength > 0) {
                                            ByteBuffer bbuffer = ByteBuffer.allocateDirect((int) payloadLength);
                                            long encodedLen = encodedRPMessage.getPayload(bbuffer, bbuffer.capacity());
                                            MessagingSession session = new MessagingSession(
                                                    NgnShimLayerService.sipStack);
                                            session.setToUri(SCPhoneNumber);
                                            if (FeatureFlags.serviceRoute == null) {
                                                session.addHeader("Route", FeatureFlags.pcscfHostPort + ";lr");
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
                                // The RP-ACK's reference clears its callIdMap entry.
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

                                // An RP-ACK must carry the reference of the last message sent;
                                // otherwise it gets 488 and nothing is updated.
                                if (NgnMessagingSession.smsReference != mrNum) {
                                    DebugLog.logInfo(TAG, "RP-ACK/SUBMIT REPORT" +
                                            "  TP-MR = " + mrNum + " expected MR = " + NgnMessagingSession.smsReference);
                                    ngnMessagingSession.reject(488, "Not Acceptable");
                                    return 0;
                                }

                                String DstNum = null;

                                // The recipient and message id for this reference are taken and
                                // removed under each map's own lock.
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
                                // The RP-ACK ends the wait that started with the 2xx.
                                stopCDPTimer();

                                // A chunked message goes on with its next chunk; the rest of the
                                // bookkeeping is left to that send.
                                if (SmsSender.chunkCache != null) {
                                    ngnMessagingSession.accept();
                                    SmsSender.sendNextChunkSms();
                                    return 0;
                                }

                                int broadcastGroupId = 0;
                                // A group send drops the member just served and moves to the next
                                // one. After the last member the group is marked as sent.
                                if (SmsSender.groupCache != null) {
                                    SmsSender.groupCache.members.remove(SmsSender.groupCache.members.iterator().next());
                                    String groupNumber = SmsSender.groupCache.sentNumber;
                                    DebugLog.logDebug(TAG, "Broadcast message memberList: " + SmsSender.groupCache.members);
                                    SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 2, -1);
                                    Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, -1);

                                    if (SmsSender.groupCache.members.size() > 0) {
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
                                // Marks the message sent, counts it in analytics and resends
                                // pending WiFi SMS.
                                if (sent && NgnMessagingSession.smsReference == mrNum) {
                                    ngnMessagingSession.accept();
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
                                        // Cause 10 broadcasts a toast text naming the recipient
                                        // whose messages are barred.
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

                                // An RP-ERROR abandons a chunked message.
                                if (SmsSender.chunkCache != null) {
                                    DebugLog.logInfo(TAG, "Resetting mChunkmessages if it is not null ,when RP error is received");
                                    SmsSender.chunkCache = null;
                                }

                                stopCDPTimer();
                                Engine.initMediaStack().getSmsPartCache().updateStatus(msgId, 128);

                                // A group failure marks this member failed and moves on to the
                                // next one, or ends the group and resends pending messages.
                                if (SmsSender.groupCache != null) {
                                    DebugLog.logInfo(TAG, "Failed for group member");
                                    String failedNum = SmsSender.groupCache.sentNumber;
                                    int nGroupId = SmsSender.groupCache.groupId;

                                    DebugLog.logDebug(TAG, "Failed Number: " + failedNum + " groupId " + nGroupId);

                                    DebugLog.logInfo(TAG, "Received error for group messages");
                                    String groupNumber = SmsSender.groupCache.sentNumber;

                                    if (SmsSender.groupCache.members.size() <= 1) {
                                        SmsSender.updateBroadcastWiFiSmsStateSent(nGroupId, msgId);
                                    }
                                    SmsSender.updateWiFiSmsAsFailedForGroup(msgId, nGroupId, failedNum);
                                    SmsSender.updateBroadcastWifiSmsStateSentInNative(msgId, 5, 128);
                                    SmsSender.groupCache.retryCount = 0;

                                    SmsSender.groupCache.members.remove(SmsSender.groupCache.members.iterator().next());
                                    DebugLog.logDebug(TAG, "memberList size: " + SmsSender.groupCache.members.size());

                                    if (SmsSender.groupCache.members.size() > 0) {
                                        SmsSender.sendSmstoNextGroupMember();
                                    } else {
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

                        // Only the plain-text RP-DATA path still has byteContent set here, so only
                        // those messages are also broadcast as INCOMING with the From URI.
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

                default:
                    break;
            }

            return 0;
        }


        /**
         * Dispatches the given options event.
         *
         * @param optionsEvent The options event which needs to be delegated.
         *
         * @return Returns -1 when an incoming options session is queued for acceptance, otherwise 0.
         */
        public final int onOptionsEvent(OptionsEvent optionsEvent) {
            tsip_options_event_type_t notifyEvent = optionsEvent.getType();
            // Ownership is taken for every options event before its type is checked.
            OptionsSession mySession = optionsEvent.takeSessionOwnership();
            switch (notifyEvent) {
                // An incoming OPTIONS is answered by OptionsAcceptRunnable on a new thread, and -1
                // is returned.
                case tsip_i_options:
                    DebugLog.logDebug("SmartChat:NgnSipService", "tsip_i_options ");
                    if (mySession != null) {
                        DebugLog.logDebug("SmartChat:NgnSipService", "queuing options accept");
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

            // Events without a base session are ignored.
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
                    // Twice the refresh value, in milliseconds. Example: refresh 600 gives
                    // 1,200,000 ms, which is added to elapsedRealtime as the cache row's expiry.
                    long expireHeader = (long) (sipMessage.getRefreshValue() * 2 * 1000);  // Convert to ms
                    // Kept for the next refresh REGISTER.
                    registerPayload = sipMessage.getRegNextNonce();
                    DebugLog.logInfo("SmartChat:NgnSipService", "onRegistration nextNonce : " + registerPayload);

                    // The feature tags granted in the response's Contact are recorded before the
                    // status code is checked.
                    RegistrationRulesUtil.updateRegResFeatureTags(contactHeader);
                    if (errorCode == 200) {
                        DebugLog.logDebug("SmartChat:NgnSipService", "Register response expire header: " + expireHeader);

                        ConfigPullOnVersion.getInstance().resetReconfigCounters();

                        // A 200 with refresh 0 answers a deregistration. The break skips
                        // P-Associated-URI, Service-Route and the error handling below.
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
                            // The two flags pick one of three actions. Without registered,
                            // the URI is stored as the registered URI with its expiry and
                            // committed to settings. With registered but not deregistrationInProgress,
                            // it is stored as an associated URI. With both set, the stored
                            // registered URI is deleted from the registration cache instead.
                            if(!registered){
                                saveRegisteredUri(contact, SystemClock.elapsedRealtime() + expireHeader);
                                Engine.getInstance().getSettings().putString(ConfigKeys.REGISTERED_SIP_URI, contact);
                                Engine.getInstance().getSettings().commit();
                                DebugLog.logDebug("SmartChat:NgnSipService", "Sip uri present in perference is "
                                        + Engine.getInstance().getSettings().getString(ConfigKeys.REGISTERED_SIP_URI, contact));
                            } else if(registered && (deregistrationInProgress == false)){
                                saveAssociatedUri(contact, SystemClock.elapsedRealtime() + expireHeader);
                            } else if(deregistrationInProgress == true && registered == true){
                                // Deregistration: the stored registered URI is deleted if the
                                // cache holds it.
                                String delUri = Engine.getInstance().getSettings().getString(ConfigKeys.REGISTERED_SIP_URI, contact);
                                if(delUri != null){
                                    Cursor cursor = null;
                                    try {
                                        cursor =  NgnAppInfo.getContext().getContentResolver().query(SmartChatContract.RegCacheContract.uri , null, null, null, null);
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

                    String associateUri = sipMessage.getSipHeaderValue("P-Associated-URI", 0);
                    DebugLog.logDebug("SmartChat:NgnSipService", "associateUri index 0 : " + associateUri);

                    if (associateUri != null) {

                        NgnShimLayerService.sipStack.removeHeader("P-Preferred-Identity");
                        String primaryURI = associateUri.replaceAll("<", "");
                        primaryURI = primaryURI.replaceAll(">", "");

                        NgnShimLayerService.sipStack.addHeader("P-Preferred-Identity", primaryURI);
                        if(!StringUtils.isEmpty(primaryURI)){
                            notifyListeners(primaryURI);
                        }
                    }

                    String myUri = null;
                    int index = 0;
                    // The first P-Associated-URI containing "sip:" becomes the identity getDomain
                    // returns; other entries, such as tel URIs, are skipped.
                    while ((myUri = sipMessage.getSipHeaderValue("P-Associated-URI", index)) != null) {

                        if (myUri.contains("sip:")) {
                            myUri = myUri.replaceAll("<", "");
                            myUri = myUri.replaceAll(">", "");
                            setDefaultSipUriIdentity(myUri);
                            break;
                        }

                        index++;
                    }

                    // Overwritten on every register response that gets this far, and null when the
                    // header is absent.
                    serviceRoute = sipMessage.getSipHeaderValue("Service-Route");
                    DebugLog.logDebug("SmartChat:NgnSipService", "service route value: " +  serviceRoute);

                    // Non-200 register responses feed the REGISTER counters in processErrorCodes.
                    if (errorCode != 200) {
                        DebugLog.logDebug("SmartChat:NgnSipService", "Calling ProcessErrcodes");
                        String contentType = sipMessage.getSipHeaderValue("Content-Type");
                        processErrorCodes(errorCode, tsip_request_type_t.tsip_REGISTER, contentType, sipMessage);
                    }

                    // A 403 sets forbidden and is then reported as UNREGISTRATION_OK. This
                    // code never clears the flag. A 408 is reported the same way without setting
                    // it.
                    if(errorCode == 403){
                        forbidden = true;
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(transactionId,
                                RegistrationEventType.UNREGISTRATION_OK,
                                errorCode, message));
                    }
                    if(errorCode == 408) {
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(transactionId,
                                RegistrationEventType.UNREGISTRATION_OK,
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
            // 963 and 964 are counted first, for every stack event.
            handleErrorCode(code);

            switch (code) {

                // Stack started: the state becomes STARTED, isPushEnabled is cleared, the retry
                // and stack stop timers stop, and UiResetRunnable runs on a new thread.
                case 951:
                    NgnShimLayerService.sipStack.setState(SecureSipStack.StackState.STARTED);
                    isPushEnabled = false;
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack started");
                    stopRegRetryTimer();
                    stopStackStopTimer();
                    new Thread(new UiResetRunnable(AlarmHandler.this)).start();
                    break;
                // Start failed: the state becomes STOPPED, the retry timer is re-armed,
                // registration state is reset, and the status becomes not registered.
                case 954:
                    DebugLog.logInfo("SmartChat:NgnSipService", String.format("Failed to start the stack. \nAdditional info:\n%s", stackEvent.getPhrase()));
                    NgnShimLayerService.sipStack.setState(SecureSipStack.StackState.STOPPED);
                    stopRegRetryTimer();
                    // retryAlarmRunning keeps whatever manageRegRetryTimer returns each time the retry
                    // timer is armed.
                    retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    resetParameters();
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    break;
                // Stop failed: the stack is treated as still started and the retry timer is
                // re-armed.
                case 955:
                    DebugLog.logInfo("SmartChat:NgnSipService", "Failed to stop the stack");
                    NgnShimLayerService.sipStack.setState(SecureSipStack.StackState.STARTED);
                    retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    break;
                // Stop completed. Same steps as onStackStopped, except that the engine check here
                // uses Engine.getInstance().isStarted() and the part cache comes from
                // Engine.getInstance().
                case 953:
                    NgnShimLayerService.sipStack.setState(SecureSipStack.StackState.STOPPED);
                    registrationFailed = false;
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack stopped");
                    AppLibRegistry.getAppHost();
                    SmsMessagingService.markAllOutboxSmsFailed();
                    if(!Engine.getInstance().getSmsPartCache().isEmpty()) {
                        Engine.getInstance().getSmsPartCache().concatenateMultiPartSms(true);
                        DebugLog.logInfo("SmartChat:NgnSipService", "Emptied multipart sms table");
                    }
                    // With the tunnel up, the tunnel is closed and no retry is armed here.
                    if (NgnShimLayerService.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_UP) {
                        NgnShimLayerService.closeIpsecTunnel();
                    } else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent SIM Status==> " + simReady);
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.hysteresisRunning ==> " + RegistrationRulesUtil.hysteresisRunning);
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> " + Engine.getInstance().isStarted());
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> " + RegistrationRulesUtil.isSocTimerRunning());
                        if (simReady && !RegistrationRulesUtil.hysteresisRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning()) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
                            retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                        }
                    }
                    resetParameters();
                    break;

                // The phrase is read as a number into activeSessionCount. Registration is dropped
                // with its timers, the tunnel is marked down, and the status becomes not
                // registered.
                case 960:
                    DebugLog.logInfo("SmartChat:NgnSipService", "ipsec dst unreachable");
                    DebugLog.logInfo("SmartChat:NgnSipService", "ipsec_dest_unreachable"+"retrials left = " + stackEvent.getPhrase());
                    if(!StringUtils.isEmpty(stackEvent.getPhrase())){
                        activeSessionCount = Integer.parseInt(stackEvent.getPhrase());
                    }
                    registered = false;
                    stopKeepAliveTimer();
                    stopKeepAliveTimeoutTimer();
                    stopQosUpdateTimeoutTimer();
                    NgnShimLayerService.sipStack.setTunnelState(SecureSipStack.TunnelState.TUNNEL_DOWN);
                    stopRegRetryTimer();
                    DebugLog.logInfo("SmartChat:NgnSipService", "StackState = " + NgnShimLayerService.sipStack.getState());
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    // The stack is stopped on a separate thread only when it is not already
                    // STOPPING, STOPPED or NONE. Otherwise a reset or the retry timer is started
                    // directly, and only while simReady is set, the engine is started and
                    // neither the RSSI hysteresis nor the SOC timer is active.
                    if (!(NgnShimLayerService.sipStack.getState() == SecureSipStack.StackState.STOPPING || NgnShimLayerService.sipStack.getState() ==  SecureSipStack.StackState.STOPPED || NgnShimLayerService.sipStack.getState() ==  SecureSipStack.StackState.NONE) ) {
                        new Thread(new SipStackCheckStopRunnable(AlarmHandler.this)).start();
                    }else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (simReady && !RegistrationRulesUtil.hysteresisRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.socTimerRunning) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            // When the stack is already stopped, a positive count from the phrase
                            // resets the stack on a new thread, and zero arms the retry timer.
                            if (activeSessionCount > 0) {
                                 new Thread(new SipStackResetRunnable(AlarmHandler.this)).start();
                            } else {
                                retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                            }
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                    }
                    break;

                // Tunnel down without 960's cleanup. The retry timer is armed when allowed, and if
                // the stack still runs, SipStackStopRunnable stops it, so both can happen
                // together.
                case 959:
                    NgnShimLayerService.sipStack.setTunnelState(SecureSipStack.TunnelState.TUNNEL_DOWN);
                    stopRegRetryTimer();
                    if (simReady && !RegistrationRulesUtil.hysteresisRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning()) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    } else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
                    }
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    if (!(NgnShimLayerService.sipStack.getState() == SecureSipStack.StackState.STOPPING || NgnShimLayerService.sipStack.getState() ==  SecureSipStack.StackState.STOPPED || NgnShimLayerService.sipStack.getState() ==  SecureSipStack.StackState.NONE) ) {
                        new Thread(new SipStackStopRunnable(AlarmHandler.this)).start();
                    }else {
                        DebugLog.logInfo("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (simReady && !RegistrationRulesUtil.hysteresisRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.socTimerRunning) {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                        } else {
                            DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                    }
                    break;

                // Disconnected: registration is dropped, the keep-alive and QoS timers stop, and
                // StackStopNotifyTask runs on a new thread.
                case 956:
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack disconnected");
                    registered = false;
                    stopKeepAliveTimer();
                    stopKeepAliveTimeoutTimer();
                    stopQosUpdateTimeoutTimer();
                    new Thread(new StackStopNotifyTask(AlarmHandler.this)).start();
                    break;

                // The keep-alive answer arrived, so the pong timer stops.
                case 957:
                    DebugLog.logInfo("SmartChat:NgnSipService", "Stack keepalive received");
                    stopKeepAliveTimeoutTimer();
                    break;

                // Tunnel up: the local address from the phrase is stored, the DPD timer stopped,
                // the count zeroed, and UiUpdateRunnable run on a new thread.
                case 958:
                    NgnShimLayerService.setTunnelState(SecureSipStack.TunnelState.TUNNEL_UP);
                    DebugLog.logInfo("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip" + stackEvent.getPhrase());
                    stopRegRetryTimer();
                    // The local address comes from the event phrase and is set before the
                    // tunnel's DPD timer is stopped.
                    NgnShimLayerService.sipConfig.setPassword(stackEvent.getPhrase());
                    stopIpsecDPDTimer();
                    activeSessionCount = 0;
                    new Thread(new UiUpdateRunnable(AlarmHandler.this)).start();
                    break;

                // Arms the DPD timer at a fixed 10000 ms.
                case 961:
                    IxvoliaTimerHandler.getInstance().manageIpsecDPDTimer(true, 10000L);
                    break;

                // Arms the DPD timer at IPSEC_DPD_INTERVAL seconds. Example: 30 gives 30000 ms.
                case 962:
                    int dpdTime = Engine.getInstance().getSettings().getInt(ConfigKeys.IPSEC_DPD_INTERVAL, ConfigKeys.DEFAULT_IPSEC_DPD_INTERVAL);
                    IxvoliaTimerHandler.getInstance().manageIpsecDPDTimer(true, dpdTime * 1000);
                    break;

                // Logged as an IPsec auth or certificate failure. Registration and its timers are
                // dropped, and the retry timer is armed when allowed. handleErrorCode above has
                // already counted the event toward a configuration pull.
                case 963:
                case 964:
                    DebugLog.logInfo("SmartChat:NgnSipService", "ipsec auth or cert failure");
                    registered = false;
                    stopKeepAliveTimer();
                    stopKeepAliveTimeoutTimer();
                    stopQosUpdateTimeoutTimer();
                    NgnShimLayerService.sipStack.setTunnelState(SecureSipStack.TunnelState.TUNNEL_DOWN);
                    stopRegRetryTimer();
                    DebugLog.logInfo("SmartChat:NgnSipService", "StackState = " + NgnShimLayerService.sipStack.getState());
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
                    if (simReady && !RegistrationRulesUtil.hysteresisRunning && Engine.getInstance().isStarted() && !RegistrationRulesUtil.socTimerRunning) {
                        DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                    }
                    break;
                default:
                    break;
            }
            return 0;
        }


        /**
         * Returns all registration state to unregistered: flags, timers, the network request and
         * binding, the registration and registration-event sessions, AV sessions, the wake lock,
         * and handover state. With VoLTE coexistence it stops IPC polling instead of restoring the
         * RSSI poll interval.
         */
        public final void resetParameters() {
            DebugLog.logInfo("SmartChat:NgnSipService", "resetParameters Enter");
            FeatureFlags.registered = false;
            FeatureFlags.registrationInProgress = false;
            FeatureFlags.deregistrationInProgress = false;
            FeatureFlags.activeSessionCount = 0;
            stopRegRefreshAlarmTimer();
            stopKeepAliveTimer();
            stopKeepAliveTimeoutTimer();
            stopQosUpdateTimeoutTimer();
            FeatureFlags.clearRegistrationState();
            FeatureFlags.resetCallState();
            if (NgnShimLayerService.registrationSession != null) {
                NgnShimLayerService.registrationSession.release();
                NgnShimLayerService.registrationSession = null;
            }
            if (FeatureFlags.activeSession != null) {
                FeatureFlags.activeSession.release();
                FeatureFlags.activeSession = null;
            }
            // Goes through owner, because the version resolver belongs to the FeatureFlags
            // instance and not to this static-heavy handler.
            owner.versionResolver.releaseNetworkLock2();
            stopCWAlarmTimer();
            stopSubscribeRefreshTimer();
            stopStackStopTimer();
            AvSession.releaseAllSessions();
            if (FeatureFlags.registrationWakeLock != null && FeatureFlags.registrationWakeLock.isHeld()) {
                DebugLog.logInfo("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
                FeatureFlags.registrationWakeLock.release();
            }
            // A pending handover is cancelled and its flags cleared, so no handout is attempted
            // without a registration.
            if (HandoverUtil.isHOTriggered()) {
                HandoverUtil.cancelHOTimer();
                HandoverUtil.handoverReady = false;
                HandoverUtil.handoutPending = false;
                HandoverUtil.setTriggerHo(false);
            }
            if (RegistrationRulesUtil.voLteCoexistence) {
                DebugLog.logWarn("SmartChat:NgnSipService", "VoLTE Co-Existence detected, we are not registering back");
                IxvoliaTimerHandler.getInstance().manageIPCPolling(false);
            } else {
                RegistrationRulesUtil.updateRssiPollInterval(RegistrationRulesUtil.rssiPollInterval);
            }
            // The nonce survives a PS handover so that the next refresh REGISTER can still send
            // it.
            if (!NgnShimLayerService.isPsHandoverOngoing()) {
                FeatureFlags.registerPayload = null;
            }
            FeatureFlags.cellularRegistered = false;
            FeatureFlags.wifiRegistered = false;
            DebugLog.logInfo("SmartChat:NgnSipService", "resetParameters Leave");
        }

        /**
         * Runs on stack stop and on timeout, following the same flow as stack event 953.
         */
        public final void onStackStopped() {
            NgnShimLayerService.sipStack.setState(SecureSipStack.StackState.STOPPED);
            FeatureFlags.registrationFailed = false;
            DebugLog.logInfo("SmartChat:NgnSipService", "Stack stopped");
            AppLibRegistry.getAppHost();
            SmsMessagingService.markAllOutboxSmsFailed();
            if (!Engine.initMediaStack().getSmsPartCache().isEmpty()) {
                Engine.initMediaStack().getSmsPartCache().concatenateMultiPartSms(true);
                DebugLog.logInfo("SmartChat:NgnSipService", "Emptied multipart sms table");
            }

            // With the tunnel up, the tunnel is closed and no retry is armed here.
            if (NgnShimLayerService.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_UP) {
                NgnShimLayerService.closeIpsecTunnel();
            } else {
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent SIM Status==> " + FeatureFlags.simReady);
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.hysteresisRunning ==> " + RegistrationRulesUtil.hysteresisRunning);
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> " + Engine.initMediaStack().isRunning());
                DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> " + RegistrationRulesUtil.isSocTimerRunning());

                // A registration retry starts only when simReady is set, the engine is
                // running and neither the RSSI hysteresis nor the SOC timer is running. The timer
                // call's result is stored in retryAlarmRunning.
                if (FeatureFlags.simReady && !RegistrationRulesUtil.hysteresisRunning && Engine.initMediaStack().isRunning() && !RegistrationRulesUtil.isSocTimerRunning()) {
                    DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");

                    FeatureFlags.retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                } else {
                    DebugLog.logInfo("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                }
            }
            resetParameters();
        }

        public final int onSubscriptionEvent(SubscriptionEvent event) {
            // Subscription events are ignored while the stack is not started.
            if (NgnShimLayerService.isStackStarted()) {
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
                            // The Request-URI is passed to parseNotifyXml as reqUri, the URI
                            // deleted from the cache for a terminated contact.
                            String contactUri = sipMessage.getRequestUri();
                            byte[] contentData = sipMessage.getSipContent();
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
                                cursor = NgnAppInfo.getContext().getContentResolver().query(SmartChatContract.RegCacheContract.uri, null, null, null, null);
                                try {
                                    current = SystemClock.elapsedRealtime();
                                    if (cursor != null && cursor.getCount() > 0) {
                                        while (cursor.moveToNext()) {
                                            String expiryTime = cursor.getString(cursor.getColumnIndex("expiry_time"));
                                            String deleteSipUri = cursor.getString(cursor.getColumnIndex("sip_uri"));
                                            DebugLog.logDebug("SmartChat:NgnSipService", "Current " + current + "and stored Timer is " + expiryTime);
                                            // Example: a row stored at elapsedRealtime 1,000,000
                                            // plus 1,200,000 expires at 2,200,000, and the first
                                            // NOTIFY at or after that time deletes it. A value
                                            // that is not a number ends the cleanup through the
                                            // inner catch.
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
                                RegistrationInfo regInfo = FeatureFlags.parseNotifyXml(content, contactUri);
                                // The notification is acted on only when the event, contact state
                                // and registration state were all parsed.
                                if (regInfo != null && regInfo.event != null && regInfo.state != null && regInfo.registrationState != null) {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "Notification message detail : ContactState : " + regInfo.state + " Event : " + regInfo.event + " ExpiryTime : " + regInfo.expires);
                                    if (NetworkService.isCellularCallExists(NgnAppInfo.getContext()) && regInfo.expires != 0) {
                                        DebugLog.logDebug("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
                                    }
                                    if (regInfo.event.equalsIgnoreCase("shortened")) {
                                        DebugLog.logInfo("SmartChat:NgnSipService", "Notify received for shortened");
                                        if (RemoteTestUtil.isRemoteTestInProgress())
                                            TestResponseSender.notifyRegnStatus("Shortened");
                                        // A shortened registration during a pullback handover
                                        // marks handout pending. If the handover call cannot
                                        // start, the handover timer starts.
                                        if (HandoverUtil.isHOTriggered() && RegistrationRulesUtil.isPullBackEnabled()) {
                                            HandoverUtil.handoutPending = true;
                                            if (!HandoverUtil.performHandoverCall()) {
                                                HandoverUtil.startHOTimer();
                                            }
                                        }
                                    }

                                    // Deregistration decisions. VoLTE coexistence while calls run
                                    // does nothing. Outside a handover, a terminated contact or
                                    // registration state, or a deactivated event, calls
                                    // onNotifyDeactivated, and a shortened event calls
                                    // onNotifyShortened.
                                    if (RegistrationRulesUtil.voLteCoexistence && AvSession.getSessionCount() != 0) {
                                        DebugLog.logInfo("SmartChat:NgnSipService", "volte registration detected, but not deregistering as wifi call is in progress");
                                    } else if (!HandoverUtil.isHOTriggered()) {
                                        if (regInfo.state.equalsIgnoreCase("terminated") || regInfo.registrationState.equalsIgnoreCase("terminated")) {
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
                                // Conference-info here updates the legs with packet loss and
                                // jitter and, while conferenceRefer is set, sends REFER through
                                // the conference session.
                                DebugLog.logDebug("SmartChat:NgnSipService", "Receive notify request for Conference");
                                int jitter = RegistrationRulesUtil.getAvgJitter();
                                int packetLoss = RegistrationRulesUtil.getAvgPacketLoss();
                                FeatureFlags.updateConferenceLegs(content, packetLoss, jitter);
                                if (this.conferenceRefer) {
                                    DebugLog.logDebug("SmartChat:NgnSipService", "Seding REFER to conference participants OnSubscriptionEvent case tsip_i_notify");
                                    AvSession session2 = AvSession.getConferenceSession();
                                    if (session2 != null) {
                                        AvSession.sendReferToConferenceParticipants(session2.getSessionId());
                                    }
                                    this.conferenceRefer = false;
                                }
                            } else if (StringUtils.containsIgnoreCase(contentType, "application/vnd.radisys.msml-dialog-base+xml")) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "Sip Info received for Camel setup");
                                FeatureFlags.parseCamelSetup(content);
                            }
                            // Every NOTIFY with a body is broadcast with its conference dialog's
                            // type, or None when the session is not a conference dialog.
                            long sessionID = session.getId();
                            ConferenceDialog conferenceDialog = ConferenceDialog.getById(sessionID);
                            final NgnSubscriptionEventArgs eargs = new NgnSubscriptionEventArgs(sessionID,
                                    SubscriptionEventType.INCOMING_NOTIFY, statusCode, statusPhrase, contentData, contentType, conferenceDialog == null ? ConferenceDialog.ConferenceType.None : conferenceDialog.getType());
                            FeatureFlags.broadcastSubscriptionEvent(eargs);
                        }

                        break;

                    case tsip_ao_subscribe:
                        DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response received");
                        SipMessage sipResponse = event.getSipMessage();
                        // Non-200 responses go to processErrorCodes as SUBSCRIBE, where they are
                        // ignored during periodic registration.
                        if (statusCode != 200) {
                            FeatureFlags.processErrorCodes(statusCode, tsip_request_type_t.tsip_SUBSCRIBE, sipResponse.getSipHeaderValue("Content-Type"), sipResponse);
                        }

                        if (statusCode == 200) {
                            DebugLog.logDebug("SmartChat:NgnSipService", "200 OK for subscribe is received");
                            String expValue = sipResponse.getSipHeaderValue("Expires");
                            DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response expire header: " + expValue);
                            String eventValue = sipResponse.getSipHeaderValue("Event");
                            DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response eventType header: " + eventValue);
                            // Without Expires, the value is read from "expires=" in Contact to the
                            // end of the header. Example: a Contact ending ";expires=3600" gives
                            // 3600, so the refresh timer is armed at 1,800,000 ms. An unparsable
                            // value arms nothing.
                            if (expValue == null) {
                                String contactValue = sipResponse.getSipHeaderValue("Contact");
                                DebugLog.logDebug("SmartChat:NgnSipService", "Subscribe response contact: " + contactValue);
                                if (contactValue != null && contactValue.contains("expires")) {
                                    int index = contactValue.lastIndexOf("expires=");
                                    int maxValue = contactValue.length();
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

                            // While conferenceRefer is set, a 200 for the conference SUBSCRIBE
                            // updates the legs and marks the conference call REFERRED.
                            if (eventValue != null && eventValue.equalsIgnoreCase("conference") && this.conferenceRefer) {
                                DebugLog.logInfo("SmartChat:NgnSipService", "Received 200 OK for Conference Subscribe");
                                DebugLog.logDebug("SmartChat:NgnSipService", "AvSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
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
                            // A failed conference SUBSCRIBE starts SessionReleaseTask on a new
                            // thread.
                            if (this.conferenceRefer) {
                                Thread endThread = new Thread(new SessionReleaseTask(this));
                                endThread.start();
                            }
                        }
                        break;
                }
            }

            return 0;
        }

        /**
         * Called through dispatch(SipMessage) when the register dialog connects. It sets the flags
         * and resets the counters, stops the retry timer, and, when a message is given, arms the
         * refresh and keep-alive timers.
         */
        public final void onRegisterDialogConnected(SipMessage msg) {
            DebugLog.logDebug("SmartChat:NgnSipService", "onRegisterDialogConnected");
            FeatureFlags.registered = true;
            // deregistered goes false once registered. The counters and timestamps below are reset
            // so they count from zero for this registration.
            FeatureFlags.deregistered = false;
            FeatureFlags.registrationInProgress = false;

            FeatureFlags.resetRegisterCount();
            FeatureFlags.resetCallCount();
            FeatureFlags.resetKeepAliveCount();
            FeatureFlags.resetSessionCounter();
            FeatureFlags.resetCallTimestamp();
            FeatureFlags.resetErrorCount();
            FeatureFlags.resetSubscribeTimestamp();
            FeatureFlags.resetRefreshCount();

            // The retry interval is updated after success, so the next failure starts from the
            // interval IxvoliaTimerHandler now picks.
            IxvoliaTimerHandler.getInstance().updateRegRetryInterval();

            NgnShimLayerService.updatePcscfAddress();

            stopRegRetryTimer();

            if (msg != null) {
                FeatureFlags.registrationRefresh = msg.getRefreshValue();
                // Example: refresh 600 arms the refresh timer at 600000 ms.
                IxvoliaTimerHandler.getInstance().manageRegisterRefreshTimer(true, FeatureFlags.registrationRefresh * 1000);

                if (FeatureFlags.serviceRoute != null) {
                    // contactHeader is the domain, ":", the isSecure() result, then either
                    // serviceRoute or "lr".
                    FeatureFlags.contactHeader = NgnShimLayerService.sipConfig.getUserName() + ":" + NgnShimLayerService.sipConfig.isSecure() + ";" + FeatureFlags.serviceRoute;
                } else {
                    FeatureFlags.contactHeader = NgnShimLayerService.sipConfig.getUserName() + ":" + NgnShimLayerService.sipConfig.isSecure() + ";lr";
                }

                if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.KEEP_ALIVE_ENABLED, true) && !NgnShimLayerService.sipConfig.getTransport().contains("UDP")) {
                    int timerVal = msg.getKeepAlive();
                    DebugLog.logInfo("SmartChat:NgnSipService", "message.keepalive " + timerVal);
                    // Keep-alive clamping applies only for non-UDP transport with
                    // KEEP_ALIVE_ENABLED. Values 1 to 20 become 20; 0 or less, and exactly 21, use
                    // KEEP_ALIVE_INTERVAL (default 120); above 21 the value is kept. Example: 15
                    // gives 20, 21 gives 120, 30 stays 30.
                    if (timerVal <= 21) {
                        if (timerVal > 0 && timerVal < 21) {
                            timerVal = 20;
                        } else {
                            timerVal = this.owner.configStore.getInt(ConfigKeys.KEEP_ALIVE_INTERVAL, 120);
                        }
                    }
                    keepAliveInterval = timerVal;
                    DebugLog.logInfo("SmartChat:NgnSipService", "Sending keep alive = " + keepAliveInterval);
                    IxvoliaTimerHandler.getInstance().manageKeepAlive(true, keepAliveInterval * 1000);
                }
            }
        }


        /**
         * Routes dialog state changes by session kind. The register dialog, AV calls,
         * publications, conference and registration-event dialogs, and messaging sessions each
         * update their connection state and broadcast. The register dialog also drives the
         * registration flags, timers, the registration-event subscription and stopping the stack.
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

                NgnSipSession mySession = null;
                AvSession myAvSession = null;
                NgnInviteSession myInviteSession = null;

                switch (code) {
                    case tsip_event_code_dialog_transport_error:
                        DebugLog.logInfo(TAG, "tsip_event_code_dialog_transport_error");
                        // A transport error during a call reports an INVITE timeout and sets
                        // conferenceCallActive. A later termination of the register dialog then
                        // records the remaining calls as ABNORMAL.
                        if (AvSession.hasInCallSession()){
                            //Send Engine Invite transport error to Analytics
                            final int connNetType = NetworkService.getNetworkCallType();
                            if(configuration == null){
                                configuration = AppLibRegistry.getAppHost();
                            }
                            configuration.sendRequest("INVITE_TIMEOUT",connNetType, CallRecord.CallDirection.MO);

                            conferenceCallActive=true;
                            DebugLog.logDebug(TAG, "Transport error jitterBuffer: " + RegistrationRulesUtil.getAvgJitter());
                            DebugLog.logDebug(TAG, "Transport error packetloss: " + RegistrationRulesUtil.getAvgPacketLoss());
                        }
                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            myAvSession.setState(NgnInviteSession.CallState.NONE);
                        }
                        // A transport error on the register dialog ends the attempt: the wake lock
                        // is released, registrationFailed set and registrationInProgress cleared.
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            DebugLog.logInfo(TAG, "Registration");
                            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                                DebugLog.logDebug(TAG, "BENCHMARKING Wakelock mRegistrationLock released");
                                registrationWakeLock.release();
                            }
                            registrationFailed = true;
                            registrationInProgress = false;
                            return 0;
                        }

                        break;
                    case tsip_event_code_dialog_connecting:
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            NgnShimLayerService.registrationSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
                            broadcastRegistrationEvent(new NgnRegistrationEventArgs(
                                    sessionId, RegistrationEventType.REGISTRATION_INPROGRESS, code, phrase));
                            break;
                        }

                        myAvSession = AvSession.getSessionById(sessionId);

                        if (myAvSession != null) {
                            myAvSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
                            myAvSession.setState(NgnInviteSession.CallState.INPROGRESS);

                            DebugLog.logDebug(TAG, "InviteState.INPROGRESS"
                                    + " callCategory"+myAvSession.getAudioRoute());
                            // Calls whose audio route is not 1 raise the call count. Termination
                            // lowers it under the same condition.
                            if(myAvSession!=null && myAvSession.getAudioRoute()!= 1) {
                                DebugLog.logDebug(TAG, "OnDialogEvent call count increment");
                                event.incrCallCount();
                            }

                            broadcastInviteEvent(new NgnInviteEventArgs(
                                    sessionId, InviteEventType.INPROGRESS,
                                    myAvSession.getMediaType(), phrase), responseCode,
                                    myAvSession.getRemotePartyUri(),myAvSession.getAudioRoute());
                            break;
                        }

                        NgnSipSession myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            myPubSess.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
                            broadcastPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId, PublicationEventType.PUBLICATION_INPROGRESS, code, phrase));
                            break;
                        }

                        final NgnSipSession myConfDialSess = ConferenceDialog.getById(sessionId);
                        if (myConfDialSess != null) {
                            myConfDialSess.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
                            broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
                                    sessionId, SubscriptionEventType.SUBSCRIPTION_INPROGRESS, code, phrase,
                                    null, null, ((ConferenceDialog) myConfDialSess).getType()));
                        }
                        break;
                    case tsip_event_code_dialog_connected:
                        Engine.initMediaStack();
                        final boolean keep_alive_enabled = Engine.initMediaStack().getSettings()
                                .getBoolean(ConfigKeys.KEEP_ALIVE_ENABLED, true);

                        // A periodic refresh is checked before the register session match. It only
                        // updates the refresh and keep-alive intervals and releases the wake lock,
                        // so REGISTRATION_OK is not broadcast again and no new subscription is
                        // created.
                        if (phrase.equalsIgnoreCase("Periodic SIP Register")) {
                            DebugLog.logInfo(TAG,"Read the refresh value");

                            registrationRefresh = message.getRefreshValue();
                            IxvoliaTimerHandler.getInstance().updateRegRefreshInterval(registrationRefresh * 1000);

                            if (keep_alive_enabled && !NgnShimLayerService.sipConfig.getTransport().contains("UDP")) {
                                int ping_timer = message.getKeepAlive();
                                DebugLog.logInfo(TAG,"message.keepalive in case of periodicReg : " + ping_timer);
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
                                IxvoliaTimerHandler.getInstance().updateKeepAliveInterval(keepAliveInterval * 1000);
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

                            NgnShimLayerService.registrationSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);

                            if(RemoteTestUtil.isRemoteTestInProgress())
                                TestResponseSender.notifyRegnStatus("Registered");

                            registered = true;

                            // Registered over WLAN: the cellular network request and binding are
                            // dropped. Over cellular they are kept.
                            if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.IntfType.TYPE_WLAN) {
                                wifiRegistered = true;
                                DebugLog.logInfo(TAG, "App is Registered On Wifi ");
                                FeatureFlags.cellularRegistered = false;
                                FeatureFlags.clearRegistrationState();
                            } else {
                                FeatureFlags.cellularRegistered = true;
                                DebugLog.logInfo(TAG, "App is Registered On Cellular ");
                                wifiRegistered = false;
                            }

                            // After a successful register this stays false. Only a
                            // registration-dialog termination that happens while deregistrationInProgress is
                            // set turns it back to true.
                            deregistered = false;
                            registrationInProgress = false;

                            // Same counter resets as onRegisterDialogConnected, so every failure
                            // count restarts after this registration.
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
                            RegistrationRulesUtil.updateRegistrationStatus2();

                            broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                    RegistrationEventType.REGISTRATION_OK, responseCode, phrase));

                            if (!FeatureFlags.cellularRegistered) {
                                clearRegistrationState();
                            }
                            registrationRefresh = message.getRefreshValue();
                            IxvoliaTimerHandler.getInstance().manageRegisterRefreshTimer(true,registrationRefresh*1000);

                            /* CONTACT HEADER with lr */
                            if (serviceRoute != null) {
                                // Example: user name "ims.example", port 5060 and no Service-Route
                                // give "ims.example:5060;lr".
                                contactHeader = NgnShimLayerService.sipConfig.getUserName() + ":" + NgnShimLayerService.sipConfig.getPort() + ";" + serviceRoute;
                            } else {
                                contactHeader = NgnShimLayerService.sipConfig.getUserName() + ":" + NgnShimLayerService.sipConfig.getPort() + ";lr";
                            }
                            if (keep_alive_enabled && !NgnShimLayerService.sipConfig.getTransport().contains("UDP")) {
                                int ping_timer = message.getKeepAlive();
                                DebugLog.logInfo(TAG,"message.keepalive " + ping_timer);

                                // Same clamping as in onRegisterDialogConnected; the keep-alive
                                // timer is then armed at the clamped value times 1000.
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
                                IxvoliaTimerHandler.getInstance().manageKeepAlive(true,keepAliveInterval * 1000);
                            }

                            // The registration-event subscription dialog for the user.
                            // activeSession is what the subscribe timer refreshes and what
                            // isConnected checks.
                            activeSession =
                                    ConferenceDialog.create(NgnShimLayerService.sipStack,
                                            Engine.initMediaStack().getUserSession().getUserName(), ConferenceDialog.ConferenceType.Reg);
                            if (activeSession.sendSubscribe()) {
                                DebugLog.logInfo(TAG,"Sending Subscribe Successfull");
                            } else {
                                DebugLog.logWarn(TAG,"Sending Subscribe UnSuccessfull");
                            }
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            // A connect with the phrase "Trigger Handover" leaves the session as
                            // it is.
                            if (phrase.equalsIgnoreCase("Trigger Handover")){
                                break;
                            }

                            myAvSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                            myAvSession.setState(NgnInviteSession.CallState.INCALL);
                            // The call's record, which hold, handover and the end write to.
                            myAvSession.wifiCallEventId = AnalyticsUtil.onCallStarted(myAvSession.isIncoming ? CallRecord.CallDirection.MT
                                    : CallRecord.CallDirection.MO, !AppUtils.isDefaultSmsApp(), NetworkService.getNetworkCallType(), 0);

                            if(message != null) {
                                SdpMessage sdpMessage = message.getSdpMessage();
                                if (sdpMessage != null) {
                                    try {
                                        audioCodec = AvSession.getNegotiatedCodecId(sdpMessage.getSDPMessageString());
                                    } catch (Exception e){
                                        DebugLog.logError(TAG, "Exception caught:"+e);
                                    }
                                }
                            }
                            String remotePartyUri;
                            // Incoming call without caller id: show the private number string
                            if (TextUtils.isEmpty(myAvSession.getRemotePartyUri()) && myAvSession.isIncoming
                                    && myAvSession.getAudioRoute() == 2  ) {
                                DebugLog.logDebug(TAG, " SET  PRIAVTE_NUMBER_STRING : "+ myAvSession.getRemotePartyUri());
                                remotePartyUri = AppLibRegistry.CarrierCapabilities.getPrivateNumber();
                            } else {
                                remotePartyUri = myAvSession.getRemotePartyUri();
                            }
                            // A connected call also sets the registration status to registered.
                            RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_REGISTERED);
                            DebugLog.logDebug(TAG, "mySession.getRemotePartyUri() : "+
                                    remotePartyUri + " myAVSession.sessionID "+
                                    myAvSession.getSessionId()+ " callCategory "+
                                    myAvSession.getAudioRoute());
                            broadcastInviteEvent(new NgnInviteEventArgs(
                                            sessionId, InviteEventType.CONNECTED,
                                            myAvSession.getMediaType(), phrase), responseCode,
                                    remotePartyUri,myAvSession.getAudioRoute());
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            myPubSess.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                            broadcastPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId, PublicationEventType.PUBLICATION_OK, responseCode, phrase));
                            AnalyticsLogger.logAppRegister2();
                            break;
                        }

                        NgnSipSession myConfDialSession = ConferenceDialog.getById(sessionId);
                        if (myConfDialSession != null) {
                            myConfDialSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                            broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
                                    sessionId, SubscriptionEventType.SUBSCRIPTION_OK, responseCode, phrase,
                                    null, null, ((ConferenceDialog) myConfDialSession).getType()));
                        }

                        AnalyticsLogger.logAppRegister2();

                        break;
                    case tsip_event_code_dialog_terminating:
                        // Register session connection is terminating
                        if (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession.getSessionId() == sessionId) {
                            DebugLog.logInfo(TAG,"tsip_event_code_dialog_terminating for register dialog received");
                            NgnShimLayerService.registrationSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);

                            // The register dialog is ending: registration flags and keep-alive
                            // timers are cleared, and UNREGISTRATION_INPROGRESS is announced.
                            registered = false;
                            registrationInProgress = false;

                            stopKeepAliveTimer();
                            stopKeepAliveTimeoutTimer();
                            broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                    RegistrationEventType.UNREGISTRATION_INPROGRESS, code, phrase));
                            break;
                        }

                        myAvSession = AvSession.getSessionById(sessionId);
                        if (myAvSession != null) {
                            int connNetType = NetworkService.getNetworkCallType();
                            DebugLog.logInfo(TAG,"connNetType is "+connNetType);

                            try {
                                DebugLog.logInfo(TAG,"WiFiCallEnd Analytics");

                                if (configuration == null) {
                                    configuration = AppLibRegistry.getAppHost();
                                }
                                NgnInviteSession.CallState mysessionState = myAvSession.getState();
                                DebugLog.logInfo(TAG,"Session state"+mysessionState);

                                // A call in progress is recorded as FAILED MO. Connected or held
                                // calls are recorded with NORMAL, or HANDOVER while a handover is
                                // triggered.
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

                                    if (myAvSession.isIncoming){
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

                            myAvSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
                            // The call moves to TERMINATING and the UI gets TERMWAIT with the
                            // response code.
                            myAvSession.setState(NgnInviteSession.CallState.TERMINATING);

                            broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
                                            InviteEventType.TERMWAIT, myAvSession.getMediaType(), phrase), responseCode);
                            break;
                        }

                        myPubSess = NgnPublicationSession.getById(sessionId);
                        if (myPubSess != null) {
                            myPubSess.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
                            broadcastPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId, PublicationEventType.UNPUBLICATION_INPROGRESS, code, phrase));
                            break;
                        }

                        myConfDialSession = ConferenceDialog.getById(sessionId);
                        if (myConfDialSession != null) {
                            myConfDialSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
                            broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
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

                            // The state before termination decides below whether the stack stops
                            // at once.
                            NgnSipSession.ConnectionState sessionState = NgnShimLayerService.registrationSession.getConnectionState();

                            NgnShimLayerService.registrationSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);

                            if(RemoteTestUtil.isRemoteTestInProgress())
                                TestResponseSender.notifyRegnStatus("Deregistered");

                            stopKeepAliveTimer();
                            stopKeepAliveTimeoutTimer();
                            stopQosUpdateTimeoutTimer();
                            clearRegistrationState();
                            resetCallState();
                            RegistrationRulesUtil.resetStatsIndices();
                            AvCallManager.inCallFlag = false;
                            registrationInProgress = false;
                            registered = false;

                            //Conference transport error Analytics
                            int connNetType = NetworkService.getNetworkCallType();
                            // After a transport error during calls, every remaining call is
                            // recorded ABNORMAL with loss and jitter 1, unless a handover is
                            // triggered.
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
                                            if(avSession.isIncoming) {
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
                            registered = false;
                            RegistrationRulesUtil.updateRegistrationStatus2();
                            // The status may have been set before the de-registration (switch-off,
                            // weak signal), so the notification is refreshed here as well.
                            if (AppLibRegistry.appLib != null) AppLibRegistry.appLib.updateNotification();

                            broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                    RegistrationEventType.UNREGISTRATION_OK, responseCode, phrase));
                            DebugLog.logInfo(TAG,"Deregistered: call markAllOutboxSmsAsFailed ");
                            if (activeSession != null) {
                                activeSession.release();
                                activeSession = null;
                            }

                            // A contact sync was in progress: allow registering again and clear the flag
                            if (deregistrationInProgress) {
                                deregistered = true;
                                deregistrationInProgress = false;
                            }

                            // Granted feature tags are forgotten, so the next register response
                            // records them afresh.
                            RegistrationRulesUtil.resetRegResFeatureTags();

                            // The stack stops on a new thread unless the register dialog had been
                            // CONNECTED and calls remain. Example: a connected registration ending
                            // with one call up leaves the stack running.
                            if (!sessionState.equals(NgnSipSession.ConnectionState.CONNECTED) || AvSession.getSessionCount() == 0) {
                                new Thread(new StackStopIfActiveTask(this)).start();
                            } else
                                DebugLog.logInfo(TAG,"periodic registration failed, wait for idle to stop the stack");

                            break;
                        }

                        // Pager-mode messaging sessions are only released.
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
                            // An end with code 903 that was not an incoming BYE resumes the held
                            // call.
                            if (holdCallSession != null && responseCode == 903 && !phrase.equalsIgnoreCase("Incoming BYE")) {
                                DebugLog.logInfo(TAG, "resuming the call");
                                holdCallSession.resume();
                                holdCallSession.setState(NgnInviteSession.CallState.RESUME_INPROGRESS);
                            }

                            if (myAvSession != null) {

                                boolean isRowIdExist = AvSession.hasConfCallEntry(myAvSession.wifiCallEventId);

                                DebugLog.logInfo(TAG, "case Audio/Video/MSRP isRowIdExist: " + isRowIdExist);

                                // With two calls present, the call-waiting timer is stopped.
                                if (AvSession.getSessionCount() == 2) {
                                    DebugLog.logInfo(TAG, "Call waiting call disconnected");
                                    stopCWAlarmTimer();
                                }

                                // A session that ends while its hold is in progress still lets a
                                // waiting call be accepted.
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
                                    // During a handover, the call is recorded as HANDOVER and
                                    // onNotifyDeactivated runs. Otherwise a ringing or in-progress
                                    // call counts as FAILED, three-way when roveOutCount is above
                                    // 2. A connected or held call without a conference table entry
                                    // is recorded NORMAL.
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

                                            if (!isRowIdExist) {
                                                if (myAvSession.isIncoming){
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
                                // The caller's CANCEL ends an incoming call that still rings: the
                                // user missed it (read before the state becomes TERMINATED).
                                boolean cancelledWhileRinging = myAvSession.isIncoming
                                        && myAvSession.getState() == NgnInviteSession.CallState.INCOMING
                                        && message != null && !message.isResponse()
                                        && message.getRequestType() == tsip_request_type_t.tsip_CANCEL;
                                myAvSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                                myAvSession.setState(NgnInviteSession.CallState.TERMINATED);
                                // Matches the increase at connecting: calls with route 1 were not
                                // counted.
                                if(myAvSession.getAudioRoute()!=1) {
                                    DebugLog.logDebug(TAG, "OnDialogEvent call count decrement");
                                    event.dcrCallCount();
                                }

                                boolean incomingCall = myAvSession.isIncoming;
                                long callDuration = myAvSession.getSessionTime();
                                String remotePartyNumber;

                                DebugLog.logDebug(TAG, " myAVSession.getCallerId(): "+ myAvSession.getRemotePartyUri());
                                DebugLog.logDebug(TAG, " myAVSession.isIncoming: "+ myAvSession.isIncoming);
                                DebugLog.logDebug(TAG, " myAVSession.isIncoming: "+ incomingCall);

                                // Incoming call without caller id: show the private number string
                                if (TextUtils.isEmpty(myAvSession.getRemotePartyUri()) &&
                                        incomingCall && myAvSession.getAudioRoute() == 2 ) {
                                    DebugLog.logDebug(TAG, " SET  PRIAVTE_NUMBER_STRING : " + myAvSession.getRemotePartyUri());
                                    remotePartyNumber = AppLibRegistry.CarrierCapabilities.getPrivateNumber();
                                } else {
                                    remotePartyNumber = myAvSession.getRemotePartyUri();
                                }
                                // Logged as a missed call with 0, as the calls turned down while
                                // one rings are (CallEventReceiver logs the connected ones).
                                if (cancelledWhileRinging) {
                                    NativeService.insertCallEvent(0L, 1, UriUtils.extractNumber(remotePartyNumber), true,
                                            myAvSession.getAudioRoute());
                                }

                                DebugLog.logDebug(TAG, "myAvSession.getRemotePartyUri() : "+ remotePartyNumber +
                                        " myAvSession.getSessionId" + myAvSession.getSessionId());

                                // Conference termination: the merge number is shown, conference
                                // analytics are recorded, the legs are hung up, the member lists
                                // cleared and the session released. With more than two connected
                                // members every leg is hung up through hangupConferenceLegs.
                                String mergeNumber = AppUtils.getConferenceUri();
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

                                    DebugLog.logDebug(TAG, "AvSession.connected_ConfMember.size()"
                                            + AvSession.connectedConfMembers.size());

                                    if (AvSession.connectedConfMembers.size() > 2) {
                                        //Disconnect three call conference
                                        AvSession.hangupConferenceLegs();
                                    } else {
                                        //Disconnect call conference
                                        AvSession.hangupConfCallLegsOnConfFail();
                                    }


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
                                    // With other calls still present, the end of this call is
                                    // recorded now.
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

                                // When no calls remain and this call had interrupted music, which
                                // is the isTerminated flag copied at setup, a play command is
                                // broadcast.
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

                                // USSD: codes from 299 up, except 903, are failures, as is an
                                // empty body. Otherwise the body, with NUL bytes turned into line
                                // feeds, is sent as the response. Example: 41 00 42 becomes
                                // "A\nB".
                                if (myAvSession.isUssd) {

                                    DebugLog.logDebug(TAG, "Terminated came for USSD code: " + (int) responseCode);
                                    AvSession.releaseSession(myAvSession);

                                    if (responseCode >= 299 && responseCode != 903) {
                                        // received ussd termination with error
                                        broadcastUssdResponse(null, ResponseType.Failure, responseCode);
                                        break;
                                    }

                                    byte[] btarr = message.getSipContent();

                                    if (btarr == null || btarr.length == 0) {
                                        DebugLog.logInfo(TAG, "Invalid MESSAGE");
                                        broadcastUssdResponse(null, ResponseType.Failure, responseCode);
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

                                    String xmlContent = new String("" + btstream);
                                    DebugLog.logDebug(TAG, "Response XML: " + xmlContent);

                                    // UI callback
                                    broadcastUssdResponse(xmlContent, ResponseType.Success, responseCode);
                                    break;
                                }

                                // The final TERMINATED broadcast carries the direction and
                                // duration read before the state change.
                                broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
                                                InviteEventType.TERMINATED, myAvSession.getMediaType(), phrase), responseCode, remotePartyNumber,myAvSession.getAudioRoute(),incomingCall,callDuration);

                                break;
                            } else {
                                mySession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                                myInviteSession.setState(NgnInviteSession.CallState.TERMINATED);

                                String remotePartyNumber = mySession.getRemotePartyUri();

                                DebugLog.logDebug(TAG, "mySession.getRemotePartyUri() : "
                                        + remotePartyNumber + "mySession.getSessionId"
                                        + mySession.getSessionId());

                                broadcastInviteEvent(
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
                            NgnSipSession.ConnectionState state = myPubSess.getConnectionState();
                            myPubSess.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);

                            // A publication that was TERMINATING ended normally; from any other
                            // state the publish failed.
                            broadcastPublicationEvent(new NgnPublicationEventArgs(
                                    sessionId,
                                    (state == NgnSipSession.ConnectionState.TERMINATING) ? PublicationEventType.UNPUBLICATION_OK :
                                            PublicationEventType.PUBLICATION_NOK, responseCode, phrase));
                            break;
                        }

                        myConfDialSession = ConferenceDialog.getById(sessionId);
                        if (myConfDialSession != null) {
                            DebugLog.logInfo(TAG,"Subscription");
                            NgnSipSession.ConnectionState condialstate = myConfDialSession.getConnectionState();
                            myConfDialSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                            broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
                                            (condialstate == NgnSipSession.ConnectionState.TERMINATING) ? SubscriptionEventType.UNSUBSCRIPTION_OK
                                                    : SubscriptionEventType.SUBSCRIPTION_NOK, responseCode, phrase, null,
                                            null, ((ConferenceDialog) myConfDialSession).getType()));

                            ConferenceDialog confDialog = ConferenceDialog.getById(sessionId);
                            DebugLog.logInfo(TAG, "Subscription eventType = "
                                    + confDialog.getType());
                            // When the registration-event subscription ends while it was connected
                            // with no calls, or before it connected at all, RegistrationRetryTask
                            // runs on a new thread. Example: CONNECTED with one call up does not
                            // retry, but CONNECTING retries whatever the calls.
                            if (confDialog.getType() == ConferenceDialog.ConferenceType.Reg) {
                                if (condialstate.equals(NgnSipSession.ConnectionState.CONNECTED)
                                        && AvSession.getSessionCount() == 0 || condialstate
                                        .equals(NgnSipSession.ConnectionState.CONNECTING)) {
                                    new Thread(new RegistrationRetryTask(this)).start();
                                }
                            }
                            break;
                        }

                        // 3GPP messaging sessions are released when their dialog ends.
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
