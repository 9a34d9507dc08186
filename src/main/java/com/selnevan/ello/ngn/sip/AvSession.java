/*
 * Wraps one native tinyWRAP CallSession as an audio/video call and keeps a static registry of live
 * calls keyed by session id. createOutgoing and createIncoming build a session and register it;
 * the constructor stamps SIP headers and feature tags from NgnSettings. releaseSession removes a
 * session and, once the registry is empty, restores Wi-Fi and registration state. setState
 * attaches the media proxy plugins from the native media manager, sizes the echo tail and hooks
 * T.140 text. Static helpers scan the registry under its lock to find held, ringing, waiting or
 * conference sessions and to drive conference REFER and hangups.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.selnevan.ello.Engine;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.conference.ConfCallEvent;
import com.selnevan.ello.conference.ConfCallLogger;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.media.NgnCallState;
import com.selnevan.ello.ngn.media.NgnPluginInitializer;
import com.selnevan.ello.ngn.media.NgnProxyAudioConsumer;
import com.selnevan.ello.ngn.media.NgnProxyAudioProducer;
import com.selnevan.ello.ngn.media.NgnProxyPlugin;
import com.selnevan.ello.ngn.media.NgnProxyVideoConsumer;
import com.selnevan.ello.ngn.media.NgnProxyVideoProducer;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.DateUtil;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.MessageStatus;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.Codec;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.ProxyPlugin;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.T140Callback;
import org.doubango.tinyWRAP.T140CallbackData;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tmedia_bandwidth_level_t;
import org.doubango.tinyWRAP.tmedia_qos_strength_t;
import org.doubango.tinyWRAP.tmedia_qos_stype_t;
import org.doubango.tinyWRAP.tmedia_t140_data_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * Each instance owns one CallSession, built in the constructor when none is passed in, together
 * with the media proxy plugins resolved for it. getSipSession hands that CallSession to the base
 * invite session.
 */
public final class AvSession extends NgnInviteSession {

	/**
	 * Created only when the media type has T.140 and null otherwise; setState installs it on the
	 * call session on entering EARLY_MEDIA.
	 */
	private MessagingCallback t140Callback;
	/**
	 * Read from PRECONDITION_ENABLED in the constructor, defaulting to true.
	 */
	private boolean preconditionEnabled;
	private final NgnSettings sessionConfig;

	/**
	 * Id of a linked session, taken from NgnShimLayerService at construction. releaseSession also
	 * releases the session registered under this id unless the value is -1.
	 */
	public long stnSessionId;
	/**
	 * Static, so each new session overwrites the value every other session sees. It holds the last
	 * P-Access-Network-Info value from AppUtils, or null.
	 */
	public static String paniHeader;
	public boolean speakerOn;
	private boolean muteOn;
	/**
	 * Key of this call's row in the conference tracker table, which hasConfCallEntry looks up. The
	 * constructor sets it to 0.
	 */
	public long wifiCallEventId;

	public boolean isTerminated;
	public boolean isEchoTailSet;
	/**
	 * Starts at 1; onVolumeChanged treats 2 as the Bluetooth route.
	 */
	private int audioRoute = 1;
	private boolean ringerStopped = false;

	public boolean isIncoming;
	public boolean isRefer;
	public String callId;
	public String toTag;
	public String fromTag;

	private boolean videoMuteOn;
	private boolean userBusy = false;
	private boolean busyTonePlayed = false;
	private boolean alternativeService = false;
	public boolean videoCallRequested;
	public boolean videoCallPending;
	public boolean isConfCallLeg;
	public boolean isUssd;
	public String replacesHeader;
	/**
	 * Guard for initializeConsumersAndProducers2. It becomes true only after the plugin lookup
	 * completes, and updateMediaType and upgradeToVideo clear it to force a new lookup.
	 */
	private boolean producersInitialized;

	/**
	 * Registry of live sessions keyed by getId(). Every add and remove in this class happens under
	 * this map's monitor, and most scanning helpers take the same lock.
	 */
	private static final NgnObservableHashMap<Long, AvSession> sessions = new NgnObservableHashMap<Long, AvSession>();
	/**
	 * STN URIs keyed by session id. releaseSession drops the entry for a released session and the
	 * entry for its linked stnSessionId.
	 */
	public static final NgnObservableHashMap<Long, String> stnSessionUris = new NgnObservableHashMap<Long, String>();
	/**
	 * Maps remote party URI to a placeholder 0 and is filled by addMemberInConferenceCallList.
	 * Putting the same URI twice keeps a single entry.
	 */
	public static final NgnObservableHashMap<String, Long> conferenceMemberIds = new NgnObservableHashMap<String, Long>();
	/**
	 * isMergeAllowed reads its size as the number of connected conference members.
	 */
	public static final HashSet<String> connectedConfMembers = new HashSet<String>();

	
	private CallSession callSession;
	private NgnProxyVideoConsumer videoConsumer;
	private NgnProxyVideoProducer videoProducer;
	private NgnProxyAudioConsumer audioConsumer;
	private NgnProxyAudioProducer audioProducer;
	private Context context;
	private long sessionTime;

	/**
	 * Settings are read once here and kept for the life of the call. callType picks the feature
	 * tags: 1 adds the GSMA IP call tag and headers, 2 adds the MMTel ICSI tag and headers, and
	 * any other value adds neither. createOutgoing always passes 2; createIncoming passes its
	 * caller's value.
	 */
	private AvSession(final SecureSipStack sipStack, final CallSession session, final MediaType mediaType,
			final CallState state, int callType) {
		super(sipStack);

		// A null session means an outgoing call, so a fresh native CallSession is built on the
		// same stack.
		this.callSession = session != null ? session : new CallSession(sipStack);
		this.mediaType = mediaType;
		this.sessionConfig = Engine.initMediaStack().getSettings();

		this.preconditionEnabled = this.sessionConfig.getBoolean(ConfigKeys.PRECONDITION_ENABLED, true);
		this.sessionTime = 0;
		this.callId = null;
		this.toTag = null;
		this.fromTag = null;
		this.wifiCallEventId = 0;
		this.isIncoming = state == CallState.INCOMING ? true : false;
		videoCallRequested = false;
		videoCallPending = false;
		isUssd = false;
		isEchoTailSet = false;
		isConfCallLeg = false;
		replacesHeader = null;
		isRefer = false;

		this.isTerminated = false;

		super.setSigCompId(sipStack.getSigCompCompartment());
		// Reliable provisional responses are requested for every call.
		this.callSession.set100rel(true);

		// When the keys are unset, the session timer runs at 3600 seconds with UAC as the
		// refresher.
		if (this.sessionConfig.getBoolean(ConfigKeys.SESSION_TIMER_ENABLED, true)) {
			this.callSession.setSessionTimer(
					this.sessionConfig.getInt(ConfigKeys.SESSION_TIMER_EXPIRES,
							3600),
					this.sessionConfig.getString(ConfigKeys.SESSION_TIMER_REFRESHER,
							"UAC"));
		}

		// Only the fallbacks differ between the two branches. With SEND_PRECONDITION on, unset
		// keys fall back to segmented/optional; otherwise they fall back to the ConfigKeys
		// defaults. A stored value in either key wins in both cases.
		boolean bSendPrecondition = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SEND_PRECONDITION, false);
		DebugLog.logInfo("SmartChat:NgnAVSession", "Send Precondition : " + bSendPrecondition);
		if (bSendPrecondition) {
			this.callSession.setQoS(
					tmedia_qos_stype_t.valueOf(this.sessionConfig.getString(ConfigKeys.QOS_TYPE,
							tmedia_qos_stype_t.tmedia_qos_stype_segmented.toString())),
					tmedia_qos_strength_t.valueOf(this.sessionConfig.getString(ConfigKeys.QOS_STRENGTH,
							tmedia_qos_strength_t.tmedia_qos_strength_optional.toString())));
		} else {
			this.callSession.setQoS(tmedia_qos_stype_t.valueOf(this.sessionConfig.getString(ConfigKeys.QOS_TYPE,
					ConfigKeys.DEFAULT_QOS_TYPE)),
					tmedia_qos_strength_t.valueOf(this.sessionConfig.getString(ConfigKeys.QOS_STRENGTH,
							ConfigKeys.DEFAULT_QOS_STRENGTH)));
		}

		// T.140
		if (MediaType.hasT140(this.getMediaType())) {
			// The callback holds this session so incoming text can be tagged with its id and
			// remote URI.
			this.t140Callback = new MessagingCallback(this);
		}

