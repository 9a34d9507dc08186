/*
 * Drives IMS registration through one shared SIP stack. register2 checks activation, call and
 * network state, then either builds the stack or first opens an IPsec tunnel when the transport is
 * an IPsec variant. It then hands off to registerHandle, which either configures and starts the
 * stack or sends REGISTER once the stack is started. isStarted leads to deRegisterHandle, which
 * sends UNREGISTER or restarts a stopped stack. The stack, the session config, the registration
 * session and the PS-to-PS handover fields are static and shared by the instance methods, the
 * static tunnel and handover methods and SipEventHandler, which filters or reroutes stack
 * callbacks during a handover and forwards the rest to the SIP service's event dispatcher.
 */
package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ngn.sip.SessionConfig;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.DateUtil;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.services.messaging.sms.SmsMessagingService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.DDebugCallback;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.OptionsEvent;
import org.doubango.tinyWRAP.RegistrationEvent;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_options_event_type_t;
import org.doubango.tinyWRAP.tsip_register_event_type_t;

/**
 * Registration service that drives the SIP stack, the IPsec tunnel and the PS-to-PS handover.
 */
public final class NgnShimLayerService implements NgnRegistrationControl, tinyWRAPConstants {
    public static boolean ipsecEnabled = false;
    /**
     * Shared by every instance and by the static tunnel and handover methods. Settings are kept in
     * these slots: P-CSCF host in userName, P-CSCF port in expires, transport in description, TLS
     * port in retryCount, response routing in alias, IP version in realm, signalling and RT DSCP
     * in port and keepAliveInterval, SEGW host in transport, SEGW proxy in proxy, local IP in
     * password, and the IMS realm, IMPI and IMPU in sipAddress, displayName and remoteUri.
     */
    public static SessionConfig sipConfig;
    /**
     * Null until register2 or deRegisterHandle builds it. getStackState, getTunnelState and
     * isStackStarted report NONE, INIT and false while it is null.
     */
    public static SecureSipStack sipStack;
    public static String pendingLocalAddress = null;
    public static String pcscfAddress = null;
    /**
     * Multiplied by 1000 for the stack-stop retry timer, so the default of 15 arms a 15000 ms
     * timer.
     */
    public static int retryIntervalSeconds = 15;
    public static String sipContact = null;
    public static boolean stackStarted = false;
    public static boolean tlsSecAgree = false;
    /**
     * Created lazily: registerHandle passes feature caps and deRegisterHandle passes null.
     * registerHandle releases and clears it when it finds the stack already started while a
     * session still exists.
     */
    public static NgnRegistrationSession registrationSession;
    /**
     * Set by preparePsToPsHandover. Cleared by resetPsToPsHandoverParams, or by the 901 dialog
     * event once the handover call connects. While it is set, SipEventHandler drops, rejects or
     * reroutes several kinds of events, and register2 lets a re-register through.
     */
    public static boolean psHandoverOngoing = false;
    /**
     * Set by onPsDataConnected and onWifiConnected, and cleared by the other one and by the reset.
     * The 953 stack handler reads both flags to call the matching method again once the stack is
     * stopped.
     */
    public static boolean psDataConnected = false;
    public static boolean wifiConnected = false;
    /**
     * Becomes true when the handover call's session connects on event 901. It becomes false when
     * the 903 handler releases the active session while the handover invite is active.
     */
    public static boolean psHandoverCallActive = false;
    /**
     * Read by the 903 dialog handler and the 956 stack handler to choose between ending the
     * handover and ignoring the event. preparePsToPsHandover and the reset set it to false.
     */
    public static boolean psHandoverInviteActive = false;
    /**
     * Written by saveReplacesHeader, read by getReplacesHeader, and cleared to null by
     * resetPsToPsHandoverParams.
     */
    public static String replacesHeader = null;
    public static String psHandoverTargetUri = null;
    public static String psRemoteUri = null;
    /**
     * -1 means no connected session has been captured yet. preparePsToPsHandover captures only
     * while it is -1, so a second prepare before a reset keeps the first call's id, direction and
     * time.
     */
    public static long psHandoverSessionId = -1L;
    public static boolean psHandoverCallPath = false;
    /**
     * Copied from the connected session's time when the handover starts. The reset sets it to -1,
     * and it is sent as the callTime extra of the TERMINATED broadcast.
     */
    public static long psHandoverCallTime;
    /**
     * Holds the id that makeCall2 returns for the call placed during a handover, and -1 means
     * none. hangUpCall2 and the 903 handler match sessions against it. resetPsToPsHandoverParams
     * leaves it unchanged.
     */
    public static long activeSessionId = -1L;
    /**
     * The wake lock used for registration.
     */
    private static PowerManager.WakeLock registrationWakeLock;

    /**
     * Static and replaced by each constructor call. The static IPsec, handover and reset methods
     * read it, so they need an instance to have been built first.
     */
    private static NgnSettings settings = null;

    /**
     * Filled in the constructor, and filled again on demand wherever it could still be null before
     * use. The tunnel calls read isRoaming from it.
     */
    private static CarrierRules carrierRules = null;

    /**
     * Bound with setLocalPort only for the UDPoIPSec and TCPoIPSec transports. Every other
     * transport leaves the stack's local port alone.
     */
    private static int localSipPort = 5060;


    private final DDebugCallback debugCallback;
    /**
     * Passed to every SecureSipStack this instance creates, so stack callbacks reach
     * SipEventHandler together with a reference to this instance.
     */
    private final SipEventHandler registrationCallbackHandler;
    private final IpVersionResolver ipVersionResolver;
    // Used to wait before registering when the secure option is set.
    private ConditionVariable sessionCondition;


    /**
     * Construct an new NgnShimLayerService object.
     */
    public NgnShimLayerService() {
        debugCallback = new DDebugCallback();
        registrationCallbackHandler = new SipEventHandler(this);

        // sipConfig and settings are static, so each construction replaces the config and the
        // settings source that the static tunnel, PCSCF and handover methods also use.
        sipConfig = new SessionConfig();
        settings = Engine.initMediaStack().getSettings();
        ipVersionResolver = Engine.initMediaStack().getIpVersionResolver();
        carrierRules = AppLibRegistry.getAppHost();
    }


    /**
     * Method to set tunnel state
     * @param tunnelState State of tunnel
     */
    public static void setTunnelState(SecureSipStack.TunnelState tunnelState) {
        // Does nothing while no stack exists. register2 and openIpsecTunnel set the state
        // themselves on the stack they use.
        if (sipStack != null) {
            sipStack.setTunnelState(tunnelState);
        }
    }

    /**
     * save replaces hdr.
     * 
     * @param replacesHdr
     */
    public static void saveReplacesHeader(String replacesHdr) {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO saveReplacesHeader");

        // Overwrites any earlier header. Passing null clears it, as resetPsToPsHandoverParams
        // does.
        replacesHeader = replacesHdr;

        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO replacesHdr = " + replacesHeader);
    }

