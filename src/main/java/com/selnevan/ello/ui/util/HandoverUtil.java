package com.selnevan.ello.ui.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;

import java.util.Date;

/**
 * Process-wide handover state shared by the timer, the delayed call runnable and the prepare path.
 * A second handout overwrites the first one's values.
 */
public final class HandoverUtil {

	/**
	 * Both remoteParty and stnNumber must be non-null for performHandoverCall to schedule the
	 * call. DelayedHandoverCallRunnable clears both after its attempt.
	 */
	static String remoteParty = null;
	public static String stnNumber = null;
	/**
	 * These flags gate performHandoverCall only when pull-back is enabled. Both are reset to false
	 * on every path that consumes or abandons a handout.
	 */
	public static boolean handoutPending = false;
	public static boolean handoverReady = false;

	/* To trigger Handover from application or remote tester app*/
	public static boolean triggerHo = false;

	/**
	 * hoHandler and hoTimerTask are null whenever no timer is armed. Cancel and expiry both null
	 * them, so the next start builds a fresh pair.
	 */
	private static Handler hoHandler = null;

	private static long handoverTimeoutMs = 15000;

	private static Runnable hoTimerTask = null;

	/** HO Timer running flag */
	private static boolean hoTimerRunning = false;

	/** Tone player for handover notices; the previous one is released before a new one plays */
	private static ToneGenerator hoToneObj = null;

	private static synchronized void playHandoverTone() {
		if (hoToneObj != null) {
			hoToneObj.release();
		}
		hoToneObj = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		hoToneObj.startTone(27);
	}

	/**
	 * Starts the HO response timer (15s). If it expires before the handover
	 * call is placed, the handover is treated as failed.
	 */
	public static void startHOTimer() {
		DebugLog.logInfo("HandoverUtil", "inside runHOTimer");
		if (hoHandler == null) {
			// The handler is bound to the main looper, so the timer task always runs on the main
			// thread, whichever thread started it.
			hoHandler = new Handler(Looper.getMainLooper());
			hoTimerTask = new HandoverTimerTask();
		}
		if (AppLibRegistry.getAppHost() != null) {
			handoverTimeoutMs = 15000;
		}
		hoHandler.postDelayed(hoTimerTask, handoverTimeoutMs);

		hoTimerRunning = true;
	}

	/**
	 * The STN URI is stored even when the carrier host is active and the method returns early. The
	 * remote party is stored only after that check.
	 */
	public static void startHandout(String number, String stnSipUri) {
		CarrierRules disconnectStatus = AppLibRegistry.getAppHost();
		stnNumber = stnSipUri;
		if (null != disconnectStatus && disconnectStatus.isActive()) {
			return;
		}

		DebugLog.logInfo("HandoverUtil", "Inside startHandout. setting remoteParty = " + number + " stnNumber = " + stnSipUri );
		remoteParty = number;
		// With pull-back enabled, the call is not placed here. Both flags are cleared, and
		// performHandoverCall proceeds only once both are set true again.
		if(RegistrationRulesUtil.isPullBackEnabled() ){
			SmsSender.forceLocationUpdate();
			handoutPending = false;
			handoverReady = false;
		} else {
			performHandoverCall();
		}
	}

	public static void setTriggerHo(boolean status) {
		DebugLog.logInfo("HandoverUtil", "setHOTrigger : " + status);
		triggerHo = status;
	}

