/*
 * Holds one device activation configuration as public fields, checks it and writes it into the
 * app's NgnSettings store. The constructor seeds each field it loads from the settings held by the
 * Engine singleton, so a new object starts as a copy of what is stored, and callers may then
 * overwrite the public fields. validateActivationParams walks the fields in a fixed order and
 * returns 0 or the first failure code. saveReceivedParamsForCPull stores only fields whose value
 * appears in ConfigurationXmlHandler.values, while saveConfigurationInEngMenu stores by null,
 * empty and range checks. Both save methods decode the calling-service codes into bit flags,
 * commit, then reload the engine settings.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.DateUtil;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.doubango.tinyWRAP.SipUri;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Instances are plain mutable holders with no locking. Besides settings, the methods write to
 * objects too: both save methods set callingServiceEnabled and groupCallingServiceEnabled on the
 * object passed in, and validateMmsWifi trims wifiMmsProxy in place on the object it runs on.
 */
public final class ConfigurationDetails {
	private static final String TAG = "SmartChat:ConfigurationDetails";

	/**
	 * Static, so one value is shared by every instance and starts as INITIAL_ACTIVATION. In the
	 * code here, saveConfigurationInEngMenu takes its activation type as a parameter instead of
	 * reading this field.
	 */
	public static ActivationType activationType = ActivationType.INITIAL_ACTIVATION;
	/**
	 * Not loaded by the constructor, so it is false until a save method derives it from
	 * callingServiceCode. The group flag below follows the same rule from groupCallingServiceCode.
	 */
	public boolean callingServiceEnabled;
	public boolean groupCallingServiceEnabled;
	public String version = null;
	public String validity = null;
	/**
	 * -1 marks a token validity that was not received. Both save methods store
	 * ConfigKeys.DEFAULT_TOKEN_VALIDITY in place of -1.
	 */
	public long tokenValidity = -1L;
	public String token = null;
	public String authToken = null;
	public String optionalParam = null;
	public String extraParam = null;
	public String privateUserIdentity = null;
	public String publicUserIdentity = null;
	public String userID = null;
	// Application characteristic of the configuration XML (APPID, APPREF, NAME) and the IMS domain.
	public String appId = null;
	public String appRef = null;
	public String name = null;
	public String domain = null;
	public String pcscfAddressType = null;
	public String pcscfAddress = null;
	public String pcscfAddress2 = null;
	public String authType = null;
	public String realm = null;
	public String userName = null;
	public String userPassword = null;
	public String pcscfPort = null;
	public String tlsPort = null;
	public String conferenceFactoryUri = null;
	public String sipTransport = null;
	public String srtpMode = null;
	public String discoverServerImpi = null;
	public String discoveryPassword = null;
	public String chatURI = null;
	public String contactRegistrationId = null;
	public String secondaryUri = null;
	/**
	 * The -1 initializer is always replaced in the constructor, which reads CONFIG_PULL_TIME with
	 * a default of 0. Both save methods write this value back unconditionally.
	 */
	public long configPullTime = -1L;
	public String networkName = null;
	public String callingServiceCode = null;
	public String groupCallingServiceCode = null;
	public String smsCenterUri = null;
	/**
	 * Most int fields start at -1, and validateActivationParams treats -1 as "not given" for most
	 * of them, skipping the range check. The constructor replaces many of these initializers with
	 * stored or default values.
	 */
	public int rrpAckTimer = -1;
	public int roveInWifiRssi = -1;
	public int roveOutWifiRssi = -1;
	public int roveInCellularRssi = -1;
	public String imsi = null;
	public String accessType = null;
	public String pullbackAuth = null;
	public int roveInTimer = -1;
	public int timerCw = -1;
	/**
	 * Held as the text "1" or "0", not as a boolean. The constructor maps the stored
	 * LOCATION_INFO_AUTH flag to this text, and the save methods map it back. Any other text
	 * leaves the stored flag as it was.
	 */
	public String locationInfoAuth = null;
	public String mmscUrl = null;
	public String mmsProxy = null;
	public int mmsPort = -1;
	public int mmsMaxSize = -1;
	public String expiry = null;
	public int handoutToCs = -1;
	/**
	 * Starts at 0, not -1, because the validator has no -1 case here and accepts only 0 to 3. The
	 * save methods map 0 and 3 to HANDOUT_ROAMING_ALLOWED true and 1 and 2 to false.
	 */
	public int handoutToCsRoamingAuth = 0;
	public int handoutToCsWifiRssi = -1;
	public String conferenceFactoryIdentity = null;
	public int smsSegmentSize = -1;
	public int paniValidityTime = -1;
	public int maxGroupRecipients = -1;
	/**
	 * The initializer of 60 matches the default the constructor reads and lies inside the
	 * validator's range of 30 to 180.
	 */
	public int mmiRoveOutTime = 60;
	/**
	 * The three routing ints are checked by validateMmiCommandRouting, which accepts only -1 or
	 * the CELLULAR_ROUTE, DEFAULT_ROUTE and IP_ROUTE constants of ConfigurationXmlHandler. The
	 * initial 0 therefore passes only if one of those constants equals 0.
	 */
	public int mmiRoutingWifi = 0;
	public int mmiRoutingCellular = 0;
	public int mmiRoutingOther = 0;
	public String roveOutSmsAddress = null;
	/**
	 * mmiRoutingSms and mmiRoutingData are checked by validateCertificate (codes 60 and 61), not
	 * by the routing-value check. Text containing "SBC" or "SeGW" triggers a certificate file
	 * check.
	 */
	public String mmiRoutingSms = null;
	public String sbcCertificatePath = null;
	public String segwFqdn = null;
	public String segwCertificatePath = null;
	public String mmiRoutingData = null;
	public String eapMethod = null;
	public String eapPassword = null;
	public String ikeEncryptionAlgorithm = null;
	public String ikeIntegrityAlgorithm = null;
	public String ikePseudoRandomFunction = null;
	public int ikeDiffieHellmanGroup = -1;
	public String espEncryptionAlgorithm = null;
	public String espIntegrityAlgorithm = null;
	public int signallingTrafficDscp = -1;
	public int voiceTrafficDscp = -1;
	public int dpd = -1;
	public int ikeLife = -1;
	public int espLife = -1;
	public String idi = null;
	public String idr = null;
	/**
	 * The constructor does not load these two flags, so they stay true unless a caller changes
	 * them. saveConfigurationInEngMenu writes both unconditionally.
	 */
	public boolean smsOverDcEnabled = true;
	public boolean dscpMarkingEnabled = true;
	/**
	 * The validator compares "IN-COMMUNICATION" case-sensitively, but "IN-CALL" in any case, so
	 * this default passes only in exactly this spelling.
	 */
	public String audioMode = "IN-COMMUNICATION";
	/**
	 * The validator requires 1 to 6 with no -1 escape. This field starts at a ConfigKeys default
	 * and is not reloaded by the constructor.
	 */
	public int audioGain = ConfigKeys.DEFAULT_AUDIO_GAIN;
	public int reservedAudioLevel = ConfigKeys.DEFAULT_AUDIO_LEVEL;
	/**
	 * verifyCertificateFile compares these markers with the file's first and last lines using
	 * equals. No trimming is done, so trailing spaces or a final blank line make the check fail.
	 */
	private String certificateBeginMarker = "-----BEGIN CERTIFICATE-----";
	private String certificateEndMarker = "-----END CERTIFICATE-----";
	public int handoverPacketLossThreshold = -1;
	/**
	 * -1.0F is the float "not given" marker. The validator compares it with ==, which works
	 * because -1.0F is exactly representable.
	 */
	public float handoverJitterThreshold = -1.0F;
	public int maxUsers = -1;
	public boolean mmsWifiEnabled = false;
	public String wifiMmsUrl = null;
	public String wifiMmsProxy = null;
	public String wifiMmsProtocol = null;
	/**
	 * Stored under the literal key "WIFI_MMS_PORT. + TAG", and the username and password use
	 * similar literal keys. The constructor and both save methods spell these keys identically, so
	 * a change to one key must be made in every place.
	 */
	public int wifiMmsPort = -1;
	public String wifiMmsUsername = null;
	public String wifiMmsPassword = null;
	public String stiValue = null;
	/**
	 * The CPull save gates each of these flags on whether the text "true" or "false" for its
	 * current value appears in ConfigurationXmlHandler.values.
	 */
	public boolean chatAuth;
	public boolean groupChatAuth;
	public boolean smsOverIpEnabled;
	public boolean discoveryAuth;

