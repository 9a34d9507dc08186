/*
 * Starts and stops the calling and messaging engine: it loads the native media libraries, sets the
 * media stack's defaults from the stored settings, and then starts a set of services in a fixed
 * order. The services are created lazily by getters and kept for the engine's life, so start, the
 * two phase methods and the stop methods all act on the same instances. start() runs both phases
 * at once, while startPhase1 and startPhase2 split the same work in two, and stop and stopPhase2
 * undo it. The boolean flags record where startup stands and are read by other code through
 * isStarted, isStarting and isPhase2Started. All start and stop methods are synchronized on the
 * engine, so two of them never run at the same time.
 */
package com.selnevan.ello.ngn;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixvolia.android.incallui.InCallActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.CallLogService;
import com.selnevan.ello.ngn.cache.ContactService;
import com.selnevan.ello.ngn.cache.DataConnectionServiceImpl;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.cache.NgnCacheService;
import com.selnevan.ello.ngn.cache.NgnDatabaseService;
import com.selnevan.ello.ngn.cache.NgnLocationService;
import com.selnevan.ello.ngn.cache.NgnMessagingService;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.cache.SettingsStoreImpl;
import com.selnevan.ello.ngn.cache.SmsPartCache;
import com.selnevan.ello.ngn.cache.ToneManager;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.media.NgnPluginInitializer;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.ProxyAudioConsumer;
import org.doubango.tinyWRAP.ProxyAudioProducer;
import org.doubango.tinyWRAP.ProxyVideoConsumer;
import org.doubango.tinyWRAP.ProxyVideoProducer;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.doubango.tinyWRAP.tmedia_profile_t;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.doubango.utils.utilsJNI;

/**
 * Abstract with a protected constructor, so an engine exists only through a subclass;
 * getNativeServiceClass can be overridden to choose the background service that start and stop
 * launch and end.
 */
public abstract class NgnEngine {
	private static final String TAG = "SmartChat:NgnEngine";
	/** The camera orientation of the video call, as the in-call screen last set it. */
	public static int screenOrientation;
	/** The video call screen while it is shown. */
	public static InCallEventListener inCallEventListener;

	/** Told when the rotation angle of the video call changes. */
	public interface InCallEventListener {
		void onRotationAngleChange();
		void onMute(boolean muted);
	}
	/**
	 * Null when no context was available at construction; stop and stopPhase2 check for this
	 * before cancelling notifications.
	 */
	private final NotificationManager notificationManager;

	/**
	 * For package name P, dataDir is /data/data/P and libDir is /data/data/P/lib, the folder
	 * loadJniLibrary reads the native libraries from.
	 */
	private final String dataDir;
	private final String libDir;

	/**
	 * Each of these service fields is filled on first use by its getter below and is never
	 * cleared.
	 */
	private NetworkService registrationService;
	private CallLogService mediaService;
	private ContactService callService;

	private NgnDatabaseService sessionService;
	private FeatureFlags sipService;
	private NgnShimLayerService networkService;
	private DataConnectionServiceImpl dataConnectionService;

	private NgnLocationService notificationService;
	private NgnCacheService configService;
	private SettingsStoreImpl settings;
	private NgnMessagingService messagingService;
	private SmsPartCache smsPartCache;
	private ToneManager toneManager;
	/**
	 * started is true once start, startPhase1 or startPhase2 has finished, even if some service
	 * failed. The two phase methods set it to false while they run.
	 */
	private boolean started;
	/**
	 * Guards initMediaStack so the media defaults are applied once; reloadSettings clears it to
	 * apply them again.
	 */
	private boolean stackInitialized;
	private boolean jniLoaded;
	/**
	 * The phase flags let startPhase1 and startPhase2 skip work already done. start() sets them as
	 * it passes each phase, so a later phase call after start() does nothing.
	 */
	private boolean phase1Started;
	private boolean phase2Started;
	private boolean phase2Starting;
	private boolean transitioning;
	private boolean starting;

	protected NgnEngine() {
		dataDir = String.format("/data/data/%s",
				NgnAppInfo.getPackageName());
		libDir = String.format("%s/%s", dataDir, "lib");

		// The notification manager is looked up once here and kept; without a context the engine
		// still builds, but it cannot cancel notifications.
		final Context _context = NgnAppInfo.getContext();
		if (_context != null) {
			notificationManager = (NotificationManager) _context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		} else {
			notificationManager = null;
		}
	}