	/**
	 * This method is called from the HOTimer task when it expires. It reports
	 * the failed handover and resets the handover state.
	 *
	 */
	public static void handleHOTimer() {

		DebugLog.logInfo("HandoverUtil", "inside handleHOTimer");
		if (RemoteTestUtil.isRemoteTestInProgress()) {
			TestResponseSender
					.notifyHandoutStatus("RO SMS Failed");
		}

		try {
			DebugLog.logInfo("HandoverUtil",
					"Tigger HO Failed so calling wificallhandover failed");
			AvSession session = AvSession.getSessionById(AvSession.getConnectedSessionId());

			if (session != null) {
				AnalyticsUtil.onCallHandOverFailed(session.wifiCallEventId);
			}

		} catch (RecordException e) {
			DebugLog.logInfo("HandoverUtil", "onWiFiCallEnd Analytics Exception");
			e.printStackTrace();
		}
		// Reset the HO flags
		if (hoTimerRunning && hoHandler != null) {
			hoHandler = null;
			hoTimerTask = null;
			hoTimerRunning = false;
			setTriggerHo(false);
		}

		// The flag refresh runs on its own thread so it does not block the main thread this timer
		// fires on.
		Thread feThread = new Thread(new HandoverBackgroundTask());
		feThread.start();

		// Reset the handout flags
		handoutPending = false;
		handoverReady = false;
		// notify SC app that HO has failed
		DebugLog.logInfo("HandoverUtil", "inside displayHOFailedMessager");
		final Context ctx = NgnAppInfo.getContext();
		playHandoverTone();
		// The failure toast and the status change are posted to the main thread.
		new Handler(Looper.getMainLooper()).post(new HandoverToastRunnable(ctx));
	}

	/**
	 * Posts HandoverStatusRunnable, which sets the handover status to 0 on the main thread.
	 */
	public static void notifyPStoPSHOStatus() {
		DebugLog.logInfo("HandoverUtil", "PStoPSHOStatusInd ");
		new Handler(Looper.getMainLooper()).post(new HandoverStatusRunnable());
	}

	/**
	 * This method cancels the hoTimer.
	 */
	public static void cancelHOTimer() {
		DebugLog.logInfo("HandoverUtil", "inside cancelHOTimer");
		// Callbacks are removed only when both exist. The fields are reset unconditionally, so
		// repeated cancels are harmless.
		if (hoHandler != null && hoTimerTask != null) {
			hoHandler.removeCallbacks(hoTimerTask);
		}
		hoHandler = null;
		hoTimerTask = null;
		hoTimerRunning = false;
	}

	public static boolean isHOTimerRunning() {
		return hoTimerRunning;
	}