	/**
	 * Runs every settings read on the calling thread. Fields the constructor does not read, such
	 * as authType, maxUsers, dpd, ikeLife, espLife and stiValue, keep their initializers.
	 */
	public ConfigurationDetails() {
		DebugLog.logDebug(TAG, "Creator");
		// Engine.getInstance() must already hold a settings object here. Every default below is
		// used only when the key is absent from that store.
		NgnSettings settings = Engine.getInstance().getSettings();
		this.version = settings.getString(ConfigKeys.ACTIVATION_VERSION, "");
		this.validity = settings.getString(ConfigKeys.VALIDITY, "");
		this.token = settings.getString(ConfigKeys.TOKEN, "");
		this.privateUserIdentity = settings.getString(ConfigKeys.IMPI, "+12345@voip.example");
		this.publicUserIdentity = settings.getString(ConfigKeys.IMPU, "sip:+12345@voip.example");
		this.pcscfAddress = settings.getString(ConfigKeys.PCSCF_HOST, "demo1.voip.example");
		this.realm = settings.getString(ConfigKeys.REALM, "voip.example");
		this.userName = settings.getString(ConfigKeys.USERNAME, "");
		this.userPassword = settings.getString(ConfigKeys.PASSWORD, "");
		// Ports are stored as ints but held here as text. The save methods turn them back into
		// ints with Integer.parseInt.
		this.pcscfPort = String.valueOf(settings.getInt(ConfigKeys.PCSCF_PORT, 6000));
		this.tlsPort = String.valueOf(settings.getInt(ConfigKeys.TLS_PORT, 6001));
		this.conferenceFactoryUri = settings.getString(ConfigKeys.CONFERENCE_FACTORY_URI,
				"sip:Conference-Factory@voip.example");
		this.sipTransport = settings.getString(ConfigKeys.SIP_TRANSPORT, "tcp");
		this.srtpMode = settings.getString(ConfigKeys.SRTP_MODE, ConfigKeys.DEFAULT_SRTP_MODE);
		this.discoverServerImpi = settings.getString(ConfigKeys.DISCOVERY_SERVER_IMPI,
				ConfigKeys.DEFAULT_DISCOVERY_SERVER_IMPI);
		this.discoveryPassword = settings.getString(ConfigKeys.DISCOVERY_PASSWORD,
				ConfigKeys.DEFAULT_DISCOVERY_PASSWORD);
		this.contactRegistrationId = settings.getString(ConfigKeys.CONTACT_REGISTRATION_ID, "");
		this.secondaryUri = settings.getString(ConfigKeys.SECONDARY_URI, "");
		this.configPullTime = settings.getLong(ConfigKeys.CONFIG_PULL_TIME, 0L);
		// Passing this.networkName as the default yields null, because field initializers have
		// already run when the constructor body starts.
		this.networkName = settings.getString(ConfigKeys.NETWORK_NAME, this.networkName);
		this.chatAuth = settings.getBoolean(ConfigKeys.CHAT_AUTH, false);
		this.groupChatAuth = settings.getBoolean(ConfigKeys.GROUP_CHAT_AUTH, false);
		this.callingServiceCode = settings.getString(ConfigKeys.CALLING_SERVICE,
				ConfigKeys.DEFAULT_CALLING_SERVICE);
		this.groupCallingServiceCode = settings.getString(ConfigKeys.GROUP_CALLING_SERVICE,
				ConfigKeys.DEFAULT_GROUP_CALLING_SERVICE);
		this.smsOverIpEnabled = settings.getBoolean(ConfigKeys.SMS_OVER_IP, false);
		this.discoveryAuth = settings.getBoolean(ConfigKeys.DISCOVERY_AUTH, true);
		this.smsCenterUri = settings.getString(ConfigKeys.SMSC_URI, "sip:+15555550100@172.18.50.46");
		this.rrpAckTimer = settings.getInt(ConfigKeys.RP_ACK_TIMER, 0);
		this.roveInWifiRssi = settings.getInt(ConfigKeys.ROVE_IN_WIFI_RSSI, -201);
		this.roveOutWifiRssi = settings.getInt(ConfigKeys.ROVE_OUT_WIFI_RSSI, -201);
		this.roveInCellularRssi = settings.getInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, 0);
		this.imsi = settings.getString(ConfigKeys.IMSI, "31012000102FFFFFFF");
		this.accessType = settings.getString(ConfigKeys.ACCESS_TYPE, "");
		this.pullbackAuth = settings.getString(ConfigKeys.PULLBACK_AUTH, "false");
		this.roveInTimer = settings.getInt(ConfigKeys.ROVE_IN_TIMER, 15);
		this.timerCw = settings.getInt(ConfigKeys.TIMER_CW, 30);
		// Converts the stored boolean into the "1"/"0" text form that the save methods and the
		// validator expect.
		if (settings.getBoolean(ConfigKeys.LOCATION_INFO_AUTH, false)) {
			this.locationInfoAuth = "1";
		} else {
			this.locationInfoAuth = "0";
		}
		this.mmscUrl = settings.getString(ConfigKeys.MMSC_URL, "");
		this.mmsProxy = settings.getString(ConfigKeys.MMS_PROXY, ConfigKeys.DEFAULT_MMS_PROXY);
		this.mmsPort = settings.getInt(ConfigKeys.MMS_PORT, 0);
		this.mmsMaxSize = settings.getInt(ConfigKeys.MMS_MAX_SIZE, 307200);
		this.expiry = settings.getString(ConfigKeys.EXPIRY, "");
		this.handoutToCs = settings.getInt(ConfigKeys.HANDOUT_TO_CS, 0);
		this.handoutToCsWifiRssi = settings.getInt(ConfigKeys.HANDOUT_TO_CS_WIFI_RSSI, -200);
		this.conferenceFactoryIdentity = settings.getString(ConfigKeys.CONFERENCE_FACTORY_IDENTITY,
				ConfigKeys.DEFAULT_CONFERENCE_FACTORY_IDENTITY);
		this.smsSegmentSize = settings.getInt(ConfigKeys.SMS_SEGMENT_SIZE, 90);
		this.paniValidityTime = settings.getInt(ConfigKeys.PANI_VALIDITY_TIME, 30);
		this.maxGroupRecipients = settings.getInt(ConfigKeys.MAX_GROUP_RECIPIENTS, 10);
		this.mmiRoveOutTime = settings.getInt(ConfigKeys.MMI_ROVE_OUT_TIME, 60);
		this.mmiRoutingWifi = settings.getInt(ConfigKeys.MMI_ROUTING_WIFI, 0);
		this.mmiRoutingCellular = settings.getInt(ConfigKeys.MMI_ROUTING_CELLULAR, 0);
		this.mmiRoutingOther = settings.getInt(ConfigKeys.MMI_ROUTING_OTHER, 0);
		this.roveOutSmsAddress = settings.getString(ConfigKeys.ROVE_OUT_SMS_ADDRESS,
				ConfigKeys.DEFAULT_ROVE_OUT_SMS_ADDRESS);
		this.sbcCertificatePath = settings.getString(ConfigKeys.SBC_CERTIFICATE_PATH,
				ConfigKeys.DEFAULT_SBC_CERTIFICATE_PATH);
		this.segwFqdn = settings.getString(ConfigKeys.SEGW_FQDN, "segw94.voip.example");
		this.segwCertificatePath = settings.getString(ConfigKeys.SEGW_CERTIFICATE_PATH,
				ConfigKeys.DEFAULT_SEGW_CERTIFICATE_PATH);
		this.eapMethod = settings.getString(ConfigKeys.EAP_METHOD, ConfigKeys.DEFAULT_EAP_METHOD);
		this.eapPassword = settings.getString(ConfigKeys.EAP_PASSWORD, ConfigKeys.DEFAULT_EAP_PASSWORD);
		this.ikeEncryptionAlgorithm = settings.getString(ConfigKeys.IKE_ENCRYPTION_ALGORITHM,
				ConfigKeys.DEFAULT_IKE_ENCRYPTION_ALGORITHM);
		this.ikeIntegrityAlgorithm = settings.getString(ConfigKeys.IKE_INTEGRITY_ALGORITHM,
				ConfigKeys.DEFAULT_IKE_INTEGRITY_ALGORITHM);
		this.ikePseudoRandomFunction = settings.getString(ConfigKeys.IKE_PSEUDO_RANDOM_FUNCTION,
				ConfigKeys.DEFAULT_IKE_PSEUDO_RANDOM_FUNCTION);
		this.ikeDiffieHellmanGroup = settings.getInt(ConfigKeys.IKE_DH_GROUP,
				ConfigKeys.DEFAULT_IKE_DH_GROUP);
		this.espEncryptionAlgorithm = settings.getString(ConfigKeys.ESP_ENCRYPTION_ALGORITHM,
				ConfigKeys.DEFAULT_ESP_ENCRYPTION_ALGORITHM);
		this.espIntegrityAlgorithm = settings.getString(ConfigKeys.ESP_INTEGRITY_ALGORITHM,
				ConfigKeys.DEFAULT_ESP_INTEGRITY_ALGORITHM);
		this.signallingTrafficDscp = settings.getInt(ConfigKeys.SIGNALLING_DSCP,
				ConfigKeys.DEFAULT_SIGNALLING_DSCP);
		this.voiceTrafficDscp = settings.getInt(ConfigKeys.VOICE_DSCP, ConfigKeys.DEFAULT_VOICE_DSCP);
		this.handoverPacketLossThreshold = settings.getInt(ConfigKeys.HANDOVER_PACKET_LOSS_THRESHOLD, 100);
		this.handoverJitterThreshold = settings.getFloat(ConfigKeys.HANDOVER_JITTER_THRESHOLD);
		this.idi = settings.getString(ConfigKeys.IDI, "");
		this.idr = settings.getString(ConfigKeys.IDR, "");
		this.mmsWifiEnabled = settings.getBoolean(ConfigKeys.MMS_WIFI_ENABLED, false);
		this.wifiMmsUrl = settings.getString(ConfigKeys.WIFI_MMS_URL, ConfigKeys.DEFAULT_WIFI_MMS_URL);
		this.wifiMmsProxy = settings.getString(ConfigKeys.WIFI_MMS_PROXY, ConfigKeys.DEFAULT_WIFI_MMS_PROXY);
		this.wifiMmsProtocol = settings.getString(ConfigKeys.WIFI_MMS_PROTOCOL, "TLS");
		// Uses the literal key strings, not ConfigKeys constants. They must match those in the
		// save methods for these three values to round-trip.
		this.wifiMmsPort = settings.getInt("WIFI_MMS_PORT. + TAG", 0);
		this.wifiMmsUsername = settings.getString("WIFI_MMS_USERNAME. + TAG",
				ConfigKeys.DEFAULT_WIFI_MMS_USERNAME);
		this.wifiMmsPassword = settings.getString("WIFI_MMS_PWD. + TAG",
				ConfigKeys.DEFAULT_WIFI_MMS_PASSWORD);
	}

	/**
	 * Returns 0 when MMS over WiFi is off or every check passes. Otherwise it returns the first
	 * failure in this order: port 83, protocol 80, URL 81, proxy 82, password 85, username 84. It
	 * reads the fields of this object, not of any argument.
	 */
	private int validateMmsWifi() {
		// 81 is the result of every URL-related early exit. The proxy section changes it to 82
		// before parsing the proxy.
		int result = 81;
		DebugLog.logDebug(TAG, "enter validate_mmsWifi, mIsMMSWiFi = " + this.mmsWifiEnabled);
		if (this.mmsWifiEnabled) {
			// The port range is inclusive. For example, 70000 returns 83 and 0 passes.
			if ((this.wifiMmsPort < 0) || (this.wifiMmsPort > 65535)) {
				DebugLog.logDebug(TAG, "validate_mmsWifi, mWifiMMSPort = " + this.wifiMmsPort);
				return 83;
			}
			String protocol = this.wifiMmsProtocol;
			// && binds tighter than ||, so this reads as null || (not TCP and not TLS). For "udp",
			// both inner tests are true and 80 is returned, and "tcp" in any case passes.
			if (protocol == null || !protocol.equalsIgnoreCase("TCP") && !protocol.equalsIgnoreCase("TLS")) {
				DebugLog.logDebug(TAG, "validate_mmsWifi, mWifiMMSProto = " + this.wifiMmsProtocol);
				return 80;
			}
			String mWifiMMSUrl = this.wifiMmsUrl;
			// Length is measured after trimming and must be 1 to 64. Blank or longer text returns
			// 81. The untrimmed text is what gets prefixed and parsed below.
			if (mWifiMMSUrl == null || mWifiMMSUrl.trim().length() <= 0 || mWifiMMSUrl.trim().length() > 64
					|| this.wifiMmsProtocol == null) {
				return result;
			}
			String urlPattern;
			// The scheme is chosen from the protocol, http for TCP and https for TLS. The URL
			// constructor only parses the text and makes no connection, so this is a syntax check.
			if (this.wifiMmsProtocol.equalsIgnoreCase("TCP")) {
				urlPattern = "http://" + this.wifiMmsUrl;
			} else {
				if (!this.wifiMmsProtocol.equalsIgnoreCase("TLS")) {
					return result;
				}
				urlPattern = "https://" + this.wifiMmsUrl;
			}
			try {
				new URL(urlPattern);
			} catch (MalformedURLException e) {
				return result;
			}
			// A null proxy skips the proxy checks. When one is present it is trimmed and written
			// back to the field, so this validation also normalises it.
			if (this.wifiMmsProxy != null) {
				this.wifiMmsProxy = this.wifiMmsProxy.trim();
				if (this.wifiMmsProxy.length() > 64 || this.wifiMmsProxy.length() <= 0) {
					return 82;
				}
				String proxyPattern = this.wifiMmsProtocol.equalsIgnoreCase("TCP")
						? "http://" + this.wifiMmsProxy
						: "https://" + this.wifiMmsProxy;
				// Setting 82 before the parse makes a malformed proxy report 82 instead of the
				// initial 81.
				result = 82;
				try {
					new URL(proxyPattern);
				} catch (MalformedURLException e) {
					return result;
				}
			}
			// The password is checked before the username. With both missing, the result is 85,
			// not 84.
			if (this.wifiMmsPassword == null || this.wifiMmsPassword.trim().length() <= 0
					|| this.wifiMmsPassword.trim().length() > 64) {
				return 85;
			}
			if (this.wifiMmsUsername == null || this.wifiMmsUsername.trim().length() <= 0
					|| this.wifiMmsUsername.trim().length() > 64) {
				return 84;
			}
		}
		return 0;
	}

	/**
	 * Posts ActivationToastTask to the main looper, so callers on any thread can use it. Nothing
	 * is posted when DebugLog's current level is below DebugLog.debugLevel. Both save methods call
	 * this, when debuggable, after finding an empty version.
	 */
	public static void showActivationVersionToast(Context context) {
		DebugLog.logInfo(TAG, "showToastForActivationVersion Enter " + DebugLog.getCurrentLevel());
		if (DebugLog.getCurrentLevel() < DebugLog.debugLevel) {
			DebugLog.logInfo(TAG, "showToastForActivationVersion return");
		} else {
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new ActivationToastTask(context));
		}
	}

	/**
	 * Used after a configuration pull. A field is stored only when its value, as text for numbers
	 * and booleans, is among ConfigurationXmlHandler.values. Some keys are written without that
	 * test: the certificate paths, roaming permission, ACTIVATION_STATE, contact registration id
	 * and pull time. A NumberFormatException from any parse ends the method before commit, so
	 * nothing from this batch is committed.
	 */
	public static void saveReceivedParamsForCPull(NgnSettings settings, ConfigurationDetails details) {
		DebugLog.logDebug(TAG, "Enter saveOnlyReceivedParamsforCPull");
		// contains compares with equals against the collected values. Membership is by value, not
		// by field. If the values include "0", every int field equal to 0 passes its test,
		// whichever element that "0" came from.
		List configValues = new ArrayList<>();
		configValues.addAll(ConfigurationXmlHandler.values);
		if (configValues.contains(details.publicUserIdentity)) {
			settings.putString(ConfigKeys.IMPU, details.publicUserIdentity);
		}
		// The username is stored only when non-empty. The password is written with
		// putStringAttribute, using the username as the third argument, and only inside this
		// branch.
		if (configValues.contains(details.userName) && !StringUtils.isNullOrEmpty(details.userName)) {
			settings.putString(ConfigKeys.ACCOUNT_NAME, details.userName);
			settings.putStringAttribute(ConfigKeys.USERNAME, details.userName, details.userName);
			if (!StringUtils.isNullOrEmpty(details.userPassword)) {
				settings.putStringAttribute(ConfigKeys.PASSWORD, details.userPassword, details.userName);
			}
		}
		if (configValues.contains(details.privateUserIdentity)) {
			settings.putString(ConfigKeys.IMPI, details.privateUserIdentity);
		}
		if (configValues.contains(details.realm)) {
			settings.putString(ConfigKeys.REALM, details.realm);
			// reset runs immediately after the realm is stored and before the remaining puts of
			// this method.
			settings.reset();
		}
		if (configValues.contains(details.discoverServerImpi)) {
			settings.putString(ConfigKeys.DISCOVERY_SERVER_IMPI, details.discoverServerImpi);
		}
		if (configValues.contains(details.discoveryPassword)) {
			settings.putString(ConfigKeys.DISCOVERY_PASSWORD, details.discoveryPassword);
		}
		if (configValues.contains(details.authType)) {
			settings.putString(ConfigKeys.AUTH_TYPE, details.authType);
		}
		if (configValues.contains(details.pcscfAddress)) {
			settings.putString(ConfigKeys.PCSCF_HOST, details.pcscfAddress);
		}
		if (configValues.contains(details.pcscfPort)) {
			// Integer.parseInt throws on non-numeric port text, which stops the save before
			// commit.
			settings.putInt(ConfigKeys.PCSCF_PORT, Integer.parseInt(details.pcscfPort));
		}
		if (configValues.contains(details.sipTransport)) {
			settings.putString(ConfigKeys.SIP_TRANSPORT, details.sipTransport);
		}
		// Only "SRTP" in any case changes the stored mode, to the mandatory mode name. "RTP" or
		// any other accepted value leaves the stored SRTP_MODE as it was.
		if (configValues.contains(details.srtpMode) && details.srtpMode.equalsIgnoreCase("SRTP")) {
			settings.putString(ConfigKeys.SRTP_MODE, tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString());
		}
		if (configValues.contains(details.version)) {
			settings.putString(ConfigKeys.ACTIVATION_VERSION, details.version);
		}
		// An empty version that appears among the values is still stored by the previous step. It
		// also triggers the version toast in debuggable builds.
		if (configValues.contains(details.version) && StringUtils.isNullOrEmpty(details.version)) {
			DebugLog.logDebug(TAG, "Hit empty version");
			if (DebugLog.isDebuggable()) {
				ConfigurationDetails.showActivationVersionToast(NgnAppInfo.getContext());
			}
		}
		// Any text other than "1" or "0" leaves LOCATION_INFO_AUTH unchanged.
		if (configValues.contains(details.locationInfoAuth)) {
			if (details.locationInfoAuth.equalsIgnoreCase("1")) {
				settings.putBoolean(ConfigKeys.LOCATION_INFO_AUTH, true);
			} else if (details.locationInfoAuth.equalsIgnoreCase("0")) {
				settings.putBoolean(ConfigKeys.LOCATION_INFO_AUTH, false);
			}
		}
		// Storing a new expiry also clears EXPIRY_STATE by writing null, so state kept for an
		// earlier expiry is not carried over.
		if (configValues.contains(details.expiry) && !TextUtils.isEmpty(details.expiry)) {
			settings.putString(ConfigKeys.EXPIRY, details.expiry);
			settings.putString(ConfigKeys.EXPIRY_STATE, null);
		}
		// These counts are stored only when positive. A matching 0 or -1 keeps the previous value.
		if (configValues.contains(String.valueOf(details.maxUsers)) && details.maxUsers > 0) {
			settings.putInt(ConfigKeys.MAX_USERS, details.maxUsers);
		}
		if (configValues.contains(String.valueOf(details.paniValidityTime)) && details.paniValidityTime > 0) {
			settings.putInt(ConfigKeys.PANI_VALIDITY_TIME, details.paniValidityTime);
		}
		if (configValues.contains(String.valueOf(details.maxGroupRecipients)) && details.maxGroupRecipients > 0) {
			settings.putInt(ConfigKeys.MAX_GROUP_RECIPIENTS, details.maxGroupRecipients);
		}
		if (configValues.contains(String.valueOf(details.smsSegmentSize)) && details.smsSegmentSize > 0) {
			settings.putInt(ConfigKeys.SMS_SEGMENT_SIZE, details.smsSegmentSize);
		}
		if (configValues.contains(details.mmsProxy)) {
			settings.putString(ConfigKeys.MMS_PROXY, details.mmsProxy);
		}
		// The MMS port is stored without a range check. validateActivationParams is where 0 to
		// 65535 is enforced.
		if (configValues.contains(String.valueOf(details.mmsPort))) {
			settings.putInt(ConfigKeys.MMS_PORT, details.mmsPort);
		}
		// A matching non-positive size is replaced by 307200, the same value the constructor uses
		// when nothing is stored.
		if (configValues.contains(String.valueOf(details.mmsMaxSize))) {
			if (details.mmsMaxSize > 0) {
				settings.putInt(ConfigKeys.MMS_MAX_SIZE, details.mmsMaxSize);
			} else {
				settings.putInt(ConfigKeys.MMS_MAX_SIZE, 307200);
			}
		}
		// Empty strings are not stored for these IPsec and rove-out fields, so the previous
		// setting stays.
		if (configValues.contains(details.roveOutSmsAddress) && !details.roveOutSmsAddress.isEmpty()) {
			settings.putString(ConfigKeys.ROVE_OUT_SMS_ADDRESS, details.roveOutSmsAddress);
		}
		if (configValues.contains(details.segwFqdn) && !details.segwFqdn.isEmpty()) {
			settings.putString(ConfigKeys.SEGW_FQDN, details.segwFqdn);
		}
		if (configValues.contains(details.eapMethod) && !details.eapMethod.isEmpty()) {
			settings.putString(ConfigKeys.EAP_METHOD, details.eapMethod);
		}
		if (configValues.contains(details.idi) && !details.idi.isEmpty()) {
			settings.putString(ConfigKeys.IDI, details.idi);
		}
		if (configValues.contains(details.idr) && !details.idr.isEmpty()) {
			settings.putString(ConfigKeys.IDR, details.idr);
		}
		if (configValues.contains(details.eapPassword) && !details.eapPassword.isEmpty()) {
			// The EAP password is stored as an attribute under the username, like the account
			// password.
			settings.putStringAttribute(ConfigKeys.EAP_PASSWORD, details.eapPassword, details.userName);
		}
		if (configValues.contains(details.ikeEncryptionAlgorithm) && !details.ikeEncryptionAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.IKE_ENCRYPTION_ALGORITHM, details.ikeEncryptionAlgorithm);
		}
		if (configValues.contains(details.ikeIntegrityAlgorithm) && !details.ikeIntegrityAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.IKE_INTEGRITY_ALGORITHM, details.ikeIntegrityAlgorithm);
		}
		if (configValues.contains(details.ikePseudoRandomFunction) && !details.ikePseudoRandomFunction.isEmpty()) {
			settings.putString(ConfigKeys.IKE_PSEUDO_RANDOM_FUNCTION, details.ikePseudoRandomFunction);
		}
		// -1 means the group was not supplied. The ConfigKeys default is written so the key is not
		// left at -1.
		if (configValues.contains(String.valueOf(details.ikeDiffieHellmanGroup))) {
			if (details.ikeDiffieHellmanGroup == -1) {
				settings.putInt(ConfigKeys.IKE_DH_GROUP, ConfigKeys.DEFAULT_IKE_DH_GROUP);
			} else {
				settings.putInt(ConfigKeys.IKE_DH_GROUP, details.ikeDiffieHellmanGroup);
			}
		}
		if (configValues.contains(details.espEncryptionAlgorithm) && !details.espEncryptionAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.ESP_ENCRYPTION_ALGORITHM, details.espEncryptionAlgorithm);
		}
		if (configValues.contains(details.espIntegrityAlgorithm) && !details.espIntegrityAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.ESP_INTEGRITY_ALGORITHM, details.espIntegrityAlgorithm);
		}
		if (configValues.contains(String.valueOf(details.signallingTrafficDscp))) {
			if (details.signallingTrafficDscp == -1) {
				settings.putInt(ConfigKeys.SIGNALLING_DSCP, ConfigKeys.DEFAULT_SIGNALLING_DSCP);
			} else {
				settings.putInt(ConfigKeys.SIGNALLING_DSCP, details.signallingTrafficDscp);
			}
		}
		if (configValues.contains(String.valueOf(details.voiceTrafficDscp))) {
			if (details.voiceTrafficDscp == -1) {
				settings.putInt(ConfigKeys.VOICE_DSCP, ConfigKeys.DEFAULT_VOICE_DSCP);
			} else {
				settings.putInt(ConfigKeys.VOICE_DSCP, details.voiceTrafficDscp);
			}
		}
		// Defaults for ESP life, IKE life and DPD are written with putString, while received
		// values use putInt. The same key can therefore hold either type, and readers must cope
		// with both.
		if (configValues.contains(String.valueOf(details.espLife))) {
			if (details.espLife == -1) {
				settings.putString(ConfigKeys.ESP_LIFE, ConfigKeys.DEFAULT_ESP_LIFE);
			} else {
				settings.putInt(ConfigKeys.ESP_LIFE, details.espLife);
			}
		}
		if (configValues.contains(String.valueOf(details.ikeLife))) {
			if (details.ikeLife == -1) {
				settings.putString(ConfigKeys.IKE_LIFE, ConfigKeys.DEFAULT_IKE_LIFE);
			} else {
				settings.putInt(ConfigKeys.IKE_LIFE, details.ikeLife);
				settings.putInt(ConfigKeys.IKE_DH_GROUP, details.ikeDiffieHellmanGroup);
			}
		}
		if (configValues.contains(String.valueOf(details.dpd))) {
			if (details.dpd == -1) {
				settings.putString(ConfigKeys.DPD, ConfigKeys.DEFAULT_DPD);
			} else {
				settings.putInt(ConfigKeys.DPD, details.dpd);
			}
		}
		// validity is a count of seconds, and the expiry time is now plus validity × 1000 ms. For
		// "3600" that is now + 3,600,000 ms. Non-empty text must parse as a long here, or
		// NumberFormatException ends the save before commit.
		if (configValues.contains(details.validity) && !StringUtils.isNullOrEmpty(details.validity)
				&& Long.parseLong(details.validity) > 0L) {
			settings.putLong(ConfigKeys.VALIDITY_PERIOD, Long.parseLong(details.validity));
			settings.putLongWithFlag(ConfigKeys.VALIDITY_EXPIRY_TIME,
					System.currentTimeMillis() + Long.parseLong(details.validity) * 1000L, true);
			settings.putString(ConfigKeys.VALIDITY, details.validity);
		}
		// A matching -1 stores ConfigKeys.DEFAULT_TOKEN_VALIDITY instead of the marker.
		if (configValues.contains(String.valueOf(details.tokenValidity))) {
			if (details.tokenValidity != -1L) {
				DebugLog.logDebug(TAG, "Cpull token validity : received from server");
				settings.putLong(ConfigKeys.TOKEN_VALIDITY, details.tokenValidity);
			} else {
				DebugLog.logDebug(TAG, "Cpull token validity : default");
				settings.putLong(ConfigKeys.TOKEN_VALIDITY, ConfigKeys.DEFAULT_TOKEN_VALIDITY);
			}
		}
		if (configValues.contains(String.valueOf(details.smsSegmentSize))) {
			settings.putInt(ConfigKeys.SMS_SEGMENT_SIZE, details.smsSegmentSize);
		}
		if (configValues.contains(details.tlsPort)) {
			settings.putInt(ConfigKeys.TLS_PORT, Integer.parseInt(details.tlsPort));
			// TLS is turned on only when the transport equals "TLS" in any case. This code
			// never turns it off.
			if (configValues.contains(details.sipTransport) && details.sipTransport.equalsIgnoreCase("TLS")) {
				settings.putBoolean(ConfigKeys.TLS_ENABLED, true);
			}
		}
		// Not gated on membership, so each pull rewrites the certificate paths. An empty SBC path
		// also turns SBC mTLS off and stores the text "DEFAULT".
		if (details.sbcCertificatePath != null && !details.sbcCertificatePath.isEmpty()) {
			DebugLog.logInfo(TAG, "Saved Certificate Path when not null " + details.sbcCertificatePath);
			settings.putString(ConfigKeys.SBC_CERTIFICATE_PATH, details.sbcCertificatePath);
		} else {
			settings.putBoolean(ConfigKeys.SBC_MTLS_ENABLED, false);
			settings.putString(ConfigKeys.SBC_CERTIFICATE_PATH, "DEFAULT");
		}
		if (details.segwCertificatePath != null && !details.segwCertificatePath.isEmpty()) {
			DebugLog.logInfo(TAG, "Saved Certificate Path when not null " + details.segwCertificatePath);
			settings.putString(ConfigKeys.SEGW_CERTIFICATE_PATH, details.segwCertificatePath);
		} else {
			// defaultcert is only logged. The stored value is the text "DEFAULT", not this file
			// path.
			String defaultcert = NgnAppInfo.getContext().getFilesDir().getPath() + "/sgwca.pem";
			settings.putString(ConfigKeys.SEGW_CERTIFICATE_PATH, "DEFAULT");
			DebugLog.logInfo(TAG, "Saved Certificate Path " + defaultcert);
		}
		if (configValues.contains(details.smsCenterUri) && !details.smsCenterUri.isEmpty()) {
			settings.putString(ConfigKeys.SMSC_URI, details.smsCenterUri);
		}
		// The switch below runs whether or not the value matched, using the field's current value.
		// Values outside 0 to 3 leave HANDOUT_ROAMING_ALLOWED unchanged.
		if (configValues.contains(String.valueOf(details.handoutToCsRoamingAuth))) {
			settings.putInt(ConfigKeys.HANDOUT_TO_CS_ROAMING_AUTH, details.handoutToCsRoamingAuth);
		}
		switch (details.handoutToCsRoamingAuth) {
		case 0:
			settings.putBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, true);
			break;
		case 1:
		case 2:
			settings.putBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, false);
			break;
		case 3:
			settings.putBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, true);
			break;
		default:
			break;
		}
		// The code is parsed as a decimal integer and rewritten in binary, and each of the lowest
		// four bits sets a BIT flag and its USER copy. For example, "5" gives "101": BIT0 true,
		// BIT1 false, BIT2 true, BIT3 false. Non-numeric text throws NumberFormatException before
		// commit.
		if (configValues.contains(details.callingServiceCode)) {
			DebugLog.logInfo(TAG, "configDetails.elloCallingService : " + details.callingServiceCode);
			settings.putString(ConfigKeys.CALLING_SERVICE, details.callingServiceCode);
			String elloCallingService = Integer.toBinaryString(Integer.parseInt(details.callingServiceCode));
			DebugLog.logInfo(TAG, "elloCallingService : " + elloCallingService);
			int elloCallingServiceLen = elloCallingService.length();
			DebugLog.logInfo(TAG, "elloCallingServiceLen : " + elloCallingServiceLen);
			// Only "0" disables calling. In that case no bit flag is touched, so the earlier bit
			// values stay stored.
			if ((elloCallingServiceLen == 1) && (elloCallingService.charAt(0) == '0')) {
				details.callingServiceEnabled = false;
			} else {
				details.callingServiceEnabled = true;
				// The last character is bit 0. Each length case tests the same bit position, so
				// for codes 1 to 15 this equals testing (code >> k) & 1. Codes of 16 or more, and
				// negative codes (32 binary digits), match no case, so all four flags become false
				// while calling stays enabled.
				if (((elloCallingServiceLen == 1) && (elloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 2) && (elloCallingService.charAt(1) == '1'))
						|| ((elloCallingServiceLen == 3) && (elloCallingService.charAt(2) == '1'))
						|| ((elloCallingServiceLen == 4) && (elloCallingService.charAt(3) == '1'))) {
					settings.putBoolean(ConfigKeys.CALLING_BIT0, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT0_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT0, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT0_USER, false);
				}
				if (((elloCallingServiceLen == 2) && (elloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 3) && (elloCallingService.charAt(1) == '1'))
						|| ((elloCallingServiceLen == 4) && (elloCallingService.charAt(2) == '1'))) {
					settings.putBoolean(ConfigKeys.CALLING_BIT1, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT1_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT1, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT1_USER, false);
				}
				if (((elloCallingServiceLen == 3) && (elloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 4) && (elloCallingService.charAt(1) == '1'))) {
					settings.putBoolean(ConfigKeys.CALLING_BIT2, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT2_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT2, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT2_USER, false);
				}
				if ((elloCallingServiceLen == 4) && (elloCallingService.charAt(0) == '1')) {
					settings.putBoolean(ConfigKeys.CALLING_BIT3, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT3_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT3, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT3_USER, false);
				}
			}
			// The decoded state goes to three keys and was also written to
			// details.callingServiceEnabled above, so the caller's object reflects the result.
			settings.putBoolean(ConfigKeys.CALLING_SERVICE_ENABLED, details.callingServiceEnabled);
			settings.putBoolean(ConfigKeys.CALLING_SERVICE_ENABLED_USER, details.callingServiceEnabled);
			settings.putBoolean(ConfigKeys.CALLING_SERVICE_ACTIVE, details.callingServiceEnabled);
		}
		// Same decoding as the calling-service code. On this path only
		// GROUP_CALLING_SERVICE_ENABLED is written, not the USER or ACTIVE copies.
		if (configValues.contains(details.groupCallingServiceCode)) {
			settings.putString(ConfigKeys.GROUP_CALLING_SERVICE, details.groupCallingServiceCode);
			String groupElloCallingService = Integer.toBinaryString(Integer.parseInt(details.groupCallingServiceCode));
			int groupElloCallingServiceLen = groupElloCallingService.length();
			if ((groupElloCallingServiceLen == 1) && (groupElloCallingService.charAt(0) == '0')) {
				details.groupCallingServiceEnabled = false;
			} else {
				details.groupCallingServiceEnabled = true;
				if (((groupElloCallingServiceLen == 1) && (groupElloCallingService.charAt(0) == '1'))
						|| ((groupElloCallingServiceLen == 2) && (groupElloCallingService.charAt(1) == '1'))
						|| ((groupElloCallingServiceLen == 3) && (groupElloCallingService.charAt(2) == '1'))
						|| ((groupElloCallingServiceLen == 4) && (groupElloCallingService.charAt(3) == '1'))) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0_USER, false);
				}
				if (((groupElloCallingServiceLen == 2) && (groupElloCallingService.charAt(0) == '1'))
						|| ((groupElloCallingServiceLen == 3) && (groupElloCallingService.charAt(1) == '1'))
						|| ((groupElloCallingServiceLen == 4) && (groupElloCallingService.charAt(2) == '1'))) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1_USER, false);
				}
				if (((groupElloCallingServiceLen == 3) && (groupElloCallingService.charAt(0) == '1'))
						|| ((groupElloCallingServiceLen == 4) && (groupElloCallingService.charAt(1) == '1'))) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2_USER, false);
				}
				if ((groupElloCallingServiceLen == 4) && (groupElloCallingService.charAt(0) == '1')) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3_USER, false);
				}
			}
			settings.putBoolean(ConfigKeys.GROUP_CALLING_SERVICE_ENABLED, details.groupCallingServiceEnabled);
		}
		if (configValues.contains(details.networkName)) {
			settings.putString(ConfigKeys.NETWORK_NAME, details.networkName);
		}
		if (configValues.contains(details.conferenceFactoryUri)) {
			settings.putString(ConfigKeys.CONFERENCE_FACTORY_URI, details.conferenceFactoryUri);
		}
		if (configValues.contains(details.conferenceFactoryIdentity)
				&& !StringUtils.isNullOrEmpty(details.conferenceFactoryIdentity)) {
			settings.putString(ConfigKeys.CONFERENCE_FACTORY_IDENTITY, details.conferenceFactoryIdentity);
		}
		if (configValues.contains(details.secondaryUri)) {
			settings.putString(ConfigKeys.SECONDARY_URI, details.secondaryUri);
		}
		if (configValues.contains(details.imsi)) {
			settings.putString(ConfigKeys.IMSI, details.imsi);
		}
		if (configValues.contains(details.accessType)) {
			settings.putString(ConfigKeys.ACCESS_TYPE, details.accessType);
		}
		if (configValues.contains(details.pullbackAuth)) {
			settings.putString(ConfigKeys.PULLBACK_AUTH, details.pullbackAuth);
		}
		if (configValues.contains(String.valueOf(details.roveInTimer)) && details.roveInTimer > 0) {
			settings.putInt(ConfigKeys.ROVE_IN_TIMER, details.roveInTimer);
		}
		if (configValues.contains(String.valueOf(details.timerCw)) && details.timerCw > 0) {
			settings.putInt(ConfigKeys.TIMER_CW, details.timerCw);
		}
		// Gated on the text "true" or "false" of mmsWifiEnabled being among the values. When it
		// matches, all WiFi MMS fields are written even when the feature is off.
		if (configValues.contains(String.valueOf(details.mmsWifiEnabled))) {
			settings.putInt("WIFI_MMS_PORT. + TAG", details.wifiMmsPort);
			settings.putString(ConfigKeys.WIFI_MMS_PROTOCOL, details.wifiMmsProtocol);
			settings.putString(ConfigKeys.WIFI_MMS_PROXY, details.wifiMmsProxy);
			settings.putString(ConfigKeys.WIFI_MMS_URL, details.wifiMmsUrl);
			settings.putString("WIFI_MMS_USERNAME. + TAG", details.wifiMmsUsername);
			// The password is stored as an attribute under userName, so it is skipped when there
			// is no username.
			if (!TextUtils.isEmpty(details.userName)) {
				settings.putStringAttribute("WIFI_MMS_PWD. + TAG", details.wifiMmsPassword, details.userName);
			}
		}
		if (configValues.contains(details.stiValue) && !StringUtils.isNullOrEmpty(details.stiValue)) {
			settings.putString("STI. + TAG", details.stiValue);
		}
		if (configValues.contains(String.valueOf(details.rrpAckTimer))) {
			settings.putInt(ConfigKeys.RP_ACK_TIMER, details.rrpAckTimer);
		}
		// Each chat flag is copied to its auth, enabled and user-enabled keys together.
		if (configValues.contains(String.valueOf(details.chatAuth))) {
			settings.putBoolean(ConfigKeys.CHAT_AUTH, details.chatAuth);
			settings.putBoolean(ConfigKeys.CHAT_ENABLED, details.chatAuth);
			settings.putBoolean(ConfigKeys.CHAT_USER_ENABLED, details.chatAuth);
		}
		if (configValues.contains(String.valueOf(details.groupChatAuth))) {
			settings.putBoolean(ConfigKeys.GROUP_CHAT_AUTH, details.groupChatAuth);
			settings.putBoolean(ConfigKeys.GROUP_CHAT_ENABLED, details.groupChatAuth);
			settings.putBoolean(ConfigKeys.GROUP_CHAT_USER_ENABLED, details.groupChatAuth);
		}
		if (configValues.contains(String.valueOf(details.mmiRoutingWifi))) {
			settings.putInt(ConfigKeys.MMI_ROUTING_WIFI, details.mmiRoutingWifi);
		}
		if (configValues.contains(String.valueOf(details.mmiRoutingCellular))) {
			settings.putInt(ConfigKeys.MMI_ROUTING_CELLULAR, details.mmiRoutingCellular);
		}
		if (configValues.contains(String.valueOf(details.mmiRoutingOther))) {
			settings.putInt(ConfigKeys.MMI_ROUTING_OTHER, details.mmiRoutingOther);
		}
		if (configValues.contains(String.valueOf(details.mmiRoveOutTime))) {
			settings.putInt(ConfigKeys.MMI_ROVE_OUT_TIME, details.mmiRoveOutTime);
		}
		if (configValues.contains(String.valueOf(details.handoutToCs))) {
			settings.putInt(ConfigKeys.HANDOUT_TO_CS, details.handoutToCs);
		}
		if (configValues.contains(String.valueOf(details.handoutToCsWifiRssi))) {
			settings.putInt(ConfigKeys.HANDOUT_TO_CS_WIFI_RSSI, details.handoutToCsWifiRssi);
		}
		if (configValues.contains(String.valueOf(details.handoverPacketLossThreshold))) {
			settings.putInt(ConfigKeys.HANDOVER_PACKET_LOSS_THRESHOLD, details.handoverPacketLossThreshold);
		}
		if (configValues.contains(String.valueOf(details.handoverJitterThreshold))) {
			settings.putFloat(ConfigKeys.HANDOVER_JITTER_THRESHOLD, details.handoverJitterThreshold);
		}
		if (configValues.contains(String.valueOf(details.roveInWifiRssi))) {
			settings.putInt(ConfigKeys.ROVE_IN_WIFI_RSSI, details.roveInWifiRssi);
		}
		if (configValues.contains(String.valueOf(details.roveOutWifiRssi))) {
			settings.putInt(ConfigKeys.ROVE_OUT_WIFI_RSSI, details.roveOutWifiRssi);
		}
		if (configValues.contains(String.valueOf(details.roveInCellularRssi))) {
			settings.putInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, details.roveInCellularRssi);
		}
		if (configValues.contains(details.mmscUrl)) {
			settings.putString(ConfigKeys.MMSC_URL, details.mmscUrl);
		}
		if (configValues.contains(String.valueOf(details.dscpMarkingEnabled))) {
			settings.putBoolean(ConfigKeys.DSCP_MARKING, details.dscpMarkingEnabled);
		}
		if (configValues.contains(details.audioMode)) {
			settings.putString(ConfigKeys.AUDIO_MODE, details.audioMode);
		}
		if (configValues.contains(String.valueOf(details.audioGain))) {
			settings.putInt(ConfigKeys.AUDIO_GAIN, details.audioGain);
		}
		if (configValues.contains(String.valueOf(details.mmsWifiEnabled))) {
			settings.putBoolean(ConfigKeys.MMS_WIFI_ENABLED, details.mmsWifiEnabled);
		}
		if (configValues.contains(String.valueOf(details.smsOverDcEnabled))) {
			settings.putBoolean(ConfigKeys.SMS_OVER_DC, details.smsOverDcEnabled);
		}
		// ACTIVATION_STATE is set to 100 at the end of every pull, whatever matched.
		settings.putInt(ConfigKeys.ACTIVATION_STATE, 100);
		// Stored whenever non-null, without the membership test the other fields use.
		if (details.contactRegistrationId != null) {
			settings.putString(ConfigKeys.CONTACT_REGISTRATION_ID, details.contactRegistrationId);
		}
		settings.putLong(ConfigKeys.CONFIG_PULL_TIME, details.configPullTime);
		// The engine reload follows commit, so everything put above has been committed when the
		// engine reloads its settings.
		settings.commit();
		Engine.getInstance().reloadSettings();
		// These debug lines read values back from settings after the commit, showing what was
		// stored rather than what was received.
		DebugLog.logDebug(TAG, "After config pull impu : "
				+ settings.getString(ConfigKeys.IMPU, "sip:+12345@voip.example"));
		DebugLog.logDebug(TAG, "After config pull userName");
		DebugLog.logDebug(TAG, "After config pull impi : "
				+ settings.getString(ConfigKeys.IMPI, "+12345@voip.example"));
		DebugLog.logDebug(TAG, "After config pull realm : "
				+ settings.getString(ConfigKeys.REALM, "voip.example"));
		DebugLog.logDebug(TAG, "After config pull impdiscoverserveri : "
				+ settings.getString(ConfigKeys.DISCOVERY_SERVER_IMPI, ConfigKeys.DEFAULT_DISCOVERY_SERVER_IMPI));
		DebugLog.logDebug(TAG, "After config pull discoverpwd : "
				+ settings.getString(ConfigKeys.DISCOVERY_PASSWORD, ConfigKeys.DEFAULT_DISCOVERY_PASSWORD));
		DebugLog.logDebug(TAG, "After config pull authType : "
				+ settings.getString(ConfigKeys.AUTH_TYPE, ""));
		DebugLog.logDebug(TAG, "After config pull pcscfAddress : "
				+ settings.getString(ConfigKeys.PCSCF_HOST, "demo1.voip.example"));
		DebugLog.logDebug(TAG, "After config pull pcscfport : "
				+ settings.getString(ConfigKeys.PCSCF_HOST, "demo1.voip.example"));
		DebugLog.logDebug(TAG, "After config pull wifiSignalling : "
				+ settings.getString(ConfigKeys.SIP_TRANSPORT, "tcp"));
		DebugLog.logDebug(TAG, "After config pull wifiRTMedia : "
				+ settings.getString(ConfigKeys.SRTP_MODE, ConfigKeys.DEFAULT_SRTP_MODE));
		DebugLog.logDebug(TAG, "After config pull version : "
				+ settings.getString(ConfigKeys.ACTIVATION_VERSION, ""));
		DebugLog.logDebug(TAG, "After config pull mDpd : "
				+ settings.getString(ConfigKeys.DPD, ConfigKeys.DEFAULT_DPD));
	}

	/**
	 * Stores a configuration entered from the engineering menu. It writes to the same keys as the
	 * CPull path but gates them by null, empty or range checks instead of membership, and several
	 * ints are written unconditionally, including -1 markers. activationType only decides whether
	 * the group-calling USER and ACTIVE keys are set. Parse failures stop it before commit.
	 */
	public static void saveConfigurationInEngMenu(NgnSettings settings, ConfigurationDetails details,
			ConfigurationDetails.ActivationType activationType) {
		DebugLog.logDebug(TAG, "Enter saveConfigurationInEngMenu");
		// Same rule as the CPull path: the password is stored only with a non-empty username,
		// keyed by that username.
		if (!StringUtils.isNullOrEmpty(details.userName)) {
			settings.putString(ConfigKeys.ACCOUNT_NAME, details.userName);
			settings.putStringAttribute(ConfigKeys.USERNAME, details.userName, details.userName);
			if (!StringUtils.isNullOrEmpty(details.userPassword)) {
				settings.putStringAttribute(ConfigKeys.PASSWORD, details.userPassword, details.userName);
			}
		}
		if (details.publicUserIdentity != null) {
			settings.putString(ConfigKeys.IMPU, details.publicUserIdentity);
		}
		if (details.privateUserIdentity != null) {
			settings.putString(ConfigKeys.IMPI, details.privateUserIdentity);
		}
		if (details.realm != null) {
			settings.putString(ConfigKeys.REALM, details.realm);
		}
		if (details.discoverServerImpi != null) {
			settings.putString(ConfigKeys.DISCOVERY_SERVER_IMPI, details.discoverServerImpi);
		}
		if (details.discoveryPassword != null) {
			settings.putString(ConfigKeys.DISCOVERY_PASSWORD, details.discoveryPassword);
		}
		if (details.authType != null) {
			settings.putString(ConfigKeys.AUTH_TYPE, details.authType);
		}
		if (details.pcscfAddress != null) {
			settings.putString(ConfigKeys.PCSCF_HOST, details.pcscfAddress);
		}
		// The pull time and SMS segment size are written unconditionally, so a -1 segment size is
		// stored as-is on this path.
		settings.putLong(ConfigKeys.CONFIG_PULL_TIME, details.configPullTime);
		if (details.pcscfPort != null) {
			// Non-numeric port text throws here before anything is committed.
			settings.putInt(ConfigKeys.PCSCF_PORT, Integer.parseInt(details.pcscfPort));
		}
		settings.putInt(ConfigKeys.SMS_SEGMENT_SIZE, details.smsSegmentSize);
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : -configDetails.sipTransport : " + details.sipTransport);
		if (details.sipTransport != null) {
			String sipTransport = details.sipTransport;
			settings.putString(ConfigKeys.SIP_TRANSPORT, sipTransport);
		}
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : configDetails.srtp : " + details.srtpMode);
		String srtpMode = details.srtpMode;
		// Only "SRTP" in any case sets the mandatory mode. Other values keep the stored mode.
		if ((srtpMode != null) && (srtpMode.equalsIgnoreCase("SRTP"))) {
			settings.putString(ConfigKeys.SRTP_MODE, tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString());
		}
		if (details.tlsPort != null) {
			settings.putInt(ConfigKeys.TLS_PORT, Integer.parseInt(details.tlsPort));
			String sipTransport = details.sipTransport;
			// TLS is turned on only for "TLS" in any case. It is never turned off here.
			if (details.sipTransport != null && sipTransport.equalsIgnoreCase("TLS")) {
				settings.putBoolean(ConfigKeys.TLS_ENABLED, true);
			}
		}
		DebugLog.logDebug(TAG, "configDetails.version : " + details.version);
		// A non-null empty version is stored, and then the empty check below shows the toast in
		// debuggable builds.
		if (details.version != null) {
			settings.putString(ConfigKeys.ACTIVATION_VERSION, details.version);
		}
		if (StringUtils.isNullOrEmpty(details.version)) {
			DebugLog.logDebug(TAG, "Hit empty version");
			if (DebugLog.isDebuggable()) {
				ConfigurationDetails.showActivationVersionToast(NgnAppInfo.getContext());
			}
		}
		// Only the validity text is stored here. The period and expiry time are derived further
		// down, after the MMS settings.
		if (details.validity != null) {
			settings.putString(ConfigKeys.VALIDITY, details.validity);
		}
		settings.getBoolean(ConfigKeys.SMS_OVER_IP, false);
		// The SMS-over-IP flag is copied to three keys and the discovery flag to two, always, with
		// no null test since they are primitives.
		settings.putBoolean(ConfigKeys.SMS_OVER_IP, details.smsOverIpEnabled);
		settings.putBoolean(ConfigKeys.SMS_OVER_IP_ENABLED, details.smsOverIpEnabled);
		settings.putBoolean(ConfigKeys.SMS_OVER_IP_USER_ENABLED, details.smsOverIpEnabled);
		settings.putBoolean(ConfigKeys.DISCOVERY_AUTH, details.discoveryAuth);
		settings.putBoolean(ConfigKeys.DISCOVERY_AUTH_ENABLED, details.discoveryAuth);
		if ((details.smsCenterUri != null) && (!details.smsCenterUri.isEmpty())) {
			settings.putString(ConfigKeys.SMSC_URI, details.smsCenterUri);
		}
		settings.putInt(ConfigKeys.RP_ACK_TIMER, details.rrpAckTimer);
		DebugLog.logDebug(TAG, "saveConfigurationInEngMenu : configDetails.mRP_Ack_timer : " + details.rrpAckTimer);
		settings.putBoolean(ConfigKeys.CHAT_AUTH, details.chatAuth);
		settings.putBoolean(ConfigKeys.CHAT_ENABLED, details.chatAuth);
		settings.putBoolean(ConfigKeys.CHAT_USER_ENABLED, details.chatAuth);
		settings.putBoolean(ConfigKeys.GROUP_CHAT_AUTH, details.groupChatAuth);
		settings.putBoolean(ConfigKeys.GROUP_CHAT_ENABLED, details.groupChatAuth);
		settings.putBoolean(ConfigKeys.GROUP_CHAT_USER_ENABLED, details.groupChatAuth);
		// "1" and "0" in any case map to the boolean. null or other text leaves LOCATION_INFO_AUTH
		// alone.
		if ((details.locationInfoAuth != null) && (details.locationInfoAuth.equalsIgnoreCase("1"))) {
			settings.putBoolean(ConfigKeys.LOCATION_INFO_AUTH, true);
		} else if ((details.locationInfoAuth != null) && (details.locationInfoAuth.equalsIgnoreCase("0"))) {
			settings.putBoolean(ConfigKeys.LOCATION_INFO_AUTH, false);
		}
		if (!TextUtils.isEmpty(details.expiry)) {
			settings.putString(ConfigKeys.EXPIRY, details.expiry);
			settings.putString(ConfigKeys.EXPIRY_STATE, null);
		}
		if (details.maxUsers > 0) {
			settings.putInt(ConfigKeys.MAX_USERS, details.maxUsers);
		}
		// Routing values, handout settings and thresholds are written as they are, including -1
		// markers, with no range check on this path.
		settings.putInt(ConfigKeys.MMI_ROUTING_WIFI, details.mmiRoutingWifi);
		settings.putInt(ConfigKeys.MMI_ROUTING_CELLULAR, details.mmiRoutingCellular);
		settings.putInt(ConfigKeys.MMI_ROUTING_OTHER, details.mmiRoutingOther);
		settings.putInt(ConfigKeys.MMI_ROVE_OUT_TIME, details.mmiRoveOutTime);
		settings.putInt(ConfigKeys.HANDOUT_TO_CS, details.handoutToCs);
		settings.putInt(ConfigKeys.HANDOUT_TO_CS_ROAMING_AUTH, details.handoutToCsRoamingAuth);
		// Same mapping as in the CPull path: 0 and 3 allow roaming handout, 1 and 2 forbid it, and
		// other values leave the flag as stored.
		switch (details.handoutToCsRoamingAuth) {
		case 0:
			settings.putBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, true);
			break;
		case 1:
		case 2:
			settings.putBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, false);
			break;
		case 3:
			settings.putBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, true);
			break;
		default:
			break;
		}
		settings.putInt(ConfigKeys.HANDOUT_TO_CS_WIFI_RSSI, details.handoutToCsWifiRssi);
		settings.putInt(ConfigKeys.HANDOVER_PACKET_LOSS_THRESHOLD, details.handoverPacketLossThreshold);
		settings.putFloat(ConfigKeys.HANDOVER_JITTER_THRESHOLD, details.handoverJitterThreshold);
		if (details.paniValidityTime > 0) {
			DebugLog.logInfo(TAG, "saveConfigurationInEngMenu configDetails.mPaniValidityTime : "
					+ details.paniValidityTime);
			settings.putInt(ConfigKeys.PANI_VALIDITY_TIME, details.paniValidityTime);
		}
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : configDetails.mMaxGroupRecipients : "
				+ details.maxGroupRecipients);
		if (details.maxGroupRecipients > 0) {
			settings.putInt(ConfigKeys.MAX_GROUP_RECIPIENTS, details.maxGroupRecipients);
		}
		// Decodes the calling-service code into BIT0 to BIT3 exactly as saveReceivedParamsForCPull
		// does, but gated only on the code being non-null.
		if (details.callingServiceCode != null) {
			DebugLog.logInfo(TAG, "configDetails.elloCallingService : " + details.callingServiceCode);
			settings.putString(ConfigKeys.CALLING_SERVICE, details.callingServiceCode);
			String elloCallingService = Integer.toBinaryString(Integer.parseInt(details.callingServiceCode));
			DebugLog.logInfo(TAG, "elloCallingService : " + elloCallingService);
			int elloCallingServiceLen = elloCallingService.length();
			DebugLog.logInfo(TAG, "elloCallingServiceLen : " + elloCallingServiceLen);
			if ((elloCallingServiceLen == 1) && (elloCallingService.charAt(0) == '0')) {
				details.callingServiceEnabled = false;
			} else {
				details.callingServiceEnabled = true;
				if (((elloCallingServiceLen == 1) && (elloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 2) && (elloCallingService.charAt(1) == '1'))
						|| ((elloCallingServiceLen == 3) && (elloCallingService.charAt(2) == '1'))
						|| ((elloCallingServiceLen == 4) && (elloCallingService.charAt(3) == '1'))) {
					settings.putBoolean(ConfigKeys.CALLING_BIT0, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT0_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT0, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT0_USER, false);
				}
				if (((elloCallingServiceLen == 2) && (elloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 3) && (elloCallingService.charAt(1) == '1'))
						|| ((elloCallingServiceLen == 4) && (elloCallingService.charAt(2) == '1'))) {
					settings.putBoolean(ConfigKeys.CALLING_BIT1, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT1_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT1, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT1_USER, false);
				}
				if (((elloCallingServiceLen == 3) && (elloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 4) && (elloCallingService.charAt(1) == '1'))) {
					settings.putBoolean(ConfigKeys.CALLING_BIT2, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT2_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT2, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT2_USER, false);
				}
				if ((elloCallingServiceLen == 4) && (elloCallingService.charAt(0) == '1')) {
					settings.putBoolean(ConfigKeys.CALLING_BIT3, true);
					settings.putBoolean(ConfigKeys.CALLING_BIT3_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.CALLING_BIT3, false);
					settings.putBoolean(ConfigKeys.CALLING_BIT3_USER, false);
				}
			}
			settings.putBoolean(ConfigKeys.CALLING_SERVICE_ENABLED, details.callingServiceEnabled);
			settings.putBoolean(ConfigKeys.CALLING_SERVICE_ENABLED_USER, details.callingServiceEnabled);
			settings.putBoolean(ConfigKeys.CALLING_SERVICE_ACTIVE, details.callingServiceEnabled);
		}
		if (details.groupCallingServiceCode != null) {
			settings.putString(ConfigKeys.GROUP_CALLING_SERVICE, details.groupCallingServiceCode);
			String groupElloCallingService = Integer.toBinaryString(Integer.parseInt(details.groupCallingServiceCode));
			int elloCallingServiceLen = groupElloCallingService.length();
			if ((elloCallingServiceLen == 1) && (groupElloCallingService.charAt(0) == '0')) {
				details.groupCallingServiceEnabled = false;
			} else {
				details.groupCallingServiceEnabled = true;
				if (((elloCallingServiceLen == 1) && (groupElloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 2) && (groupElloCallingService.charAt(1) == '1'))
						|| ((elloCallingServiceLen == 3) && (groupElloCallingService.charAt(2) == '1'))
						|| ((elloCallingServiceLen == 4) && (groupElloCallingService.charAt(3) == '1'))) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT0_USER, false);
				}
				if (((elloCallingServiceLen == 2) && (groupElloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 3) && (groupElloCallingService.charAt(1) == '1'))
						|| ((elloCallingServiceLen == 4) && (groupElloCallingService.charAt(2) == '1'))) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT1_USER, false);
				}
				if (((elloCallingServiceLen == 3) && (groupElloCallingService.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 4) && (groupElloCallingService.charAt(1) == '1'))) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT2_USER, false);
				}
				if ((elloCallingServiceLen == 4) && (groupElloCallingService.charAt(0) == '1')) {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3, true);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3_USER, true);
				} else {
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3, false);
					settings.putBoolean(ConfigKeys.GROUP_CALLING_BIT3_USER, false);
				}
			}
			settings.putBoolean(ConfigKeys.GROUP_CALLING_SERVICE_ENABLED, details.groupCallingServiceEnabled);
			// Only INITIAL_ACTIVATION also sets the user and active group-calling keys. CONFIGPULL
			// and OTHER leave those keys at their stored values.
			if (activationType == ActivationType.INITIAL_ACTIVATION) {
				settings.putBoolean(ConfigKeys.GROUP_CALLING_SERVICE_ENABLED_USER, details.groupCallingServiceEnabled);
				settings.putBoolean(ConfigKeys.GROUP_CALLING_SERVICE_ACTIVE, details.groupCallingServiceEnabled);
			}
		}
		if (details.networkName != null) {
			settings.putString(ConfigKeys.NETWORK_NAME, details.networkName);
		}
		if (details.conferenceFactoryUri != null) {
			settings.putString(ConfigKeys.CONFERENCE_FACTORY_URI, details.conferenceFactoryUri);
		}
		if (!StringUtils.isNullOrEmpty(details.conferenceFactoryIdentity)) {
			settings.putString(ConfigKeys.CONFERENCE_FACTORY_IDENTITY, details.conferenceFactoryIdentity);
		}
		if (details.contactRegistrationId != null) {
			settings.putString(ConfigKeys.CONTACT_REGISTRATION_ID, details.contactRegistrationId);
		}
		if (details.secondaryUri != null) {
			settings.putString(ConfigKeys.SECONDARY_URI, details.secondaryUri);
		}
		if (details.imsi != null) {
			settings.putString(ConfigKeys.IMSI, details.imsi);
		}
		if (details.accessType != null) {
			settings.putString(ConfigKeys.ACCESS_TYPE, details.accessType);
		}
		if (details.pullbackAuth != null) {
			settings.putString(ConfigKeys.PULLBACK_AUTH, details.pullbackAuth);
		}
		if (details.roveInTimer > 0) {
			settings.putInt(ConfigKeys.ROVE_IN_TIMER, details.roveInTimer);
		}
		if (details.timerCw > 0) {
			settings.putInt(ConfigKeys.TIMER_CW, details.timerCw);
		}
		// Marks the activation state as 100 before the remaining IPsec and media keys are written.
		// Everything is committed together at the end.
		settings.putInt(ConfigKeys.ACTIVATION_STATE, 100);
		settings.putInt(ConfigKeys.ROVE_IN_WIFI_RSSI, details.roveInWifiRssi);
		settings.putInt(ConfigKeys.ROVE_OUT_WIFI_RSSI, details.roveOutWifiRssi);
		settings.putInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, details.roveInCellularRssi);
		// MMSC_URL is written even when null, unlike most strings here.
		settings.putString(ConfigKeys.MMSC_URL, details.mmscUrl);
		if (details.mmsProxy != null) {
			settings.putString(ConfigKeys.MMS_PROXY, details.mmsProxy);
		}
		settings.putInt(ConfigKeys.MMS_PORT, details.mmsPort);
		// A custom max size needs both a positive value and a non-null MMSC URL. Otherwise 307200
		// is stored.
		if (details.mmsMaxSize > 0 && details.mmscUrl != null) {
			settings.putInt(ConfigKeys.MMS_MAX_SIZE, details.mmsMaxSize);
		} else {
			settings.putInt(ConfigKeys.MMS_MAX_SIZE, 307200);
		}
		// For validity "86400" this stores period 86400 and expiry now + 86,400,000 ms.
		// Non-numeric text throws before commit.
		if (!StringUtils.isNullOrEmpty(details.validity) && Long.parseLong(details.validity) > 0L) {
			settings.putLong(ConfigKeys.VALIDITY_PERIOD, Long.parseLong(details.validity));
			settings.putLongWithFlag(ConfigKeys.VALIDITY_EXPIRY_TIME,
					System.currentTimeMillis() + Long.parseLong(details.validity) * 1000L, true);
		}
		// A token validity of -1 falls back to ConfigKeys.DEFAULT_TOKEN_VALIDITY.
		if (details.tokenValidity != -1L) {
			DebugLog.logDebug(TAG, "token validity : received from server");
			settings.putLong(ConfigKeys.TOKEN_VALIDITY, details.tokenValidity);
		} else {
			DebugLog.logDebug(TAG, "token validity : default");
			settings.putLong(ConfigKeys.TOKEN_VALIDITY, ConfigKeys.DEFAULT_TOKEN_VALIDITY);
		}
		if (details.roveOutSmsAddress != null && !details.roveOutSmsAddress.isEmpty()) {
			settings.putString(ConfigKeys.ROVE_OUT_SMS_ADDRESS, details.roveOutSmsAddress);
		}
		// An empty or null SBC path turns SBC mTLS off and stores "DEFAULT". The SeGW path below
		// stores "DEFAULT" but only logs the computed file path.
		if (details.sbcCertificatePath != null && !details.sbcCertificatePath.isEmpty()) {
			DebugLog.logInfo(TAG, "Saved Certificate Path when not null " + details.sbcCertificatePath);
			settings.putString(ConfigKeys.SBC_CERTIFICATE_PATH, details.sbcCertificatePath);
		} else {
			settings.putBoolean(ConfigKeys.SBC_MTLS_ENABLED, false);
			settings.putString(ConfigKeys.SBC_CERTIFICATE_PATH, "DEFAULT");
		}
		if (details.segwFqdn != null && !details.segwFqdn.isEmpty()) {
			settings.putString(ConfigKeys.SEGW_FQDN, details.segwFqdn);
		}
		if (details.segwCertificatePath != null && !details.segwCertificatePath.isEmpty()) {
			DebugLog.logInfo(TAG, "Saved Certificate Path when not null " + details.segwCertificatePath);
			settings.putString(ConfigKeys.SEGW_CERTIFICATE_PATH, details.segwCertificatePath);
		} else {
			String defaultcert = NgnAppInfo.getContext().getFilesDir().getPath() + "/sgwca.pem";
			settings.putString(ConfigKeys.SEGW_CERTIFICATE_PATH, "DEFAULT");
			DebugLog.logInfo(TAG, "Saved Certificate Path " + defaultcert);
		}
		if (details.eapMethod != null && !details.eapMethod.isEmpty()) {
			settings.putString(ConfigKeys.EAP_METHOD, details.eapMethod);
		}
		if (details.idi != null && !details.idi.isEmpty()) {
			settings.putString(ConfigKeys.IDI, details.idi);
		}
		if (details.idr != null && !details.idr.isEmpty()) {
			settings.putString(ConfigKeys.IDR, details.idr);
		}
		if (details.eapPassword != null && !details.eapPassword.isEmpty()) {
			settings.putStringAttribute(ConfigKeys.EAP_PASSWORD, details.eapPassword, details.userName);
		}
		if (details.ikeEncryptionAlgorithm != null && !details.ikeEncryptionAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.IKE_ENCRYPTION_ALGORITHM, details.ikeEncryptionAlgorithm);
		}
		if (details.ikeIntegrityAlgorithm != null && !details.ikeIntegrityAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.IKE_INTEGRITY_ALGORITHM, details.ikeIntegrityAlgorithm);
		}
		if (details.ikePseudoRandomFunction != null && !details.ikePseudoRandomFunction.isEmpty()) {
			settings.putString(ConfigKeys.IKE_PSEUDO_RANDOM_FUNCTION, details.ikePseudoRandomFunction);
		}
		// A -1 DH group, meaning not supplied, becomes the ConfigKeys default. Any other value is
		// stored unchecked.
		if (details.ikeDiffieHellmanGroup == -1) {
			settings.putInt(ConfigKeys.IKE_DH_GROUP, ConfigKeys.DEFAULT_IKE_DH_GROUP);
		} else {
			settings.putInt(ConfigKeys.IKE_DH_GROUP, details.ikeDiffieHellmanGroup);
		}
		if (details.espEncryptionAlgorithm != null && !details.espEncryptionAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.ESP_ENCRYPTION_ALGORITHM, details.espEncryptionAlgorithm);
		}
		if (details.espIntegrityAlgorithm != null && !details.espIntegrityAlgorithm.isEmpty()) {
			settings.putString(ConfigKeys.ESP_INTEGRITY_ALGORITHM, details.espIntegrityAlgorithm);
		}
		if (details.signallingTrafficDscp == -1) {
			settings.putInt(ConfigKeys.SIGNALLING_DSCP, ConfigKeys.DEFAULT_SIGNALLING_DSCP);
		} else {
			settings.putInt(ConfigKeys.SIGNALLING_DSCP, details.signallingTrafficDscp);
		}
		if (details.voiceTrafficDscp == -1) {
			settings.putInt(ConfigKeys.VOICE_DSCP, ConfigKeys.DEFAULT_VOICE_DSCP);
		} else {
			settings.putInt(ConfigKeys.VOICE_DSCP, details.voiceTrafficDscp);
		}
		// As on the CPull path, default lifetimes and DPD are written as strings and supplied ones
		// as ints.
		if (details.espLife == -1) {
			settings.putString(ConfigKeys.ESP_LIFE, ConfigKeys.DEFAULT_ESP_LIFE);
		} else {
			settings.putInt(ConfigKeys.ESP_LIFE, details.espLife);
		}
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : -configDetails.mESPLife : " + details.espLife);
		if (details.ikeLife == -1) {
			settings.putString(ConfigKeys.IKE_LIFE, ConfigKeys.DEFAULT_IKE_LIFE);
		} else {
			settings.putInt(ConfigKeys.IKE_LIFE, details.ikeLife);
			settings.putInt(ConfigKeys.IKE_DH_GROUP, details.ikeDiffieHellmanGroup);
		}
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : -configDetails.mIKELife : " + details.ikeLife);
		if (details.dpd == -1) {
			settings.putString(ConfigKeys.DPD, ConfigKeys.DEFAULT_DPD);
		} else {
			settings.putInt(ConfigKeys.DPD, details.dpd);
		}
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : -configDetails.mDPD : " + details.dpd);
		DebugLog.logInfo(TAG, "Might be overwriting values for DSCP Marking/audio_gain/audioMode "
				+ details.dscpMarkingEnabled);
		// These media and SMS flags are overwritten on every call, so values chosen elsewhere are
		// replaced by this object's fields.
		settings.putBoolean(ConfigKeys.DSCP_MARKING, details.dscpMarkingEnabled);
		settings.putString(ConfigKeys.AUDIO_MODE, details.audioMode);
		settings.putInt(ConfigKeys.AUDIO_GAIN, details.audioGain);
		settings.putBoolean(ConfigKeys.MMS_WIFI_ENABLED, details.mmsWifiEnabled);
		DebugLog.logInfo(TAG, "saveConfigurationInEngMenu : -configDetails.mSMSoDC : " + details.smsOverDcEnabled);
		settings.putBoolean(ConfigKeys.SMS_OVER_DC, details.smsOverDcEnabled);
		// Unlike the CPull path, WiFi MMS details are written only when the feature is enabled,
		// and the password still needs a username.
		if (details.mmsWifiEnabled) {
			settings.putInt("WIFI_MMS_PORT. + TAG", details.wifiMmsPort);
			settings.putString(ConfigKeys.WIFI_MMS_PROTOCOL, details.wifiMmsProtocol);
			settings.putString(ConfigKeys.WIFI_MMS_PROXY, details.wifiMmsProxy);
			settings.putString(ConfigKeys.WIFI_MMS_URL, details.wifiMmsUrl);
			settings.putString("WIFI_MMS_USERNAME. + TAG", details.wifiMmsUsername);
			if (!TextUtils.isEmpty(details.userName)) {
				settings.putStringAttribute("WIFI_MMS_PWD. + TAG", details.wifiMmsPassword, details.userName);
			}
		}
		if (!StringUtils.isNullOrEmpty(details.stiValue)) {
			settings.putString("STI. + TAG", details.stiValue);
		}
		// Commit runs before the engine reload, so the reload sees this whole batch.
		settings.commit();
		Engine.getInstance().reloadSettings();
	}

	/**
	 * Accepts -1 or one of three route constants defined in ConfigurationXmlHandler. Anything else
	 * makes validateActivationParams return 58.
	 */
	private static boolean validateMmiCommandRouting(int val) {
		DebugLog.logDebug(TAG, "enter validate_MmiCommandRouting");
		return ((val == ConfigurationXmlHandler.CELLULAR_ROUTE)
				|| (val == ConfigurationXmlHandler.DEFAULT_ROUTE)
				|| (val == ConfigurationXmlHandler.IP_ROUTE) || (val == -1));
	}

	/**
	 * Null or empty text passes. Text longer than 64 chars fails. Text containing "SBC" checks
	 * sbcca.pem, otherwise text containing "SeGW" checks sgwca.pem, and other text passes.
	 * contains is case-sensitive, so "sbc" does not trigger a file check.
	 */
	private boolean validateCertificate(String paramStr) {
		DebugLog.logDebug(TAG, "enter validate_Certificate");
		if (!StringUtils.isNullOrEmpty(paramStr)) {
			if (paramStr.length() > 64)
				return false;

			if (paramStr.contains("SBC")) {
				boolean res = verifyCertificateFile("sbcca.pem");
				return res;
			}
			if (paramStr.contains("SeGW")) {
				boolean res = verifyCertificateFile("sgwca.pem");
				return res;
			}
		}
		return true;
	}

	/**
	 * Stores the token only when it is non-null and non-empty, leaving the previous TOKEN
	 * otherwise. commit runs in every case.
	 */
	public static void saveTokenInDb(NgnSettings settings, ConfigurationDetails configurationDetails) {
		DebugLog.logInfo(TAG, "Save Token In Db token: " + configurationDetails.token);
		if ((configurationDetails.token != null)) {
			if (!configurationDetails.token.equals("")) {
				settings.putString(ConfigKeys.TOKEN, configurationDetails.token);
				DebugLog.logInfo(TAG, "Token Saved Successfully: " + configurationDetails.token);
			}
		}
		settings.commit();
	}

	/**
	 * Looks for the file in the app's files directory. A missing file counts as valid and returns
	 * true. An existing file passes only when its first line is the begin marker and its last line
	 * is the end marker. Any exception leaves the result false.
	 */
	private boolean verifyCertificateFile(String name) {
		File file;
		boolean certStatus = false;
		DebugLog.logInfo(TAG, "verifyCertificates Filename: " + name);
		String filepath = NgnAppInfo.getContext().getFilesDir().getPath() + "/" + name;
		DebugLog.logInfo(TAG, "verifyCertificates Filepath: " + filepath);
		BufferedReader bufferedReader = null;
		try {
			file = new File(filepath);
			if (!file.exists()) {
				DebugLog.logInfo(TAG, "File Doesn't exist: ");
				certStatus = true;
			} else {
				bufferedReader = new BufferedReader(new FileReader(file));
				String firstLine = bufferedReader.readLine();
				// lastLine stays empty when the file has one line, so a one-line file always
				// fails, and an empty file fails because firstLine is null.
				String lastLine = "";
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					lastLine = line;
				}
				DebugLog.logInfo(TAG, "Print First Line: " + firstLine);
				DebugLog.logInfo(TAG, "Print last Line: " + lastLine);
				if ((certificateBeginMarker.equals(firstLine)) && (certificateEndMarker.equals(lastLine))) {
					DebugLog.logInfo(TAG, "Certificate is Allright: ");
					bufferedReader.close();
					certStatus = true;
				} else {
					DebugLog.logInfo(TAG, "Certificate is Not Allright: ");
					bufferedReader.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure while reading is reported as an invalid certificate
			certStatus = false;
		} finally {
			// A second close is harmless here, since closing an already closed BufferedReader has
			// no effect.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			DebugLog.logInfo(TAG, "Certificate Validation Finally returned respose: " + certStatus);
		}
		return certStatus;
	}

	/**
	 * Checks the fields of activationDetails in a fixed order and returns the code of the first
	 * failure, or 0. Empty strings and -1 ints are mostly treated as not given and accepted.
	 * Non-numeric version, validity or port text throws NumberFormatException instead of returning
	 * a code. The final MMS-over-WiFi check reads this object, so it matches activationDetails
	 * only when both are the same instance.
	 */
	public final int validateActivationParams(ConfigurationDetails activationDetails, boolean paramBoolean) {
		boolean validityVerdict;
		DebugLog.logDebug(TAG, "Enter validateActivationParams");
		String activationVer = activationDetails.version;
		DebugLog.logDebug(TAG, "enter validate_Version");
		if (!StringUtils.isNullOrEmpty(activationVer)) {
			// Both branches return 1 for a negative version. With paramBoolean false, ACCESS_ERROR
			// is also put to true first, without a commit here.
			if (paramBoolean) {
				if (Integer.parseInt(activationVer) < 0) {
					return 1;
				}
			} else {
				NgnSettings settings = Engine.getInstance().getSettings();
				if (Integer.parseInt(activationVer) < 0) {
					settings.putBoolean(ConfigKeys.ACCESS_ERROR, true);
					DebugLog.logDebug(TAG, "activationVer : " + activationVer + " setting it to access error");
					return 1;
				}
			}
		}
		String validity = activationDetails.validity;
		DebugLog.logDebug(TAG, "enter validate_Validity");
		if (StringUtils.isNullOrEmpty(validity)) {
			validityVerdict = true;
		} else {
			// Validity is parsed as an int here, so text beyond int range throws, although the
			// save methods parse it as a long.
			validityVerdict = Integer.parseInt(validity) >= 0;
		}
		if (validityVerdict == false) {
			return 2;
		}
		String Token = activationDetails.token;
		DebugLog.logDebug(TAG, "enter validate_Token");
		if (StringUtils.isNullOrEmpty(Token)) {
			validityVerdict = true;
		} else {
			// Tokens longer than 24 characters return 3.
			validityVerdict = !Token.equals("") && Token.length() <= 24;
		}
		if (validityVerdict == false) {
			return 3;
		}
		String privateUserIdentity = activationDetails.privateUserIdentity;
		DebugLog.logDebug(TAG, "enter validate_PrivateUserIdentity");
		if (StringUtils.isNullOrEmpty(privateUserIdentity)) {
			validityVerdict = true;
		} else {
			// The private identity must be at most 64 chars and contain "@".
			validityVerdict = privateUserIdentity.length() <= 64 && privateUserIdentity.contains("@");
		}
		if (validityVerdict == false) {
			return 4;
		}
		String publicUserIdentity = activationDetails.publicUserIdentity;
		DebugLog.logDebug(TAG, "enter validate_PublicUserIdentity");
		if (StringUtils.isNullOrEmpty(publicUserIdentity)) {
			validityVerdict = true;
		} else {
			// Validity is decided by the tinyWRAP SipUri parser, after a 64-character limit.
			validityVerdict = publicUserIdentity.length() <= 64 && SipUri.isValid(publicUserIdentity);
		}
		if (validityVerdict == false) {
			return 5;
		}
		String PCSCFAddress = activationDetails.pcscfAddress;
		DebugLog.logDebug(TAG, "enter validate_PCSCFAddress");
		if (StringUtils.isNullOrEmpty(PCSCFAddress)) {
			validityVerdict = true;
		} else {
			validityVerdict = !PCSCFAddress.equals("") && PCSCFAddress.length() <= 64;
		}
		if (validityVerdict == false) {
			return 6;
		}
		String AuthType = activationDetails.authType;
		DebugLog.logDebug(TAG, "enter validate_AuthType: " + AuthType);
		if (StringUtils.isNullOrEmpty(AuthType)) {
			validityVerdict = true;
		} else {
			// Only "Digest" in any case is accepted. Any other non-empty type returns 7.
			validityVerdict = AuthType.equalsIgnoreCase("Digest") || AuthType.equals("");
		}
		if (validityVerdict == false) {
			return 7;
		}
		String Realm = activationDetails.realm;
		DebugLog.logDebug(TAG, "enter validate_Realm");
		if (StringUtils.isNullOrEmpty(Realm)) {
			validityVerdict = true;
		} else {
			validityVerdict = !Realm.equals("") && Realm.length() <= 64;
		}
		if (validityVerdict == false) {
			return 8;
		}
		String userName = activationDetails.userName;
		DebugLog.logDebug(TAG, "enter validate_UserName");
		if (StringUtils.isNullOrEmpty(userName)) {
			validityVerdict = true;
		} else {
			validityVerdict = !userName.equals("") && userName.length() <= 64;
		}
		if (validityVerdict == false) {
			return 9;
		}
		String userPwd = activationDetails.userPassword;
		DebugLog.logDebug(TAG, "enter validate_UserPwd");
		if (StringUtils.isNullOrEmpty(userPwd)) {
			validityVerdict = true;
		} else {
			validityVerdict = !userPwd.equals("") && userPwd.length() <= 64;
		}
		if (validityVerdict == false) {
			return 10;
		}
		String PCSCFPort = activationDetails.pcscfPort;
		DebugLog.logDebug(TAG, "enter validate_PCSCFPort");
		if (StringUtils.isNullOrEmpty(PCSCFPort)) {
			validityVerdict = true;
		} else {
			// The port must be 0 to 65535 inclusive. The TLS port below uses the same rule with
			// code 14.
			validityVerdict = Integer.parseInt(PCSCFPort) >= 0 && Integer.parseInt(PCSCFPort) <= 65535;
		}
		if (validityVerdict == false) {
			return 11;
		}
		String wifiSignalling = activationDetails.sipTransport;
		DebugLog.logDebug(TAG, "enter validate_wifiSignalling");
		if (StringUtils.isNullOrEmpty(wifiSignalling)) {
			validityVerdict = true;
		} else {
			// Five transport names are accepted, in any case.
			validityVerdict = wifiSignalling.equalsIgnoreCase("TCP") || wifiSignalling.equalsIgnoreCase("TLS")
					|| wifiSignalling.equalsIgnoreCase("UDP") || wifiSignalling.equalsIgnoreCase("UDPoIPSec")
					|| wifiSignalling.equalsIgnoreCase("TCPoIPSec");
		}
		if (validityVerdict == false) {
			return 12;
		}
		String wifiRTMedia = activationDetails.srtpMode;
		DebugLog.logDebug(TAG, "enter validate_wifiRTMedia param  = " + wifiRTMedia + " Default srtp = "
				+ ConfigKeys.DEFAULT_SRTP_MODE);
		if (StringUtils.isNullOrEmpty(wifiRTMedia)) {
			validityVerdict = true;
		} else {
			// RTP, SRTP, the mandatory mode name and the ConfigKeys default pass, in any case.
			validityVerdict = wifiRTMedia.equalsIgnoreCase("RTP") || wifiRTMedia.equalsIgnoreCase("SRTP")
					|| wifiRTMedia.equalsIgnoreCase("tmedia_srtp_mode_mandatory")
					|| wifiRTMedia.equalsIgnoreCase(ConfigKeys.DEFAULT_SRTP_MODE);
		}
		if (validityVerdict == false) {
			return 13;
		}
		String TLSPort = activationDetails.tlsPort;
		DebugLog.logDebug(TAG, "enter validate_TLSPort");
		if (StringUtils.isNullOrEmpty(TLSPort)) {
			validityVerdict = true;
		} else {
			validityVerdict = Integer.parseInt(TLSPort) >= 0 && Integer.parseInt(TLSPort) <= 65535;
		}
		if (validityVerdict == false) {
			return 14;
		}
		boolean ChatAuth = activationDetails.chatAuth;
		DebugLog.logDebug(TAG, "enter validate_ChatAuth");
		if (!ChatAuth && ChatAuth) {
			validityVerdict = false;
		} else {
			validityVerdict = true;
		}
		if (validityVerdict == false) {
			return 18;
		}
		boolean GroupChatAuth = activationDetails.groupChatAuth;
		DebugLog.logDebug(TAG, "enter validate_GroupChatAuth");
		if (!GroupChatAuth && GroupChatAuth) {
			validityVerdict = false;
		} else {
			validityVerdict = true;
		}
		if (validityVerdict == false) {
			return 19;
		}
		String NetworkName = activationDetails.networkName;
		DebugLog.logDebug(TAG, "enter validate_NetworkName");
		if (StringUtils.isNullOrEmpty(NetworkName)) {
			validityVerdict = true;
		} else {
			// Network names are limited to 32 chars, half the 64 used elsewhere.
			validityVerdict = !NetworkName.equals("") && NetworkName.length() <= 32;
		}
		if (validityVerdict == false) {
			return 24;
		}
		boolean DiscoveryAuth = activationDetails.discoveryAuth;
		DebugLog.logDebug(TAG, "enter validate_DiscoveryAuth");
		if (!DiscoveryAuth && DiscoveryAuth) {
			validityVerdict = false;
		} else {
			validityVerdict = true;
		}
		if (validityVerdict == false) {
			return 25;
		}
		boolean SMSOverIPNetworksIndication = activationDetails.smsOverIpEnabled;
		DebugLog.logDebug(TAG, "enter validate_SMSOverIPNetworksIndication");
		if (!SMSOverIPNetworksIndication && SMSOverIPNetworksIndication) {
			validityVerdict = false;
		} else {
			validityVerdict = true;
		}
		if (validityVerdict == false) {
			return 26;
		}
		int SMSSegmentSize = activationDetails.smsSegmentSize;
		DebugLog.logDebug(TAG, "enter validate_SMSSegmentSize");
		if (SMSSegmentSize == -1) {
			validityVerdict = true;
		} else {
			// -1 is skipped. Otherwise 70 to 140 is required, so 160 returns 27 and the
			// constructor default of 90 passes.
			validityVerdict = SMSSegmentSize >= 70 && SMSSegmentSize <= 140;
		}
		if (validityVerdict == false) {
			return 27;
		}
		String SMSCUri = activationDetails.smsCenterUri;
		DebugLog.logDebug(TAG, "enter validate_SMSCUri");
		if (StringUtils.isNullOrEmpty(SMSCUri)) {
			validityVerdict = true;
		} else {
			validityVerdict = SMSCUri.length() <= 64 && SipUri.isValid(SMSCUri);
		}
		if (validityVerdict == false) {
			return 28;
		}
		int RP_ACK_Timer = activationDetails.rrpAckTimer;
		DebugLog.logDebug(TAG, "enter validate_TimerTR1M");
		if (RP_ACK_Timer == -1) {
			validityVerdict = true;
		} else {
			// The RP ack timer must be 35 to 45 unless it is -1.
			validityVerdict = RP_ACK_Timer >= 35 && RP_ACK_Timer <= 45;
		}
		if (validityVerdict == false) {
			return 29;
		}
		int cw = activationDetails.timerCw;
		DebugLog.logDebug(TAG, "enter validate_TimerCW");
		if (cw == -1) {
			validityVerdict = true;
		} else {
			// The CW timer must be 10 to 60 unless it is -1.
			validityVerdict = cw >= 10 && cw <= 60;
		}
		if (validityVerdict == false) {
			return 30;
		}
		String AccessType = activationDetails.accessType;
		DebugLog.logDebug(TAG, "enter validate_AccessType " + AccessType);
		if (StringUtils.isNullOrEmpty(AccessType)) {
			validityVerdict = true;
		} else {
			// These three access-type strings are compared case-sensitively.
			validityVerdict = AccessType.equals("3GPP-GERAN") || AccessType.equals("3GPP-UTRAN-FDD")
					|| AccessType.equals("3GPP2-1X");
		}
		if (validityVerdict == false) {
			return 32;
		}
		String PullbackAuth = activationDetails.pullbackAuth;
		DebugLog.logDebug(TAG, "enter validate_PullbackAuth");
		if (StringUtils.isNullOrEmpty(PullbackAuth)) {
			validityVerdict = true;
		} else {
			// Only "true" or "false", in any case, pass.
			validityVerdict = PullbackAuth.equalsIgnoreCase("true") || PullbackAuth.equalsIgnoreCase("false");
		}
		if (validityVerdict == false) {
			return 33;
		}
		int RoveInTimer = activationDetails.roveInTimer;
		DebugLog.logDebug(TAG, "enter validate_roveInTimer : " + RoveInTimer);
		if (RoveInTimer == -1) {
			validityVerdict = true;
		} else {
			// The rove-in timer must be 5 to 60 unless it is -1. The RSSI checks that follow
			// accept -200 to 0.
			validityVerdict = RoveInTimer >= 5 && RoveInTimer <= 60;
		}
		if (validityVerdict == false) {
			return 36;
		}
		int RoveInWiFiRSSI = activationDetails.roveInWifiRssi;
		DebugLog.logDebug(TAG, "enter validate_roveInWiFiRSSI");
		if (RoveInWiFiRSSI == -1) {
			validityVerdict = true;
		} else {
			validityVerdict = RoveInWiFiRSSI >= -200 && RoveInWiFiRSSI <= 0;
		}
		if (validityVerdict == false) {
			return 37;
		}
		int RoveOutWiFiRSSI = activationDetails.roveOutWifiRssi;
		DebugLog.logDebug(TAG, "enter validate_roveOutWiFiRSSI");
		if (RoveOutWiFiRSSI == -1) {
			validityVerdict = true;
		} else {
			validityVerdict = RoveOutWiFiRSSI >= -200 && RoveOutWiFiRSSI <= 0;
		}
		if (validityVerdict == false) {
			return 38;
		}
		int RoveInCellularRSSI = activationDetails.roveInCellularRssi;
		DebugLog.logDebug(TAG, "enter validate_roveInCellularRSSI");
		if (RoveInCellularRSSI == -1) {
			validityVerdict = true;
		} else {
			validityVerdict = RoveInCellularRSSI >= -200 && RoveInCellularRSSI <= 0;
		}
		if (validityVerdict == false) {
			return 39;
		}
		String RoveOutSmsAddress = activationDetails.roveOutSmsAddress;
		DebugLog.logDebug(TAG, "enter validate_roveOutSmsAddress");
		if (StringUtils.isNullOrEmpty(RoveOutSmsAddress)) {
			validityVerdict = true;
		} else {
			// The check is delegated to AppUtils.isValidSmsAddress and unboxed from its Boolean
			// result.
			validityVerdict = AppUtils.isValidSmsAddress(RoveOutSmsAddress).booleanValue();
		}
		if (validityVerdict == false) {
			return 40;
		}
		// Checks conferenceFactoryIdentity, not conferenceFactoryUri. It only has to contain "@".
		String ConferenceFactoryURI = activationDetails.conferenceFactoryIdentity;
		DebugLog.logDebug(TAG, "enter validate_ConferenceFactoryURI");
		if (StringUtils.isNullOrEmpty(ConferenceFactoryURI)) {
			validityVerdict = true;
		} else {
			validityVerdict = ConferenceFactoryURI.contains("@");
		}
		if (validityVerdict == false) {
			return 41;
		}
		int MaxUsers = activationDetails.maxUsers;
		DebugLog.logDebug(TAG, "enter validate_MaxUsers");
		if (MaxUsers == -1) {
			validityVerdict = true;
		} else {
			// The user count must be 2 to 6 unless it is -1.
			validityVerdict = MaxUsers >= 2 && MaxUsers <= 6;
		}
		if (validityVerdict == false) {
			return 42;
		}
		String LocationInfoAuth = activationDetails.locationInfoAuth;
		DebugLog.logDebug(TAG, "enter validate_LocationInfoAuth");
		if (StringUtils.isNullOrEmpty(LocationInfoAuth)) {
			validityVerdict = true;
		} else {
			validityVerdict = LocationInfoAuth != null && !LocationInfoAuth.equals("");
		}
		if (validityVerdict == false) {
			return 44;
		}
		String Expiry = activationDetails.expiry;
		DebugLog.logDebug(TAG, "enter validate_Expiry");
		if (StringUtils.isNullOrEmpty(Expiry)) {
			// Now is formatted with the device's default time zone, because 'Z' is a quoted
			// literal, and then reparsed so both sides are compared at the same precision. The
			// expiry must be strictly later than now, otherwise 45 is returned.
			validityVerdict = true;
		} else if ((Expiry != null) && (!Expiry.equals(""))) {
			DebugLog.logDebug(TAG, "enter 045");
			DebugLog.logDebug("expiry : ", "param" + Expiry);
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			String currentDate = dateFormatter.format(Calendar.getInstance().getTime());
			DebugLog.logDebug("expiry : ", "formattedDate" + currentDate);
			if (DateUtil.parseDate(currentDate, dateFormatter)
					.compareTo(DateUtil.parseDate(Expiry, dateFormatter)) < 0) {
				validityVerdict = true;
			} else {
				DebugLog.logInfo("Configuration details", "AlarmExpiry: expiry date crossed, Can't register");
				validityVerdict = false;
			}
		} else {
			validityVerdict = false;
		}
		if (validityVerdict == false) {
			return 45;
		}
		String MMSCURL = activationDetails.mmscUrl;
		DebugLog.logDebug(TAG, "enter validate_MMSCURL");
		if (StringUtils.isNullOrEmpty(MMSCURL)) {
			validityVerdict = true;
		} else {
			// The MMSC URL must be at most 64 chars and accepted by URLUtil.isValidUrl.
			validityVerdict = MMSCURL.length() <= 64 && URLUtil.isValidUrl(MMSCURL);
		}
		if (validityVerdict == false) {
			return 46;
		}
		String MMSProxy = activationDetails.mmsProxy;
		DebugLog.logDebug(TAG, "enter validate_MMSProxy");
		if (StringUtils.isNullOrEmpty(MMSProxy)) {
			validityVerdict = true;
		} else {
			// The proxy may be either a URL or an IP address, within 64 chars.
			validityVerdict = MMSProxy.length() <= 64
					&& (URLUtil.isValidUrl(MMSProxy) || AppUtils.isValidIpAddress(MMSProxy));
		}
		if (validityVerdict == false) {
			return 47;
		}
		int MMSPort = activationDetails.mmsPort;
		DebugLog.logDebug(TAG, "enter validate_MMSPort");
		if (MMSPort == -1) {
			validityVerdict = true;
		} else {
			validityVerdict = MMSPort >= 0 && MMSPort <= 65535;
		}
		if (validityVerdict == false) {
			return 48;
		}
		int MMSMaxsize = activationDetails.mmsMaxSize;
		DebugLog.logDebug(TAG, "enter validate_MMSMaxsize");
		if (MMSMaxsize == -1) {
			validityVerdict = true;
		} else {
			// 0 to 10,240,000 is accepted. The 307200 default lies well inside.
			validityVerdict = MMSMaxsize >= 0 && MMSMaxsize <= 10240000;
		}
		if (validityVerdict == false) {
			return 49;
		}
		int HandoutToCS = activationDetails.handoutToCs;
		DebugLog.logDebug(TAG, "enter validate_HandoutToCS");
		if (HandoutToCS == -1) {
			validityVerdict = true;
		} else {
			// Must equal one of three AvCallManager constants unless it is -1.
			validityVerdict = HandoutToCS == AvCallManager.toneEnabled
					|| HandoutToCS == AvCallManager.defaultCallState || HandoutToCS == AvCallManager.stateNone;
		}
		if (validityVerdict == false) {
			return 50;
		}
		int HandoutToCSWiFiRSSI = activationDetails.handoutToCsWifiRssi;
		DebugLog.logDebug(TAG, "enter validate_HandoutToCSWiFiRSSI");
		if (HandoutToCSWiFiRSSI == -1) {
			validityVerdict = true;
		} else {
			validityVerdict = HandoutToCSWiFiRSSI <= 0 && HandoutToCSWiFiRSSI >= -200;
		}
		if (validityVerdict == false) {
			return 51;
		}
		int HandoutToCSRoamingAuth = activationDetails.handoutToCsRoamingAuth;
		DebugLog.logDebug(TAG, "enter validate_HandoutToCSRoamingAuth param = " + HandoutToCSRoamingAuth);
		// There is no -1 escape, and 0 to 3 are exactly the values the save methods' switch
		// handles.
		validityVerdict = HandoutToCSRoamingAuth >= 0 && HandoutToCSRoamingAuth < 4;
		if (validityVerdict == false) {
			return 52;
		}
		int HandoverPacketLossThreshold = activationDetails.handoverPacketLossThreshold;
		DebugLog.logDebug(TAG, "enter validate_HandoverPacketLossThreshold");
		if (HandoverPacketLossThreshold == -1) {
			validityVerdict = true;
		} else {
			// The packet-loss threshold must be 0 to 100 unless it is -1.
			validityVerdict = HandoverPacketLossThreshold >= 0 && HandoverPacketLossThreshold <= 100;
		}
		if (validityVerdict == false) {
			return 55;
		}
		float HandoverJitterThreshold = activationDetails.handoverJitterThreshold;
		DebugLog.logDebug(TAG, "enter validate_HandoverJitterThreshold");
		if (HandoverJitterThreshold == -1.0F) {
			validityVerdict = true;
		} else {
			// Jitter must be 0.0 to 1000.0 unless it is exactly -1.0F.
			validityVerdict = HandoverJitterThreshold >= 0.0F && HandoverJitterThreshold <= 1000.0F;
		}
		if (validityVerdict == false) {
			return 56;
		}
		// All three routing fields share code 58, so a caller cannot tell which one failed.
		if (!validateMmiCommandRouting(activationDetails.mmiRoutingWifi)) {
			return 58;
		}
		if (!validateMmiCommandRouting(activationDetails.mmiRoutingCellular)) {
			return 58;
		}
		if (!validateMmiCommandRouting(activationDetails.mmiRoutingOther)) {
			return 58;
		}
		int MmiRoveOutTime = activationDetails.mmiRoveOutTime;
		DebugLog.logDebug(TAG, "enter validate_MmiRoveOutTime");
		if (MmiRoveOutTime == -1) {
			validityVerdict = true;
		} else {
			// The rove-out time must be 30 to 180 unless it is -1.
			validityVerdict = MmiRoveOutTime >= 30 && MmiRoveOutTime <= 180;
		}
		if (validityVerdict == false) {
			return 59;
		}
		// These routing strings go through validateCertificate, so text naming SBC or SeGW
		// requires a well-formed or absent CA file.
		if (!validateCertificate(activationDetails.mmiRoutingSms)) {
			return 60;
		}
		if (!validateCertificate(activationDetails.mmiRoutingData)) {
			return 61;
		}
		int SignallingTrafficDCSPtag = activationDetails.signallingTrafficDscp;
		DebugLog.logDebug(TAG, "enter validate_SignallingTrafficDCSPtag");
		if (SignallingTrafficDCSPtag == -1) {
			validityVerdict = true;
		} else {
			// DSCP tags must be 0 to 56 unless they are -1. Voice traffic follows the same rule
			// with code 63.
			validityVerdict = SignallingTrafficDCSPtag >= 0 && SignallingTrafficDCSPtag <= 56;
		}
		if (validityVerdict == false) {
			return 62;
		}
		int VoiceTrafficDCSPtag = activationDetails.voiceTrafficDscp;
		DebugLog.logDebug(TAG, "enter validate_VoiceTrafficDCSPtag");
		if (VoiceTrafficDCSPtag == -1) {
			validityVerdict = true;
		} else {
			validityVerdict = VoiceTrafficDCSPtag >= 0 && VoiceTrafficDCSPtag <= 56;
		}
		if (validityVerdict == false) {
			return 63;
		}
		String EAPMethod = activationDetails.eapMethod;
		DebugLog.logDebug(TAG, "enter validate_EAPMethod");
		if (StringUtils.isNullOrEmpty(EAPMethod)) {
			validityVerdict = true;
		} else {
			// EAP method names are compared case-sensitively.
			validityVerdict = EAPMethod.equals("EAP-MD5") || EAPMethod.equals("EAP-MSCHAPv2")
					|| EAPMethod.equals("EAP-TLS");
		}
		if (validityVerdict == false) {
			return 64;
		}
		String EAPPassword = activationDetails.eapPassword;
		DebugLog.logDebug(TAG, "enter validate_EAPPassword");
		if (StringUtils.isNullOrEmpty(EAPPassword)) {
			validityVerdict = true;
		} else {
			// < 65 allows passwords of up to 64 chars.
			validityVerdict = EAPPassword.length() < 65;
		}
		if (validityVerdict == false) {
			return 65;
		}
		String IKEEncryptionAlgorithm = activationDetails.ikeEncryptionAlgorithm;
		DebugLog.logDebug(TAG, "enter validate_IKEEncryptionAlgorithm");
		if (StringUtils.isNullOrEmpty(IKEEncryptionAlgorithm)) {
			validityVerdict = true;
		} else {
			// The algorithm names in this and the following IKE and ESP checks must match exactly,
			// including case.
			validityVerdict = IKEEncryptionAlgorithm.equals("3DES-CBC")
					|| IKEEncryptionAlgorithm.equals("AES-CBC-128");
		}
		if (validityVerdict == false) {
			return 66;
		}
		String IKEIntegrityAlgorithm = activationDetails.ikeIntegrityAlgorithm;
		DebugLog.logDebug(TAG, "enter validate_IKEIntegrityAlgorithm");
		if (StringUtils.isNullOrEmpty(IKEIntegrityAlgorithm)) {
			validityVerdict = true;
		} else {
			validityVerdict = IKEIntegrityAlgorithm.equals("HMAC-SHA1-96")
					|| IKEIntegrityAlgorithm.equals("AES-XCBC-MAC-96");
		}
		if (validityVerdict == false) {
			return 67;
		}
		String IKEPseudoRandomFunction = activationDetails.ikePseudoRandomFunction;
		DebugLog.logDebug(TAG, "enter validate_IKEPseudoRandomFunction");
		if (StringUtils.isNullOrEmpty(IKEPseudoRandomFunction)) {
			validityVerdict = true;
		} else {
			validityVerdict = IKEPseudoRandomFunction.equals("HMAC-SHA1")
					|| IKEPseudoRandomFunction.equals("AES-XCBC-PRF-128");
		}
		if (validityVerdict == false) {
			return 68;
		}
		int IKEDiffiHellmanGroup = activationDetails.ikeDiffieHellmanGroup;
		DebugLog.logDebug(TAG, "enter validate_IKEDiffiHellmanGroup");
		if (IKEDiffiHellmanGroup == -1) {
			validityVerdict = true;
		} else {
			// Only DH groups 2 and 14 are accepted besides -1.
			validityVerdict = IKEDiffiHellmanGroup == 2 || IKEDiffiHellmanGroup == 14;
		}
		if (validityVerdict == false) {
			return 69;
		}
		String ESPEncryptionAlgorithm = activationDetails.espEncryptionAlgorithm;
		DebugLog.logDebug(TAG, "enter validate_ESPEncryptionAlgorithm");
		if (StringUtils.isNullOrEmpty(ESPEncryptionAlgorithm)) {
			validityVerdict = true;
		} else {
			validityVerdict = ESPEncryptionAlgorithm.equals("AES-CTR") || ESPEncryptionAlgorithm.equals("3DES-CBC")
					|| ESPEncryptionAlgorithm.equals("AES-CBC-128");
		}
		if (validityVerdict == false) {
			return 70;
		}
		String ESPIntegrityAlgorithm = activationDetails.espIntegrityAlgorithm;
		DebugLog.logDebug(TAG, "enter validate_ESPIntegrityAlgorithm");
		if (StringUtils.isNullOrEmpty(ESPIntegrityAlgorithm)) {
			validityVerdict = true;
		} else {
			validityVerdict = ESPIntegrityAlgorithm.equals("HMAC-SHA1-96")
					|| ESPIntegrityAlgorithm.equals("AES-XCBC-MAC-96") || ESPIntegrityAlgorithm.equals("HMAC-MD5-96");
		}
		if (validityVerdict == false) {
			return 71;
		}
		String SeGWFQDN = activationDetails.segwFqdn;
		DebugLog.logDebug(TAG, "enter validate_SeGWFQDN");
		if (StringUtils.isNullOrEmpty(SeGWFQDN)) {
			validityVerdict = true;
		} else {
			validityVerdict = !SeGWFQDN.equals("") && SeGWFQDN.length() <= 64;
		}
		if (validityVerdict == false) {
			return 72;
		}
		int audioGain = activationDetails.audioGain;
		DebugLog.logDebug(TAG, "enter validate_audioGain param: " + audioGain);
		// There is no sentinel, so 0 or -1 returns 73. Gain must be 1 to 6.
		validityVerdict = audioGain > 0 && audioGain < 7;
		if (validityVerdict == false) {
			return 73;
		}
		String audioMode = activationDetails.audioMode;
		DebugLog.logDebug(TAG, "enter validate_audioMode param = " + audioMode);
		if (audioMode == null) {
			validityVerdict = true;
		} else {
			// null passes but an empty string fails, since it matches neither mode.
			validityVerdict = audioMode.equalsIgnoreCase("IN-CALL") || audioMode.equals("IN-COMMUNICATION");
		}
		if (validityVerdict == false) {
			return 74;
		}
		int DPD = activationDetails.dpd;
		DebugLog.logDebug(TAG, "enter validate_DPD");
		// 0 and -1 both pass. Otherwise DPD must be 20 to 300, so 10 returns 75.
		if ((DPD == -1) || (DPD == 0)) {
			validityVerdict = true;
		} else {
			validityVerdict = DPD >= 20 && DPD <= 300;
		}
		if (validityVerdict == false) {
			return 75;
		}
		int IKELife = activationDetails.ikeLife;
		DebugLog.logDebug(TAG, "enter validate_IKELife");
		if ((IKELife == -1) || (IKELife == 0)) {
			validityVerdict = true;
		} else {
			// 0 and -1 pass. Otherwise the lifetime must be 300 to 86400. ESP life below follows
			// the same rule with code 77.
			validityVerdict = IKELife >= 300 && IKELife <= 86400;
		}
		if (validityVerdict == false) {
			return 76;
		}
		int ESPLife = activationDetails.espLife;
		DebugLog.logDebug(TAG, "enter validate_ESPLife");
		if ((ESPLife == -1) || (ESPLife == 0)) {
			validityVerdict = true;
		} else {
			validityVerdict = ESPLife >= 300 && ESPLife <= 86400;
		}
		if (validityVerdict == false) {
			return 77;
		}
		String IDi = activationDetails.idi;
		DebugLog.logDebug(TAG, "enter validate_IDi param = " + IDi);
		// IDi, IDr and STI only have a 64-character limit.
		if (!StringUtils.isNullOrEmpty(IDi) && IDi.length() > 64) {
			return 78;
		}
		String IDr = activationDetails.idr;
		DebugLog.logDebug(TAG, "enter validate_IDr param = " + IDr);
		if (!StringUtils.isNullOrEmpty(IDr) && IDr.length() > 64) {
			return 79;
		}
		String STI = activationDetails.stiValue;
		DebugLog.logDebug(TAG, "enter validate_STI param = " + STI);
		if (!StringUtils.isNullOrEmpty(STI) && STI.length() > 64) {
			return 86;
		}
		// The last check runs on this object's WiFi MMS fields and can trim its proxy. Its nonzero
		// code is returned as is.
		int mmsWifiValidateInt = validateMmsWifi();
		if (mmsWifiValidateInt <= 0) {
			return 0;
		}
		return mmsWifiValidateInt;
	}

	/**
	 * INITIAL_ACTIVATION is the static default and the only value that changes what
	 * saveConfigurationInEngMenu writes.
	 */
	public enum ActivationType {
		INITIAL_ACTIVATION,
		CONFIGPULL,
		OTHER
	}
}