		// Set P-Preferred-Service and Accept-Contact headers
		if (callType == 1) {
			this.addCaps("+g.gsma.rcs.ipcall");
			this.addHeader("Accept-Contact", "+g.gsma.rcs.ipcall;require;explicit");
			this.addHeader("P-Preferred-Service", "+g.gsma.rcs.ipcall");
			DebugLog.logInfo("SmartChat:NgnAVSession", "Create session for Ello Call");
		} else if (callType == 2) {
			this.addCaps("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
			this.addHeader("Accept-Contact",
					"*;+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
			this.addHeader("P-Preferred-Service", "urn:urn-7:3gpp-service.ims.icsi.mmtel");
			DebugLog.logInfo("SmartChat:NgnAVSession", "Create session for Wi-Fi Call");
		}

		// handoutMode gates two things. Any mode other than AvCallManager.stateNone adds the
		// dynamic-stn cap. Only AvCallManager.toneEnabled passes the configured RTP threshold and
		// jitter limit to the native side.
		int handoutMode = this.sessionConfig.getInt(ConfigKeys.HANDOUT_MODE, 0);
		if (handoutMode != AvCallManager.stateNone) {
			DebugLog.logInfo("SmartChat:NgnAVSession", "Handout enabled; so including stn cap");
			this.addCaps("+g.3gpp.dynamic-stn");
		} else {
			DebugLog.logInfo("SmartChat:NgnAVSession", "Handout disabled --not including stn cap");
		}

		this.addCaps("video");
		int xtendlibAmd = this.sessionConfig.getInt(ConfigKeys.RTP_THRESHOLD, 100);
		double acceptableJitter = this.sessionConfig.getFloat(ConfigKeys.RTP_JITTER_THRESHOLD);
		if (handoutMode == AvCallManager.toneEnabled) {
			this.callSession.sendRTPThreshold(xtendlibAmd, acceptableJitter);
		} else {
			// Every other mode sends the fixed pair 100 and 1000.0 instead of the configured
			// values.
			this.callSession.sendRTPThreshold(100, 1000.0);
		}

		// The PLANI header is added only when the PANI value names an i-wlan node and AppUtils
		// returns a PLANI. Its header name comes from the app host's getDomain().
		paniHeader = AppUtils.getPani();
		if (paniHeader != null) {
			DebugLog.logDebug("SmartChat:NgnAVSession", "PANI headerValue : " + paniHeader);
			this.addHeader("P-Access-Network-Info", paniHeader);

			if (paniHeader.contains("i-wlan-node-id")) {
				String plani = AppUtils.getPlani();
				if (plani != null) {
					this.addHeader(AppLibRegistry.getAppHost().getDomain(), plani);
					DebugLog.logDebug("SmartChat:NgnAVSession", "Added PLANI value is " + plani);
				} else {
					DebugLog.logDebug("SmartChat:NgnAVSession", "Not able to read the PLANI value");
				}
			}
		}

		this.stnSessionId = NgnShimLayerService.getPsHandoverSessionId();

		// Adds the +sip.instance tag with AppUtils.getSipInstance() as its value.
		this.addCapsWithValue("+sip.instance", AppUtils.getSipInstance());
		this.addHeader("P-Early-Media", "supported");
		this.addHeader("Accept", "application/sdp");
		// super.setState is called, not the override, so no plugin lookup or change notification
		// runs while the object is still being built.
		super.setState(state);
		super.setReferStatus(ReferStatus.NONE);
	}

	/**
	 * Returns the registry entry at position 0, in whatever order NgnObservableHashMap.getAt uses.
	 */
	public static AvSession getCurrentSession() {
		return sessions.getAt(0);
	}

	/**
	 * Observers are detached first and then the entries are cleared. No session's release() is
	 * called here, unlike in releaseSession.
	 */
	public static void releaseAllSessions() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "releaseAllSessions");