    /**
     * Setup IPSEC parameters
     */
    private static boolean setupIpsecParameters(Context context) {
        // Requires an existing stack and returns false before reading any setting. register2
        // therefore creates the stack before calling this on the path where none exists.
        if (sipStack == null) {
            DebugLog.logWarn("NgnShimLayerService", "mSipStack is null");
            return false;
        }
        // Configured names are mapped to the stack's short names, and any other value passes
        // through unchanged. For example, phase 1 AES-CBC-128 becomes aes, while the same name in
        // phase 2 becomes aes-128.
        String enc = settings.getString(ConfigKeys.ipsecPh1EncKey, ConfigKeys.ipsecPh1EncDefault);
        if (enc.equals("3DES-CBC")) {
            enc = "3des";
        } else if (enc.equals("AES-CBC-128")) {
            enc = "aes";
        } else if (enc.equals("AES-CTR")) {
            enc = "aes-ctr";
        }
        String auth = settings.getString(ConfigKeys.ipsecPh1AuthAlg, ConfigKeys.ipsecPh1AuthAlgDefault);
        // Only the HMAC-SHA1-96 check ignores case. AES-XCBC-MAC-96 and HMAC-MD5-96 must match
        // exactly, and any other spelling is passed on as written.
        if (auth.equalsIgnoreCase("HMAC-SHA1-96")) {
            auth = "sha1";
        } else if (auth.equals("AES-XCBC-MAC-96")) {
            auth = "aes-xcbc";
        } else if (auth.equals("HMAC-MD5-96")) {
            auth = "md5";
        }
        String hash = settings.getString(ConfigKeys.ipsecPh1HashAlg, ConfigKeys.ipsecPh1HashAlgDefault);
        if (hash.equalsIgnoreCase("HMAC-SHA1")) {
            hash = "sha1";
        }
        // The phase 2 SA lifetime is read together with the phase 1 values, but it is only used in
        // the phase 2 call below.
        int cyphyLifetime = settings.getInt(ConfigKeys.ipsecPh1LifetimeKey, ConfigKeys.ipsecPh1LifetimeDefault);
        int dhGroup = settings.getInt(ConfigKeys.ipsecPh1DhGroupKey, ConfigKeys.ipsecPh1DhGroupDefault);
        int salifetime = settings.getInt(ConfigKeys.ipsecPh2LifetimeKey, ConfigKeys.ipsecPh2LifetimeDefault);
        // Phase 1 is handed to the stack before enc, auth and dhGroup are reassigned from the
        // phase 2 settings. The variables are reused, so this call has to stay ahead of those
        // reads.
        sipStack.setXpressIPSecParametersForPh1(enc, auth, hash, cyphyLifetime, dhGroup);
        enc = settings.getString(ConfigKeys.ipsecPh2EncKey, ConfigKeys.ipsecPh2EncDefault);
        if (enc.equals("3DES-CBC")) {
            enc = "3des";
        } else if (enc.equals("AES-CBC-128")) {
            enc = "aes-128";
        } else if (enc.equals("AES-CTR")) {
            enc = "aes-ctr";
        }
        auth = settings.getString(ConfigKeys.ipsecPh2AuthAlg, ConfigKeys.ipsecPh2AuthAlgDefault);
        if (auth.equalsIgnoreCase("HMAC-SHA1-96")) {
            auth = "sha1";
        } else if (auth.equals("AES-XCBC-MAC-96")) {
            auth = "aes-xcbc";
        } else if (auth.equals("HMAC-MD5-96")) {
            auth = "md5";
        }
        dhGroup = settings.getInt(ConfigKeys.ipsecPh2DhGroupKey, ConfigKeys.ipsecPh2DhGroupDefault);

        sipStack.setXpressIPSecParametersForPh2(enc, auth, dhGroup, salifetime);
        // The SGW CA file, named by setting with sgwca.pem as the default, is copied into the app
        // files directory and loaded from that path. If the stack rejects it, the method returns
        // false and no tunnel parameters count as set.
        String sgwCert = settings.getString(ConfigKeys.sgwCertKey, "sgwca.pem");
        StringUtils.copyCertificate(context, sgwCert);
        String certPath = context.getFilesDir().getPath() + "/" + sgwCert;
        if (!sipStack.ipsecAddCertificate(certPath)) {
            DebugLog.logWarn("NgnShimLayerService", "Failed to add SGW certificates");
            return false;
        }
        // Client certificates are set only when the configured identity is exactly EAP-TLS. The
        // stack gets the PEM paths from settings, the CA path, and output paths clientcert.cer and
        // pvkey.der in the files directory. If either PEM setting is empty this step is skipped
        // and the method still returns true.
        if (!StringUtils.isEmpty(sipConfig.getIdentity()) && sipConfig.getIdentity().contentEquals("EAP-TLS")) {
            String clientcert = settings.getString(ConfigKeys.clientCertKey, "/sdcard/clientcert.pem");
            String pvtykey = settings.getString(ConfigKeys.privateKeyKey, "/sdcard/pvkey.pem");
            if (!StringUtils.isEmpty(clientcert) && !StringUtils.isEmpty(pvtykey)) {
                if (!StringUtils.isEmpty(certPath)) {
                    if (!sipStack.ipsecSetTLSCertificates(clientcert, pvtykey, certPath, context.getFilesDir().getPath() + "/clientcert.cer", context.getFilesDir().getPath() + "/pvkey.der")) {
                        DebugLog.logWarn("NgnShimLayerService", "Failed to add TLS certificates");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the IPsec identity, built from the SIM's mcc and mnc unless one is stored.
     * 
     * @return IPsec identity
     */
    private static String getIpsecIdentity(Context context) {
        // A stored non-empty identity is returned unchanged. The SIM-derived identity built below
        // is not saved back.
        String identity = Engine.initMediaStack().getSettings().getString(ConfigKeys.ipsecIdentityCache,"");
        TelephonyInfo telephonyInfo;
        if(identity.isEmpty() || identity==null)
        {
            telephonyInfo = TelephonyInfo.getInstance(context);
            String domain = Engine.initMediaStack().getSettings().getString(ConfigKeys.ipsecDomainSuffix,"");
            String simOperator = telephonyInfo.getSimOperator();
            if (simOperator!=null && simOperator.isEmpty()) {
                DebugLog.logInfo("NgnShimLayerService", "getIPSECIDi() simOperator =  " + simOperator);
            }
            String mccString = null, mncString = null;
            if (simOperator.length() == 6) {
            	DebugLog.logInfo("NgnShimLayerService", "2 digit mnc and 3 digit mcc available");
                mccString = simOperator.substring(0, 3);
                mncString = simOperator.substring(3);
                DebugLog.logInfo("NgnShimLayerService", "mcc = " + mccString + "mnc = " + mncString);
            } else if(simOperator.length() == 5) {             
            	DebugLog.logInfo("NgnShimLayerService", "2 digit mnc and 3 digit mcc available");
                mccString = simOperator.substring(0, 3);
                int mncInt = Integer.parseInt(simOperator.substring(3));
                DebugLog.logInfo("NgnShimLayerService", "mccInt = " +mncInt);
                mncString = String.format("%03d", mncInt);
                DebugLog.logInfo("NgnShimLayerService", "mcc = " + mccString + "mnc = " + mncString);
            } else {
            	DebugLog.logInfo("NgnShimLayerService", " mnc and mcc not available");
            }
            identity = domain 
                          + "@" 
                          + "nai.epc.mnc"
                          + mncString
                          + ".mcc"
                          + mccString
                          + ".3gppnetwork.org";
            DebugLog.logInfo("NgnShimLayerService", "getIPSECIDi()  =  " 
                    + identity);
        }

        return identity;
    }

    /**
     * Broadcasts through the application context with sipCode 200 and callCategory 2 as fixed
     * extras, whatever the event. Every caller in this class passes a TERMINATED audio event for
     * the handover session, with the saved remote URI, direction and call time.
     */
    static void broadcastInviteEvent(NgnInviteEventArgs eventArgs, String remoteParty, boolean callPath, long callTime) {
        DebugLog.logDebug("NgnShimLayerService", "PS-PS-HO broadcastInviteEvent NgnInviteEventArgs msg : " + eventArgs + //
                " sipCode: " + (short) 200 + " remoteUri: " + remoteParty + " callCategory" + 2);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_INVITE_ARGS, eventArgs);
        intent.putExtra("sipCode", (short) 200);
        intent.putExtra("remoteUri", remoteParty);
        intent.putExtra("callCategory", 2);
        intent.putExtra("callPath", callPath);
        intent.putExtra("callTime", callTime);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    /**
     * Configures the SIP stack and starts it or sends the REGISTER request.
     *
     * @return  Whether the registration was started.
     */
    private boolean registerHandle(final boolean isReRegister, Context context, RegistrationRulesUtil.FeatureCaps featureCaps) {
        DebugLog.logInfo("NgnShimLayerService", "registerHandle : isRedirect : false" + //
                " isReRegister : " + isReRegister);

        // Cleared on every entry, before any check below can return.
        FeatureFlags.periodicRegistration = false;

        if (context == null) {
            context = NgnAppInfo.getContext();
        }

        // A changed SIM or unfinished service activation stops here with false, before any flag or
        // the wake lock is touched.
        if (!ServiceActivationUtil.isSimNotChanged(context)) {
            DebugLog.logInfo("NgnShimLayerService", "SIM is changed do not trigger registration");
            return false;
        }
        if (context != null) {
            if (!ServiceActivationUtil.isServiceActivationComplete()) {
                return false;
            }
        }

        // These three guards apply only to a first registration. A re-register skips them, so it
        // goes ahead even while registered or while the retry alarm is marked running.
        if (!isReRegister) {
            if (FeatureFlags.registered) {
                // Already registered, noop
                DebugLog.logInfo("NgnShimLayerService", "Already registered");
                return false;
            }
            if (FeatureFlags.registrationInProgress) {
                // Already request sent
                DebugLog.logInfo("NgnShimLayerService", "register request already sent");
                return false;
            }

            if (FeatureFlags.retryAlarmRunning) {
                // Retry already has scheduled, noop
                DebugLog.logInfo("NgnShimLayerService", "RetryAlarmRunning is true");
                return false;
            }
        }

        // A stack that is stopping cannot be configured. A stop timer is armed with
        // retryIntervalSeconds * 1000, 15000 ms by default, and the method falls through to return
        // false.
        if ((sipStack != null) && (sipStack.getState() == SecureSipStack.StackState.STOPPING)) {
            DebugLog.logWarn("NgnShimLayerService", "Stack is being stopped, will"
                    + " retry once the stack is stopped");
            final int retryInterval = retryIntervalSeconds * 1000;
            IxvoliaTimerHandler.getInstance().manageStackStopTimer(true, retryInterval);

        } else if (!SipEventHandler.checkExpiryDate()) {
            DebugLog.logInfo("NgnShimLayerService", "Date crossed can't do periodic register");

        } else {
            // Set before any work so that register2 refuses overlapping calls. Several exits below
            // clear it together with deregistrationInProgress, while the branch that sends
            // REGISTER successfully leaves it true.
            FeatureFlags.registrationInProgress = true;

            // The wake lock is taken only if one is set and not already held. Each exit below
            // releases it only when it is held.
            if (registrationWakeLock != null) {
                if (!registrationWakeLock.isHeld()) {
                    DebugLog.logInfo("NgnShimLayerService", "BENCHMARKING Wakelock "
                            + "mRegistrationLock Acquired wake lock for registration");
                    registrationWakeLock.acquire();
                }
            }

            // Three cases follow. A stack that is not started is configured and started on a new
            // thread. A started stack that still has a registration session is stopped, and a
            // retry timer is armed. A started stack without a session gets a new session and sends
            // REGISTER. sipStack must be non-null here, and register2 creates it or returns before
            // calling.
            if (sipStack.getState() != SecureSipStack.StackState.STARTED) {
                sipStack.setPassword(settings.getStringOrDefault(ConfigKeys.passwordKey,""));
                sipStack.setAMF(settings.getString(ConfigKeys.amfKey, "0x0000"));
                sipStack.setOperatorId(settings.getString(ConfigKeys.operatorIdKey,"0x00000000000000000000000000000000"));
                DebugLog.logInfo("NgnShimLayerService", "setting TLS");
                // The TLS sec-agree flag defaults to false and the TLS port to 6001. Both are read
                // straight from settings, not from sipConfig.
                sipStack.setTLSSecAgree(settings.getBoolean(ConfigKeys.tlsSecAgreeKey, false));
                DebugLog.logInfo("NgnShimLayerService", "TLS PORT" + sipConfig.getRetryCount());
                sipStack.setTlsPort(settings.getInt(ConfigKeys.tlsPortKey, 6001));
                // An invalid stack clears both in-progress flags, releases the wake lock and ends
                // with false at the bottom of the method.
                if (!sipStack.isValid()) {
                    DebugLog.logInfo("NgnShimLayerService",
                            "invalid stack");
                    FeatureFlags.registrationInProgress = false;
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                            try {
                                registrationWakeLock.release();
                            } catch (Exception e) {
                                DebugLog.logDebug("NgnShimLayerService",
                                        "Exception while releasing the wakelock. Ignoring...");
                            }
                        }
                    }
                } else {
                    // STUN has three outcomes: a server found by DNS SRV on the realm, the
                    // configured server and port (port default 3478), or STUN turned off by
                    // passing null and 0.
                    if (settings.getBoolean(ConfigKeys.stunEnabledKey, false)) {
                        DebugLog.logInfo("NgnShimLayerService", "STUN=yes");
                        // Discovery
                        if (settings.getBoolean(ConfigKeys.stunDiscoveryKey, false)) {
                            // The domain is everything after the first colon of the realm, or the
                            // whole realm when it has no colon. For example, realm sip:example.org
                            // gives the query _stun._udp.example.org.
                            final String domain = sipConfig.getSipAddress().substring(
                                    sipConfig.getSipAddress().indexOf(':') + 1);
                            final String pcscfHost;
                            final int pcscfPort[] = new int[1];
                            pcscfHost = sipStack.dnsSrv(String.format("_stun._udp.%s", domain),
                                    pcscfPort);
                            // A failed lookup is only logged. The null host and the port left at
                            // the array's initial 0 are still passed to setSTUNServer.
                            if (pcscfHost == null) {
                                DebugLog.logWarn("NgnShimLayerService",
                                        "STUN discovery has failed");
                            }
                            DebugLog.logDebug("NgnShimLayerService",
                                    String.format("STUN1 - server : %s and port : %d",
                                            pcscfHost,
                                            pcscfPort[0]));
                            sipStack.setSTUNServer(pcscfHost, pcscfPort[0]);
                        } else {
                            final String pcscfHost;
                            final int pcscfPort;
                            pcscfHost = settings.getString(ConfigKeys.stunServerKey,
                                    "numb.viagenie.ca");
                            pcscfPort = settings.getInt(ConfigKeys.stunPortKey, 3478);
                            DebugLog.logDebug("NgnShimLayerService",
                                    String.format("STUN2 - server : %s and port : %d",
                                            pcscfHost,
                                            pcscfPort));
                            sipStack.setSTUNServer(pcscfHost, pcscfPort);
                        }
                    } else {
                        DebugLog.logInfo("NgnShimLayerService", "STUN=no");
                        sipStack.setSTUNServer(null, 0);
                    }

                    // pcscf-host, pcscf-port, transport, ipversion
                    sipConfig.setUserName(
                            settings.getString(ConfigKeys.pcscfHostKey,"pcscf.sip-provider.example"));
                    sipConfig.setExpires(
                            settings.getInt(ConfigKeys.pcscfPortKey, 6000));
                    sipConfig.setDescription(
                            settings.getString(ConfigKeys.transportKey, "tcp"));
                    sipConfig.setRetryCount(
                            settings.getInt(ConfigKeys.tlsPortKey, 6001));
                    sipConfig.setAlias(
                            settings.getString(ConfigKeys.responseRoutingKey, "proxy"));
                    sipConfig.setRealm(
                            settings.getString(ConfigKeys.ipVersionKey, "ipv4"));
                    sipConfig.setPort(
                            settings.getInt(ConfigKeys.signallingDscpKey, ConfigKeys.signallingDscpDefault));
                    sipConfig.setKeepAliveInterval(
                            settings.getInt(ConfigKeys.rtDscpKey, ConfigKeys.rtDscpDefault));
                    sipConfig.setTransport(
                            settings.getString(ConfigKeys.segwHostKey, "segw.sip-provider.example"));
                    sipConfig.setProxy(
                            settings.getString(ConfigKeys.segwProxyKey, "null"));
                    sipConfig.setOutboundProxy(
                            settings.getStringOrDefault(ConfigKeys.outboundProxyKey, ConfigKeys.outboundProxyDefault));

                    DebugLog.logDebug(
                            "NgnShimLayerService",
                            String
                                    .format(
                                            "pcscf-host : '%s', "
                                                    + "pcscf-port : '%d', "
                                                    + "transport : '%s', "
                                                    + "response routing : %s, "
                                                    + "ipversion : '%s' , tlsport : %d",
                                            sipConfig.getUserName(), sipConfig
                                                    .getExpires(), sipConfig
                                                    .getDescription(), sipConfig
                                                    .getAlias(), sipConfig
                                                    .getRealm(), sipConfig
                                                    .getRetryCount()));

                    DebugLog.logDebug(
                            "NgnShimLayerService",
                            String.format("SIGNALLING DSCP: '%s', RT DSCP : '%s' ",
                                    sipConfig.getPort(),sipConfig.getKeepAliveInterval()));

                    // The transport decides three things: whether the local IP is looked up,
                    // whether local port 5060 is bound, and which P-CSCF port is used. UDPoIPSec
                    // with P-CSCF port 6000 binds 5060, keeps the earlier local IP, uses 6000 and
                    // reaches the stack as UDP. TLS uses the TLS port, default 6001. Any other
                    // transport uses port 0.
                    String transport = sipConfig.getDescription();
                    final int proxyPort;
                    if (transport.equalsIgnoreCase("TCP")
                            || transport.equalsIgnoreCase("TCPoIPSec")
                            || transport.equalsIgnoreCase("UDP")
                            || transport.equalsIgnoreCase("UDPoIPSec")) {
                        proxyPort = sipConfig.getExpires();
                    } else if (transport.equalsIgnoreCase("TLS")) {
                        proxyPort = sipConfig.getRetryCount();
                    } else {
                        proxyPort = 0;
                    }

                    // For the IPsec variants the local IP slot is not refreshed, so setLocalIP
                    // below uses whatever the password slot already holds.
                    if (!transport.equalsIgnoreCase("TCPoIPSec")
                            && !transport.equalsIgnoreCase("UDPoIPSec")) {
                        final boolean ipv6 = StringUtils.isEqual(sipConfig.getRealm(), "ipv6");
                        sipConfig.setPassword(ipVersionResolver.getLocalIp(ipv6));
                    }

                    if (transport.equalsIgnoreCase("UDPoIPSec")
                            || transport.equalsIgnoreCase("TCPoIPSec")) {
                        // A failed bind clears both flags, releases a held wake lock and returns
                        // false, before any P-CSCF setting reaches the stack.
                        if (!sipStack.setLocalPort(localSipPort)) {
                            DebugLog.logWarn("NgnShimLayerService",
                                    "Failed to set the local Port");
                            FeatureFlags.registrationInProgress = false;
                            FeatureFlags.deregistrationInProgress = false;
                            if (registrationWakeLock != null) {
                                if (registrationWakeLock.isHeld()) {
                                    DebugLog.logInfo("NgnShimLayerService",
                                            "BENCHMARKING Wakelock mRegistrationLock "
                                                    + "Released wake lock");
                                    registrationWakeLock.release();
                                }
                            }
                            return false;
                        }
                    }

                    // The stack takes only plain TCP or UDP. The IPsec names are reduced here,
                    // after the port choice and the local IP decision above, which both need the
                    // original name.
                    if (transport.equalsIgnoreCase("TCPoIPSec")) {
                        transport = "TCP";
                    } else if (transport.equalsIgnoreCase("UDPoIPSec")) {
                        transport = "UDP";
                    }

                    // The host comes from getPcscfHost, which returns the userName slot, and the
                    // IP version comes from the realm slot. A refusal clears both flags and
                    // returns false.
                    if (!sipStack.setProxyCSCF(getPcscfHost(),
                            proxyPort,
                            transport,
                            sipConfig.getRealm())) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set Proxy-CSCF parameters");
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        " BENCHMARKING "
                                        		+ "Wakelock mRegistrationLock Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    // A response-routing setting of exactly proxy, which is also the default,
                    // selects 1. Any other value selects 0.
                    final boolean bresroutingproxy = StringUtils.isEqual(sipConfig.getAlias(), "proxy");
                    if (bresroutingproxy) {
                        DebugLog.logInfo("NgnShimLayerService", "It is Proxy Response-Routing");
                        sipStack.setResRouting(1);
                    } else {
                        DebugLog.logInfo("NgnShimLayerService", "It is Via Response-Routing");
                        sipStack.setResRouting(0);
                    }

                    // Security-header use is sent to the stack as 1 or 0 on every configuration
                    // pass, whichever way the setting is.
                    final boolean useSecurityHeaders = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.useSecurityHeadersKey, ConfigKeys.useSecurityHeadersDefault);
                    if (useSecurityHeaders) {
                        sipStack.setUseOfSecurityHeaders(1);
                    } else {
                        sipStack.setUseOfSecurityHeaders(0);
                    }

                    // DSCP marking defaults to on and applies the signalling and RT values held in
                    // the port and keepAliveInterval slots. A failure is only logged, and
                    // configuration continues.
                    boolean dscpmarking = settings.getBoolean(ConfigKeys.dscpMarkingKey, true);
                    DebugLog.logInfo("NgnShimLayerService", "DSCP Marking Value read from DB "
                            + dscpmarking);
                    if (dscpmarking) {
                        if (!sipStack.setDscp(sipConfig.getPort(), //
                                sipConfig.getKeepAliveInterval())) {
                            DebugLog.logInfo("NgnShimLayerService", "DSCP Marking is set but, "
                                    + "failure in DSCP Setting");
                        }
                    } else {
                        DebugLog.logInfo("NgnShimLayerService", "DSCP Marking is not set. "
                                + "So, no tinkering with DSCP Signalling");
                    }

                    // The keep feature defaults to on, and QoS preconditions to off. Each is set
                    // explicitly on every pass, so a setting turned off later takes effect at the
                    // next configuration.
                    final boolean bKeepFeature = settings.getBoolean(ConfigKeys.keepFeatureKey, true);
                    DebugLog.logInfo("NgnShimLayerService", "Send Keep feature : " + bKeepFeature);
                    if (bKeepFeature) {
                        sipStack.setKeepfeature(true);
                    } else {
                        sipStack.setKeepfeature(false);
                    }

                    final boolean bPrecondition = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.qosEnabledKey, false);
                    DebugLog.logInfo("NgnShimLayerService", "Send Precondition : " + bPrecondition);
                    if (bPrecondition) {
                        sipStack.setQoS(true);
                    } else {
                        sipStack.setQoS(false);
                    }

                    final boolean ipv6 = StringUtils.isEqual(sipConfig.getRealm(), "ipv6");
                    // The local IP set here is the one chosen above. A refusal clears both flags,
                    // releases the wake lock and returns false.
                    if (!sipStack.setLocalIP(sipConfig.getPassword())) {

                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set the local IP");
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    DebugLog.logDebug("NgnShimLayerService",
                            String.format("Local IP : '%s'", sipConfig.getPassword()));
                    // DNS discovery is enabled only when the setting equals DNS NAPTR+SRV exactly.
                    // The default None and any other text disable it.
                    final String DNSDiscovery = settings.getString(ConfigKeys.dnsDiscoveryKey, "None");
                    sipStack
                    .setDnsDiscovery(StringUtils.isEqual(DNSDiscovery, "DNS NAPTR+SRV"));

                    sipStack.setEarlyIMS(settings.getBoolean(ConfigKeys.earlyImsKey, false));

                    // A fresh random UUID is generated on each pass, so every configuration gets a
                    // different urn:uuid value. registrationSession later copies that value with
                    // setSigCompId. With the setting off, the compartment is cleared with null.
                    if (settings.getBoolean(ConfigKeys.ueInstanceKey,false)) {
                        final String uuidInstance = String.format(
                                "urn:uuid:%s",
                                UUID.randomUUID().toString());
                        sipStack.setSigCompCompartment(uuidInstance);
                    } else {
                        sipStack.setSigCompCompartment((String) null);
                    }

                    // The CA file, default sbcca.pem, is copied into the files directory, and its
                    // path there is passed on. Peer verification defaults to true.
                    final String pvtKey = settings.getString(ConfigKeys.tlsPvkKey, ConfigKeys.tlsPvkDefault);
                    final String pubKey = settings.getString(ConfigKeys.tlsPbkKey, ConfigKeys.tlsPbkDefault);
                    String caCert = settings.getString(ConfigKeys.caCertKey, "sbcca.pem");
                    StringUtils.copyCertificate(context, caCert);
                    caCert = context.getFilesDir().getPath() + "/" + caCert;
                    final boolean verify = settings.getBoolean(ConfigKeys.tlsVerifyKey,true);
                    DebugLog.logDebug("NgnShimLayerService", String.format(
                            "TLS - pvk='%s' pbk='%s' ca='%s' verify=%s",
                            pvtKey, pubKey, caCert, verify));
                    // If the stack refuses the certificates, nothing is started and the method
                    // ends with false at the bottom.
                    if (!sipStack.setSSLCertificates(pvtKey, pubKey, caCert, verify)) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set TLS certificates");

                    } else {
                        DebugLog.logInfo("NgnShimLayerService",
                                "registerHandle : Checking State : "
                                        + sipStack.getState());
                        // The start runs on a new thread, and true is returned before it
                        // completes. The state becomes STARTED only when the 951 stack event
                        // arrives. The in-progress flags are cleared here, so a following
                        // register2 call is not blocked by them.
                        new Thread(new StackStartTask(this)).start();
                        FeatureFlags.resetCallState();
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return true;
                    }
                }

            } else if ((sipStack
                    .getState() == SecureSipStack.StackState.STARTED) && (registrationSession!=null) ) {

                // A started stack that still has a session is reset: the session is released and
                // cleared, and the stack is stopped on a new thread. The retry timer's result is
                // stored in retryAlarmRunning, which makes first-registration calls of this method
                // return early while it is true. The method then reaches the final return false.
                if (registrationSession != null) {
                    registrationSession.release();
                    registrationSession = null;
                }
                DebugLog.logWarn("NgnShimLayerService", "Stack is started, stop the stack");
                new Thread(new StackStopTask(this)).start();
                FeatureFlags.resetCallState();
                FeatureFlags.retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                FeatureFlags.registrationInProgress = false;
                FeatureFlags.deregistrationInProgress = false;
                if (registrationWakeLock != null) {
                    if (registrationWakeLock.isHeld()) {
                        DebugLog.logInfo("NgnShimLayerService",
                                "BENCHMARKING Wakelock mRegistrationLock "
                                        + "Released wake lock");
                        registrationWakeLock.release();
                    }
                }

            } else {
                // MMTel, chat and IP call flags default to false and are copied into sipConfig
                // before the session is built or refreshed.
                sipConfig.setMmtelEnabled(settings.getBoolean(ConfigKeys.mmtelKey, false));
                sipConfig.setChatEnabled(settings.getBoolean(ConfigKeys.chatKey, false));
                sipConfig.setIpcallEnabled(settings.getBoolean(ConfigKeys.ipcallKey,false));
                // A new session takes the caller's feature caps. An existing session keeps its
                // caps and only has its SigComp id refreshed from the stack.
                if (registrationSession == null) {
                    registrationSession = new NgnRegistrationSession(sipStack, featureCaps);
                } else {
                    registrationSession.setSigCompId(sipStack.getSigCompCompartment());
                }
                if(registrationSession!=null){
                    registrationSession.setToUri(sipConfig.getRemoteUri());
                }

                // Session Timer
                final int Session_TimerValue = settings.getInt(ConfigKeys.sessionTimerKey, 3600);
                DebugLog.logDebug("NgnShimLayerService", "SmartChat :: Session Timer value : "
                        + Session_TimerValue);
                // The session timer value, default 3600, is applied as a stack-wide INVITE default
                // in the UAC role. Failure is only logged.
                if (MediaSessionMgr.defaultsSetInviteSessionTimers(
                                        Session_TimerValue, "UAC")) {
                    DebugLog.logDebug("NgnShimLayerService", "Session Timer is SET");
                } else {
                    DebugLog.logDebug("NgnShimLayerService", "Session Timer is not set");
                }

                sipConfig.setSecure(
                        settings.getBoolean(ConfigKeys.secureKey,false));
                if (sipConfig.isSecure()) {
                    if (sessionCondition == null) {
                        sessionCondition = new ConditionVariable();
                    }
                    try {
                        // When secure is set, Object.wait on the ConditionVariable's own monitor
                        // blocks this thread for up to registerWaitMsKey milliseconds, 2000 by
                        // default, unless that same object is notified. register2 holds its lock
                        // during this wait. The field is then cleared, so the next pass creates a
                        // new object.
                        synchronized(sessionCondition){
                            sessionCondition.wait(settings.getInt(ConfigKeys.registerWaitMsKey,2000));
                        }
                    } catch (final InterruptedException e) {
                        DebugLog.logError("NgnShimLayerService", "InterruptedException : "
                                + e.getMessage());
                    }
                    sessionCondition = null;
                }

                DebugLog.logInfo("NgnShimLayerService",
                        "registerHandle :MediaSesionMgr-DefaultSetRTPMode");
                // The SRTP mode is looked up by the constant name stored in settings, and it is
                // set as a stack-wide media default before REGISTER.
                MediaSessionMgr
                        .defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(Engine.initMediaStack().getSettings()
                                                .getString(ConfigKeys.srtpModeKey, ConfigKeys.srtpModeDefault)));

                DebugLog.logDebug("NgnShimLayerService",
                        "simReady : " + FeatureFlags.simReady);

                if(registrationSession!=null){
                    if (carrierRules == null) {
                        carrierRules = AppLibRegistry.getAppHost();
                    }

                    // During a handover with a stored payload, the payload's bytes from getBytes
                    // (platform default charset) are copied into a direct buffer of exactly their
                    // length and attached to REGISTER. The native ActionConfig is deleted right
                    // after. This register result is not checked, so this path returns true.
                    if (isPsHandoverOngoing() && FeatureFlags.registerPayload != null) {
                        final ActionConfig config = new ActionConfig();
                        byte[] bytes = FeatureFlags.registerPayload.getBytes();
                        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
                        buffer.put(bytes);
                        config.addPayload(buffer, buffer.capacity());
                        registrationSession.register(config);
                        config.delete();
                    } else {
                        // A failed plain REGISTER ends with both flags cleared, the wake lock
                        // released and false returned.
                        if (!registrationSession.register()) {
                            DebugLog.logWarn("NgnShimLayerService",
                                    "Failed to send REGISTER request");
                            // This is called before the flags below are cleared, so
                            // registrationInProgress is still true. isRegistered therefore stops
                            // the stack instead of taking its "already deregistered"
                            // branch. Moving this call after the flag reset would change that.
                            isRegistered();
                            FeatureFlags.registrationInProgress = false;
                            FeatureFlags.deregistrationInProgress = false;
                            if (registrationWakeLock != null) {
                                if (registrationWakeLock.isHeld()) {
                                    DebugLog.logInfo("NgnShimLayerService",
                                            "BENCHMARKING Wakelock mRegistrationLock "
                                                    + "Released wake lock");
                                    registrationWakeLock.release();
                                }
                            }
                            return false;
                        }
                    }
                }
                DebugLog.logInfo("NgnShimLayerService", "Exit registerHandle");
                return true;
            }
        }
        return false;
    }