	/**
	 * This method will place the handoverCall if the call is active and
	 * handover number stored is OK.
	 */
	public static boolean performHandoverCall() {
		boolean result = false;
		DebugLog.logInfo("HandoverUtil", "Inside handover call");
		// Proceeds when pull-back is disabled, or when it is enabled and both flags are set. It
		// returns true whenever it proceeds, even if the call is not scheduled.
		if ((RegistrationRulesUtil.isPullBackEnabled() && (handoverReady && handoutPending))
				|| !RegistrationRulesUtil.isPullBackEnabled()) {
			// The timer is cancelled before the call goes ahead, so its expiry cannot report
			// failure for this handout.
			cancelHOTimer();
			handoutPending = false;
			handoverReady = false;
			if (remoteParty != null && stnNumber != null) {
				if (RemoteTestUtil.isRemoteTestInProgress()) {
					TestResponseSender
							.notifyHandoutStatus("RO SMS Success");
				}

				// The call is placed 100 ms later on the main thread, using the static remoteParty
				// and stnNumber as they are at that moment.
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedHandoverCallRunnable(), 100);
			} else {
				DebugLog.logInfo("HandoverUtil", "did not call handover because handoverNumber is "
						+ remoteParty + "stnNumber is "
						+ stnNumber);
				if (stnNumber == null
						&& RemoteTestUtil.isRemoteTestInProgress()) {
					TestResponseSender
							.notifyHandoutStatus("RO STN Failed");
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 *
	 * @return true is handout is triggered
	 */
	public static boolean isHOTriggered() {
		DebugLog.logInfo("HandoverUtil",
				"HOtrigger : HandoverUtil triggerHO : " + triggerHo);
		return triggerHo;
	}

	/**
	 * This function prepares HO call
	 *
	 * @return the STN number for the handout, or null if the call can't be handed out
	 */
	public static String prepHandoverCall() {
		// This local shadows the static stnNumber, and the static field is left untouched.
		String stnNumber = null;
		DebugLog.logInfo("HandoverUtil", "Inside prepHandoverCall");


		if (isHOTriggered()) {
			DebugLog.logDebug("HandoverUtil", " Handout is already triggered");
			return stnNumber;
		}

		if (AvSession.getSessionCount() > 1) {
			DebugLog.logDebug("HandoverUtil", "More than one session is there cant trigger handout");
			return stnNumber;
		}
		// With no cellular service, the user gets a toast and null is returned.
		if (!CellularStateMonitor.serviceAvailable) {
			DebugLog.logDebug("HandoverUtil", "Cant trigger handout as no cellular NW");
			AppLibRegistry.appLib.displayToast(115, NgnAppInfo.getContext());
			return stnNumber;
		}

		stnNumber = prepareHandout();

		if (stnNumber == null) {
			DebugLog.logInfo("HandoverUtil",
					" Call can't transferas there is no session or HANDOUT is disabled.");
		}

		return stnNumber;
	}

//Auto HO Threshold
	/**
	 * Returns the auto HO threshold calculated as
	 * PREF_AUTO_HO_THRESHOLD_LEVEL + PREF_HO_LEVEL_OFFSET. If the auto HO
	 * preference is false, -200 is returned.
	 *
	 */

	public static int getAutoHOThreshold() {
		int hoLevelThreshold;
		int hoLevelOffset;
		boolean setting = false;

		NgnSettings setObj = Engine.initMediaStack().getSettings();
		int hoSupport = setObj.getInt(ConfigKeys.PREF_HO_SUPPORT, 0);

		// PREF_AUTO_HO_ENABLED defaults to true only when HO support equals toneEnabled. An
		// explicit preference overrides that.
		setting = (hoSupport == AvCallManager.toneEnabled ? true : false);

		setting = setObj.getBoolean(ConfigKeys.PREF_AUTO_HO_ENABLED, setting);
		if (setting == false) {
			DebugLog.logDebug("HandoverUtil",
					"Auto HO PREF is false. Returning autothreshold as -200");
			hoLevelThreshold = -200;
		} else {
			hoLevelThreshold = setObj.getInt(ConfigKeys.PREF_AUTO_HO_THRESHOLD_LEVEL,
					-200);
			hoLevelOffset = setObj.getInt(
					ConfigKeys.PREF_HO_LEVEL_OFFSET, 0);
			DebugLog.logDebug("HandoverUtil", "Auto HO threshold is "
					+ (hoLevelThreshold + hoLevelOffset));
			// For example, a threshold of -100 and an offset of 5 give -95. A missing threshold
			// falls back to -200 plus the offset.
			hoLevelThreshold += hoLevelOffset;
		}

		return hoLevelThreshold;
	}


	/**
	 * @return boolean flag to indicate whether Handover is feasible or not
	 */
	public static boolean isHOOk() {

		// Handover is refused only when roaming and PREF_HO_WHILE_ROAMING is false, which is its
		// default.
		boolean isRoaming = false;

		NgnSettings setObj = Engine.initMediaStack().getSettings();
		isRoaming = CellularStateMonitor.getRoamingState();
		boolean isRoamingOK = setObj.getBoolean(ConfigKeys.PREF_HO_WHILE_ROAMING,
				false);

		if (isRoaming == false) {
			DebugLog.logDebug("HandoverUtil", "isHOOk: phone is not roaming. So, HO is OK");
			return true; // isHOOk : phone is not roaming. So, HO is OK
		} else if (isRoaming == true && isRoamingOK == true) {
			DebugLog.logDebug("HandoverUtil", "isHOOk: Phone is roaming, but HO while roaming OK.");
			return true; // isHOOk : Phone is roaming, but HO while roaming
			// OK.
		} else { // isRoaming == true && isRoamingOK == false
			DebugLog.logDebug("HandoverUtil", "isHOOk: Phone is roaming, and HO while roaming is not OK");
			return false; // isHOOk : Phone is roaming, and HO while roaming is
			// not OK
		}
	}

	/**
	 * This function decides whether the Handout can be triggered and, if so,
	 * stores the handout call details and triggers it
	 *
	 * return String Returns the STN number if the Handout is allowed else returns null
	 */
	private static String prepareHandout() {
		DebugLog.logInfo("HandoverUtil", "Inside isHOAllowed");
		// An id of 0 means there is no connected session or no held session.
		long sessionId = AvSession.getConnectedSessionId();
		long holdSessionId = AvCallManager.getHoldCallSessionId2();
		NgnSettings setObj = Engine.initMediaStack().getSettings();
		int hoSupport = setObj.getInt(ConfigKeys.PREF_HO_SUPPORT,
				0);

		DebugLog.logInfo("HandoverUtil", "triggerHandOutCall sessionID:  " + sessionId +" holdSEssion: "  + holdSessionId +
				" triggerHO: " + triggerHo + " hoStatus: " + hoSupport );

		if (isHOTriggered()) {
			DebugLog.logDebug("HandoverUtil", " Handout is already triggered");
			return null;
		}

		if (AvSession.getSessionCount() > 1) {
			DebugLog.logDebug("HandoverUtil", "More than one session is there cant trigger handout");
			return null;
		}

		if (hoSupport != AvCallManager.stateNone && (0 != sessionId || 0 != holdSessionId)) {
			AvSession session = null;
			Date datetime = new Date();
			long timeNow = datetime.getTime();
			// The connected session is preferred over the held one.
			if (0 != sessionId) {
				session = AvSession.getSessionById(sessionId);
			} else if (0 != holdSessionId){
				session = AvSession.getSessionById(holdSessionId);
			}
			if (null == session) {
				DebugLog.logDebug("HandoverUtil", "Didn't find correct session");
				return null;
			} else {

				// The mute notice and tone are given once per session, with session.isRefer
				// marking that they were shown.
				if (session.isMicrophoneMuted()) {
					DebugLog.logDebug("HandoverUtil", "Cant trigger handout as call is on Mute");
					if (!session.isRefer) {
						AppLibRegistry.appLib.displayToast(119,
								NgnAppInfo.getContext());
						session.isRefer = true;
						if (hoSupport == AvCallManager.toneEnabled) {
							playHandoverTone();
						}
					}
					return null;
				}

				// A non-zero hold id blocks the handout even when a connected session exists.
				// session.isEchoTailSet marks that the hold notice was shown.
				if (holdSessionId != 0) {
					DebugLog.logDebug("HandoverUtil", "Cant trigger handout as call is on hold");
					if (!session.isEchoTailSet) {
						AppLibRegistry.appLib.displayToast(120,
								NgnAppInfo.getContext());
						session.isEchoTailSet = true;
						if (hoSupport == AvCallManager.toneEnabled) {
							playHandoverTone();
						}
					}
					return null;
				}
				String remoteparty = UriUtils.getUserName(session.getRemotePartyUri());
				// Query from stack
				String stnNumber = AvSession.getStnSessionUri(
						sessionId);

				DebugLog.logInfo("HandoverUtil",
						"Transfer call to cellular stnNum: " + stnNumber
						+ " REmotePArty: " + remoteparty);
				// Falls back to PREF_STN_NUMBER, and an empty value is treated as null.
				if (stnNumber == null) {
					stnNumber = setObj.getString(
							ConfigKeys.PREF_STN_NUMBER, "");
					if (stnNumber == null || stnNumber.isEmpty()) {
						stnNumber = null;
					}
				}
				// This is the time since the session time. For example, a timeNow of 1000000 and a
				// session time of 940000 give 60000.
				long cTime = timeNow - session.getSessionTime();
				// The handout details are stored even when stnNumber is null.
				setObj.putString(ConfigKeys.PREF_HANDOUT_STN_NUMBER, stnNumber);
				setObj.putLong(ConfigKeys.PREF_HANDOUT_CALL_DURATION, cTime);
				setObj.putBoolean(ConfigKeys.PREF_HANDOUT_CALL_INCOMING,
						session.isIncoming);
				setObj.putString(ConfigKeys.PREF_HANDOUT_REMOTE_PARTY,
						remoteparty);
				setObj.reset();
				CarrierRules disconnectStatus =
						AppLibRegistry.getAppHost();
				// When the carrier host is active, the PS-to-PS path is prepared. Otherwise the
				// trigger is set, which blocks further prepares until it is cleared. Both branches
				// return stnNumber, possibly null.
				if (null != disconnectStatus && disconnectStatus.isActive()) {
					NgnShimLayerService.preparePsToPsHandover();
					return stnNumber;
				} else {
					HandoverUtil.setTriggerHo(true);
					return stnNumber;
				}
			}
		} else {
			DebugLog.logInfo("HandoverUtil",
					" Call can't be handed out as there is no session or HANDOUT is disabled.");
		}

		return null;
	}

}