	/**
	 * Loads the native libraries, then pushes every media default into the stack before any
	 * session exists, because these are process-wide defaults read when sessions are made. Each
	 * setting's stored string must name a constant of its enum, since it goes through valueOf.
	 */
	private void initMediaStack() {
		if (!this.stackInitialized) {
			// Runs first because the wrapper classes used below call into the native libraries
			// this loads.
			loadJniLibrary();
			
			NgnSettings _setting = getSettings();
			
			// The IP version, "ipv4" by default, is handed to the SIP stack at initialization, so
			// changing it needs a new call to this method through reloadSettings.
			final String M = _setting.getString(ConfigKeys.IP_VERSION, "ipv4");
			DebugLog.logInfo(TAG, "NgnEngine Enter " + M);
			SipStack.initialize(M);
			DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultProfile");
			MediaSessionMgr.defaultsSetProfile(tmedia_profile_t.valueOf(_setting
					.getString(ConfigKeys.MEDIA_PROFILE, ConfigKeys.DEFAULT_MEDIA_PROFILE)));
			
			DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetMedia");
			MediaSessionMgr.defaultsSetMediaType(twrap_media_type_t.twrap_media_audiovideo);
			DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetPrefVidedSize");
			MediaSessionMgr.defaultsSetPrefVideoSize(tmedia_pref_video_size_t
							.valueOf(_setting.getString(ConfigKeys.PREF_VIDEO_SIZE,
									ConfigKeys.DEFAULT_PREF_VIDEO_SIZE)));
			
			DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetRTPMode");
			MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(_setting.getString(ConfigKeys.SRTP_MODE, ConfigKeys.DEFAULT_SRTP_MODE)));
			
			DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetICEEnabled");
			MediaSessionMgr.defaultsSetIceEnabled(_setting.getBoolean(ConfigKeys.ICE_ENABLED, false));
			DebugLog.logInfo(TAG, "NgnEngine: start reading preference");
			
			// Defaults when nothing is stored: echo cancellation on with a 200 tail, tail
			// adaptation on, voice activity detection off, noise suppression on.
			final boolean aec = _setting.getBoolean(ConfigKeys.AEC_ENABLED, true);
			final boolean aecTailAdapt = _setting.getBoolean(
					ConfigKeys.AEC_TAIL_ADAPT, true);
			final boolean vad = _setting.getBoolean(ConfigKeys.VAD_ENABLED, false);
			final boolean ns = _setting.getBoolean(ConfigKeys.NOISE_SUPP_ENABLED, true);
			final int aecTail = _setting.getInt(ConfigKeys.AEC_TAIL, 200);

			DebugLog.logDebug(TAG, "Configure AEC["+aec+"/"+aecTail+"] AEC_TAIL_ADAPT["+aecTailAdapt+"] NoiseSuppression["+ns+"], Voice activity detection["+vad+"]");
			// With echo cancellation on, the stored tail is used, 200 by default, and the skew is
			// fixed at 0. With it off, suppression is disabled and the tail is set to 0.
			if (aec) {
				DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetEchoSupp");
				MediaSessionMgr.defaultsSetEchoSuppEnabled(true);
				DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetEchoTail");
				MediaSessionMgr.defaultsSetEchoTail(aecTail);
				DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetEchoSkew");
				MediaSessionMgr.defaultsSetEchoSkew(0);
				DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetEchoskew done");
			} else {
				DebugLog.logInfo(TAG,
						"MediaSesionMgr-DefaultSetEchoSupp");
				MediaSessionMgr.defaultsSetEchoSuppEnabled(false);
				DebugLog.logInfo(TAG,
						"MediaSesionMgr-DefaultSetEchoTail 0");
				MediaSessionMgr.defaultsSetEchoTail(0);
			}

			DebugLog.logInfo(TAG, "MediaSesionMgr-DefaultSetAgcEnabled");
			// Gain control, jitter buffer margin 100, max late rate 1, RTCP and RTCP mux are fixed
			// here and not read from settings.
			MediaSessionMgr.defaultsSetAgcEnabled(true);
			
			DebugLog.logInfo(TAG, "MediaSesionMgr-defaultsSetVadEnabled");
			MediaSessionMgr.defaultsSetVadEnabled(vad);
			DebugLog.logInfo(TAG, "MediaSesionMgr-defaultsSetNoiseSuppEnabled");
			MediaSessionMgr.defaultsSetNoiseSuppEnabled(ns);

			DebugLog.logInfo(TAG, "MediaSesionMgr-defaultsSetJbMargin");
			MediaSessionMgr.defaultsSetJbMargin(100);
			DebugLog.logInfo(TAG, "MediaSesionMgr-defaultsSetJbMaxLateRate");
			MediaSessionMgr.defaultsSetJbMaxLateRate(1);

			DebugLog.logInfo(TAG, "MediaSesionMgr-defaultsSetRtcpEnabled");
			MediaSessionMgr.defaultsSetRtcpEnabled(true);

			DebugLog.logInfo(TAG, "MediaSesionMgr-defaultsSetRtcpMuxEnabled");
			MediaSessionMgr.defaultsSetRtcpMuxEnabled(true);
			DebugLog.logInfo(TAG, "NgnEngine() MediaSesionMgr-Exit");
			NgnAppInfo.isDisabledFeature();
			DebugLog.logInfo(TAG,"Audioproducer");
			// The four proxy plugins for audio and video, in and out, are registered before the
			// plugin initializer runs.
			ProxyAudioProducer.registerPlugin();
			DebugLog.logInfo(TAG,"Audioconsumer");
			ProxyAudioConsumer.registerPlugin();
			DebugLog.logInfo(TAG,"videoproducer");
			ProxyVideoProducer.registerPlugin();
			DebugLog.logInfo(TAG,"videoconsumer");
			ProxyVideoConsumer.registerPlugin();
			DebugLog.logInfo(TAG,"sip stack initialize");
			DebugLog.logInfo(TAG,"proxy  plugin initialize");
			NgnPluginInitializer.initialize();

			DebugLog.logInfo(TAG, "NgnEngine initialize2 Exit");
			// Set only at the end, so if any step above throws, the next call runs the whole setup
			// again.
			this.stackInitialized = true;
		}

	}


	/**
	 * Sends a broadcast with the action NativeService.stateEventAction and the extra "started" set
	 * to true; start, startPhase1 and startPhase2 each send it once they finish, whether or not
	 * every service started.
	 */
	private static void notifyServicesStarted() {
		DebugLog.logInfo(TAG, " notifyServiesAreStarted : ");
		Intent intent = new Intent(NativeService.stateEventAction);
		intent.putExtra("started", true);
		NgnAppInfo.getContext().sendBroadcast(intent);
	}

	/**
	 * Private, unlike the other getters, and created lazily like them.
	 */
	private CallLogService getMediaService() {
		if (this.mediaService == null) {
			this.mediaService = new CallLogService();
		}
		return this.mediaService;
	}

	/**
	 * Runs both startup phases in one call. Returns true only if every service start succeeded;
	 * when already started it does nothing and returns true.
	 */
	public synchronized boolean start() {
		DebugLog.logInfo(TAG, "engine start");
		boolean success = true;
		if (this.started) {
			DebugLog.logInfo(TAG, "engine already started");
		} else {
			DebugLog.logInfo(TAG, "Engine is not yet started, start the engine");

			AppLibRegistry.AppLibInterface appLib = AppLibRegistry.appLib;
			// The app library is hidden before startup and resumed only on success further down.
			appLib.hide();

			// reset the in-call launch flag
			InCallActivity.multipleLaunchDetected = false;
			// Media defaults are applied before any service starts; initMediaStack does nothing if
			// they were applied already.
			initMediaStack();
			starting = true;
			transitioning = true;
			phase1Started = false;
			
			// enable BroadcastReciver
			PackageManager pm = NgnAppInfo.getContext().getPackageManager();
			ComponentName componentName = new ComponentName(NgnAppInfo.getContext(), GlobalBroadcastReceiver.class);
			// DONT_KILL_APP keeps the running process alive while the receiver component is
			// switched on; stop() switches it off again.
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			
			// A boolean &= evaluates its right side every time, so each service is started even
			// after an earlier one failed; success only records whether all of them succeeded.
			success &= this.getSettings().start();
			success &= this.getNetworkService().startService();
			success &= this.getSipService().start();
			success &= getRegistrationService().start();
			success &= getDataConnectionService().start();

			// Phase one is done at this point, so the flags move to phase two before its services
			// start, as startPhase2 would leave them.
			transitioning = false;
			phase1Started = true;
			phase2Starting = true;
			phase2Started = false;

			success &= this.getCallService().start();
			success &= this.getSessionService().start();

			AppLibRegistry.getAppHost();
			// Single & rather than && also calls all three start methods whatever the result of
			// the others.
			success = success
					& getMessagingService().start()
					& this.getMediaService().start() & getNotificationService().start();
		
			IxvoliaTimerHandler.getInstance().start();

			NgnAppInfo.updateDeviceSize(NgnAppInfo.getContext());
			appLib.unbind(NgnAppInfo.getContext());
			appLib.release();
			appLib.startSync(NgnAppInfo.getContext());
			
			// The loading and upgrade steps below run only when every service started; the flag
			// updates after this block run either way.
			if (success) {
				DebugLog.logInfo(TAG, "Loading services");
				getCallService().load();
				getMessagingService().loadSmsChange();
				getMediaService().isConfigured();
				NgnAppInfo.getContext();
				appLib.resume();
				DebugLog.logInfo(TAG, "Loading finished");
				FeaturesUtil.setDefaultValuesForWifiCalling();
				// APP_VERSION is read with 3 as its default and passed on to the app library.
				int appVer = getSettings().getInt(ConfigKeys.APP_VERSION, 3);

				appLib.deleteItem(appVer);
				
				// Checks only whether a CONFIG key exists in the named preferences file, not what
				// it holds.
				boolean isconfigPresent = NgnAppInfo.getContext()
						.getSharedPreferences(ConfigKeys.PREFERENCES_NAME, Context.MODE_PRIVATE)
						.contains(ConfigKeys.CONFIG);
				String currAppVerNameFromPref = getSettings().getString(
						ConfigKeys.APP_VERSION_NAME, ConfigKeys.DEFAULT_APP_VERSION_NAME);

				DebugLog.logDebug(TAG,
						"currAppVerNameFromPref : " + currAppVerNameFromPref
								+ " isConfigPresent : " + isconfigPresent);

				String actualAppVerName = NgnAppInfo.getVersionName();
				// An upgrade runs only when the running version name is "3.2" or "3.3" or a point
				// release of either, no version name is stored and no CONFIG preference exists.
				if ((actualAppVerName.equals("3.2") || actualAppVerName.startsWith("3.2.")
						|| actualAppVerName.equals("3.3") || actualAppVerName.startsWith("3.3."))
						&& (currAppVerNameFromPref == null && !isconfigPresent)) {

					NgnAppInfo.upgradeConfiguration(); 
				} 
	
				NgnAppInfo.getContext();
				// The running version name is saved on every successful start, after the upgrade
				// check has read the stored one.
				NgnAppInfo.saveAppVersionName(NgnAppInfo.getVersionName());

				// Remote call hold is forced off before the settings reset.
				getSettings().putBoolean(ConfigKeys.REMOTE_CALL_HOLD, false);
				getSettings().reset();

				// Starts the background service chosen by getNativeServiceClass; stop() and
				// stopPhase2 end the same class.
				NgnAppInfo.getContext().startService(new Intent(NgnAppInfo.getContext(),	getNativeServiceClass()));

				/** Country Code parsing **/
				CountryCodeUtils.load();

				/** Parses MMS settings **/
				initMms();
				
			} else {
				DebugLog.logWarn(TAG, "Failed to start services");
			}
			// Reached on success and on failure, so the engine counts as started even after a
			// failed start; callers must check the returned value to know.
			phase2Starting = false;
			phase2Started = true;
			this.started = true;
			notifyServicesStarted();
			starting = false;
		}
		return success;
	}

	/**
	 * Undoes start(): disables the receiver, stops the services in its own order, ends the
	 * background service and cancels every notification. Returns true only if every service
	 * stopped; when not started it does nothing and returns true.
	 */
	public synchronized boolean stop() {
		DebugLog.logInfo(TAG, "engine stop");
		boolean success = true;
		if (!this.started) {
			DebugLog.logInfo(TAG, "engine not started");
		} else {	
			PackageManager pm = NgnAppInfo.getContext().getPackageManager();
			ComponentName componentName = new ComponentName(NgnAppInfo.getContext(), GlobalBroadcastReceiver.class);
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			// As in start(), &= and & call every stop method even after a failure.
			success &= this.getSettings().stop();
			success &= this.getCallService().stop();
			success &= this.getSipService().stop();
			success &= getRegistrationService().stop();
			success &= getDataConnectionService().stop();
			success &= getNetworkService().stopService();
			success &= getSessionService().stop();

			AppLibRegistry.getAppHost();
			success = success & getMessagingService().stop() & 
					this.getMediaService().stop() & getNotificationService().stop();

			if (!success) {
				DebugLog.logWarn(TAG, "Failed to stop services");
			}

			final boolean isServiceStopped = NgnAppInfo.getContext().stopService(new Intent(NgnAppInfo.getContext(), getNativeServiceClass()));
			DebugLog.logDebug(TAG, "isNativeserviceStopped: "+isServiceStopped);
			AppLibRegistry.appLib.unbind(NgnAppInfo.getContext());
			AppLibRegistry.appLib.release();
			// The app library is unbound, released and synced again, the same three calls start()
			// makes.
			AppLibRegistry.appLib.startSync(NgnAppInfo.getContext());
			if (this.notificationManager != null) {
				this.notificationManager.cancelAll();
			}

			// Only started is cleared; the phase flags keep their values, which resetVariables
			// clears.
			this.started = false;
		}
		
		return success;
	}

	/**
	 * start, stop, startPhase2 and stopPhase2 all build their service intent from this class, so
	 * an override changes which service they start and stop.
	 */
	public Class<? extends SipNativeService> getNativeServiceClass() {

		 DebugLog.logInfo(TAG, "getNativeServiceClass");
		return SipNativeService.class;

	}

	public final boolean isStarted() {
		return this.started;
	}

	/**
	 * Clears the startup flags without stopping any service; stackInitialized and jniLoaded are
	 * left as they are.
	 */
	public final void resetVariables() {
		DebugLog.logInfo(TAG, "resetNgnEngineVariables");
		started = false;
		starting = false;
		phase1Started = false;
		transitioning = false;
		phase2Started = false;
		phase2Starting = false;

	}

	/**
	 * Sets the media stack's defaults again from the settings, after a configuration pull has
	 * changed them.
	 */
	public final void reloadSettings() {
		this.stackInitialized = false;
		initMediaStack();
	}

	public final boolean isStarting() {
		return this.starting;
	}

	/**
	 * Each getter below creates its service on the first call and returns that same object
	 * afterward, so every caller shares one instance per engine.
	 */
	public final SettingsStoreImpl getSettings() {
		if (this.settings == null) {
			this.settings = new SettingsStoreImpl();
		}
		return this.settings;
	}

	public final NetworkService getNetworkService() {
		if (this.registrationService == null) {
			this.registrationService = new NetworkService();
		}
		return this.registrationService;
	}

	public final ContactService getCallService() {
		if (this.callService == null) {
			this.callService = new ContactService();
		}
		return this.callService;
	}

	/**
	 * Both branches return the same field; the else only returns early.
	 */
	public final FeatureFlags getSipService() {
		if (sipService==null)
			sipService = new FeatureFlags();
		else
			return sipService;
		return sipService;
	}
	
	public final NgnShimLayerService getRegistrationService() {
		if (networkService==null)
			networkService =new NgnShimLayerService();
		else
			return networkService;
		return networkService;
	}

	public final DataConnectionServiceImpl getDataConnectionService() {
		if (dataConnectionService == null) {
			dataConnectionService = new DataConnectionServiceImpl();
		}
		return dataConnectionService;
	}

	public final NgnDatabaseService getSessionService() {
		if (this.sessionService == null) {
			this.sessionService = new NgnDatabaseService();
		}
		return this.sessionService;
	}

	public final NgnLocationService getNotificationService() {
		if (this.notificationService == null) {
			this.notificationService = new NgnLocationService();
		}
		return this.notificationService;
	}

	public final NgnCacheService getConfigService() {
		if (this.configService == null) {
			this.configService = new NgnCacheService();
		}
		return this.configService;
	}
	
	public final NgnMessagingService getMessagingService() {
		if (this.messagingService == null) {
			this.messagingService = new NgnMessagingService();
		}
		return this.messagingService;
	}

	public final SmsPartCache getSmsPartCache() {
		if (this.smsPartCache == null) {
			this.smsPartCache = new SmsPartCache();
		}
		return this.smsPartCache;
	}

	public final ToneManager getToneManager() {
		if (this.toneManager == null) {
			this.toneManager = new ToneManager();
		}
		return this.toneManager;
	}

	/** The callers reach one engine through these names: each returns the service named below. */
	public static NgnEngine getInstance() { return Engine.initMediaStack(); }
	public final SettingsStoreImpl getConfigurationService() { return getSettings(); }
	public final SettingsStoreImpl getConfig() { return getSettings(); }
	public final NetworkService getIpVersionResolver() { return getNetworkService(); }
	public final FeatureFlags getUserSession() { return getSipService(); }
	public final FeatureFlags getIdentity() { return getSipService(); }
	public final ContactService getContactService() { return getCallService(); }
	public final NgnDatabaseService getCallLogService() { return getSessionService(); }
	public final NgnMessagingService getHistoryService() { return getMessagingService(); }
	public final NgnDatabaseService getMessageManager() { return getSessionService(); }
	public final NgnCacheService getDataService() { return getConfigService(); }
	public final NgnCacheService getConversationService() { return getConfigService(); }
	public final ToneManager getMediaManager() { return getToneManager(); }
	public final ToneManager getSoundService() { return getToneManager(); }
	public final boolean isEngineStarted() { return isStarted(); }
	public final boolean isEngineReady() { return isStarted(); }
	public final boolean isRunning() { return isStarted(); }
	/**
	 * Calls start(), which returns true at once, doing nothing, when the engine is already
	 * started.
	 */
	public final boolean ensureStarted() { return start(); }
	/**
	 * Both activation names send the MMS settings again through initMms.
	 */
	public final void onActivated() { initMms(); }
	public final void handleActivationCompleted() { initMms(); }


	/**
	 * Starts only the first group of services: settings, network, SIP, data connection and
	 * notification. When phase one already ran, it does nothing and returns true.
	 */
	public final synchronized boolean startPhase1() {
		DebugLog.logInfo(TAG, "engine startPhase1");
		boolean success = true;
		if (phase1Started) {
			DebugLog.logInfo(TAG, "engine phase 1 already started");
		} else {
			DebugLog.logInfo(TAG, "Phase 1 of Engine is not yet started, start the engine");
			initMediaStack();
			transitioning = true;
			starting = true;
			// started reads false while this runs and true once it ends, failed or not.
			this.started = false;
			
			PackageManager pm = NgnAppInfo.getContext().getPackageManager();
			ComponentName componentName = new ComponentName(NgnAppInfo.getContext(), GlobalBroadcastReceiver.class);
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			
			success &= this.getSettings().start();
			success &= this.getNetworkService().startService();
			success &= this.getSipService().start();
			success &= getDataConnectionService().start();
			success &= getNotificationService().start();
			AppLibRegistry.AppLibInterface appLib = AppLibRegistry.appLib;
			NgnAppInfo.getContext();
			appLib.resume();

			IxvoliaTimerHandler.getInstance().start();
			if (!success) {
				DebugLog.logWarn(TAG, "Failed to start first phase of engine");
			}
			// The broadcast is sent and the flags set even when a service failed; the returned
			// value carries the failure.
			notifyServicesStarted();
			phase1Started = true;
			transitioning = false;
			starting = false;
			this.started = true;
			AnalyticsUtil.startFlurrySession();
		}
		return success;
	}

	/**
	 * Starts the second group of services and the loading steps that start() runs after phase one.
	 * It does not check phase1Started, so the caller must run startPhase1 first.
	 */
	public final synchronized boolean startPhase2() {
		DebugLog.logInfo(TAG, "engine startPhase2");
		boolean success = true;
		PackageManager pm = NgnAppInfo.getContext().getPackageManager();
		ComponentName componentName = new ComponentName(NgnAppInfo.getContext(), GlobalBroadcastReceiver.class);
		// The receiver is enabled before the phase check, so it happens even when phase two
		// already ran.
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
		if (phase2Started) {
			DebugLog.logInfo(TAG, "engine phase 2 already started");
		} else {
			DebugLog.logInfo(TAG, "Phase 2 of Engine is not yet started, start the engine");
			phase2Starting = true;
			starting = true;
			// While phase two runs, isStarted reports false and isStarting true.
			this.started = false;

			success &= this.getCallService().start();
			success &= this.getSessionService().start();

			AppLibRegistry.getAppHost();
			success = success
					&  getMessagingService().start()
					& this.getMediaService().start();

			NgnAppInfo.updateDeviceSize(NgnAppInfo.getContext());
			AppLibRegistry.AppLibInterface appLib = AppLibRegistry.appLib;
			appLib.unbind(NgnAppInfo.getContext());
			appLib.release();
			appLib.startSync(NgnAppInfo.getContext());

			if (success) {
				DebugLog.logInfo(TAG, "Loading phase 2 services");

				getCallService().load();
				getMessagingService().loadSmsChange();
				
				getMediaService().isConfigured();
				FeaturesUtil.setDefaultValuesForWifiCalling();
				// The app library's debug mode follows whether the build is debuggable.
				if (DebugLog.isDebuggable()) {
					appLib.setDebugMode(true);
				} else {
					appLib.setDebugMode(false);
				}
				boolean isconfigPresent = NgnAppInfo.getContext()
						.getSharedPreferences(ConfigKeys.PREFERENCES_NAME, Context.MODE_PRIVATE)
						.contains(ConfigKeys.CONFIG);
				String currAppVerNameFromPref = getSettings().getString(
						ConfigKeys.APP_VERSION_NAME, ConfigKeys.DEFAULT_APP_VERSION_NAME);
				
				DebugLog.logDebug(TAG,
						"currAppVerNameFromPref : " + currAppVerNameFromPref
								+ " isConfigPresent : " + isconfigPresent);

				String actualAppVerName = NgnAppInfo.getVersionName();
				// Same test as in start(): a version name of 3.3.4 passes, while 3.30 fails, since
				// it neither equals 3.3 nor starts with "3.3.".
				if ((actualAppVerName.equals("3.2") || actualAppVerName.startsWith("3.2.")
						|| actualAppVerName.equals("3.3") || actualAppVerName.startsWith("3.3."))
						&& (currAppVerNameFromPref == null && !isconfigPresent)) {

					NgnAppInfo.upgradeConfiguration();
					 
				} 
				
	
				NgnAppInfo.getContext();
				NgnAppInfo.saveAppVersionName(NgnAppInfo.getVersionName());

				getSettings().putBoolean(ConfigKeys.REMOTE_CALL_HOLD, false);
				getSettings().reset();
			
				DebugLog.logInfo(TAG, "Loading phase 2 finished");

				NgnAppInfo.getContext().startService(new Intent(
						NgnAppInfo.getContext(), getNativeServiceClass()));
				
			} else {
				DebugLog.logWarn(TAG, "Failed to start phase 2 of services");
			}
			phase2Started = true;
			phase2Starting = false;
			starting = false;
			this.started = true;
			notifyServicesStarted();
		}
		return success;
	}

	/**
	 * Reads the MMS settings, each with its default, and hands them all to the app library in one
	 * call. Each call sends the values stored at that time, so it can run again after the settings
	 * change.
	 */
	public final void initMms() {
		DebugLog.logInfo(TAG, "initMMSLib");
		String mmsUrl;
		String mmsProxy;
		int mmsPort;
		int mmsMaxFileSize;
		boolean autoRetriveSettings;
		boolean autoRoamingRetriveSettings;
		boolean mmscDefaultUsed;
		String defUsername;
		String defPwd;
		String mnsTransportType;
		int mnsPort;
		String mnsUsername;
		String mnsPwd;

		// Default settings
		mmsUrl = this.getSettings().getString(ConfigKeys.MMSC_URL, "");
		mmsPort = this.getSettings().getInt(ConfigKeys.MMS_PORT, 0);
		mmsProxy = this.getSettings().getString(ConfigKeys.MMS_PROXY,
				ConfigKeys.DEFAULT_MMS_PROXY);

		// MMS maximum size
		mmsMaxFileSize = this.getSettings()
				.getInt(ConfigKeys.MMS_MAX_FILE_SIZE, 307200);

		// By default messages are fetched automatically at home but not while roaming.
		autoRetriveSettings = this.getSettings()
				.getBoolean(ConfigKeys.MMS_AUTO_RETRIEVE, true);
		autoRoamingRetriveSettings = this.getSettings()
				.getBoolean(ConfigKeys.MMS_AUTO_RETRIEVE_ROAMING, false);

		// Default Transport type
		mmscDefaultUsed = this.getSettings().getBoolean(ConfigKeys.MMSC_DEFAULT_USED, false);
		defUsername = this.getSettings().getString(ConfigKeys.MMSC_USERNAME,
				ConfigKeys.DEFAULT_MMSC_USERNAME);
		defPwd = this.getSettings().getString(ConfigKeys.MMSC_PASSWORD,
				ConfigKeys.DEFAULT_MMSC_PASSWORD);
		// The transport type defaults to "TLS".
		mnsTransportType = this.getSettings()
				.getString(ConfigKeys.MNS_TRANSPORT_TYPE, "TLS");
		mnsPort = this.getSettings()
				.getInt("WIFI_MMS_PORT. + TAG", 0);
		mnsUsername = this.getSettings().getString(
				"WIFI_MMS_USERNAME. + TAG",
				ConfigKeys.DEFAULT_WIFI_MMS_USERNAME);
		mnsPwd = this.settings.getStringOrDefault(
				"WIFI_MMS_PWD. + TAG",
				ConfigKeys.DEFAULT_WIFI_MMS_PASSWORD);
		DebugLog.logInfo(TAG, "mmscURL: " + mmsUrl + " mmsProxy: " + mmsProxy
				+ " mmsPort: " + mmsPort + " mmsMaxFileSize: "
				+ mmsMaxFileSize + " autoRetriveSettings: "
				+ autoRetriveSettings + " autoRoamingRetriveSettings: "
				+ autoRoamingRetriveSettings);

		// The argument order must match the app library's parameter list; the two auto-retrieve
		// flags go last.
		AppLibRegistry.appLib.sendComposedMessage(NgnAppInfo.getContext(),
				mmsUrl, mmsProxy, mmsPort, mmsMaxFileSize, mmscDefaultUsed,
				defUsername, defPwd, mnsPort, mnsTransportType, mnsUsername,
				mnsPwd, autoRetriveSettings, autoRoamingRetriveSettings);

	}

	/**
	 * Logs on every call before returning the flag.
	 */
	public final boolean isPhase2Started() {
		DebugLog.logInfo(TAG, "isPhase2Started: "+phase2Started);
		return this.phase2Started;
	}

	/**
	 * Stops only the second-phase services and the background service, leaving phase one running.
	 * It checks started rather than phase2Started.
	 */
	public final synchronized boolean stopPhase2() {
		DebugLog.logInfo(TAG, "engine stopPhase2");
		boolean success = true;
		if (!started) {
			DebugLog.logInfo(TAG, "engine not started");
		} else {
			// &= and & call every stop method even after one fails.
			success &= this.getCallService().stop();
			success &= this.getSessionService().stop();
			AppLibRegistry.getAppHost();
			success = success & getMessagingService().stop()
					& this.getMediaService().stop();
			if (!success) {
				DebugLog.logWarn(TAG, "Failed to stop services");
			}
			final boolean isServiceStopped = NgnAppInfo.getContext().stopService(new Intent(NgnAppInfo.getContext(),	getNativeServiceClass()));
			DebugLog.logDebug(TAG, "isNativeserviceStopped: "+isServiceStopped);
			if (this.notificationManager != null) {
				this.notificationManager.cancelAll();
			}

			// Clearing phase2Started lets a later startPhase2 run its full startup again.
			this.phase2Starting = false;
			this.phase2Started = false;
			this.started = false;
		}
		return success;
	}
	
	/**
	 * Loads the native libraries from libDir once; a later call returns at once unless an earlier
	 * load failed.
	 */
	public final synchronized void loadJniLibrary() {
		DebugLog.logInfo(TAG, "Enter loadJNILibrary" +" > isJniLibLoaded: "
				+ this.jniLoaded);
		if (!this.jniLoaded) {
			// Where a library is missing, the error is logged and jniLoaded stays false.
			try {
			// The utils library loads first because the CPU feature query on the next line calls
			// into it.
			System.load(String.format("%s/%s", libDir,
					"libutils_armv5te.so"));
			String cpu = String.valueOf(utilsJNI.AndroidUtils_getCpuFeatures());
			DebugLog.logDebug(TAG, "CPU_Feature : "+cpu);
			// Both branches load the same media library; only the wrapper differs, armv7-a with
			// NEON and armv5te without.
			if (NgnAppInfo.hasNeonSupport()) {
				DebugLog.logInfo(TAG, "isCpuNeon() = YES");
				System.load(String.format("%s/%s", this.libDir,
						"libarimedia_32bit_cortexa8.so"));
				System.load(String.format("%s/%s", this.libDir,
						"libtinyWRAP_armv7-a.so"));
			} else {
				DebugLog.logInfo(TAG, "isCpuNeon() = NO");
				System.load(String.format("%s/%s", this.libDir,
						"libarimedia_32bit_cortexa8.so"));
				System.load(String.format("%s/%s", this.libDir,
						"libtinyWRAP_armv5te.so"));
			}

			// Set only after all three loads succeed; a failed load skips this line, so jniLoaded
			// stays false.
			this.jniLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				DebugLog.logError(TAG, "Native libraries not loaded: " + e.getMessage());
			}
		}
	}

	/**
	 * Tells callers whether the native libraries loaded.
	 */
	public final boolean isJniLoaded() {
		return this.jniLoaded;
	}

}