    /**
     * Configures the SIP stack and sends the UNREGISTER request, or restarts a stopped stack.
     *
     * @return Whether the UNREGISTER request was sent.
     */
    private boolean deRegisterHandle(Context context) {
        DebugLog.logInfo("NgnShimLayerService", "deRegisterHandle");
        final String amf;
        final String operatorId;

        // Cleared on every entry, the same as in registerHandle.
        FeatureFlags.periodicRegistration = false;

        if (context == null) {
            context = NgnAppInfo.getContext();
        }

        final TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);

        // simReady is set when the phone is CDMA, or GSM with the slot 0 SIM ready, and the
        // carrier check passes. Nothing here clears it.
        final int phoneType = telephonyInfo.getPhoneType();
        if ((phoneType == TelephonyManager.PHONE_TYPE_CDMA) ||
                (phoneType == TelephonyManager.PHONE_TYPE_GSM
                        && (telephonyInfo.getSimState(0) == TelephonyManager.SIM_STATE_READY))) {
            if (AppLibRegistry.appLib.isCarrierCapable()) {
                FeatureFlags.simReady = true;
            }
        }

        // A stopping stack arms the same retry timer as registerHandle, with retryIntervalSeconds
        // * 1000 ms, and the method returns false.
        if ((sipStack != null) && (sipStack.getState()
                == SecureSipStack.StackState.STOPPING)) {
            DebugLog.logWarn("NgnShimLayerService", "Stack is being stopped, will"
                    + " retry once the stack is stopped");
            final int retryInterval = retryIntervalSeconds * 1000;
            IxvoliaTimerHandler.getInstance().manageStackStopTimer(true, retryInterval);

        } else {
            // Set before any work so that register2 and isStarted refuse overlapping calls. The
            // successful UNREGISTER path returns with it still true.
            FeatureFlags.deregistrationInProgress = true;
            if (registrationWakeLock != null) {
                if (!registrationWakeLock.isHeld()) {
                    DebugLog.logInfo("NgnShimLayerService",
                            "BENCHMARKING Wakelock mRegistration Acquired wake lock for de-registration");
                    registrationWakeLock.acquire();
                }
            }
            // Realm, IMPI and IMPU are reloaded from settings on each call, and they feed either
            // the new stack's constructor or the setters below.
            sipConfig.setSipAddress(
                    settings.getString(ConfigKeys.realmKey, "sip-provider.example"));
            sipConfig.setDisplayName(settings.getString(ConfigKeys.displayNameKey,
                    "+12345@sip-provider.example"));
            sipConfig.setRemoteUri(settings.getString(ConfigKeys.remoteUriKey,
                    "sip:+12345@sip-provider.example"));

            DebugLog.logDebug(
                    "NgnShimLayerService",
                    String.format("realm : '%s', impu : '%s', impi : '%s'",
                            sipConfig.getSipAddress(),
                            sipConfig.getRemoteUri(), sipConfig.getDisplayName()));
            // A missing stack is created with the realm, IMPI and IMPU. An existing stack gets the
            // three values through setters, and any refusal clears deregistrationInProgress,
            // releases the wake lock and returns false.
            if (sipStack == null) {
                sipStack = new SecureSipStack(registrationCallbackHandler,
                        sipConfig.getSipAddress(),
                        sipConfig.getDisplayName(), sipConfig.getRemoteUri());
                sipStack.setDebugCallback(debugCallback);
                final int logLevel = Engine.initMediaStack().getSettings().getInt(ConfigKeys.logLevelKey,3);
                DebugLog.logDebug("NgnShimLayerService", "Starting log level: " + logLevel);
                final int mmfrLogLevel = Engine.initMediaStack().getSettings().getInt(ConfigKeys.mmfrLogLevelKey, 9);
                DebugLog.logDebug("NgnShimLayerService", "Starting MMFR_LOG_LEVEL_SETTINGS: " + mmfrLogLevel);
                // Log levels 0, 1 and 2 map to stack debug levels 2, 3 and 4. Any other value,
                // including the default 3, leaves the stack's level untouched. register2 maps
                // differently: 3 gives 2, and anything else gives 4.
                switch(logLevel) {
                case 0:
                    sipStack.setDebuglevel(2);
                    break;

                case 1:
                    sipStack.setDebuglevel(3);
                    break;

                case 2:
                    sipStack.setDebuglevel(4);
                    break;

                default:
                    break;
                }
                SecureSipStack.setMMFRDebuglevel(mmfrLogLevel);
                SipStack.setCodecs_2(settings.getString(ConfigKeys.codecsKey, ConfigKeys.codecsDefault));
            } else {
                if (!sipStack.setRealm(sipConfig.getSipAddress())) {
                    DebugLog.logWarn("NgnShimLayerService",
                            "Failed to set realm");
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "BENCHMARKING Wakelock mRegistrationLock "
                                            + "Released wake lock");
                            registrationWakeLock.release();
                        }
                    }
                    return false;
                }

                if (!sipStack.setIMPI(sipConfig.getDisplayName())) {
                    DebugLog.logWarn("NgnShimLayerService",
                            "Failed to set IMPI");
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "Released wake lock");
                            registrationWakeLock.release();
                        }
                    }
                    return false;
                }

                if (!sipStack.setIMPU(sipConfig.getRemoteUri())) {
                    DebugLog.logWarn("NgnShimLayerService",
                            "Failed to set IMPU");
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "BENCHMARKING Wakelock mRegistrationLock "
                                            + "Released wake lock");
                            registrationWakeLock.release();
                        }
                    }
                    return false;
                }
            }

            // Password, AMF (default 0x0000) and operator id come from settings and are set on
            // every pass before the validity check.
            sipStack.setPassword(settings.getStringOrDefault(ConfigKeys.passwordKey,""));

            amf = settings.getString(ConfigKeys.amfKey, "0x0000");
            operatorId = settings.getString(ConfigKeys.operatorIdKey, "0x00000000000000000000000000000000");

            sipStack.setAMF(amf);
            sipStack.setOperatorId(operatorId);

            // An invalid stack clears deregistrationInProgress, releases the wake lock and ends
            // with false at the bottom.
            if (!sipStack.isValid()) {
                DebugLog.logInfo("NgnShimLayerService",
                        "invalid stack");
                FeatureFlags.deregistrationInProgress = false;
                if (registrationWakeLock != null) {
                    if (registrationWakeLock.isHeld()) {
                        DebugLog.logInfo("NgnShimLayerService",
                                "BENCHMARKING Wakelock mRegistrationLock "
                                        + "Released wake lock");
                        registrationWakeLock.release();
                    }
                }
            } else {
                DebugLog.logInfo("NgnShimLayerService",
                        "DeregisterHandle : Checking State : "
                                + sipStack.getState());
                // With the stack started, only an UNREGISTER is sent. With it stopped, the else
                // branch reconfigures the stack and restarts it instead.
                if (sipStack.getState() == SecureSipStack.StackState.STARTED) {
                    DebugLog.logInfo("NgnShimLayerService",
                            "DeregisterHandle : Stack is already started");
                    sipConfig.setMmtelEnabled(settings.getBoolean(ConfigKeys.mmtelKey, false));
                    sipConfig.setChatEnabled(settings.getBoolean(ConfigKeys.chatKey, false));
                    sipConfig.setIpcallEnabled(settings.getBoolean(ConfigKeys.ipcallKey,false));

                    // A session created here has null feature caps. An existing session keeps its
                    // caps and gets its SigComp id refreshed.
                    if (registrationSession == null) {
                        registrationSession = new NgnRegistrationSession(sipStack, null);
                    } else {
                        registrationSession.setSigCompId(sipStack.getSigCompCompartment());
                    }
                    if(registrationSession!=null){
                        registrationSession.setToUri(sipConfig.getRemoteUri());
                    }
                    sipConfig.setSecure(settings.getBoolean(ConfigKeys.secureKey,false));
                    // Same bounded wait as in registerHandle: up to registerWaitMsKey
                    // milliseconds, 2000 by default, on this thread before UNREGISTER.
                    if (sipConfig.isSecure()) {
                        if (sessionCondition == null) {
                            sessionCondition = new ConditionVariable();
                        }
                        try {
                            synchronized(sessionCondition){
                                sessionCondition.wait(settings.getInt(ConfigKeys.registerWaitMsKey,2000));
                            }
                        } catch (final InterruptedException e) {
                            DebugLog.logError("NgnShimLayerService", "InterruptedException : "
                                    + e.getMessage());
                        }
                        sessionCondition = null;
                    }

                    DebugLog.logDebug("NgnShimLayerService",
                            "simReady : " + FeatureFlags.simReady);

                    // The session is non-null at this point, so only a failed UNREGISTER enters
                    // this branch. A successful one returns true with deregistrationInProgress
                    // still set.
                    if (registrationSession != null && !registrationSession.unregister()) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to send UNREGISTER request");
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        // deregistrationInProgress is still true at this point, so isRegistered
                        // stops the stack. The flag is cleared only after that call.
                        isRegistered();
                        FeatureFlags.deregistrationInProgress = false;
                    } else {

                        DebugLog.logInfo("NgnShimLayerService",
                                "Exit deRegisterHandle");
                        return true;
                    }
                } else {

                    // The restart configuration repeats registerHandle's STUN, P-CSCF, routing,
                    // local IP, DNS, early IMS, UE instance and TLS steps. It does not set DSCP,
                    // keep feature, QoS or security headers.
                    if (settings.getBoolean(ConfigKeys.stunEnabledKey, false)) {
                        DebugLog.logInfo("NgnShimLayerService", "STUN=yes");
                        // Discovery
                        if (settings.getBoolean(ConfigKeys.stunDiscoveryKey, false)) {

                            final String pcscfHost;

                            final String domain = sipConfig.getSipAddress().substring(
                                    sipConfig.getSipAddress().indexOf(':')+1);
                            final int pcscfPort[] = new int[1];
                            pcscfHost = sipStack.dnsSrv(String.format("_stun._udp.%s", domain),
                                    pcscfPort);


                            if (pcscfHost == null) {
                                DebugLog.logWarn("NgnShimLayerService",
                                        "STUN discovery has failed");
                            }
                            DebugLog.logDebug("NgnShimLayerService",
                                    String.format("STUN1 - server : %s and port : %d",
                                            pcscfHost,
                                            pcscfPort[0]));
                            sipStack.setSTUNServer(pcscfHost, pcscfPort[0]);
                        } else {
                            final String pcscfHost;
                            final int pcscfPort;
                            pcscfHost = settings.getString(ConfigKeys.stunServerKey,
                                    "numb.viagenie.ca");
                            pcscfPort = settings.getInt(ConfigKeys.stunPortKey, 3478);
                            DebugLog.logDebug("NgnShimLayerService",
                                    String.format("STUN2 - server : %s and port : %d",
                                            pcscfHost,
                                            pcscfPort));
                            sipStack.setSTUNServer(pcscfHost, pcscfPort);
                        }
                    } else {
                        DebugLog.logInfo("NgnShimLayerService", "STUN=no");
                        sipStack.setSTUNServer(null, 0);
                    }

                    // pcscf-host, pcscf-port, transport, ipversion
                    sipConfig.setUserName(
                            settings.getString(ConfigKeys.pcscfHostKey,"pcscf.sip-provider.example"));
                    sipConfig.setExpires(
                            settings.getInt(ConfigKeys.pcscfPortKey, 6000));
                    sipConfig.setDescription(
                            settings.getString(ConfigKeys.transportKey, "tcp"));
                    sipConfig.setRetryCount(
                            settings.getInt(ConfigKeys.tlsPortKey, 6001));
                    sipConfig.setAlias(
                            settings.getString(ConfigKeys.responseRoutingKey, "proxy"));
                    sipConfig.setRealm(
                            settings.getString(ConfigKeys.ipVersionKey, "ipv4"));

                    DebugLog.logDebug(
                            "NgnShimLayerService",
                            String
                                    .format("pcscf-host : '%s', "
                                            + "pcscf-port : '%d', "
                                            + "transport : '%s', "
                                            + "response routing : %s, "
                                            + "ipversion : '%s' , tlsport : %d",
                                            sipConfig.getUserName(), sipConfig
                                                    .getExpires(), sipConfig
                                                    .getDescription(), sipConfig
                                                    .getAlias(), sipConfig
                                                    .getRealm(), sipConfig
                                                    .getRetryCount()));
                    final String transport = sipConfig.getDescription();
                    final int proxyPort;
                    // Here the local IP is fetched for every non-IPsec transport, and port 5060 is
                    // bound only for the IPsec variants, in one if/else chain. A bind failure
                    // clears the flag and returns false.
                    if (!transport.equalsIgnoreCase("UDPoIPSec")
                            && !transport.equalsIgnoreCase("TCPoIPSec")) {
                        final boolean ipv6 = StringUtils.isEqual(sipConfig.getRealm(), "ipv6");
                        sipConfig.setPassword(ipVersionResolver.getLocalIp(ipv6));
                    } else if (!sipStack.setLocalPort(localSipPort)) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set the local Port");
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    // Only TCP and TCPoIPSec use the configured P-CSCF port on this path. TLS uses
                    // the TLS port, and every other transport, UDP and UDPoIPSec included, passes
                    // 0.
                    if (transport.equalsIgnoreCase("TCP") || transport.equalsIgnoreCase("TCPoIPSec")) {
                        proxyPort = sipConfig.getExpires();
                    } else if (transport.equalsIgnoreCase("TLS")) {
                        proxyPort = sipConfig.getRetryCount();
                    } else {
                        proxyPort = 0;
                    }

                    // The stack receives TCP or UDP for the IPsec variants and the configured name
                    // unchanged otherwise.
                    final String transport1;
                    if (transport.equalsIgnoreCase("TCPoIPSec")) {
                        transport1 = "TCP";
                    } else if (transport.equalsIgnoreCase("UDPoIPSec")) {
                        transport1 = "UDP";
                    } else {
                        transport1 = transport;
                    }

                    if (!sipStack.setProxyCSCF(getPcscfHost(),
                            proxyPort,
                            transport1, sipConfig
                                    .getRealm())) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set Proxy-CSCF parameters");
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    // Response routing is chosen the same way as in registerHandle: 1 for proxy, 0
                    // for anything else.
                    final boolean bresroutingproxy = StringUtils.isEqual(sipConfig.getAlias(), "proxy");
                    if (bresroutingproxy) {
                        DebugLog.logInfo("NgnShimLayerService", "It is Proxy Response-Routing");
                        sipStack.setResRouting(1);
                    } else {
                        DebugLog.logInfo("NgnShimLayerService", "It is Via Response-Routing");
                        sipStack.setResRouting(0);
                    }

                    // A refused local IP clears deregistrationInProgress, releases the wake lock
                    // and returns false.
                    if (!sipStack.setLocalIP(sipConfig.getPassword())) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set the local IP");
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    DebugLog.logDebug("NgnShimLayerService",
                            String.format("Local IP : '%s'", sipConfig.getPassword()));
                    final String DNSDiscovery = settings.getString(ConfigKeys.dnsDiscoveryKey, "None");
                    sipStack
                    .setDnsDiscovery(StringUtils.isEqual(DNSDiscovery, "DNS NAPTR+SRV"));

                    sipStack.setEarlyIMS(settings.getBoolean(ConfigKeys.earlyImsKey, false));

                    // As in registerHandle, each restart generates a new urn:uuid instance value,
                    // or clears it with null when the setting is off.
                    if (settings.getBoolean(ConfigKeys.ueInstanceKey,false)) {
                        final String uuidInstance = String.format(
                                "urn:uuid:%s",
                                UUID.randomUUID().toString());
                        sipStack.setSigCompCompartment(uuidInstance);
                    } else {
                        sipStack.setSigCompCompartment((String) null);
                    }

                    final String pvtKey = settings.getString(ConfigKeys.tlsPvkKey, ConfigKeys.tlsPvkDefault);
                    final String pubKey = settings.getString(ConfigKeys.tlsPbkKey, ConfigKeys.tlsPbkDefault);
                    String caCert = settings.getString(ConfigKeys.caCertKey, "sbcca.pem");
                    StringUtils.copyCertificate(context, caCert);
                    caCert = context.getFilesDir().getPath() + "/" + caCert;
                    final boolean verify = settings.getBoolean(ConfigKeys.tlsVerifyKey,true);
                    DebugLog.logDebug("NgnShimLayerService", String.format(
                            "TLS - pvk='%s' pbk='%s' ca='%s' verify=%s",
                            pvtKey, pubKey, caCert, verify));
                    // Refused certificates leave the stack stopped, and the method ends with
                    // false.
                    if (!sipStack.setSSLCertificates(pvtKey, pubKey, caCert, verify)) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set TLS certificates");

                    } else {
                        // The retry timer is armed before the asynchronous restart, whose
                        // stack-started event stops it. The method still returns false here.
                        FeatureFlags.retryAlarmRunning = IxvoliaTimerHandler.getInstance().manageRegRetryTimer(true);
                        new Thread(new StackRestartTask(this)).start();
                        // Both in-progress flags are cleared before the restart completes, so
                        // register2 is not blocked while the stack comes back.
                        FeatureFlags.resetCallState();
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Method to get stack state
     * @return  state of the stack
     */
    public static SecureSipStack.StackState getStackState() {
        // NONE stands for the case where no stack has been created yet.
        return (sipStack != null) ? sipStack.getState() : SecureSipStack.StackState.NONE;
    }

    /**
     * Method to get tunnel state.
     * 
     * @return Tunnel status.
     */
    public static SecureSipStack.TunnelState getTunnelState() {
        return (sipStack != null) ? sipStack.getTunnelState() : SecureSipStack.TunnelState.INIT;
    }

    public static boolean isStackStarted() {
        // True only for a created stack whose state is STARTED. STARTING or STOPPING count as
        // false.
        return (sipStack != null) && (sipStack.getState() ==
                SecureSipStack.StackState.STARTED);
    }

    /**
     * Closes the IPsec tunnel on a background thread.
     * 
     * @return always true
     */
    public static boolean closeIpsecTunnel() {
       // The close runs on a new thread, so the true result only means the task was launched.
       DebugLog.logInfo("NgnShimLayerService", "ipsecCloseTunnel");	
        new Thread(new IpsecCloseTask()).start();
        return true;
    }

    /**
     * Open IPSec Tunnel.
     */
    public static void openIpsecTunnel() {
        DebugLog.logInfo("NgnShimLayerService", "ipsecOpenTunnel()");
        final Context context = NgnAppInfo.getContext();
        if (sipStack != null) {
            // The tunnel is marked TUNNEL_ONGOING before any check. Unlike register2, this method
            // does not call setupIpsecParameters or set the realm, IMPI or IMPU first.
            sipStack.setTunnelState(SecureSipStack.TunnelState.TUNNEL_ONGOING);

            final String identity = getIpsecIdentity(context);
            if (identity != null) {
                String sipProfile = Engine.initMediaStack().getSettings().getString(ConfigKeys.ipsecExtraKey,"");
                // An empty profile setting is sent as the literal text null.
                if (sipProfile.isEmpty() || sipProfile == null) {
                    sipProfile = "null";
                }
                if(!StringUtils.isEmpty(identity))
                {
                    // The tunnel is opened only when all six values are non-empty: identity, SEGW
                    // host (transport slot), profile, SEGW proxy, outbound proxy and the identity
                    // setting. If any one is empty, no open call is made.
                    if(!StringUtils.isEmpty(sipConfig.getTransport())) {
                        if(!StringUtils.isEmpty(sipProfile)) {
                            if(!StringUtils.isEmpty(sipConfig.getProxy())) {
                                if(!StringUtils.isEmpty(sipConfig.getOutboundProxy())) {
                                    if(!StringUtils.isEmpty(sipConfig.getIdentity())) {
                                        sipStack.ipsecOpenTunnel(
                                                identity,
                                                sipConfig.getTransport(),
                                                sipProfile,
                                                sipConfig.getProxy(),
                                                sipConfig.getOutboundProxy(),
                                                sipConfig.getIdentity(),
                                                carrierRules.isRoaming());      
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            DebugLog.logInfo("NgnShimLayerService", "ipsecOpenTunnel(): mSipStack is null");
        }
    }

    /**
     * Get the PCSCF info from the stack.
     */
    public static void updatePcscfAddress() {
        final String ipVersion = Engine.initMediaStack().getSettings().getString(ConfigKeys.ipVersionKey,"ipv4");
        final int[] pcscfPort = new int[1];
        // Requires a created stack. The port arrives through the one-element array filled by the
        // stack.
        final String pcscfHost = sipStack.getPCSCFIPnPort(pcscfPort);
        DebugLog.logInfo("NgnShimLayerService", "setgCSCF pcscf = " + pcscfHost + " port =" + pcscfPort[0]);

        // A port of 0 or less stores null. Otherwise an IPv6 host is bracketed. For example, host
        // 2001:db8::1 with port 5060 gives [2001:db8::1]:5060, and an IPv4 host gives host:5060.
        if (!StringUtils.isEmpty(ipVersion) && (pcscfPort[0] > 0)) {

            if (!StringUtils.isEmpty(ipVersion) && ipVersion.equals("ipv6")) {
                FeatureFlags.pcscfHostPort = "[" + pcscfHost + "]:" + pcscfPort[0];
            } else {
                FeatureFlags.pcscfHostPort = pcscfHost + ":" + pcscfPort[0];
            }

        } else {
            DebugLog.logError("NgnShimLayerService", "Could not get connected "
                    + "PCSCF or Port from stack ");
            FeatureFlags.pcscfHostPort = null;
        }
    }

    /**
     * Prepares for the Handover.
     *
     */
    public static void preparePsToPsHandover() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO preparePStoPSHandout");
        // Set first, so the event handlers switch to handover behaviour before the capture and the
        // handover thread below.
        psHandoverOngoing = true;
        /*
         * Get connected call session ID and save it.
         */
        if (psHandoverSessionId == -1) {
            // The connected session is captured only once per handover, while the saved id is -1.
            // Its direction and start time feed the later TERMINATED broadcast.
            final long psConnectedSession = AvSession.getConnectedSessionId();
            psHandoverSessionId = psConnectedSession;
            AvSession connectedSession = AvSession.getSessionById(psConnectedSession);
            psHandoverCallPath = connectedSession.isIncoming;
            psHandoverCallTime = connectedSession.getSessionTime();
            psRemoteUri = connectedSession.getRemotePartyUri();
            // The remote URI kept is the remotePartyKey setting, which replaces the value just
            // read from the session. An empty setting leaves an empty URI, and the broadcasts
            // guarded by an empty check are then skipped.
            psRemoteUri = Engine.initMediaStack().getSettings().getString(ConfigKeys.remotePartyKey, "");
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO preparePStoPSHandout remotePartyUri = "
                    + psRemoteUri);
        }
        psHandoverInviteActive = false;
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO getPStoPSHOSessionId");
        // Any interface type other than WLAN starts the mobile handover task. Both tasks run on
        // new threads, so this method returns at once.
        if (RegistrationRulesUtil.IntfType.TYPE_WLAN != RegistrationRulesUtil.getIntfType()) {
            new Thread(new MobileHandoverTask()).start();
        } else {
            new Thread(new WifiHandoverTask()).start();
        }
    }

    /**
     * Returns the session ID for which Handover is ongoing.
     * 
     * @return PStoPS HO Session ID
     */
    public static long getPsHandoverSessionId() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO getPStoPSHOSessionId");
        return psHandoverSessionId;
    }

    /**
     * Returns the Handover is ongoing or not.
     * 
     * @return True if ongoing, False otherwise.
     */
    public static boolean isPsHandoverOngoing() {
        DebugLog.logVerbose("NgnShimLayerService", "PS-PS-HO isPStoPSHOOngoing");
        return psHandoverOngoing;
    }

    /**
     * WiFi connected callback.
     */
    public static void onWifiConnected() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO onWifiConnected");
        // Wi-Fi takes over from PS data as the handover bearer. The 953 stack handler calls this
        // again once the stack has stopped.
        wifiConnected = true;
        psDataConnected = false;

        // Only a stopped stack starts the Wi-Fi connected task. A stack in any other state gets
        // its registration state cleared instead, and the task waits for a later call.
        if (getStackState() == SecureSipStack.StackState.STOPPED) {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO WifiConnected calling unbindProcessToNetwork");
            //unbinding process to Network.
            FeatureFlags.resetCallState();
            new Thread(new WifiConnectedTask()).start();
        } else {
            FeatureFlags.clearRegistrationState();
        }
    }

    /**
     * Packet switched data connected callback.
     */
    public static void onPsDataConnected() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO onPSDataConnected");
        // PS data takes over from Wi-Fi, and Wi-Fi is disabled straight away, whatever the stack
        // state.
        psDataConnected = true;
        NetworkService.disableWifi();

        // Only a stopped stack binds the process to the network, sets the interface type to mobile
        // and starts the task. Otherwise the 953 stack handler calls this method again after the
        // stop.
        if (getStackState() == SecureSipStack.StackState.STOPPED) {
            DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO onPSDataConnected calling bindProcessToNetwork");
            //binding process to Network.
            FeatureFlags.bindProcessToNetwork();
            RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.IntfType.TYPE_MOBILE);
            new Thread(new PsDataConnectedTask()).start();
        }
    }

    /**
     * On Packet SWitch Timeout.
     */
    public static void onPsDataConnectionTimeout() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO onPSDataConnectionTimeout");
        psDataConnected = false;
        // Without Wi-Fi as the active network, the handover call is reported TERMINATED and the
        // handover state is reset. With Wi-Fi active, the handover call is hung up on a new thread
        // instead.
        if (!NetworkService.isActiveNetworkWifi()) {
            if (!StringUtils.isEmpty(psRemoteUri)) {
                broadcastInviteEvent(new NgnInviteEventArgs(psHandoverSessionId
                        , InviteEventType.TERMINATED, MediaType.Audio, "Normal")
                        , psRemoteUri, psHandoverCallPath, psHandoverCallTime);
            }
            // A stopped stack gets a timeout notification through the dispatcher. A stack in any
            // other state has its network lock released.
            if (getStackState() == SecureSipStack.StackState.STOPPED) {
                Engine.initMediaStack().getSipService().getEventDispatcher().notifyTimeout();
            } else {
                Engine.initMediaStack().getNetworkService().releaseNetworkLock2();
            }
            resetPsToPsHandoverParams();
        } else {
            hangUpPsToPsHandoverCall();
        }
    }

    /**
     * Hangs up the call placed during the handover, if it is still active.
     */
    public static void hangUpCall2() {
        final AvSession avSession;
        DebugLog.logDebug("NgnShimLayerService", "hangUpCall() : sessionID : "
                + NgnShimLayerService.activeSessionId);
        // Only the session placed during a handover is looked up. With activeSessionId at -1
        // nothing is hung up.
        if (NgnShimLayerService.activeSessionId != -1) {
            avSession = AvSession.getSessionById(NgnShimLayerService.activeSessionId);
        } else {
            avSession = null;
        }
        if (avSession != null) {
            DebugLog.logDebug("NgnShimLayerService", "hangUpCall() : toUri : "
                    + UriUtils.toDisplayUri(avSession.getRemotePartyUri()));

            AppLibRegistry.getAppHost();
            // A call-waiting tone is stopped before the hangup.
            if (avSession.getState() == NgnInviteSession.CallState.CALLWAITING) {
                Engine.initMediaStack().getToneManager().stopTone();
            }

            // A session already terminating or terminated is left alone, so a repeated call sends
            // no second BYE or CANCEL.
            if ((avSession.getState() != NgnInviteSession.CallState.TERMINATED) &&
                    (avSession.getState() != NgnInviteSession.CallState.TERMINATING)) {

                /*
                 * Send Bye/Cancel message
                 */
                avSession.hangup();
                avSession.setState(NgnInviteSession.CallState.TERMINATING);
                
                // After the hangup the data connection is released, stopped and its session ended,
                // in that order.
                Engine.initMediaStack().getDataConnectionService().releaseDataConnection();
                Engine.initMediaStack().getDataConnectionService().stopDataConnection();
                Engine.initMediaStack().getDataConnectionService().endDataSession();
            } else {
                DebugLog.logDebug("NgnShimLayerService",
                        "hangUpCall() : INVITE already in Terminating or TERMINATED State");
            }
        } else {
            DebugLog.logWarn("NgnShimLayerService", "avSession == null");
        }
    }

    /**
     * Hangup ongoing PSPS HO call.
     */
    public static void hangUpPsToPsHandoverCall() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO hangupPStoPSHOOngoingCall");
            // The hangup runs on a new thread, so this returns before the call has ended.
            new Thread(new ServiceShutdownTask()).start();
   }

    /**
     * Reset Handover Params.
     *
     */
    public static void resetPsToPsHandoverParams() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO resetPStoPSHoParams");
        /*
         * Reset the Handover Params.
         */
        psHandoverOngoing = false;
        // Returns every capture to its empty value, so the next preparePsToPsHandover captures a
        // new session. activeSessionId and psHandoverCallActive are not touched here.
        psHandoverSessionId = -1;
        replacesHeader = null;
        psHandoverTargetUri = null;
        psRemoteUri = null;
        psHandoverCallPath = false;
        psHandoverCallTime = -1;
        psDataConnected = false;
        wifiConnected = false;
         // The configured codecs are restored, because a handover registration may have switched
         // to audioCodec.
         SipStack.setCodecs_2(settings.getString(ConfigKeys.codecsKey, ConfigKeys.codecsDefault));
        psHandoverInviteActive = false;
    }

    /**
     * Returns a saved replaces header returns null if no header is present.
     * 
     * @return replacesHdr
     */
    public static String getReplacesHeader() {
        DebugLog.logInfo("NgnShimLayerService", "PS-PS-HO getReplacesHeader");
        return replacesHeader;
    }

    /**
     * Get the configured pcscf host.
     * @return pcscf host
     */
    private static String getPcscfHost() {
        // Also fills carrierRules as a side effect when it is still null.
        if (carrierRules == null) {
            carrierRules = AppLibRegistry.getAppHost();
        }
        // The host is the userName slot, which holds the pcscfHostKey setting that registerHandle
        // or deRegisterHandle last wrote.
        String pcscfHost = sipConfig.getUserName();

        if (sipConfig.getUserName().matches(StringUtils.IPV4_PATTERN)) {
            // A literal address is returned unchanged as well.
        }
        return pcscfHost;
    }

    @Override
    public boolean start() {
        DebugLog.logInfo("NgnShimLayerService", "starting...");
        // Does no work. Stack creation happens in register2 and deRegisterHandle.
        return true;
    }

    // One register at a time: a second caller waits until the first has returned.
    @Override
    public synchronized boolean register2(final boolean isReRegister, final Context context, RegistrationRulesUtil.FeatureCaps featureCaps) {

        DebugLog.logInfo("NgnShimLayerService", "register()");

        // A null context falls back to the application context, which is then used for telephony
        // info, certificate copying and the log path.
        final Context existingContext;
        if (context == null) {
            existingContext = NgnAppInfo.getContext();
        } else {
            existingContext = context;
        }

        // Guards run in this order: activation, re-register outside a handover, de-registration in
        // progress, registration in progress. A re-register therefore goes ahead only during a
        // PS-to-PS handover.
        if (!ServiceActivationUtil.isServiceActivationComplete()) {
            DebugLog.logInfo("NgnShimLayerService",
                    "Service activation not done so returning from here");
            return false;
        }

        // Return if already registered or in a middle of de-registration.
        if (isReRegister && !isPsHandoverOngoing()) {
            DebugLog.logInfo("NgnShimLayerService", "Already Registered.returning from here");
            return false;
        }

        if (FeatureFlags.deregistrationInProgress) {
            DebugLog.logInfo("NgnShimLayerService", "De-Registration inProgress, "
                    + "return from here");
            return false;
        }
        if (FeatureFlags.registrationInProgress) {
            DebugLog.logInfo("NgnShimLayerService", "Registration inProgress, return from here");
            return false;
        }

        final TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(existingContext);
        final int phoneType = telephonyInfo.getPhoneType();
        // simReady is set as in deRegisterHandle: CDMA, or GSM with the slot 0 SIM ready, plus the
        // carrier check. It is never cleared here.
        if ((phoneType == TelephonyManager.PHONE_TYPE_CDMA)
                || (phoneType == TelephonyManager.PHONE_TYPE_GSM
                        && (telephonyInfo.getSimState(0) == TelephonyManager.SIM_STATE_READY))) {
            if (AppLibRegistry.appLib.isCarrierCapable()) {
                FeatureFlags.simReady = true;
            }
        }

        // An active IP call blocks registration. changePending is set, and false is returned.
        if (AvCallManager.isActiveSession2()) {
            DebugLog.logInfo("NgnShimLayerService", "AvgRSSI reaches Roveout threshold Either of "
                    + "Wi-Fi Call is in progress,register device" 
                            + " when call got disconnected with ipcall and rcschat.");
            NetworkService.changePending = true;
            return false;
        }

        // The connecting status is left untouched during a handover, and while registered
        // (registerHandle refuses that register).
        if (!isPsHandoverOngoing() && !FeatureFlags.registered) {
            if (FeaturesUtil.isIPCallingEnabled()) {
                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_CONNECTING_WIFI_OR_LTE);
            } else {
                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_CONNECTING);
            }
        }

        // Every call reloads transport, DSCP values, SEGW host and proxy, outbound proxy,
        // identity, realm, IMPI and IMPU into the shared config before the branches below read
        // them.
        sipConfig.setDescription(settings.getString(ConfigKeys.transportKey, "tcp"));
        sipConfig.setPort(settings.getInt(ConfigKeys.signallingDscpKey, ConfigKeys.signallingDscpDefault));
        sipConfig.setKeepAliveInterval(settings.getInt(ConfigKeys.rtDscpKey, ConfigKeys.rtDscpDefault));
        sipConfig.setTransport(settings.getString(ConfigKeys.segwHostKey, "segw.sip-provider.example"));
        sipConfig.setProxy(settings.getString(ConfigKeys.segwProxyKey, "null"));
        sipConfig.setOutboundProxy(settings.getStringOrDefault(ConfigKeys.outboundProxyKey, ConfigKeys.outboundProxyDefault));
        sipConfig.setIdentity(settings.getString(ConfigKeys.identityKey, ConfigKeys.identityDefault));

        //get IMS realm.
        sipConfig.setSipAddress(settings.getString(ConfigKeys.realmKey, "sip-provider.example"));
        sipConfig.setDisplayName(settings.getString(ConfigKeys.displayNameKey, "+12345@sip-provider.example"));
        sipConfig.setRemoteUri(settings.getString(ConfigKeys.remoteUriKey, "sip:+12345@sip-provider.example"));

        // Any transport other than TCP, UDP or TLS (any case) takes the IPsec path, in which the
        // tunnel must be up before registerHandle is reached.
        if (!sipConfig.getDescription().equalsIgnoreCase("TCP") && !sipConfig.getDescription().equalsIgnoreCase("UDP") && !sipConfig.getDescription().equalsIgnoreCase("TLS")) {
            //E2E Secure Transport Over IPSEC.

            if ((sipStack != null) && (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_UP)) {
                // With the tunnel up, this chain is left without further setup, and the call
                // continues to the cellular checks and registerHandle.
                DebugLog.logInfo("NgnShimLayerService", "IPSEC Tunnel is Up, going to register");

            } else if ((sipStack != null) && (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_ONGOING)){
                // A tunnel still being set up returns true without registering.
                DebugLog.logInfo("NgnShimLayerService", "IPSec Tunnel is being setup");
                return true;
            } else if ((sipStack != null) && (sipStack.getTunnelState() == SecureSipStack.TunnelState.TUNNEL_CLOSING)){
                DebugLog.logInfo("NgnShimLayerService", "IPSec Tunnel is being closed");
                return false;
            } else if ((sipStack != null) && (sipStack.getState() == SecureSipStack.StackState.NONE)) {
                DebugLog.logInfo("NgnShimLayerService", "Calling IPSec Tunnel");
                // A stack in state NONE gets only openIpsecTunnel, without setupIpsecParameters or
                // the realm, IMPI and IMPU calls, and true is returned.
                openIpsecTunnel();
                return true;
            }else if ((sipStack != null) && (sipStack.getState() != SecureSipStack.StackState.STOPPED)) {
                // Any stack state other than STOPPED returns false, so the tunnel is opened only
                // from a fully stopped stack.
                DebugLog.logInfo("NgnShimLayerService", "Stack state is not stopped , will retry once the stack is stopped");
                return false;
            }else if ((sipStack != null) && (sipStack.getTunnelState() != SecureSipStack.TunnelState.TUNNEL_UP)) {
                DebugLog.logInfo("NgnShimLayerService", "IPSec Tunnel OpenTunnel Called");
                // Reached only with a STOPPED stack whose tunnel is not up. IPsec parameters are
                // set, the realm, IMPI and IMPU applied, and the tunnel opened. True is returned
                // without calling registerHandle, so a later register2 with the tunnel up is what
                // registers.
                sipStack.setTunnelState(SecureSipStack.TunnelState.TUNNEL_ONGOING);

                if (!setupIpsecParameters(existingContext)) {
                    DebugLog.logInfo("NgnShimLayerService", "Error setting up ipsec parameters");
                    return false;
                }
                String identity = getIpsecIdentity(existingContext);
                if (identity != null) {
                    String sipProfile = Engine.initMediaStack().getSettings().getString(ConfigKeys.ipsecExtraKey, "");
                    if (sipProfile.isEmpty() || sipProfile == null) {
                        sipProfile = "null";
                    }
                    // Each refusal here clears both flags, releases a held wake lock and returns
                    // false, with the tunnel state already set to TUNNEL_ONGOING.
                    if (!sipStack.setRealm(sipConfig.getSipAddress())) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set realm");
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock "
                                                + "mRegistrationLock Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    if (!sipStack.setIMPI(sipConfig.getDisplayName())) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set IMPI");
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    if (!sipStack.setIMPU(sipConfig.getRemoteUri())) {
                        DebugLog.logWarn("NgnShimLayerService",
                                "Failed to set IMPU");
                        FeatureFlags.registrationInProgress = false;
                        FeatureFlags.deregistrationInProgress = false;
                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        return false;
                    }

                    if (carrierRules == null) {
                        carrierRules = AppLibRegistry.getAppHost();
                    }
                    // The tunnel is opened only when all six values are non-empty. Either way,
                    // true is returned once an identity exists.
                    if(!StringUtils.isEmpty(identity))
                    {
                        if(!StringUtils.isEmpty(sipConfig.getTransport())) {
                            if(!StringUtils.isEmpty(sipProfile)) {
                                if(!StringUtils.isEmpty(sipConfig.getProxy())) {
                                    if(!StringUtils.isEmpty(sipConfig.getOutboundProxy())) {
                                        if(!StringUtils.isEmpty(sipConfig.getIdentity())) {
                                            sipStack.ipsecOpenTunnel(
                                                    identity,
                                                    sipConfig.getTransport(),
                                                    sipProfile,
                                                    sipConfig.getProxy(),
                                                    sipConfig.getOutboundProxy(),
                                                    sipConfig.getIdentity(),
                                                    carrierRules.isRoaming());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return true;
                    
                }
                return false;
                
            } else {
                // Every non-null stack is caught by the branches above, so this else is reached
                // only when no stack exists. The stack is created from the realm, IMPI and IMPU,
                // IPsec parameters are set, and the tunnel is opened.
                if (sipStack == null) {
                    DebugLog.logDebug(
                            "NgnShimLayerService",
                            String.format("realm : '%s', impu : '%s', impi : '%s'",
                                    sipConfig.getSipAddress(),
                                    sipConfig.getRemoteUri(),
                                    sipConfig.getDisplayName()));
                    sipStack = new SecureSipStack(registrationCallbackHandler,
                            sipConfig.getSipAddress(),
                            sipConfig.getDisplayName(),
                            sipConfig.getRemoteUri()
                            );
                    sipStack.setDebugCallback(debugCallback);
                    final int logLevel = Engine.initMediaStack().getSettings().getInt(ConfigKeys.logLevelKey,
                            3);
                    DebugLog.logDebug("NgnShimLayerService", "Starting log level: "
                            + logLevel);
                    // Log level 3, the default, maps to stack level 2, and any other level maps to
                    // 4. This differs from deRegisterHandle's mapping.
                    if (logLevel == 3) {
                        sipStack.setDebuglevel(2);
                    } else {
                        sipStack.setDebuglevel(4);
                    }
                    SipStack.setCodecs_2(settings.getString(ConfigKeys.codecsKey, ConfigKeys.codecsDefault));
                } else if(sipStack.getState() == SecureSipStack.StackState.STOPPING) {
                    DebugLog.logWarn("NgnShimLayerService", "Stack is being stopped, will"
                            + " retry once the stack is stopped");
                    return false;
                }
                DebugLog.logDebug("NgnShimLayerService", "Calling ipsec open tunnel");
                // Marked ongoing before the parameters are set. A failure in setupIpsecParameters
                // returns false with this state left in place.
                sipStack.setTunnelState(SecureSipStack.TunnelState.TUNNEL_ONGOING);

				// Setup SGW Certificates

                if (!setupIpsecParameters(existingContext)) {
                	DebugLog.logInfo("NgnShimLayerService", "Error setting up ipsec parameters");
                    return false;
 	            }
 
                String identity = getIpsecIdentity(existingContext);
                if (identity != null) {
                    String sipProfile = Engine.initMediaStack().getSettings().getString(ConfigKeys.ipsecExtraKey, "");
                    if (sipProfile.isEmpty() || sipProfile == null) {
                        sipProfile = "null";
                    }
                    if (carrierRules == null) {
                        carrierRules = AppLibRegistry.getAppHost();
                    }
                    if(!StringUtils.isEmpty(identity))
                    {
                        if(!StringUtils.isEmpty(sipConfig.getTransport())) {
                            if(!StringUtils.isEmpty(sipProfile)) {
                                if(!StringUtils.isEmpty(sipConfig.getProxy())) {
                                    if(!StringUtils.isEmpty(sipConfig.getOutboundProxy())) {
                                        if(!StringUtils.isEmpty(sipConfig.getIdentity())) {
                                            sipStack.ipsecOpenTunnel(
                                                    identity,
                                                    sipConfig.getTransport(),
                                                    sipProfile,
                                                    sipConfig.getProxy(),
                                                    sipConfig.getOutboundProxy(),
                                                    sipConfig.getIdentity(),
                                                    carrierRules.isRoaming());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }           
        } else {

            DebugLog.logInfo("NgnShimLayerService", "Secure Transport Over IPSec Not Enabled");

            DebugLog.logDebug(
                    "NgnShimLayerService",
                    String.format("realm : '%s', impu : '%s', impi : '%s'",
                            sipConfig.getSipAddress(),
                            sipConfig.getRemoteUri(),
                            sipConfig.getDisplayName()));
            // A new plain-transport stack is created with the realm, IMPI and IMPU. Log levels and
            // codecs are set, and carrierRules is started only here, when the stack is first
            // built.
            if (sipStack == null) {
                sipStack = new SecureSipStack(registrationCallbackHandler,
                        sipConfig.getSipAddress(),
                        sipConfig.getDisplayName(),
                        sipConfig.getRemoteUri()
                        );
                sipStack.setDebugCallback(debugCallback);
                final NgnSettings mySettings = Engine.initMediaStack().getSettings();
                final int logLevel = mySettings.getInt(ConfigKeys.logLevelKey, 3);
                DebugLog.logDebug("NgnShimLayerService", "Starting log level: " + logLevel);
                final int mmfrLogLevel = mySettings.getInt(ConfigKeys.mmfrLogLevelKey, 9);
                DebugLog.logDebug("NgnShimLayerService", "Starting MMFR_LOG_LEVEL_SETTINGS: " + mmfrLogLevel);
                if (logLevel == 3) {
                    sipStack.setDebuglevel(2);
                } else {
                    sipStack.setDebuglevel(4);
                }
                SecureSipStack.setMMFRDebuglevel(mmfrLogLevel);
                SipStack.setCodecs_2(settings.getString(ConfigKeys.codecsKey, ConfigKeys.codecsDefault));
                if (carrierRules != null) {
                    carrierRules.start();
                } else {
                    DebugLog.logInfo("NgnShimLayerService", "CarrierRuleInstance is null");
                }
            } else {
                // An existing stack has its native log directory and file size refreshed, then
                // gets the realm, IMPI and IMPU. Any refusal clears both flags, releases the wake
                // lock and returns false.
                final NgnSettings mySettings = Engine.initMediaStack().getSettings();
                final int ndkLogSize = mySettings.getInt(ConfigKeys.ndkLogFileSizeKey, ConfigKeys.ndkLogFileSizeDefault);
                DebugLog.logDebug("NgnShimLayerService", "NDK log path : " +
                        existingContext.getFilesDir().getAbsolutePath() + " NDK log file size : "
                        + ndkLogSize);
                sipStack.setDebugPathAndFileSize(existingContext.getFilesDir().getAbsolutePath(), ndkLogSize);
                if (!sipStack.setRealm(sipConfig.getSipAddress())) {
                    DebugLog.logWarn("NgnShimLayerService",
                            "Failed to set realm");
                    FeatureFlags.registrationInProgress = false;
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "BENCHMARKING Wakelock mRegistrationLock "
                                            + "Released wake lock");
                            registrationWakeLock.release();
                        }
                    }
                    return false;
                }

                if (!sipStack.setIMPI(sipConfig.getDisplayName())) {
                    DebugLog.logWarn("NgnShimLayerService",
                            "Failed to set IMPI");
                    FeatureFlags.registrationInProgress = false;
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "BENCHMARKING Wakelock mRegistrationLock "
                                            + "Released wake lock");
                            registrationWakeLock.release();
                        }
                    }
                    return false;
                }

                if (!sipStack.setIMPU(sipConfig.getRemoteUri())) {
                    DebugLog.logWarn("NgnShimLayerService",
                            "Failed to set IMPU");
                    FeatureFlags.registrationInProgress = false;
                    FeatureFlags.deregistrationInProgress = false;
                    if (registrationWakeLock != null) {
                        if (registrationWakeLock.isHeld()) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "BENCHMARKING Wakelock mRegistrationLock "
                                            + "Released wake lock");
                            registrationWakeLock.release();
                        }
                    }
                    return false;
                }
            }
        }

        AppLibRegistry.getAppHost();
        // During a cellular call, registration goes ahead only when pull-back is enabled, neither
        // chat nor IP calling is registered yet, and at least one of them is enabled. Wi-Fi calling
        // and Wi-Fi SMS are then dropped from the request. featureCaps must be non-null on this path.
        // Every other case with a cellular call returns false.
        if (NetworkService.isCellularCallExists(NgnAppInfo.getContext())) {
            if (RegistrationRulesUtil.isPullBackEnabled()) {
                NetworkService.started = true;
                RegistrationRulesUtil.regStatus = RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED;
                if (!RegistrationRulesUtil.RegFeatureTags.chat
                        && !RegistrationRulesUtil.RegFeatureTags.ipCall
                        && (featureCaps.isChatFeatureEnabled || featureCaps.isElloCallingFeatureEnabled)) {
                    featureCaps.isWiFiCallingFeatureEnabled = false;
                    featureCaps.isWiFiSMSEnabled = false;
                    return registerHandle(isReRegister, existingContext, featureCaps);
                }

                return false;
            } else if (!RegistrationRulesUtil.isPullBackEnabled()) {
                return false;
            }
        }

        // Outside a handover, and only when Wi-Fi calling over cellular is off, an active mobile
        // or WiMAX network stops registration for the MMTel-only settings combination. A null
        // network info counts as no call service and lets registration through.
        if (!isPsHandoverOngoing()) {
            if (!FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                DebugLog.logInfo("NgnShimLayerService", "checkCellularConnectivity");
                final ConnectivityManager connectivityManager = NgnAppInfo
                        .getConnectivityManager();
                final NetworkInfo networkType = connectivityManager.getActiveNetworkInfo();
                boolean isCallServAvbl = false;
                if (networkType == null) {
                    DebugLog.logWarn("NgnShimLayerService", "Failed to get Network information");
                } else {
                    final int netType = networkType.getType();
                    final int netSubType = networkType.getSubtype();

                    DebugLog.logDebug("NgnShimLayerService", String.format(
                            "netType : %d and netSubType : %d", netType, netSubType));

                    boolean connected = false;

                    if ((netType == ConnectivityManager.TYPE_MOBILE)
                            || (netType == ConnectivityManager.TYPE_WIMAX)
                            ) {
                        DebugLog.logInfo("NgnShimLayerService", "connected == true");
                        connected = true;
                    }

                    if (!connected) {
                        DebugLog.logInfo("NgnShimLayerService", "call service not available");
                    } else {
                        DebugLog.logInfo("NgnShimLayerService", "call service available");
                        isCallServAvbl = true;
                    }

                }

                if (isCallServAvbl) {
                    DebugLog.logDebug("SmartChat:FeaturesUtil", "Enter isMMTelOnlyFeatureEnabled");
                    final boolean rcsEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.rcsEnabledKey, false);
                    final boolean ipCallEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.ipCallEnabledKey, false);
                    final boolean mmtelEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.mmtelEnabledKey, false);
                    final boolean volteEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.volteEnabledKey, false);
                    // MMTel only: neither RCS nor IP calling, but both MMTel settings on.
                    if (!rcsEnabled && !ipCallEnabled && mmtelEnabled && volteEnabled) {
                        DebugLog.logInfo("NgnShimLayerService",
                                "For MMTEL do not register over cellular");
                        return false;
                    }
                }
            }
        }

        // Reached after all guards, with a non-null stack and, on the IPsec path, a tunnel already
        // up.
        return registerHandle(isReRegister, existingContext, featureCaps);
    }

    @Override
    public boolean stop() {
        DebugLog.logInfo("NgnShimLayerService", "stopping...");
        // True when no stack exists or it is not started. Otherwise the result of the stack's own
        // stop call is returned.
        return ( (sipStack == null) ||
                (sipStack.getState() != SecureSipStack.StackState.STARTED) ||
                sipStack.stop());
    }

    @Override
    public SecureSipStack getStack() {
        return sipStack;
    }

    public boolean isRegistering() {
        // Despite the name, this releases a held wake lock and stops any created stack, and it
        // always returns false.
        if (registrationWakeLock != null) {
            if (registrationWakeLock.isHeld()) {
                DebugLog.logInfo("NgnShimLayerService",
                        "BENCHMARKING Wakelock - RegistrationLock "
                                + "Released wake lock");
                registrationWakeLock.release();
            }
        }
        if (sipStack != null) {
            sipStack.stop();
        }
        return false;
    }

    @Override
    public boolean isRegistered() {
        // True is returned in both branches. When nothing is registered or in progress nothing
        // happens; otherwise a forced stack stop is launched on a new thread. The in-progress
        // flags are read here, so callers must call this before clearing them, as registerHandle
        // and deRegisterHandle do.
        if (!FeatureFlags.registered && !FeatureFlags.registrationInProgress &&
                !FeatureFlags.deregistrationInProgress) {
            DebugLog.logInfo("NgnShimLayerService", "unRegister() :  Already deregistered");
            return true;
        } else {
            new Thread(new StackForceStopTask(this)).start();
        }
        return true;
    }

    @Override
    public boolean isStarted() {
        DebugLog.logInfo("NgnShimLayerService", "deRegister()");

        // Despite the name, this starts a de-registration. It is refused while a registration or
        // de-registration is in progress.
        if(FeatureFlags.registrationInProgress)
        {
            DebugLog.logInfo("NgnShimLayerService", "Registration inProgress, "
                    + "return from here");
            return false;
        }

        if (FeatureFlags.deregistrationInProgress) {
            DebugLog.logInfo("NgnShimLayerService", "De-Registration inProgress, "
                    + "return from here");
            return false;
        }

        // A cellular call lets de-registration go ahead and skips the active IP call check.
        // Without one, an active IP call sets changePending and blocks it.
        if (NetworkService.isCellularCallExists(NgnAppInfo.getContext())) {
            DebugLog.logInfo("NgnShimLayerService", "Cellular call inProgress,"
                    + " send deregister. ");
            NetworkService.started = true;
        } else {
            if (AvCallManager.isActiveSession2()) {
                DebugLog.logInfo("NgnShimLayerService", "Wi-Fi call is Active. Do not trigger "
                        + "for De-Register");
                NetworkService.changePending = true;
                return false;
            }
        }

        // The deRegisterHandle result is ignored, so true only means the attempt was made.
        deRegisterHandle(NgnAppInfo.getContext());
        return true;
    }

    /**
     * Sip callback handler.
     */
    public static final class SipEventHandler extends SipCallback {
        /**
         * Set once by the outer constructor, through the private constructor, so each stack's
         * callbacks are tied to one service instance.
         */
        private final NgnShimLayerService shimLayer;

        private SipEventHandler(NgnShimLayerService shim) {
            shimLayer = shim;
        }

        /**
         * Compares the current date with the configured expiry date.
         *
         * @return false if the expiry date has passed, true otherwise or when no date is set.
         */
        public static boolean checkExpiryDate() {
            final NgnSettings settings = Engine.initMediaStack().getSettings();
            final String expiryDate = settings.getString(ConfigKeys.expiryDateKey, "");
            DebugLog.logDebug("NgnShimLayerService", "expiry Date: " + expiryDate);

            // An empty or missing expiry setting always allows registration.
            if (!TextUtils.isEmpty(expiryDate)) {
                final Calendar c = Calendar.getInstance();
                DebugLog.logDebug("NgnShimLayerService", "Current time => " + c.getTime());

                // The current time is formatted and parsed back with the same pattern, so both
                // sides of the comparison have second precision in the default time zone. The
                // quoted Z is literal text, not a zone. Only a time strictly after the expiry
                // returns false.
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String formattedDate = df.format(c.getTime());
                DebugLog.logDebug("NgnShimLayerService", "Formatted Date Time => " + formattedDate);

                if (DateUtil.parseDate(formattedDate, df).compareTo(DateUtil.parseDate(expiryDate, df)) > 0) {
                    DebugLog.logInfo("NgnShimLayerService", "AlarmExpiry: " + "expiry date crossed,"
                            + " Can't register");
                    return false;
                }
                return true;
            }
            return true;
        }

        @Override
        public int OnDialogEvent(final DialogEvent eDialog) {
            // The phrase, code and session are read up front. The log shows the SIP response code
            // when a response message is attached, while the switch always uses the event code.
            final String phrase = eDialog.getPhrase();
            final short code = eDialog.getCode();
            final SipSession baseSession = eDialog.getBaseSession();
            // Events without a base session are dropped and not dispatched.
            if (baseSession != null) {
                final long id = baseSession.getId();

                final SipMessage message = eDialog.getSipMessage();
                if ((message != null) && message.isResponse()) {
                    DebugLog.logDebug(
                            "NgnShimLayerService",
                            String.format("OnDialogEvent (%d,%s,%d)", message
                                    .getResponseCode(), phrase, id));
                } else {
                    DebugLog.logDebug(
                            "NgnShimLayerService",
                            String.format("OnDialogEvent (%d,%s,%d)", code,
                                    phrase, id));
                }

                switch (code) {

                // dialog transport error
                case 702: {
                    DebugLog.logInfo("NgnShimLayerService",
                            "tsip_event_code_dialog_transport_error");
                    // During a handover, a transport error on a call session is ignored so the
                    // call survives the bearer switch. Errors on other sessions are still
                    // dispatched.
                    if (isPsHandoverOngoing()) {
                        final AvSession session = AvSession.getSessionById(id);
                        /*
                         * ignoring the session
                         */
                        if (session != null) {
                            DebugLog.logInfo("NgnShimLayerService",
                                    "ignoring the invite dialog transport error while "
                                            + "PStoPS HO is ongoing");
                        } else {
                            Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eDialog);
                        }
                    } else {
                        Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eDialog);
                    }
                    break;
                }

                case 900: {
                    // Dispatched only outside a handover. During a handover this event is dropped.
                    if (!isPsHandoverOngoing()) {
                        Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eDialog);
                    }
                    break;
                }

                case 901: {
                    // Outside a handover the event is dispatched as usual. During a handover, the
                    // code below splits on whether it belongs to the registration session or to a
                    // call session.
                    if (!isPsHandoverOngoing()) {
                        Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eDialog);
                        break;
                    }
                    final NgnSettings ngnSettings = Engine.initMediaStack().getSettings();
                    // The handover REGISTER has succeeded: the wake lock is released, the session
                    // marked connected, and its message dispatched. Then the call to the STI is
                    // placed.
                    if ((registrationSession != null)
                            && (registrationSession.getSessionId() == id)) {

                        if (registrationWakeLock != null) {
                            if (registrationWakeLock.isHeld()) {
                                DebugLog.logInfo("NgnShimLayerService",
                                        "BENCHMARKING Wakelock mRegistrationLock "
                                                + "Released wake lock");
                                registrationWakeLock.release();
                            }
                        }
                        registrationSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                        Engine.initMediaStack().getSipService().getEventDispatcher().
                                dispatch(eDialog.getSipMessage());
                        // A stored audio codec narrows the stack codecs for the handover call.
                        // resetPsToPsHandoverParams restores the configured list.
                        if (FeatureFlags.audioCodec != tdav_codec_id_t.tdav_codec_id_none) {
                            SipStack.setCodecs(FeatureFlags.audioCodec);
                        }
                        // The key is the literal text STI. + TAG as written. An empty value hangs
                        // up the handover call instead of placing one.
                        String sti = ngnSettings.getString("STI. + TAG", ConfigKeys.stiDefault);
                        if (StringUtils.isEmpty(sti)) {
                            DebugLog.logWarn("NgnShimLayerService", "STI is null");
                            NgnShimLayerService.hangUpPsToPsHandoverCall();
                        } else {
                            // The returned id becomes activeSessionId, which the 903 handler and
                            // hangUpCall2 match against.
                            activeSessionId = AvCallManager.makeCall2(
                                    sti,MediaType.Audio,false);
                        }
                    } else {

                        // A call session connecting during a handover ends the handover phase:
                        // psHandoverOngoing is cleared, the call marked active, the status
                        // notified, and the session set connected and INCALL.
                        final AvSession session = AvSession.getSessionById(id);
                        if (session != null) {
                            if (isPsHandoverOngoing()) {
                                psHandoverOngoing = false;
                                psHandoverCallActive = true;
                                /*
                                 * Enable the STI button.
                                 */
                                HandoverUtil.notifyPStoPSHOStatus();
                                session.setConnectionState(
                                        NgnSipSession.ConnectionState.CONNECTED);
                                session.setState(
                                        NgnInviteSession.CallState.INCALL);
                            }
                        }
                    }
                    break;
                }

                // dialog terminating
                case 902: {
                    // Dropped during a handover, so the UI does not see the old call's dialog
                    // terminating while it is being replaced.
                    if (!isPsHandoverOngoing()) {
                        Engine.initMediaStack().getSipService().getEventDispatcher().
                                dispatch(eDialog);
                    } else {
                        DebugLog.logInfo("NgnShimLayerService",
                                "Ignoring the dialog_terminating event while PSPSHO is ongoing");
                    }
                    break;
                }

                // dialog terminated
                case 903: {
                    // Events for the handover call, or for the active session at any time, are
                    // handled here. When no matching AvSession exists they are dropped without
                    // dispatch.
                    final AvSession session = AvSession.getSessionById(id);
                    if (isPsHandoverOngoing() ||
                            (activeSessionId == id)) {
                        if (session != null) {

                            // With the handover invite active, the call really ended. TERMINATED
                            // is broadcast, MMS connectivity is ended, the active session is
                            // released, the network lock is released if the stack is started, and
                            // the handover state is reset.
                            if (psHandoverInviteActive) {

                                if (!StringUtils.isEmpty(psRemoteUri)) {

                                    broadcastInviteEvent(new NgnInviteEventArgs(psHandoverSessionId
                                            , InviteEventType.TERMINATED, MediaType.Audio
                                            , "Normal")
                                    , psRemoteUri, psHandoverCallPath, psHandoverCallTime);
                                }
                                Engine.initMediaStack().getNetworkService().endMmsConnectivity();
                                if (activeSessionId == session.getSessionId())
                                {
                                    AvSession.releaseSession(session);
                                    psHandoverCallActive = false;
                                }

                                if (isStackStarted()) {
                                    Engine.initMediaStack().getNetworkService().releaseNetworkLock2();
                                }
                                resetPsToPsHandoverParams();
                            } else {
                                // Otherwise the termination belongs to the transport switch and is
                                // ignored. Only the active session, if this is it, is released.
                                DebugLog.logInfo("NgnShimLayerService",
                                        "Ignoring the dialog_terminated event during transport "
                                                + "switching");
                                if (activeSessionId == session.getSessionId()) {
                                    AvSession.releaseSession(session);
                                }
                            }
                        }
                    } else {
                        // Every other dialog termination is dispatched unchanged.
                        Engine.initMediaStack().getSipService().getEventDispatcher().
                                dispatch(eDialog);
                    }
                    break;
                }

                default:
                    break;

                }
            }
            return 0;
        }

        @Override
        public int OnInviteEvent(final InviteEvent eInvite) {

            // A new incoming call during a handover is answered with 486 User Busy and freed.
            // Every other invite event is dispatched.
            final tsip_invite_event_type_t type = eInvite.getType();
            final InviteSession session = eInvite.getSession();
            /*
             * Reject the incoming call if handover is ongoing.
             */
            if (isPsHandoverOngoing()
                    && (type == tsip_invite_event_type_t.tsip_i_newcall)) {
                if (session != null) {
                    DebugLog.logDebug("NgnShimLayerService",
                            "Rejecting incming call while PStoPS HO is ongoing");
                    // The native ActionConfig and session wrapper are deleted right after the
                    // hangup, so neither may be used again here.
                    final ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 486, "User Busy");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                }
            } else {
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eInvite);
            }
            return 0;
        }

        @Override
        public int OnMessagingEvent(final MessagingEvent eMessaging) {

            // Dropped only when a stack exists and is not started. With no stack at all the event
            // is still dispatched.
            if ((sipStack != null) && (sipStack.getState() !=
                    SecureSipStack.StackState.STARTED)) {
                DebugLog.logInfo("NgnShimLayerService",
                        "Ignoring inbound messaging events when stack is not started");
            } else {
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eMessaging);
            }
            return 0;
        }

        @Override
        public int OnOptionsEvent(final OptionsEvent eOptions) {
            final tsip_options_event_type_t type = eOptions.getType();
            // Ownership of the session is taken for every OPTIONS event, including the types that
            // are not dispatched.
            eOptions.takeSessionOwnership();

            // Only incoming OPTIONS requests are dispatched. Every other type is dropped after
            // taking ownership.
            switch (type) {
            case tsip_i_options:
                DebugLog.logDebug("NgnShimLayerService", "tsip_i_options ");
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eOptions);
                break;

            default:
                break;
            }
            return 0;

        }

        @Override
        public int OnRegistrationEvent(final RegistrationEvent eRegistration) {
            final tsip_register_event_type_t type = eRegistration.getType();
            final String phrase = eRegistration.getPhrase();
            final SipSession registrationBaseSession = eRegistration.getBaseSession();
            final short code = eRegistration.getCode();
            // Registration events without a base session are dropped.
            if ((registrationBaseSession != null)) {
                DebugLog.logDebug("NgnShimLayerService", "OnRegistrationEvent: " + phrase);
                DebugLog.logDebug("NgnShimLayerService", "my code : " + code);

                switch (type) {
                // Outgoing REGISTER events are withheld during a handover, because the 901 dialog
                // handler deals with the handover REGISTER. Every other type is always dispatched.
                case tsip_ao_register:
                    if (!isPsHandoverOngoing()) {
                        Engine.initMediaStack().getSipService().getEventDispatcher().
                                dispatch(eRegistration);
                    }
                    break;

                default:
                    Engine.initMediaStack().getSipService().getEventDispatcher().
                            dispatch(eRegistration);

                    break;
                }
            }
            return 0;

        }

        @Override
        public int OnStackEvent(final StackEvent eStack) {
            final short code = eStack.getCode();
            DebugLog.logInfo("NgnShimLayerService", "OnStackEvent: code = " + code);

            switch (code) {
            case 951: {
                // The state is set to STARTED before anything else, which is what isStackStarted
                // and registerHandle check later. During a handover a register task starts on a
                // new thread instead of dispatching.
                sipStack.setState(SecureSipStack.StackState.STARTED);
                if (isPsHandoverOngoing()) {
                    new Thread(new HandoverRegisterTask(this)).start();
                } else {
                    Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eStack);
                }
                break;
            }

            case 953: {
                // Only during a handover does this handler set the STOPPED state itself. Outside
                // one, the event is only dispatched.
                if (isPsHandoverOngoing()) {
                    sipStack.setState(SecureSipStack.StackState.STOPPED);
                    FeatureFlags.periodicRegistration = false;
                    DebugLog.logInfo("NgnShimLayerService", "Stack stopped");
                    // When the stack stops during a handover, pending outbox SMS are marked
                    // failed, the waiting multipart SMS are written out, and an open tunnel is closed.
                    SmsMessagingService.markAllOutboxSmsFailed();
                    AppLibRegistry.getAppHost();
                    // A non-empty multipart SMS cache is concatenated with true before the stop is
                    // announced.
                    if (!Engine.initMediaStack().getSmsPartCache().isEmpty()) {
                        Engine.initMediaStack().getSmsPartCache().concatenateMultiPartSms(true);
                        DebugLog.logInfo("NgnShimLayerService",
                                "Emptied multipart sms table");
                    }

                    // A tunnel still up is closed on its own thread before the stop notification.
                    if (getTunnelState() == SecureSipStack.TunnelState.TUNNEL_UP) {
                        NgnShimLayerService.closeIpsecTunnel();
                    }
                    Engine.initMediaStack().getSipService().getEventDispatcher().
                            notifyStackStopped();
                    // Calling again now that the state is STOPPED lets onPsDataConnected or
                    // onWifiConnected start its connect task. PS data takes precedence when both
                    // flags are set.
                    if (psDataConnected) {
                        NgnShimLayerService.onPsDataConnected();
                    } else if (wifiConnected) {
                        NgnShimLayerService.onWifiConnected();
                    }

                } else {
                    Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eStack);
                }
                break;
            }

            case 954:
            case 955:
            case 959:
            case 960:
            case 963:
            case 964: {
                // During a handover with a bearer already connected, this group of codes ends the
                // handover call. MMS connectivity is ended for PS data, TERMINATED is broadcast if
                // a URI is saved, and the state is reset. The event is dispatched in every case.
                if (isPsHandoverOngoing() && (psDataConnected || wifiConnected)) {
                    if (psDataConnected) {
                        Engine.initMediaStack().getNetworkService().endMmsConnectivity();
                    }
                    if (!StringUtils.isEmpty(psRemoteUri)) {
                        broadcastInviteEvent(new NgnInviteEventArgs(psHandoverSessionId
                                , InviteEventType.TERMINATED, MediaType.Audio, "Normal")
                            , psRemoteUri, psHandoverCallPath, psHandoverCallTime);
                    }
                    /*
                     * Reset the ongoing call.
                     */
                    resetPsToPsHandoverParams();
                }
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eStack);
                break;
            }

            case 956: {
                // Ends the handover only when its invite is active. This broadcast has no
                // empty-URI check, unlike the other TERMINATED broadcasts.
                if (isPsHandoverOngoing() && psHandoverInviteActive) {
                    Engine.initMediaStack().getNetworkService().endMmsConnectivity();

                    broadcastInviteEvent(new NgnInviteEventArgs(psHandoverSessionId
                            , InviteEventType.TERMINATED, MediaType.Audio, "Normal")
                    , psRemoteUri, psHandoverCallPath, psHandoverCallTime);
                    resetPsToPsHandoverParams();
                }
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eStack);
                break;
            }

            // Dispatched unchanged, with no handover handling.
            case 957: {
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eStack);
                break;
            }

            // These codes are dispatched unchanged as well.
            case 958:
            case 961:
            case 962: {
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eStack);
                break;
            }

            // Any other stack code is dropped without dispatch.
            default:
                break;
            }
            return 0;
        }

        @Override
        public int OnSubscriptionEvent(final SubscriptionEvent eSubscription) {
            // As with messaging, dropped only when a created stack is not started. With no stack
            // the event is dispatched.
            if ((sipStack != null) && (sipStack.getState() !=
                    SecureSipStack.StackState.STARTED)) {
                DebugLog.logInfo("NgnShimLayerService",
                        "Ignoring inbound subscribe events when stack is not started");
            } else {
                Engine.initMediaStack().getSipService().getEventDispatcher().dispatch(eSubscription);
            }
            return 0;
        }
    }
}
