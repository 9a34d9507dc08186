package com.selnevan.ello.ngn.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.PowerManager;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.common.ConfigPullManager;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.events.InviteSession2;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.sip.BaseSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.GenericCache;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.provider.RegCacheContract;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;
import java.util.Scanner;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * Service that controls the SIP stack (Start/Stop). Psedo Android Service.
 */
public final class FeatureFlags
		implements NgnSessionService, tinyWRAPConstants {


	private static PowerManager.WakeLock registrationWakeLock;

	private final AlarmHandler callbackHandler = new AlarmHandler(this);

	private static ConferenceDialog activeSession;
	private static long callTimestamp;
	private static int g5xxCount = 0;
	private static int configPullRetries = 0;
	private static int contactRequestRetries = 0;
	public static ConnectivityManager.NetworkCallback networkCallback;
	public static NetworkRequest networkRequest;
	private static long lastTimestamp;
	private static int errorCount = 0;
	private static int g4xx6xxCount = 0;
	public static boolean analyticsEnabled = false;
	public static boolean conferenceActive = false;
	public static String callerUri = null;
	public static boolean conferenceEnabled = false;
	public static boolean isSmsPending = false;
	public static boolean autoAnswer = false;
	// Default identity used by stack
	private static String defaultIdentity = null;

	// Default SIP URI identity used by stack
	private static String defaultSipUriIdentity = null;

	private static int activeSessionCount = 0;

	private static int configPull403Count;
	private static int configPull401Count;

	private static Network activeNetwork = null;

	@Override
	public final boolean clearSessions() {
		DebugLog.logInfo("SmartChat:NgnSipService", "starting...");
		return true;
	}

	@Override
	public final boolean startRegistration() {
		DebugLog.logInfo("SmartChat:NgnSipService", "stopping...");
		// Releasing a wake lock that is not held throws on Android, so release only when held.
		if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
			DebugLog.logInfo("SmartChat:NgnSipService",
					"BENCHMARKING Wakelock - RegistrationLock Released wake lock");
			registrationWakeLock.release();
		}
		return true;
	}

	@Override
	public final String getUserName() {
		// Read from settings once and cached; later changes to DEFAULT_IDENTITY are not seen.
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

	@Override
	public final String getDomain() {
		// Cached after the first read of DEFAULT_IDENTITY; setDefaultSipUriIdentity replaces the
		// cached value directly.
		if (defaultSipUriIdentity == null) {
			defaultSipUriIdentity = UriUtils.normalizeUri(Engine.initMediaStack().getSettings()
					.getString(ConfigKeys.DEFAULT_IDENTITY,
							"sip:+12345@sip.example"));
		}
		DebugLog.logInfo("SmartChat:NgnSipService", "getDefaultSIPUriIdentity..."
				+ defaultSipUriIdentity);
		return defaultSipUriIdentity;
	}

	@Override
	public final boolean isSecure() {
		// Without a registration session this reports false.
		if (NgnShimLayerService.registrationSession != null) {
			return NgnShimLayerService.registrationSession.isRegistrationActive();
		}
		return false;
	}

	@Override
	public final AlarmHandler getAuthState() {
		return callbackHandler;
	}

	public static final void setDefaultSipUriIdentity(final String identity) {
		defaultSipUriIdentity = identity;
		DebugLog.logInfo("SmartChat:NgnSipService", "setDefaultSIPUriIdentity..."
				+ defaultSipUriIdentity);
	}

	private final class NetworkCallbackListener extends
			ConnectivityManager.NetworkCallback {

		public NetworkCallbackListener() {
			super();
			// Builds the shared static request for a cellular network with internet capability;
			// each new listener replaces it.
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
			// Stored so bindProcessToNetwork can bind to it later.
			activeNetwork = network;
			Engine.initMediaStack().getNetworkService().connectivityRefresh();
		}

		@Override
		public final void onLost(Network network) {
			super.onLost(network);
			DebugLog.logWarn("SmartChat:NgnSipService",
					"NetworkCallbackListener.onLost: network : " + network);
			// Losing the network unregisters the callback and clears the process binding and the
			// stored network.
			clearRegistrationState();
		}
	}

	public static final class AlarmHandler {

		private static final GenericCache<Integer, String> callIdMap = new GenericCache<>();

		private static boolean conferenceRefer = false;

		private final FeatureFlags sipService;

		private AlarmHandler(FeatureFlags service) {
			sipService = service;
		}

		/**
		 * Stops the keep alive timeout timer.
		 */
		public static void stopKeepAliveTimeoutTimer() {
			DebugLog.logInfo("SmartChat:NgnSipService",
					"stopKeepAlvietimeoutTimer AlarmEvent");

			// An interval of 0 stops the keep-alive timeout.
			TimerHandler.getInstance().updateKeepAlivePongInterval(0);
		}

		/**
		 * Copies pushData up to and including the first 0x83 byte, then on through the next 0x00
		 * byte, and stores only that prefix. For 01 83 41 42 00 99, pduLen is 5 and the trailing
		 * 99 is dropped. Without an 0x83 byte the whole array is kept. An empty array stores an
		 * empty PDU, and a null array throws before anything is stored.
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
					// Leaves the outer loop whether or not a 0x00 byte was found, so no bytes
					// after the first content location are copied.
					break;
				}
				i++;
			}
			DebugLog.logInfo("SmartChat:NgnSipService", "pduLen : " + pduLen);
			final byte[] decodeData = new byte[pduLen];
			System.arraycopy(data, 0, decodeData, 0, pduLen);

			final int connNetType = NetworkService.getNetworkCallType();
			DebugLog.logInfo("SmartChat:NgnSipService", "connNetType " + connNetType);
			AnalyticsUtil.countSms(AnalyticsUtil.MessageDirection.MT,connNetType);
			DebugLog.logInfo("SmartChat:NgnSipService",
					"Analytical Recieved MMS over wifi  is Updated");
			AppLibRegistry.CarrierCapabilities.storeMmsPdu(NgnAppInfo.getContext(),
					decodeData);
		}

		/**
		 * Only PIDs 0 and 0x40 are accepted; every other value returns false.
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
	}

	/**
	 * Each key must be found at an index greater than 0, so a key at the very start of the string
	 * counts as absent. Values are read by skipping the opening quote after the key and stopping
	 * at the next quote, so state="active" gives "active". A missing closing quote leaves the
	 * field null.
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
			reg_event_startIdx = subscriptionString.indexOf("state=");
			if (reg_event_startIdx > 0) {
				tagIdx = reg_event_startIdx + "state=".length(); // Incrementing beginIndex by length of "state="
				tagIdx = tagIdx + 1; // Incrementing tagIdx by 1 to skip the opening quote
				regState_str = subscriptionString.substring(Math.min(tagIdx,
						subscriptionString.length()));
				DebugLog.logDebug("SmartChat:NgnSipService", "String after state: "
						+ regState_str);
				reg_event_endIdx = regState_str.indexOf("\"");
				registrationInfo.state = reg_event_endIdx >= 0 ? regState_str
						.substring(0, reg_event_endIdx) : null;
				DebugLog.logDebug("SmartChat:NgnSipService", "State Value: "
						+ registrationInfo.state);
			} else {
				registrationInfo.state = null;
			}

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
				// The contact URI is only compared against the cache while the state is "active".
				if ("active".equalsIgnoreCase(registrationInfo.state)) {
					reg_event_startIdx = subscriptionString.indexOf("uri>");
					if (reg_event_startIdx > 0) {
						// Skips "uri>", so "<uri>sip:a@b;x</uri>" yields "sip:a@b;x", and the loop
						// below cuts it at the first ';' to "sip:a@b".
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
							// The flag ends true only when the cache has rows and none equals the
							// contact URI. Each non-matching row sets it, and a matching row
							// resets it and stops the scan. An empty cache leaves it false.
							volte_coexistence = false;
							Cursor cursor = null;
							try {
								cursor = NgnAppInfo.getContext()
										.getContentResolver()
										.query(RegCacheContract.CONTENT_URI, null, null,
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
										contactUri.trim();
										storedSipUri.trim();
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
				}
				// Each pass drops everything up to the end of the current "unknown-param>", so the
				// loop advances through the string. It stops when no pair remains or the end tag
				// comes before the name.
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

				// When coexistence is detected, the parsed state and event are overridden to
				// terminated/deactivated whatever the notify said, and the stored
				// VOLTE_COEXISTENCE setting is written as false.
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
				registrationInfo.event = null;
				registrationInfo.code = 0;
			}
			return registrationInfo;
		} catch (Throwable localThrowable) {
			throw rethrowUnchecked(localThrowable);
		}
	}

	// Parses tone duration, frequency and attenuation from the camel setup XML
	public static InviteSession2 parseCamelSetup(final String sip_xml) {
		// sipInfo is always returned non-null. Fields whose keys are absent keep their defaults,
		// and a null sip_xml throws.
		String sip_info_tag_string = null;
		String sip_info_duration_tag_string = null;
		String sip_info_atten_tag_string = null;
		InviteSession2 sipInfo = null;
		int sip_info_tag_index = 0;
		int sip_info_tag_end_index = 0;
		int checkValid = 0;

		DebugLog.logDebug("SmartChat:NgnSipService", "parseCamelSetUpXML");

		sip_info_tag_index = checkValid = sip_xml.indexOf("tone duration=");
		sipInfo = new InviteSession2();
		if (checkValid > 0) {
			sip_info_tag_index = sip_info_tag_index + "tone duration=".length();
			sip_info_tag_string = sip_xml.substring(sip_info_tag_index);
			DebugLog.logDebug("SmartChat:NgnSipService",
					"Sip info first substring: " + sip_info_tag_string);
			// The duration text runs up to and including the first 's' after the key, so tone
			// duration="30s" gives "30s" with the opening quote.
			sip_info_tag_index = sip_info_tag_string.indexOf("s");
			if (sip_info_tag_index > 0) {
				sip_info_duration_tag_string = sip_info_tag_string.substring(0,
						sip_info_tag_index + 1);
				DebugLog.logDebug("SmartChat:NgnSipService", "Sip info duration: "
						+sip_info_duration_tag_string);
			}

			// After a frequency is found, the search for atten= continues only in the text that
			// follows it.
			sip_info_tag_index = sip_info_tag_string.indexOf("tone1 freq=");
			if (sip_info_tag_index > 0) {
				sip_info_tag_index = sip_info_tag_index + "tone1 freq=".length();
				sip_info_tag_string = sip_info_tag_string
						.substring(sip_info_tag_index);
				// The frequency keeps any quotes and ends at the next space, so tone1 freq="425"
				// atten gives "425" in quotes.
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
				// Attenuation is taken only when "/>" comes after the key; the value runs from
				// just past "atten" up to "/>".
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

		// An 'm' anywhere in the duration text marks the value as minutes.
		if (sip_info_duration_tag_string != null
				&& sip_info_duration_tag_string.contains("m")) {
			sipInfo.inMinutes = true;
		} else {
			sipInfo.inMinutes = false;
		}

		if (sip_info_duration_tag_string != null) {
			// Non-digit runs are delimiters, so the first digit run becomes the duration: "30s"
			// gives 30 and "2m30s" gives 2, with inMinutes true.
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
	 * The cast to T is unchecked and erased, so the compiler accepts the throw without a throws
	 * clause. The return type lets callers write "throw rethrowUnchecked(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static void triggerConfigPullForErrorCase(final int errorcode) {
	    DebugLog.logDebug("SmartChat:NgnSipService", "Enter triggerConfigPullForErrorCase");
        // Runs on a new thread so the caller returns at once.
        Thread r = new Thread(new SessionHangupTask(errorcode));
        r.start();
	}

    public static void cancelRegistrationTimer() {
        DebugLog.logInfo("SmartChat:NgnSipService", "startRequestnetwork Enter");
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (AppUtils.targetsMarshmallowOrLater()) {
            // Both static fields must already be set; the request is the cellular,
            // internet-capable one built by NetworkCallbackListener.
            connectivityManager
                    .requestNetwork(networkRequest, networkCallback);
        } else {
            connectivityManager.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            DebugLog.logInfo("SmartChat:NgnSipService",
                    "Wrong result of startUsingNetworkFeature, maybe problems");
            // autoAnswer holds the result of starting the registration retry timer on the
            // pre-Marshmallow path.
            autoAnswer = TimerHandler.getInstance().manageRegRetryTimer(true);
        }
    }

	// Returns true when the text is handled internally and must not be processed further
	private static boolean isReservedText(final String text) {
		// Null text, CS procedure text and carrier config-push text all count as reserved; only
		// other text returns false.
		boolean reserved = true;
		DebugLog.logDebug("SmartChat:NgnSipService", "isReservedText = " + text);
		if (text == null) {
			DebugLog.logInfo("SmartChat:NgnSipService", "Received null text. Do not process further.");
		} else if (text.equalsIgnoreCase(SmsSender.CS_PROCEDURE_SMS_TEXT)) {
			DebugLog.logInfo("SmartChat:NgnSipService", "CS Procedure SMS received over WI-FI");
		} else {
			AppLibRegistry.getAppHost();
			if (CarrierRules.isConfigPushText(text)) {
				DebugLog.logInfo("SmartChat:NgnSipService", "Received carrier specific configPush text " + text);
				// A config-push text triggers a config pull as a side effect.
				ConfigPullManager.getInstance().triggerConfigPull();
			} else {
				reserved = false;
			}
		}
		return reserved;
	}

	public static void clearRegistrationState() {
		if (networkCallback != null) {
			ConnectivityManager connectivityManager = getConnectivityManager();
			// Unregistering a callback that is not registered throws IllegalArgumentException,
			// which is logged and ignored here.
			try {
				if (AppUtils.targetsMarshmallowOrLater()) {
					connectivityManager
							.unregisterNetworkCallback(networkCallback);
					connectivityManager.bindProcessToNetwork(null);
				} else {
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
		// Cleared in all cases, so bindProcessToNetwork does nothing until onAvailable reports a
		// network again.
		activeNetwork = null;
	}

	// Removes the registered sip URI from the cache table
	private static void deleteRegisteredUri(final String sipUri) {
		String currentRegisteredUri = sipUri;
		int count;
		DebugLog.logDebug("SmartChat:NgnSipService",
				"deleteRegistredCurrentUrifromSC_DB : uri : "
						+ currentRegisteredUri);
		// The URI is passed as a selection argument, not concatenated into the clause; count is 0
		// when no row matches.
		count = NgnAppInfo
				.getContext()
				.getContentResolver()
				.delete(RegCacheContract.CONTENT_URI, "sip_uri = ?",
						new String[]{currentRegisteredUri});
		DebugLog.logDebug("SmartChat:NgnSipService", "Sip Uri removed from the cache "
				+ currentRegisteredUri + count);
	}

	// Saves the expiry time of the associated sip uri
	public static void saveAssociatedUri(final String associatedSipUris,
			final long finalExpiresTime) {
		int count;
		DebugLog.logDebug("SmartChat:NgnSipService",
				"updateRegistredCurrentUriToSCDB : uri : "
						+ associatedSipUris);
		ContentValues values = new ContentValues();
		values.put("expiry_time", finalExpiresTime);
		// Only existing rows for the URI are updated; an unknown URI changes nothing and count is
		// 0.
		count = NgnAppInfo
				.getContext()
				.getContentResolver()
				.update(RegCacheContract.CONTENT_URI, values, "sip_uri = ?",
						new String[]{associatedSipUris});
		DebugLog.logDebug("SmartChat:NgnSipService", "Updated into  DB is:" +count);

	}

	/**
	 * Binds the process to the network reported by the network callback
	 */
	public static void bindProcessToNetwork() {
		// Does nothing before onAvailable has stored a network, and nothing before Lollipop.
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

	public static boolean isConnected() {
		if (activeSession != null) {
			// True only when both the active session and the registration session are CONNECTED.
			return activeSession.getConnectionState().equals(
					BaseSession.State.CONNECTED)
					&& (NgnShimLayerService.registrationSession != null && NgnShimLayerService.registrationSession
					.getConnectionState().equals(
							BaseSession.State.CONNECTED));
		} else {
			return false;
		}
	}

	public static int getStatus() {
		return activeSessionCount;
	}


}