		synchronized (sessions) {
			sessions.deleteObservers();
			sessions.entrySet().clear();
		}
		synchronized (stnSessionUris) {
			stnSessionUris.deleteObservers();
			stnSessionUris.entrySet().clear();
		}
	}

	/**
	 * Network call types other than 1 and 5 turn Wi-Fi off for the call and record this in
	 * FeatureFlags.wifiDisabledByCall. releaseSession reads that flag to turn Wi-Fi back on once
	 * no session remains.
	 */
	public static AvSession createOutgoing(final SecureSipStack stack, final MediaType type) {
		int callType = NetworkService.getNetworkCallType();
		if (callType != 1 && callType != 5) {
			WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
				FeatureFlags.wifiDisabledByCall = true;
			}
		}

		AvSession session;
		// Construction and registration share the lock, so a scan never sees a half-registered
		// call. The local URI falls back to a placeholder SIP URI when SELF_NUMBER_URI is unset.
		synchronized (sessions) {
			session = new AvSession(stack, null, type, CallState.INPROGRESS, 2);
			sessions.put(session.getId(), session);

			session.setLocalPartyUri(
					Engine.initMediaStack().getSettings().getString(ConfigKeys.SELF_NUMBER_URI, "sip:+12345@voip-cloud.example"));
		}

		return session;
	}

	/**
	 * Returns null for MediaType.None, before any Wi-Fi change or registration. domain becomes the
	 * remote party URI, and the To URI comes from the message's t header, the compact form of To.
	 */
	public static AvSession createIncoming(final SecureSipStack stack, final CallSession session,
			final twrap_media_type_t media, SipMessage msg, int callType, String domain) {
		final MediaType type = MediaType.fromNative(media);

		AvSession avSession = null;

		if (type == MediaType.None) {
			DebugLog.logWarn("SmartChat:NgnAVSession", "Invalid media type");
			return avSession;
		}
		int networkCallType = NetworkService.getNetworkCallType();
		if (networkCallType != 1 && networkCallType != 5) {
			WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
				FeatureFlags.wifiDisabledByCall = true;
			}
		}

		synchronized (sessions) {
			avSession = new AvSession(stack, session, type, CallState.INCOMING, callType);
			avSession.setRemotePartyUri(domain);
			avSession.setToUri(msg.getSipHeaderValue("t"));

			sessions.put(avSession.getId(), avSession);
		}

		return avSession;
	}

	/**
	 * release() runs before removal, so the native session is torn down while it is still
	 * registered. The linked session under stnSessionId, if registered, is then released and
	 * removed too. When the registry ends up empty, registration cleanup runs, Wi-Fi turned off by
	 * the call is restored, and a waiting deregistration starts a mode toggle. A null or
	 * unregistered session skips the first block but still reaches the empty-registry checks.
	 */
	public static void releaseSession(final AvSession session) {
		DebugLog.logInfo("SmartChat:NgnAVSession", "Enter releaseSession size: " + sessions.size());
		synchronized (sessions) {
			if (session != null && sessions.containsKey(session.getId())) {
				final long id = session.getId();

				DebugLog.logInfo("SmartChat:NgnAVSession", "While remove session ID"
						+ id);
				session.release();

				sessions.remove(id);

				synchronized (stnSessionUris) {
					DebugLog.logInfo("SmartChat:NgnAVSession", "synchronized STN session");
					if (null != stnSessionUris) {
						DebugLog.logInfo("SmartChat:NgnAVSession", "clear entry from sSessionSTN");
						stnSessionUris.remove(id);
						DebugLog.logInfo("SmartChat:NgnAVSession", "entry cleared from sSessionSTN");
					}
				}
			}
		}

		// Example: releasing session 7 whose stnSessionId is 9 removes both 7 and 9 and both of
		// their STN URI entries. An stnSessionId of -1 skips this block.
		if (null != session && (-1 != session.stnSessionId) && sessions.containsKey(session.stnSessionId)) {

			sessions.get(session.stnSessionId).release();

			sessions.remove(session.stnSessionId);

			synchronized (stnSessionUris) {
				DebugLog.logInfo("SmartChat:NgnAVSession", "synchronized STN session");
				if (null != stnSessionUris) {
					DebugLog.logInfo("SmartChat:NgnAVSession", "clear entry from sSessionSTN");
					stnSessionUris.remove(session.stnSessionId);
					DebugLog.logInfo("SmartChat:NgnAVSession", "entry cleared from sSessionSTN");
				}
			}
		}

		DebugLog.logInfo("SmartChat:NgnAVSession", "Exit releaseSession size: " + sessions.size());
		if (sessions.size() == 0) {
			RegistrationRulesUtil.regDregOnWifiCallEnd();
			if (FeatureFlags.wifiDisabledByCall) {
				if (!NetworkService.isWifiConnected()) {
					// ReleaseTask starts only when Wi-Fi is not connected at this point. Wi-Fi is
					// then re-enabled if it is off, and the flag is cleared only in that case.
					new Thread(new ReleaseTask()).start();
				}
				WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService(Context.WIFI_SERVICE);
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
					FeatureFlags.wifiDisabledByCall = false;
				}
			}

			// A deregistration that arrived during the call is carried out on its own thread now
			// that no call remains.
			if (RegistrationRulesUtil.getPendingDeregistration()) {
				DebugLog.logInfo("SmartChat:NgnAVSession", "Wifi Call is released after deactivate is received");
				new Thread(new ModeToggleTask()).start();
			}
		}

	}

	/**
	 * Counts tracker rows whose _id equals the given id. Any query exception is logged and
	 * reported as false, and the cursor is closed on every path.
	 */
	public static boolean hasConfCallEntry(long wifiCallEventId) {
		DebugLog.logDebug("SmartChat:NgnAVSession", "isCallIdExistsinConfCallTable: wifiEventId: "
				+ wifiCallEventId);
		Cursor cursor = null;
		boolean isEventIdExist = false;
		try {
			Context mContext = NgnAppInfo.getContext();
			// Selection criteria for uri
			String where = "_id = ?";

			cursor = mContext.getContentResolver().query(
					SmartChatContract.ConfCallTrackerContract.uri,
					null, where, new String[] { "" + wifiCallEventId }, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					DebugLog.logDebug("SmartChat:NgnAVSession", "count: "+ cursor.getCount());
					isEventIdExist = true;
				}
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:NgnAVSession", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		DebugLog.logDebug("SmartChat:NgnAVSession", "isEventIdExist: " + isEventIdExist);
		return isEventIdExist;
	}

	/**
	 * Returns false when no session has the id. A None type keeps the old media type and returns
	 * false. The plugins are still looked up again, because the guard is cleared first.
	 */
	public static boolean updateMediaType(final long sessionId, final twrap_media_type_t media) {
		AvSession session = getSessionById(sessionId);
		if (session != null) {
			final MediaType type = MediaType.fromNative(media);
			boolean ret = true;

			if (type != MediaType.None) {
				session.mediaType = type;
			} else {
				ret = false;
			}
			DebugLog.logDebug("SmartChat:NgnAVSession", "handleMediaUpdate");
			session.producersInitialized = false;
			session.initializeConsumersAndProducers2();

			return ret;
		}

		return false;
	}

	/**
	 * Uplink gain is pushed on every call, before the guard, so a changed AUDIO_UL_GAIN takes
	 * effect even after the plugins are attached. A null media manager returns false and leaves
	 * the guard clear, so a later state change retries. For each media kind the type carries, the
	 * proxy plugin found in the manager is resolved by id through NgnPluginInitializer and bound
	 * to this session id. A plugin that is not found leaves its field as it was.
	 */
	private boolean initializeConsumersAndProducers2() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "initializeConsumersAndProducers()");
		DebugLog.logDebug("SmartChat:NgnAVSession", "Manufacturer : " + Build.MANUFACTURER);
		DebugLog.logDebug("SmartChat:NgnAVSession", "modelName : " + Build.MODEL);
		int iValue = this.sessionConfig.getInt(ConfigKeys.AUDIO_UL_GAIN, ConfigKeys.DEFAULT_AUDIO_UL_GAIN);
		MediaSessionMgr mgr = this.getMediaMgr2();
		if (mgr != null) {
			mgr.producerSetInt32(twrap_media_type_t.twrap_media_audio, "gain", iValue);
		}
		DebugLog.logDebug("SmartChat:NgnAVSession", "Audio UL Gain Values set to : " + iValue);

		if (this.producersInitialized) {
			DebugLog.logInfo("SmartChat:NgnAVSession", "ConsumersAndProducers already initialized");
			return true;
		}

		// The cellular connect request is made only on a full initialization, never on the
		// early-return path.
		Engine.initMediaStack().getNetworkService().connectCellular();

		final MediaSessionMgr mgr1 = this.getMediaMgr2();
		if (null == mgr1) {
			return false;
		}

		if (MediaType.hasVideo(this.mediaType)) {
			ProxyPlugin plugin = mgr1.findProxyPluginConsumer(twrap_media_type_t.twrap_media_video);
			if (plugin != null) {
				NgnProxyPlugin consumer = NgnPluginInitializer.getPlugin(plugin.getId());
				if (consumer != null) {
					this.videoConsumer = (NgnProxyVideoConsumer) consumer;
					this.videoConsumer.setContext(this.context);
					this.videoConsumer.setSessionId(this.getId());
				}
			}

			plugin = mgr1.findProxyPluginProducer(twrap_media_type_t.twrap_media_video);
			if (plugin != null) {
				NgnProxyPlugin producer = NgnPluginInitializer.getPlugin(plugin.getId());
				if (producer != null) {
					this.videoProducer = (NgnProxyVideoProducer) producer;
					this.videoProducer.setContext(this.context);
					this.videoProducer.setSessionId(this.getId());
				}
			}
		}

		if (MediaType.hasAudio(this.mediaType)) {
			ProxyPlugin plugin = mgr1.findProxyPluginConsumer(twrap_media_type_t.twrap_media_audio);
			if (plugin != null) {
				NgnProxyPlugin consumer = NgnPluginInitializer.getPlugin(plugin.getId());
				if (consumer != null) {
					this.audioConsumer = (NgnProxyAudioConsumer) consumer;
					this.audioConsumer.setSessionId(this.getId());
				}
			}

			plugin = mgr1.findProxyPluginProducer(twrap_media_type_t.twrap_media_audio);
			if (plugin != null) {
				NgnProxyPlugin producer = NgnPluginInitializer.getPlugin(plugin.getId());
				if (producer != null) {
					this.audioProducer = (NgnProxyAudioProducer) producer;
					this.audioProducer.setSessionId(this.getId());
				}
			}
		}

		this.producersInitialized = true;
		return true;
	}

	/**
	 * Switches the audio mode to in-call only for devices matched by NgnAppInfo's device check; on
	 * all other devices it does nothing.
	 */
	private static void setCommunicationMode() {
		AudioManager audioManager = NgnAppInfo.getAudioManager();

		if (NgnAppInfo.isZteOrLgDevice()) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

	}

	/**
	 * A merge needs a configured limit of at least 3 and a known conference URI. Both the member
	 * count and the limit are reduced by one before they are compared. Example: limit 5 with 3
	 * connected members gives 2 < 4, so true; limit 5 with 5 members gives 4 < 4, so false.
	 */
	public static boolean isMergeAllowed() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "isMergeAllowed ");
		boolean bRet = false;
		int MIN_CONF_USERS = 3;

		int confUserlimit = AppUtils.getDefaultConfigInt();

		if (confUserlimit < MIN_CONF_USERS) {
			DebugLog.logDebug("SmartChat:NgnAVSession","isMergeAllowed confUsers: " + confUserlimit + " MIN_CONF_USERS: " + MIN_CONF_USERS);
			return bRet;
		}

		DebugLog.logDebug("SmartChat:NgnAVSession","isMergeAllowed confUsers: " + confUserlimit + " NgnAVSession.connected_ConfMember.size(): "
				+ connectedConfMembers.size());

		if (AppUtils.getConferenceUri() != null && connectedConfMembers != null) {
			int numConfMember = connectedConfMembers.size() - 1;
			confUserlimit -= 1;

			if (numConfMember < confUserlimit) {
				bRet = true;
			}
		}
		DebugLog.logInfo("SmartChat:NgnAVSession", "Call isMergeAllowed returning " + bRet);
		return bRet;
	}

	/**
	 * Hangs up every session that is not the conference and removes it through the iterator, which
	 * keeps the loop valid while entries go away. Sessions whose remote URI equals either
	 * conference URI are kept.
	 */
	public static void hangupConfCallLegsOnConfFail() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "hangupConfCallLegsOnConfFail");
		synchronized (sessions) {
			for (Iterator<Map.Entry<Long, AvSession>> it = sessions.entrySet().iterator(); it.hasNext();) {
				AvSession session = it.next().getValue();
				if (session != null) {
					CallState state = session.getState();
					DebugLog.logDebug("SmartChat:NgnAVSession", "session Id: " + session.getId()
							+ "  state:" + state + "referred state = " + session.getReferStatus());
					DebugLog.logDebug("SmartChat:NgnAVSession", "session.mRemotePartyUri: " +
							session.remotePartyUri + "  NgnSipService.Conference_URI:" + FeatureFlags.conferenceUri);
					final String conferenceUri = AppUtils.getConferenceUri();
					DebugLog.logDebug("SmartChat:NgnAVSession", "ConferenceUri = " + conferenceUri);
					if (session.remotePartyUri.equals(FeatureFlags.conferenceUri)
							|| session.remotePartyUri.equals(conferenceUri)) {
						continue;
					}

					DebugLog.logDebug("SmartChat:NgnAVSession", "hanging up all conf call legs");
					session.hangup();
					if (sessions.containsKey(session.getId())) {
						long id = session.getId();
						it.remove();
						DebugLog.logDebug("SmartChat:NgnAVSession", "removed session > id: " + id);
					}
				}
			}
		}

	}

	/**
	 * position goes straight to getAt, with no range check or lock here.
	 */
	public static AvSession getSessionAt(final int position) {
		return sessions.getAt(position);
	}

	public static AvSession getSessionById(final long id) {
		synchronized (sessions) {
			if (sessions.containsKey(id)) {
				return sessions.get(id);
			}
		}
		return null;
	}

	/**
	 * Builds callId;to-tag=…;from-tag=… from this session's dialog ids and hands it to
	 * NgnShimLayerService. Example: callId a1, toTag t2 and fromTag f3 give
	 * a1;to-tag=t2;from-tag=f3, and a null tag appears as the text null.
	 */
	public static void sendDialogInfo(AvSession session) {
		String replaceCallId = session.callId + ";to-tag=" + session.toTag + ";from-tag=" + session.fromTag;
		String hostAddress = session.remotePartyUri;
		NgnShimLayerService.saveReplacesHeader(replaceCallId);
	}

	public static String getStnSessionUri(long id) {
		return stnSessionUris.get(id);
	}

	/**
	 * Checks octet-align first and then the codec name, so an AMR string maps by its packing mode.
	 * AMR-WB is tested before AMR because every AMR-WB string also contains AMR. Example:
	 * AMR-WB/16000 octet-align=1 gives amr_wb_oa, PCMU/8000 gives pcmu, and an unmatched string
	 * stays tdav_codec_id_none.
	 */
	public static tdav_codec_id_t getNegotiatedCodecId(String codecInfo) {
		tdav_codec_id_t codecId = tdav_codec_id_t.tdav_codec_id_none;
		DebugLog.logInfo("SmartChat:NgnAVSession", "negotiatedCodecType  " + codecInfo);
		if (codecInfo.contains("octet-align=1")) {
			if (codecInfo.contains("AMR-WB")) {
				codecId = tdav_codec_id_t.tdav_codec_id_amr_wb_oa;
			} else if (codecInfo.contains("AMR")) {
				codecId = tdav_codec_id_t.tdav_codec_id_amr_nb_oa;
			}
		} else if (codecInfo.contains("octet-align=0")) {
			if (codecInfo.contains("AMR-WB")) {
				codecId = tdav_codec_id_t.tdav_codec_id_amr_wb_be;
			} else if (codecInfo.contains("AMR")) {
				codecId = tdav_codec_id_t.tdav_codec_id_amr_nb_be;
			}
		} else if (codecInfo.contains("PCMA")) {
			codecId = tdav_codec_id_t.tdav_codec_id_pcma;
		} else if (codecInfo.contains("PCMU")) {
			codecId = tdav_codec_id_t.tdav_codec_id_pcmu;
		} else if (codecInfo.contains("G722")) {
			codecId = tdav_codec_id_t.tdav_codec_id_g722;
		} else if (codecInfo.contains("G729")) {
			codecId = tdav_codec_id_t.tdav_codec_id_g729ab;
		}
		DebugLog.logInfo("SmartChat:NgnAVSession", "negotiatedCodecType codec id  " + codecId);
		return codecId;
	}

	/**
	 * Logs one leg against the conference call id for each registered session that is not a
	 * conference endpoint, has no tracker row yet and has a call id. The leg is logged as MT when
	 * incoming and as MO otherwise. Nothing is logged when the conference call id is empty.
	 */
	public static void updateConferenceLegs() {
		boolean onCellular = CellularStateMonitor.serviceAvailable;
		int callType = NetworkService.getNetworkCallType();
		String confId = getConferenceSession().callId;
		DebugLog.logDebug("SmartChat:NgnAVSession", "updateConferenceLegs confId: " + confId);
		if (!TextUtils.isEmpty(confId)) {
			synchronized (sessions) {
				for (AvSession avSession : sessions.values()) {
					DebugLog.logDebug("SmartChat:NgnAVSession", "remote URI for the session: "
							+ avSession.getRemotePartyUri() + " avSession.wifiCallEventId: " + avSession.wifiCallEventId);
					// A remote URI containing conf, in any case, counts as a conference endpoint
					// and is skipped.
					boolean isConfFact = avSession.getRemotePartyUri().toLowerCase().contains("conf");
					boolean isCallEventIdExist = hasConfCallEntry(avSession.wifiCallEventId);
					DebugLog.logDebug("SmartChat:NgnAVSession", "isCallEventIdExist: " + isCallEventIdExist
							+ " avSession.callId: " + avSession.callId + " isConfFact:" + isConfFact);
					if (!isConfFact && !isCallEventIdExist && avSession.callId != null) {
						String number = UriUtils.getUserName(avSession.getRemotePartyUri());
						DebugLog.logDebug("SmartChat:NgnAVSession", "wifiCallEventId: " + avSession.wifiCallEventId
								+ " avSession.callId: " + avSession.callId
								+ " avSession.isMTVoiceCall: " + avSession.isIncoming);
						if (avSession.isIncoming) {
							ConfCallLogger.logLeg(ConfCallEvent.Direction.MT, avSession.wifiCallEventId,
									avSession.getSessionTime(), confId, number, Boolean.valueOf(onCellular), callType,
									NetworkService.getNetworkCallType());
						} else {
							ConfCallLogger.logLeg(ConfCallEvent.Direction.MO, avSession.wifiCallEventId,
									avSession.getSessionTime(), confId, number, Boolean.valueOf(onCellular), callType,
									NetworkService.getNetworkCallType());
						}
					}
				}
			}
		}
	}

	/**
	 * Exposes the live map, not a copy; the helpers in this class lock on it while iterating.
	 */
	public static NgnObservableHashMap<Long, AvSession> getSessions() {
		return sessions;
	}

	public static boolean hasSession(long id) {
		synchronized (sessions) {
			return sessions.containsKey(id);
		}
	}

	public static int getSessionCount() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

	/**
	 * Each call refers at most one participant: the first leg whose refer status is NONE and whose
	 * URI is not a conference URI. The target session's headers are rewritten for the conference,
	 * and the leg is marked REFERRED so the next call picks a different leg. transfer is sent only
	 * when a leg was found.
	 */
	public static void sendReferToConferenceParticipants(long sessionId) {
		DebugLog.logDebug("SmartChat:NgnAVSession", "Find AV Session and send REFER to confernce participants");
		String conferenceUri = AppUtils.getConferenceUri();
		AvSession session = getSessionById(sessionId);
		synchronized (sessions) {
			if (session != null) {
				String referTo = null;
				for (AvSession leg : sessions.values()) {
					DebugLog.logDebug("SmartChat:NgnAVSession", "session Id: " + leg.getId()
							+ "  state:" + leg.getReferStatus());
					if (leg.getReferStatus() != ReferStatus.NONE || leg.remotePartyUri.equals(FeatureFlags.conferenceUri)
							|| leg.remotePartyUri.equals(conferenceUri)) {
						continue;
					}
					DebugLog.logDebug("SmartChat:NgnAVSession", "Sending REFER TO Conference Participant");
					String legCallId = leg.callId;
					// Percent-encodes reserved characters of the call id for the Replaces
					// parameter. Example: abc@host;x becomes abc%40host%3Bx, so Refer-To reads
					// <leg-uri;method=INVITE?Replaces=abc%40host%3Bx%3Bto-tag%3Dt1%3Bfrom-tag%3Df1>.
					String encodedCallId = legCallId != null
							? legCallId.replace("@", "%40").replace(":", "%3A").replace(";", "%3B").replace("?", "%3F")
									.replace("/", "%2F").replace("&", "%26").replace("$", "%24").replace("=", "%3D")
									.replace(",", "%2C").replace("+", "%2B")
							: null;
					referTo = "<" + leg.remotePartyUri + ";method=INVITE?Replaces=" + encodedCallId + "%3Bto-tag%3D"
							+ leg.toTag + "%3Bfrom-tag%3D" + leg.fromTag + ">";
					session.addHeader("Refer-To", referTo);
					DebugLog.logDebug("SmartChat:NgnAVSession", "Refer To uri: " + referTo);
					session.setRemotePartyUri(FeatureFlags.conferenceUri);
					// The headers the constructor set for an INVITE are removed, and To is set to
					// the conference URI, so the REFER addresses the conference.
					session.removeHeader("to");
					session.removeHeader("Accept-Contact");
					session.removeHeader("P-Preferred-Service");
					session.removeHeader("P-Access-Network-Info");
					session.removeHeader("P-Early-Media");
					session.removeHeader("Accept");
					session.addHeader("To", FeatureFlags.conferenceUri);
					session.addHeader("P-Preferred-Identity", Engine.initMediaStack().getSipService().getUserName());
					session.addHeader("Referred-By", Engine.initMediaStack().getSipService().getUserName());
					leg.setReferStatus(ReferStatus.REFERRED);
					break;
				}
				if (referTo != null) {
					session.callSession.transfer(referTo);
				}
			}
		}
	}

	/**
	 * Returns the first in-call session whose id differs from id, or null.
	 */
	public static AvSession getOtherInCallSession(long id) {
		synchronized (sessions) {
			for (Map.Entry<Long, AvSession> entry : sessions.entrySet()) {
				AvSession session = entry.getValue();
				if (session.getId() != id && session.isInCall()) {
					return session;
				}
			}
		}
		return null;
	}

	public static boolean hasInCallSession() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isInCall()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first held session's id, or 0 when none is held; 0 is the same no-session value
	 * getConnectedSessionId uses.
	 */
	public static long getOnHoldSessionId() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				DebugLog.logDebug("SmartChat:NgnAVSession", "session Id: " + session.getId()
						+ "  state:" + session.getState());
				if (session.isOnHold()) {
					DebugLog.logDebug("SmartChat:NgnAVSession", "Return success Id: " + session.getId());
					return session.getId();
				}
			}
		}
		return 0L;
	}

	/**
	 * Every session not addressed to the conference and not terminating or terminated is added,
	 * with 0 as its value.
	 */
	public static void addMemberInConferenceCallList() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "addMemberInConferenceCallList ");
		String conferenceUri = AppUtils.getConferenceUri();
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				CallState state = session.getState();
				DebugLog.logDebug("SmartChat:NgnAVSession", "addConfMember  session Id: " + session.getId()
						+ "  state:" + state + " session.getRemotePartyUri(): " + session.getRemotePartyUri());
				if (!session.getRemotePartyUri().contentEquals(conferenceUri)
						&& (state != CallState.TERMINATING && state != CallState.TERMINATED)) {
					DebugLog.logDebug("SmartChat:NgnAVSession", "add member: " + session.getRemotePartyUri());
					conferenceMemberIds.put(session.getRemotePartyUri(), Long.valueOf(0L));
				}
			}
		}
		DebugLog.logInfo("SmartChat:NgnAVSession", "Exit addMemberInConferenceCallList size: "
				+ conferenceMemberIds.size());
	}

	/**
	 * Sends a hangup to each live session but leaves every entry in the registry.
	 */
	public static void hangupCalls() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "hangupCalls");
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session != null) {
					CallState state = session.getState();
					DebugLog.logDebug("SmartChat:NgnAVSession", "session Id: " + session.getId() + "  state:" + state);
					if (state != CallState.TERMINATED && state != CallState.TERMINATING) {
						DebugLog.logDebug("SmartChat:NgnAVSession", "Send BYE to single call session");
						session.hangup();
					}
				}
			}
		}
	}

	/**
	 * Only legs already REFERRED to the conference, and still live, are hung up.
	 */
	public static void hangupConferenceLegs() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "hangupConferenceLegs");
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session != null) {
					CallState state = session.getState();
					DebugLog.logDebug("SmartChat:NgnAVSession", "session Id: " + session.getId()
							+ "  state:" + state + "referred state = " + session.getReferStatus());
					if (session.getReferStatus() == ReferStatus.REFERRED
							&& !session.remotePartyUri.equals(FeatureFlags.conferenceUri)
							&& state != CallState.TERMINATED && state != CallState.TERMINATING) {
						DebugLog.logDebug("SmartChat:NgnAVSession", "Send BYE to conference leg  session");
						session.hangup();
					}
				}
			}
		}
	}

	public static long getConnectedSessionId() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isInCall()) {
					return session.getId();
				}
			}
		}
		// 0 means no session is in a call.
		return 0L;
	}

	public static long getRemoteHoldSessionId() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				DebugLog.logDebug("SmartChat:NgnAVSession", "session Id: " + session.getId()
						+ "  state:" + session.getState());
				if (session.isRemoteHold()) {
					DebugLog.logDebug("SmartChat:NgnAVSession", "Return success Id: " + session.getId());
					return session.getId();
				}
			}
		}
		return 0L;
	}

	/**
	 * Matches case-insensitively against both the FeatureFlags conference URI and AppUtils'
	 * conference URI.
	 */
	public static boolean isConferenceCallRunning() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "isConferenceCallRunning");
		String conferenceUri = AppUtils.getConferenceUri();
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				DebugLog.logDebug("SmartChat:NgnAVSession", "remoteparty URI: " + session.getRemotePartyUri());
				if (session.getRemotePartyUri().equalsIgnoreCase(FeatureFlags.conferenceUri)
						|| session.getRemotePartyUri().equalsIgnoreCase(conferenceUri)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same two-URI case-insensitive match as isConferenceCallRunning and returns the
	 * first matching session, or null.
	 */
	public static AvSession getConferenceSession() {
		DebugLog.logInfo("SmartChat:NgnAVSession", "getConferenceSession");
		String conferenceUri = AppUtils.getConferenceUri();
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				DebugLog.logDebug("SmartChat:NgnAVSession", "remoteparty URI: " + session.getRemotePartyUri());
				if (session.getRemotePartyUri().equalsIgnoreCase(FeatureFlags.conferenceUri)
						|| session.getRemotePartyUri().equalsIgnoreCase(conferenceUri)) {
					return session;
				}
			}
		}
		return null;
	}

	public static boolean hasRingingSession() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isRinging()) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasInProgressSession() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isInProgress()) {
					return true;
				}
			}
		}
		return false;
	}

	public static void onPowerKeyPressed() {
		DebugLog.logDebug("SmartChat:NgnAVSession", "OnPowerKeyPressedEvent");
		stopRingingOnKeyPressed();
	}

	/**
	 * Stops the ring tone through the sound service without changing any session state.
	 */
	public static void stopRingingOnKeyPressed() {
		DebugLog.logDebug("SmartChat:NgnAVSession", "stopRingingOnKeyPressed");
		DebugLog.logDebug("SmartChat:NgnAVSession", "setting Ringer off");
		Engine.initMediaStack().getSoundService().stopRingTone();
	}

	public static boolean hasCallRingingOrEarlyMediaSession() {
		synchronized (sessions) {
			Collection<AvSession> allSessions = sessions.values();
			DebugLog.logDebug("SmartChat:NgnAVSession", "hasCallRingingOrEarlyMediaSession");
			for (AvSession session : allSessions) {
				if (session.isRingingOrEarlyMedia()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The size is read before the lock is taken, and positions 0 to size-1 are then scanned with
	 * getAt.
	 */
	public static AvSession getCallWaitingSession() {
		int size = sessions.size();
		DebugLog.logInfo("SmartChat:NgnAVSession", "getCallWaitingSession SessionSize: " + size);
		synchronized (sessions) {
			for (int i = 0; i < size; i++) {
				AvSession session = sessions.getAt(i);
				if (session != null && session.getState() == CallState.CALLWAITING) {
					DebugLog.logInfo("SmartChat:NgnAVSession", "Found call waiting session");
					return session;
				}
			}
			return null;
		}
	}

	/**
	 * Treats both a local HOLD and a REMOTEHOLD as held; returns the first such session, or null.
	 */
	public static AvSession getHoldCallSession() {
		int size = sessions.size();
		DebugLog.logInfo("SmartChat:NgnAVSession", "getHoldCallSession SessionSize: " + size);
		synchronized (sessions) {
			for (int i = 0; i < size; i++) {
				AvSession session = sessions.getAt(i);
				if (session != null && (session.getState() == CallState.HOLD
						|| session.getState() == CallState.REMOTEHOLD)) {
					DebugLog.logInfo("SmartChat:NgnAVSession", "Found hold call session");
					return session;
				}
			}
			return null;
		}
	}

	/**
	 * A session midway through a hold or resume counts as a swap in progress.
	 */
	public static boolean isSwapRunning() {
		int size = sessions.size();
		DebugLog.logInfo("SmartChat:NgnAVSession", "isSwapRunning size: " + size);
		synchronized (sessions) {
			for (int i = 0; i < size; i++) {
				AvSession session = sessions.getAt(i);
				if (session != null && (session.getState() == CallState.HOLD_INPROGRESS
						|| session.getState() == CallState.RESUME_INPROGRESS)) {
					DebugLog.logInfo("SmartChat:NgnAVSession", "swap is running");
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Waiting, incoming, in-progress and early-media states count as call setup; returns the first
	 * such id, or 0.
	 */
	public static long getCallInProgressSessionId() {
		int size = sessions.size();
		DebugLog.logInfo("SmartChat:NgnAVSession", "getCallInProgressSessionId SessionSize: " + size);
		synchronized (sessions) {
			for (int i = 0; i < size; i++) {
				AvSession session = sessions.getAt(i);
				if (session != null && (session.getState() == CallState.CALLWAITING
						|| session.getState() == CallState.INCOMING
						|| session.getState() == CallState.INPROGRESS
						|| session.getState() == CallState.EARLY_MEDIA)) {
					DebugLog.logInfo("SmartChat:NgnAVSession",
							"Found getCallInProgressSessionId session :" + session.getId());
					return session.getId();
				}
			}
			return 0L;
		}
	}

	public static boolean hasIncomingCallSession() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isIncoming()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An outgoing call is detected as one whose remote side is ringing.
	 */
	public static boolean hasOutgoingCallSession() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isRemoteRinging()) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasEarlyMediaSession() {
		synchronized (sessions) {
			for (AvSession session : sessions.values()) {
				if (session.isEarlyMedia()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The base invite session drives signalling through the CallSession returned here.
	 */
	@Override
	protected final SipSession getSipSession() {
		return this.callSession;
	}

	/**
	 * Receives T.140 real-time text from the native stack and rebroadcasts it as a messaging
	 * intent for the owning session.
	 */
	final static class MessagingCallback extends T140Callback {
		final AvSession session;

		MessagingCallback(final AvSession avSession) {
			this.session = avSession;
		}

		/**
		 * UTF-8 data is sent as text/plain with its bytes. Any other data type is sent as a
		 * command with null content. The raw type is attached as an extra so receivers can tell
		 * the two apart. Always returns 0.
		 */
		@Override
		public final int ondata(T140CallbackData cb_data) {
			final tmedia_t140_data_type_t t140_type = cb_data.getType();
			String content_type;
			byte[] content;

			final Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");

			switch (t140_type) {
				case tmedia_t140_data_type_utf8:{
					content_type = "text/plain";
					content = cb_data.getData();
					break;
				}
				default:
				{
					content_type = "doubango/t140-command";
					content = null;
					break;
				}
			}

			final NgnMessagingEventArgs args = new NgnMessagingEventArgs(this.session.getId(),
					MessageStatus.INCOMING, "T.140", content,
					content_type);
			intent.putExtra("SmartChat:NgnMessagingEventArgsfrom", this.session.getRemotePartyUri());
			intent.putExtra("SmartChat:NgnMessagingEventArgsdate", DateUtil.getCurrentDate());
			intent.putExtra(NgnMessagingEventArgs.EXTRA_ARGS, args);
			intent.putExtra("SmartChat:NgnMessagingEventArgst140_data_type", t140_type);

			NgnAppInfo.getContext().sendBroadcast(intent);

			return 0;
		}
	}

	public final boolean sendSubscribe3(){
		DebugLog.logDebug("SmartChat:NgnAVSession", "sendSubscribe()");
		return super.sendSubscribe2();
	}

	/**
	 * Sets echo-supp to 0 on the audio session; returns false when no media manager exists.
	 */
	public final boolean disableEchoSuppression() {
		MediaSessionMgr mgr = this.getMediaMgr2();

		if (mgr != null) {
			return mgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-supp", 0);
		}
		return false;
	}

	public final boolean isSpeakerphoneOn() {
		return speakerOn;
	}

	public final boolean isMuteOn() {
		return muteOn;
	}

	public final boolean isVideoMuteOn() {
		return videoMuteOn;
	}

	public final long getSessionTime() {
		DebugLog.logDebug("SmartChat:NgnAVSession","GetSessionTime: ");
		return sessionTime;
	}

	/**
	 * Plugins are looked up before the native accept. The guard turns this into a gain update only
	 * when setState has already done the lookup.
	 */
	public final boolean acceptCall() {
		DebugLog.logDebug("SmartChat:NgnAVSession","acceptCall  ");
		initializeConsumersAndProducers2();
		return this.callSession.accept();
	}

	/**
	 * Answers with audio as the only active media and clears videoCallRequested. The native
	 * ActionConfig is deleted after use, as on every path here that creates one.
	 */
	public final boolean acceptAudioOnly() {
		DebugLog.logDebug("SmartChat:NgnAVSession","rejectVideoCall  ");
		initializeConsumersAndProducers2();

		ActionConfig actionConfig = new ActionConfig();
		actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio);

		this.videoCallRequested = false;
		boolean res = this.callSession.accept(actionConfig);
		actionConfig.delete();
		return res;
	}
	
	/**
	 * Performs the same steps as acceptAudioOnly: plugin lookup, audio-only accept and clearing
	 * videoCallRequested.
	 */
	public final boolean demoteVideoCall() {
		DebugLog.logDebug("SmartChat:NgnAVSession","demoteVideoCallReqAccept  ");
		initializeConsumersAndProducers2();

		ActionConfig actionConfig = new ActionConfig();
		actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio);
		
		this.videoCallRequested = false;
		boolean res = this.callSession.accept(actionConfig);
		actionConfig.delete();
		return res;
	}

	/**
	 * The camera resolution is sent before the accept. The guard is cleared first so the lookup
	 * afterwards runs in full and picks up the video plugins, instead of returning early.
	 */
	public final boolean upgradeToVideo() {
		sendCameraResolution();
		this.producersInitialized = false;
		ActionConfig actionConfig = new ActionConfig();
		actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio_video);
		boolean res = this.callSession.accept(actionConfig);
		actionConfig.delete();
		initializeConsumersAndProducers2();
		return res;
	}

	/**
	 * Stats are read only when the session is ready. Otherwise 0 is returned, which a caller
	 * cannot tell apart from a real zero.
	 */
	public final int getAvgPacketLoss() {
		if (super.isReady()) {
			return this.callSession.getAvgPacketLoss();
		}
		return 0;
	}

	public final double getAvgJitter() {
		if (super.isReady()) {
			return this.callSession.getAvgJitter();
		}
		return 0.0;
	}

	public final int getCallStats() {
		if (super.isReady()) {
			return this.callSession.getCallStats();
		}
		return 0;
	}

	/**
	 * Rejects with 486 User Busy. A ready session gets a hangup carrying that response line; any
	 * other session gets a reject with it.
	 */
	public final boolean rejectCall() {
		String sipPhrase = "User Busy";
		final short sipCode = 486;
		DebugLog.logDebug("SmartChat:NgnAVSession","rejectCall : sipCode : " + sipCode
				+ " sipPhrase : " + sipPhrase);
		if (super.isReady()) {
			DebugLog.logInfo("SmartChat:NgnAVSession","rejectCall from connected state");
			ActionConfig actionConfig = new ActionConfig();
			actionConfig.setResponseLine(sipCode, sipPhrase);
			boolean res = this.callSession.hangup(actionConfig);
			actionConfig.delete();
			return res;
		} else {
			DebugLog.logInfo("SmartChat:NgnAVSession","rejectCall from unconnected state");
			ActionConfig actionConfig = new ActionConfig();
			actionConfig.setResponseLine(sipCode, sipPhrase);
			boolean res = this.callSession.reject(actionConfig);
			actionConfig.delete();
			return res;
		}
	}

	/**
	 * Ready sessions send a hangup; all others go through reject.
	 */
	public final boolean hangup() {
		if (super.isReady()) {
			return this.callSession.hangup();
		} else {
			return this.callSession.reject();
		}
	}

	/**
	 * setActive(true) runs first, so the producers are paused and the audio consumer is put on
	 * hold before the audio-only hold request is sent.
	 */
	public final boolean hold() {
		this.setActive(true);
		ActionConfig actionConfig = new ActionConfig();
		actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio);
		boolean res = this.callSession.hold(actionConfig);
		actionConfig.delete();
		return res;
	}

	public final boolean resume() {
		return this.callSession.resume();
	}

	@Override
	public final boolean isActive() {
		return super.isActive();
	}

	/**
	 * Reports the system microphone mute only when an audio producer is attached. Without one it
	 * returns false, even if the system mic is muted.
	 */
	public final boolean isMicrophoneMuted() {
		boolean isMicMuted = false;
		if (audioProducer != null) {
			final AudioManager audioManager = NgnAppInfo.getAudioManager();

			isMicMuted = audioManager.isMicrophoneMute();
		}
		return isMicMuted;
	}

	public final int getAudioRoute() {
		return audioRoute;
	}

	public final boolean isUserBusy() {
		DebugLog.logInfo("SmartChat:NgnAVSession","mIsUserBusy: " + userBusy);
		return userBusy;
	}

	/**
	 * Returns the remote video view from the video consumer, or null when no consumer is attached.
	 */
	public final View makeVideoCall2(final Context context) {
		return this.videoConsumer != null ? this.videoConsumer.startPreview(context) : null;
	}

	/**
	 * Does nothing when the state is unchanged, so a repeated report triggers no duplicate setup
	 * or notification. INCOMING, RINGING, INPROGRESS, EARLY_MEDIA and INCALL attach the media
	 * plugins. EARLY_MEDIA also sizes the echo tail and installs the T.140 callback, and
	 * TERMINATED deletes the media manager. Observers are notified once, after the state-specific
	 * work.
	 */
	@Override
	public final void setState(final CallState state) {
		if (getState() != state) {
			super.setState(state);
			DebugLog.logDebug("SmartChat:NgnAVSession","InviteState: " + state.toString());

			switch (state) {
				case INCOMING:
				case RINGING: {
					DebugLog.logDebug("SmartChat:NgnAVSession","InviteState: " + state.toString());
					this.initializeConsumersAndProducers2();
					break;
				}
				case INPROGRESS: {
					setCommunicationMode();
					this.initializeConsumersAndProducers2();
					break;
				}
				case EARLY_MEDIA: {
					setCommunicationMode();
					this.initializeConsumersAndProducers2();

					if (this.sessionConfig.getBoolean(ConfigKeys.ADAPTIVE_ECHO_TAIL, true)) {
						DebugLog.logInfo("SmartChat:NgnAVSession","Setting new echo tail");
						final MediaSessionMgr mgr = this.getMediaMgr2();

						if (mgr != null) {
							final Codec producerCodec = mgr.producerGetCodec(twrap_media_type_t.twrap_media_audio);
							if (producerCodec == null) {
								DebugLog.logWarn("SmartChat:NgnAVSession","Failed to get producer codec");
							} else {
								final int sampling_rate = producerCodec.getAudioSamplingRate();
								final int channels = producerCodec.getAudioChannels();

								// A rate at or below zero, or a channel count other than 1 or 2,
								// skips the echo tail update with a warning.
								if (sampling_rate <= 0) {
									DebugLog.logWarn("SmartChat:NgnAVSession",
											sampling_rate + " not valid as audio sampling rate");
								} else if (channels != 1 && channels != 2) {
									DebugLog.logWarn("SmartChat:NgnAVSession",
											channels + " not valid as audio channels value");
								} else {
									// get minBufSize
									final int buf_size = AudioRecord.getMinBufferSize(sampling_rate,
											channels == 1 ? AudioFormat.CHANNEL_IN_MONO
													: AudioFormat.CHANNEL_IN_STEREO,
											AudioFormat.ENCODING_PCM_16BIT);
									DebugLog.logDebug("SmartChat:NgnAVSession", "getMinBufferSize : "
											+ sampling_rate + "," + channels + "," + buf_size);
									// Shift binds looser than division, so this is twice the
									// buffer length in milliseconds. Example: a 1280-byte buffer
									// at 16000 Hz gives 1280*1000/16000 = 80, which doubles to 160
									// and is then raised to the 200 floor.
									int echo_tail = buf_size * 1000 / sampling_rate << 1;
									final int old_echo_tail = echo_tail;
									if (echo_tail < 200) {
										echo_tail = 200;
									}
									DebugLog.logDebug("SmartChat:NgnAVSession", "Echo tail : "
											+ old_echo_tail + "->" + echo_tail);

									mgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-tail", echo_tail);
								}
							}
						}
					}

					this.callSession.setT140Callback(this.t140Callback);
					break;
				}
				case INCALL: {

					this.initializeConsumersAndProducers2();

					if (RemoteTestUtil.isRemoteTestInProgress()) {
						RemoteTestUtil.onCallStarted(UriUtils.getUserName(this.getRemotePartyUri()));
					}

					break;
				}
				case HOLD:
				case REMOTEHOLD: {
					if (RemoteTestUtil.isRemoteTestInProgress()) {
						TestResponseSender.notifyCallState(UriUtils.getUserName(this.getRemotePartyUri()), "holding");
					}
					break;
				}
				case TERMINATED: {
					if (RemoteTestUtil.isRemoteTestInProgress()) {
						TestResponseSender.notifyCallTerminated(UriUtils.getUserName(this.getRemotePartyUri()),
								"remote termination");
						RemoteTestUtil.onRemoteHangup(UriUtils.getUserName(this.getRemotePartyUri()));
					}
					// The manager is set to null right after delete, so no later code here reuses
					// the freed native object.
					if (this.mediaMgr != null) {
						this.mediaMgr.delete();
						this.mediaMgr = null;
					}
					// The T.140 callback is detached only when AvCallManager.isActiveSession2()
					// returns true.
					if (AvCallManager.isActiveSession2()) {
						this.callSession.setT140Callback(null);
					}
					break;
				}
				default:
					break;
			}

			super.notifySessionChanged(this);
		}
	}

	/**
	 * Changes the system speakerphone route and records it in speakerOn, which isSpeakerphoneOn
	 * returns.
	 */
	public final void setSpeakerphoneOn2(final boolean bOn) {
		DebugLog.logDebug("SmartChat:NgnAVSession", "setSpeakerphoneOn : speakerOn : " + bOn);

		final AudioManager audioManager = NgnAppInfo.getAudioManager();
		audioManager.setSpeakerphoneOn(bOn);

		speakerOn = bOn;
	}

	public final boolean isRingerStopped() {
		return this.ringerStopped;
	}

	/**
	 * Passes the new RSSI straight to the native session and returns its result.
	 */
	public final boolean sendRssiChanged(int newRssi) {

		DebugLog.logDebug("SmartChat:NgnAVSession", "sendRSSIChanged rssi value is" + newRssi);
		return this.callSession.sendRSSIChanged(newRssi);

	}

	/**
	 * Marks the call as outgoing and video-requested, sends the camera resolution, then calls with
	 * audio and video active.
	 */
	public final boolean makeVideoCall(final String remoteUri) {

		this.isIncoming = false;
		this.videoCallRequested = true;
		ActionConfig actionConfig = new ActionConfig();
		actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio_video);
		sendCameraResolution();
		boolean res = this.callSession.callAudioVideo(remoteUri, actionConfig);
		actionConfig.delete();
		return res;
	}

	/**
	 * Builds the request URI from the dialled string, picks the caller identity, sets the
	 * bandwidth and any USSD body, then places the call. On success it bumps today's analytics
	 * counter for callType 1 or 2. The temporary Route header is removed after the attempt whether
	 * or not it succeeded.
	 */
	public final boolean makeCall(final String remoteUri, int callType) {
		this.isIncoming = false;


				Engine.initMediaStack().getSettings();
				CarrierRules engineConfig = AppLibRegistry.getAppHost();

				String uri = remoteUri;
				String id;

				String toURIHeader = null;

				// With no service route known, the P-CSCF host and port go into a loose Route
				// header for this request only.
				if (FeatureFlags.serviceRoute == null) {
					this.addHeader("Route", FeatureFlags.pcscfHostPort + ";lr");

				}

				String emergencyNumber = Engine.initMediaStack().getSettings().getString(ConfigKeys.EMERGENCY_NUMBER,
						ConfigKeys.DEFAULT_EMERGENCY_NUMBER);
				// A dialled string equal to the emergency number is replaced by
				// AppUtils.getConferenceUri(). Every other string is rewritten into a SIP URI
				// below.
				if (emergencyNumber != null && uri.equalsIgnoreCase(emergencyNumber)) {
					uri = AppUtils.getConferenceUri();
				} else {
					boolean isUssdCall = this.isUssd;
					uri = null;
					DebugLog.logInfo("SmartChat:NgnAVSession", "In processDialedString");
					String realm = Engine.initMediaStack().getSettings().getString(ConfigKeys.NETWORK_REALM,
							"voip-cloud.example");
					if (remoteUri != null) {
						// Spaces, parentheses and dashes are stripped and # is escaped. Example
						// with realm voip-cloud.example: +1 (555) 010-0000 becomes
						// sip:+15550100000@voip-cloud.example;user=phone. *21# sent as USSD
						// becomes
						// sip:*21%23;phone-context=voip-cloud.example@voip-cloud.example;user=dialstring.
						if (remoteUri.startsWith("+")) {
							uri = String.format("sip:%s@%s;user=phone",
									remoteUri.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
											.replace("#", "%23"),
									realm);
							DebugLog.logInfo("SmartChat:NgnAVSession",
									"In processDialedString ,Modified dialedstring to International format is " + uri);
						} else {
							if (isUssdCall) {
								uri = String.format("sip:%s;phone-context=%s@%s;user=dialstring",
										remoteUri.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
												.replace("#", "%23"),
										realm, realm);
							} else {
								uri = String.format("sip:%s;phone-context=%s@%s;user=phone",
										remoteUri.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
												.replace("#", "%23"),
										realm, realm);
							}
							DebugLog.logInfo("SmartChat:NgnAVSession",
									"In processDialedString , Modified dialedstring to National format is " + uri);
						}
					} else {
						DebugLog.logInfo("SmartChat:NgnAVSession", "In processDialedString , dialedstring is null");
					}
				}

				DebugLog.logDebug("SmartChat:NgnAVSession","MakeCall toUri: " + uri);
				this.setRemotePartyUri(uri);
				// This check compares the original remoteUri, not the rewritten uri. A match adds
				// precondition and 100rel to Supported, plus the MMTel tag.
				if (remoteUri.contentEquals("sip:conference-factory@softswitch.example")) {
					this.addHeader("Supported", "precondition,100rel");
					this.addCaps("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
				}

				// A pending rove-out places this call anonymously: anonymous identity, Privacy Id,
				// and the user part of the self number passed as the native toURIHeader argument.
				// The flag is then cleared, so only this one call is affected.
				if (AvCallManager.roveOutPending) {

					id = "sip:anonymous@anonymous.invalid";
					DebugLog.logInfo("SmartChat:NgnAVSession","CLIR is enabled need to supress the identity");
					super.addHeader("Privacy", "Id");

					String selfNumUri = Engine.initMediaStack().getSettings().getString(
							ConfigKeys.SELF_NUMBER_URI, "sip:+12345@voip-cloud.example");
					DebugLog.logInfo("SmartChat:NgnAVSession","selfNumUri is" + selfNumUri);

					toURIHeader = UriUtils.getUserName(selfNumUri);
					DebugLog.logInfo("SmartChat:NgnAVSession","selfNumUri is" + selfNumUri);
					AvCallManager.roveOutPending = false;
				} else {
					id = Engine.initMediaStack().getSipService().getUserName();
				}
				this.setLocalPartyUri(id);

				final ActionConfig config = new ActionConfig();


				// The bandwidth level stored as an int is mapped back to the native enum and
				// applied to audio and video together.
				final tmedia_bandwidth_level_t level = tmedia_bandwidth_level_t.swigToEnum(this.sessionConfig.getInt(ConfigKeys.BANDWIDTH_LEVEL,ConfigKeys.DEFAULT_BANDWIDTH_LEVEL));
				config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo, "bandwidth-level", level.swigValue());


				// USSD calls replace Accept so it also takes the 3GPP USSD XML type. They carry
				// the USSD XML built from the dialled string as the request payload, copied into a
				// direct buffer for the native side.
				if (this.isUssd) {
					this.addHeader("Recv-Info", "g.3gpp.ussd");
					this.removeHeader("Accept");
					this.addHeader("Accept", "application/sdp,application/vnd.3gpp.ussd+xml");

					final String xml = AppUtils.formUssdXml(remoteUri);
					final byte[] payload = xml.getBytes();

					final ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length);

					buffer.put(payload);
					config.addPayload(buffer, buffer.capacity());
				}
		
				DebugLog.logDebug("SmartChat:NgnAVSession","toURI: " + uri);
				this.setToUri(uri);
				// During a PS handover the stored Replaces value is added only when the app host
				// reports itself active.
				if(NgnShimLayerService.isPsHandoverOngoing()){
					if (engineConfig.isActive()) {
						this.addHeader("Replaces", NgnShimLayerService.getReplacesHeader());
					}
				}


				boolean res = this.callSession.call(uri, id, MediaType.toNative(super.getMediaType()),
						config, toURIHeader);
		if(res){

			if(callType == 1){
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloMoCall()");
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloMoCall()");
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "logElloMoCall() > labelString : " + "ellomo");
				// Today's tracker for the label is incremented by 1.0, or created with rate 1.0
				// when absent. The Wi-Fi branch below does the same with the wifimo label.
				RecordInfo record = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "ellomo");
				if (record == null) {
					RecordInfo newRecord = new RecordInfo("totals", "session", "ellomo");
					newRecord.rate = 1.0;
					newRecord.label = "ellomocall";
					newRecord.createdAt = System.currentTimeMillis();
					ProviderUtil.insertTracker2(NgnAppInfo.getContext(), newRecord);
				} else {
					record.rate += 1.0;
					ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), record);
				}
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logElloMoCall()");
			}else if(callType == 2){
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiMoCall()");
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiMoCall()");
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "logWifiMoCall() > labelString : " + "wifimo");
				RecordInfo record = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "wifimo");
				if (record == null) {
					RecordInfo newRecord = new RecordInfo("totals", "session", "wifimo");
					newRecord.rate = 1.0;
					newRecord.label = "wifimocall";
					newRecord.createdAt = System.currentTimeMillis();
					ProviderUtil.insertTracker2(NgnAppInfo.getContext(), newRecord);
				} else {
					record.rate += 1.0;
					ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), record);
				}
				DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logWifiMoCall()");
			}
		}
		// The native config is freed and the Route header dropped on both success and failure.
		config.delete();
		this.removeHeader("Route");
		return res;
	}

	/**
	 * Sends CAMERA_RESOLUTION, or its default, to the native session. Both makeVideoCall and
	 * upgradeToVideo call this before signalling.
	 */
	public final void sendCameraResolution() {
		int camResolution = this.sessionConfig.getInt(ConfigKeys.CAMERA_RESOLUTION,
				ConfigKeys.DEFAULT_CAMERA_RESOLUTION);
		DebugLog.logDebug("SmartChat:NgnAVSession","Send camResolution : " + camResolution);
		this.callSession.sendCameraResolution(camResolution);
	}


	/**
	 * Steps the Bluetooth SCO stream when bState is 2, and the voice-call stream otherwise, by one
	 * unit per press. The voice-call volume is then read back and, when not negative, stored as
	 * AUDIO_DL_GAIN; a failed save only logs a warning. Returns true in every case, including when
	 * there is no AudioManager.
	 */
	public final boolean onVolumeChanged(final boolean bDown,final int bState) {
		DebugLog.logDebug("SmartChat:NgnAVSession","VolumeChanged bDown : " + bDown +"Audio Mode ==>" +bState );
		int gainValue;
		final AudioManager audioManager = NgnAppInfo.getAudioManager();

		if (audioManager != null) {
			DebugLog.logDebug("SmartChat:NgnAVSession",
					"beforeSetVolume : " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			// 2 is the Bluetooth audio route
			if (bState == 2) {
				DebugLog.logDebug("SmartChat:NgnAVSession","VolumeChanged bDown : " +"AudioState.ROUTE_BLUETOOTH" + bDown +"Audio Mode ==>" +bState );
				gainValue = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);

				if (bDown) {
					--gainValue;
				}
				else {
					++gainValue;
				}

				audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, gainValue,
								AudioManager.FLAG_SHOW_UI);

			}
			else {
				gainValue = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

				DebugLog.logDebug("SmartChat:NgnAVSession","VolumeChanged bDown : " + "Not AudioState.ROUTE_BLUETOOTH" + bDown +"Audio Mode ==>" +bState );
				if (bDown) {
					--gainValue;
				}
				else {
					++gainValue;
				}
				
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, gainValue, AudioManager.FLAG_SHOW_UI);
			}

			gainValue = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			
			 DebugLog.logDebug("SmartChat:NgnAVSession",
			 "afterSetVolume : " + gainValue);
			if (gainValue >= 0) {
				this.sessionConfig.putInt(ConfigKeys.AUDIO_DL_GAIN, gainValue);
				if (!this.sessionConfig.isSaved()) {
					DebugLog.logWarn("SmartChat:NgnAVSession","Failed to Commit() dl audio gain");
				}
			}
		}

		return true;
	}

	/**
	 * One-way flag: nothing in this class sets it back to false.
	 */
	public final void setUserBusy() {
		DebugLog.logInfo("SmartChat:NgnAVSession","setUserBusy called");
		this.userBusy = true;
	}

	public final boolean isBusyTonePlayed() {
		DebugLog.logInfo("SmartChat:NgnAVSession","mIsBusyTonePlayed: " + this.busyTonePlayed);
		return this.busyTonePlayed;
	}

	public final void setBusyTonePlayed() {
		DebugLog.logInfo("SmartChat:NgnAVSession","setBusyTonePlayed called");
		this.busyTonePlayed = true;
	}

	public final void setAlternativeService() {
		DebugLog.logInfo("SmartChat:NgnAVSession","setAlternativeService called");
		this.alternativeService = true;
	}

	public final boolean isAlternativeService() {
		DebugLog.logInfo("SmartChat:NgnAVSession","isAlternativeService: " + this.alternativeService);
		return this.alternativeService;
	}

	public final View getVideoProducerView(final Context context) {
		DebugLog.logInfo("SmartChat:NgnAVSession",
				"startVideoProducerPreview() : mVideoProducer : " + this.videoProducer);
		return this.videoProducer != null ? this.videoProducer.startPreview(context) : null;
	}

	public final void startVideoProducerCameraPreview2() {
		DebugLog.logInfo("SmartChat:NgnAVSession",
				"startVideoProducerCameraPreview() : mVideoProducer : " + this.videoProducer);
		if (this.videoProducer != null) {
			this.videoProducer.startCameraPreview();
		}
	}

	public final void stopVideoProducerPreview() {
		if (this.videoProducer != null) {
			this.videoProducer.stopCameraPreview();
		}
	}

	/**
	 * One-way flag, like userBusy; isRingerStopped reports it.
	 */
	public final void setRingerStopped() {
		this.ringerStopped = true;
	}

	public final void setMicrophoneMute(final boolean mute) {
		DebugLog.logDebug("SmartChat:NgnAVSession", "setMicrophoneMute : mute : " + mute);
		int res;

		final MediaSessionMgr mgr = this.getMediaMgr2();
		if (mgr != null) {
			res = mgr.setMicrophoneMute(mute);
		}else{
			res = 0;
		}
		// A nonzero result leaves the flag unchanged. With no media manager, res is 0.
		if (res == 0)
		{
			muteOn = mute;
		}
		DebugLog.logDebug("SmartChat:NgnAVSession","mMuteOn : " + muteOn);
	}

	/**
	 * Places an audio-only outbound call to the given URI as is, without the dialled-string
	 * processing that makeCall does.
	 */
	public final boolean makeAudioCall(final String remoteUri) {
		this.isIncoming = false;
		ActionConfig actionConfig = new ActionConfig();
		actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio);
		boolean res = this.callSession.callAudio(remoteUri, actionConfig);

		actionConfig.delete();
		return res;
	}


	public final void setVideoMute(final boolean mute) {
		DebugLog.logDebug("SmartChat:NgnAVSession", "setVideoMute : mute : " + mute);
		int res;

		final MediaSessionMgr mgr = this.getMediaMgr2();
		if (mgr != null) {
			res = mgr.setVideoMute(mute);
		}else{
			res = 0;
		}
		if ((res == 0) && (videoMuteOn))
		{
			DebugLog.logDebug("SmartChat:NgnAVSession","setVideoMute : Unmuting the video call ");
			videoMuteOn = false;

		}
		else if(res == 0)
		{
			DebugLog.logDebug("SmartChat:NgnAVSession","setVideoMute : Unmuting the video call ");
			videoMuteOn = true;

		}
		DebugLog.logDebug("SmartChat:NgnAVSession","mVideoMuteOn : " + videoMuteOn);
	}
	
	/**
	 * Picks the last camera when more than one exists and the front camera is preferred, and 0
	 * otherwise, then sends 1 as 0 and any other id as 1. Example: two cameras with front
	 * preferred give 1, which is sent as 0; a single camera gives 0, which is sent as 1. Returns
	 * true even without a media manager.
	 */
	public final boolean setVideoCallOrientation(int orientation) {

		int numOfCameras = NgnCallState.getNumberOfCameras();
		DebugLog.logDebug("SmartChat:NgnAVSession", "setVideoCallOrientation:numOfCameras: " +
				numOfCameras);
		int cameraId = 0;

		if (numOfCameras > 1 && NgnCallState.useFrontFacingCamera()) {
			cameraId = numOfCameras - 1;
		}
		DebugLog.logDebug("SmartChat:NgnAVSession", "setVideoCallOrientation:cameraId: " +
				cameraId);
		DebugLog.logDebug("SmartChat:NgnAVSession", "setVideoCallOrientation:videoCallOrientation " +
				orientation);

		cameraId = (cameraId == 1) ? 0 : 1;
		DebugLog.logDebug("SmartChat:NgnAVSession", "setVideoCallOrientation:cameraId-updated: "
				+ cameraId);
		final MediaSessionMgr mgr = this.getMediaMgr2();
		if (mgr != null) {
			mgr.setVideoCallOrientation(cameraId, orientation);
		}
		return true;
	}

	public final void setAudioRoute(int audioRoute) {
		this.audioRoute = audioRoute;
	}

	public final boolean sendDtmf(final int number) {
		return this.callSession.sendDTMF(number);
	}

	/**
	 * changed is measured before the base update, so observers hear only real transitions.
	 * Producers pause while the session is active or media is enabled, and the audio consumer's
	 * hold follows active.
	 */
	@Override
	public final void setActive(boolean active) {
		final boolean changed = (this.active != active);

		super.setActive(active);

		if (this.videoProducer != null) {
			this.videoProducer.setPaused(this.active || this.mediaEnabled);
		}

		if (this.audioProducer != null) {
			this.audioProducer.setPaused(this.active || this.mediaEnabled);
		}

		if (this.audioConsumer != null) {
			this.audioConsumer.setOnHold(this.active);
		}

		if (changed) {
			super.notifySessionChanged(this);
		}
	}

	/**
	 * Follows the same pattern as setActive, except that the audio consumer is paused with the
	 * combined flag rather than put on hold.
	 */
	@Override
	public final void setMediaEnabled(boolean enabled) {
		final boolean changed = (this.mediaEnabled != enabled);
		super.setMediaEnabled(enabled);

		if (this.videoProducer != null) {
			this.videoProducer.setPaused(this.active || this.mediaEnabled);
		}

		if (this.audioProducer != null) {
			this.audioProducer.setPaused(this.active || this.mediaEnabled);
		}

		if (this.audioConsumer != null) {
			this.audioConsumer.setPaused(this.active || this.mediaEnabled);
		}

		if (changed) {
			super.notifySessionChanged(this);
		}
	}

	/**
	 * The stored value is what updateConferenceLegs reports for each leg.
	 */
	public final void setSessionTime(long time){
		DebugLog.logDebug("SmartChat:NgnAVSession","Set session time: "+time);
		this.sessionTime = time;
	}
}
