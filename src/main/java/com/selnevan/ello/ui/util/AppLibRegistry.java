/*
 * Keeps one app library implementation and one carrier rules host in static fields, so engine code
 * can reach them without passing references around. An implementation is installed with register.
 * From then on, CarrierCapabilities and any caller of appLib go through it. Before that, appLib is
 * null and every CarrierCapabilities method throws NullPointerException. Several engine-facing
 * default names can end in the same implementation method: terminateApp, killApp and stopService
 * all reach setOnline.
 */
package com.selnevan.ello.ui.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.AvSession;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class AppLibRegistry
{
	private static final String LOG_TAG = "SmartChat:AppLibIntf";

	/**
	 * Every implementation must provide all of the abstract methods. The default methods are the
	 * names the engine calls them by; each hands on to the method that does the work.
	 */
	public static interface AppLibInterface
	{
		boolean supportsType(int type);
		int getVersion();
		String getDeviceId();
		boolean isReady();
		void initialize(Context context);
		void shutdown();
		boolean isInitialized();
		boolean hasPermission();
		String getAccountName();
		String getRegion();
		boolean isRegistered();
		String getServerUrl();
		void pause();
		void resume();
		boolean isActive();
		void reconnect();
		void logEvent(String number, long sessionId);
		int getCount();
		void flush();
		void clearCache();
		void release();
		boolean isEncrypted();
		String getLocale();
		void setPriority(int level);
		void bindService(Context context);
		void unbind(Context context);
		void writeData(Context context, byte[] data);
		InputStream openStream(Context context);
		void updateLabel(long id, String label);
		void setAutoSync(boolean enabled);
		void cancelAlarm(long id);
		void scheduleTask(String tag, long delay);
		boolean isOnline();
		void setDebugMode(boolean enabled);
		void cancelNotification(int id);
		void updateStatus(long id, String status);
		int getRetryCount();
		void startIncomingCallActivity(AvSession eventStatus, long id);
		void show2();
		void hide();
		boolean isVisible();
		void handleIntent(Context context, Intent intent);
		void sendBroadcast2(Context context, Intent intent);
		void handleBundle(Context context, Bundle bundle);
		boolean isBusy();
		boolean isLoggedIn();
		void setModes(Context context, boolean onOff, boolean flag);
		void setMode(Context context, boolean onOff);
		void setOnline(Context context, boolean appRestart);
		boolean checkCredentials(String accountId, String credentials);
		boolean hasChanges();
		void refresh();
		int handleMmsRequest(Context context, String[] phoneNumbers, String message);
		ArrayList<Integer> parseIdList(String idList);
		void deleteItem(int id);
		void showNotification(int id, Context context);
		String buildRecipientList(LinkedHashSet<NgnPhoneNumber> recipientList);
		boolean isMuted();
		void startForegroundService(Service service, int id);
		void dispatchIntent(Intent intent);
		int[] getSelectedIds();
		void showEmergencyRedirectPopup(String number);
		boolean isExpiryWarningPending();
		void showExpiryNotice();
		void startExpiryTimer();
		void stopExpiryTimer();
		void clearActiveCallNotifications(Context context);
		void processText(String text);
		void sendComposedMessage(Context context, String recipients, String message, 
				int groupId, int noBytes, boolean deleteFlag, String countryCode, 
				String carrierInfo, int inReply, String sipUrl, String callId,
				String rcsSubject, boolean encrypted, boolean flashMessage);

		// Host work that only the registered library can do.
		void closeDatabase();
		void deleteDatabase();
		void deactivate(Context context);
		void onDeactivated();
		void onAppRequirementsSatisfied();
		void disconnectCalls();
		void handleEngineNotStarted(Context context);
		void onHandoverStarted();
		void onHandoverEnded();
		boolean isDefaultCallEnabled();
		void dialPendingNumber(String number);
		void startCellularActivation(boolean afterError);
		void startTokenValidityTimer();
		boolean useConfiguredImsi();
		boolean useImpiForImsi();
		boolean isSupportedCarrier();
		boolean isImsiFromImpiEnabled();
		String getMergeNumber();

		/**
		 * displayToast, showToast and the abstract showNotification(int, Context) all end in one
		 * implementation method, so overriding showNotification changes all three.
		 */
		default void displayToast(int id, Context context) { showNotification(id, context); }
		default void showToast(int id, Context context) { showNotification(id, context); }
		/**
		 * This three-argument overload is separate from the abstract showNotification(int,
		 * Context); sound and vibrate reach setModes as onOff and flag, in that order.
		 */
		default void showNotification(Context context, boolean sound, boolean vibrate) { setModes(context, sound, vibrate); }
		default void clearNotification(Context context) { unbind(context); }
		default void removeNotification(Context context) { release(); }
		default void refreshNotification() { pause(); }
		default void updateNotification() { pause(); }
		default void startSync(Context context) { clearActiveCallNotifications(context); }
		default void setClearCount(int count) { cancelNotification(count); }
		default int getClearCount() { return getRetryCount(); }
		default boolean isUnreadNotificationShowing() { return hasPermission(); }
		default void updateMissedCallNotification(long time, String number) { updateLabel(time, number); }
		default void showWifiMissedCallNotification(long time, String number) { updateLabel(time, number); }
		/**
		 * The restart value passes unchanged as setOnline's appRestart;
		 * CarrierCapabilities.restartApp enters through here.
		 */
		default void terminateApp(Context context, boolean restart) { setOnline(context, restart); }
		default void killApp(Context context, boolean restart) { setOnline(context, restart); }
		default void stopService(Context context, boolean restart) { setOnline(context, restart); }
		/**
		 * Both activation entry points pass simChanged straight on as setMode's onOff.
		 */
		default void startServiceActivation(Context context, boolean simChanged) { setMode(context, simChanged); }
		default void launchActivation(Context context, boolean simChanged) { setMode(context, simChanged); }
		default void conferenceCallConnected(long sessionId) { cancelAlarm(sessionId); }
		default void receiveCall(AvSession session, long sessionId) { startIncomingCallActivity(session, sessionId); }
		default void handleCdvIntent(Context context, Intent intent) { handleIntent(context, intent); }
		default void handleGcdvIntent(Context context, Intent intent) { sendBroadcast2(context, intent); }
		default void handleDefaultNotification(Context context) { bindService(context); }
		default void sendActivationSms(Context context, Bundle bundle) { handleBundle(context, bundle); }
		default boolean isActivationInProgress() { return isEncrypted(); }
		default boolean isRecoveryPending() { return hasChanges(); }
		default boolean isAppRestarting() { return isMuted(); }
		default boolean isMessagingActive() { return isVisible(); }
		default String getHiddenNumber() { return getLocale(); }
		/**
		 * Both names read getDeviceId, so they return the same string unless one of them is
		 * overridden; CarrierCapabilities.getPrivateNumber reads it through getPrivateNumberText.
		 */
		default String getSystemContactName() { return getDeviceId(); }
		default String getPrivateNumberText() { return getDeviceId(); }
		default void handleLineBusyTimer() { shutdown(); }
		default boolean makeHandoverCall(String number, String stn) { return checkCredentials(number, stn); }
		default void setHandoverStatus(int status) { supportsType(status); }
		default void setHandoutStatus(int status) { supportsType(status); }
		default void updateRssiDisplay(int rssi) { setPriority(rssi); }
		/**
		 * CarrierCapabilities.openTrustStore skips this default and calls openStream directly, so
		 * overriding openResourceStream does not change the trust store stream.
		 */
		default InputStream openResourceStream(Context context) { return openStream(context); }
		default boolean isClientVersionExpired() { return isRegistered(); }
		/**
		 * The version-check names map onto the expiry methods: pending reads
		 * isExpiryWarningPending, expired shows the expiry notice, and start and complete start
		 * and stop the expiry timer.
		 */
		default boolean isVersionCheckPending() { return isExpiryWarningPending(); }
		default void handleVersionExpired() { showExpiryNotice(); }
		default void startVersionCheck() { startExpiryTimer(); }
		default void completeVersionCheck() { stopExpiryTimer(); }
		default ArrayList<Integer> getEmojiLocations(String message) { return parseIdList(message); }
		default void wakeSystem(Context context) { initialize(context); }
		default void routeCallOverCellular(String number) { processText(number); }
		/**
		 * These two back CarrierCapabilities.isValidSim and isCapable, reading isInitialized and
		 * isOnline respectively.
		 */
		default boolean isSimValid() { return isInitialized(); }
		default boolean isCarrierCapable() { return isOnline(); }
	}

	/**
	 * Static entry points over the registered library for the engine's carrier-specific steps.
	 */
	public static final class CarrierCapabilities
	{
		/**
		 * Only static members, so the class is never instantiated.
		 */
		private CarrierCapabilities() {
		}

		/**
		 * The call passes through the isSimValid default, so overriding either isSimValid or
		 * isInitialized changes this result.
		 */
		public static boolean isValidSim() {
			return appLib.isSimValid();
		}

		public static boolean isCapable() {
			return appLib.isCarrierCapable();
		}

		public static InputStream openTrustStore(Context context) {
			return appLib.openStream(context);
		}

		/**
		 * For example, restartApp(ctx, true) goes to terminateApp(ctx, true) and then to
		 * setOnline(ctx, true) in the implementation.
		 */
		public static void restartApp(Context context, boolean restart) {
			appLib.terminateApp(context, restart);
		}

		public static void storeMmsPdu(Context context, byte[] pdu) {
			appLib.writeData(context, pdu);
		}

		/**
		 * The session id and number reach updateStatus as its id and status arguments.
		 */
		public static void removeParticipant(long sessionId, String number) {
			appLib.updateStatus(sessionId, number);
		}

		public static String getPrivateNumber() {
			return appLib.getPrivateNumberText();
		}

		/**
		 * Calls the abstract method directly; no default sits in between.
		 */
		public static String getMergeNumber() {
			return appLib.getMergeNumber();
		}

		public static String getSelfUri() {
			return appLib.getAccountName();
		}

		/**
		 * The implementation's int result is returned unchanged.
		 */
		public static int sendMms(Context context, String[] phoneNumbers, String message) {
			return appLib.handleMmsRequest(context, phoneNumbers, message);
		}

		public static void loadResources() {
			appLib.resume();
		}

		public static boolean isInitSkipped() {
			return appLib.isBusy();
		}
	}

	/**
	 * Independent of appLib; stays null until setAppHost is called, and getAppHost returns
	 * whatever was last set.
	 */
	private static CarrierRules appHost = null;
	/**
	 * Public, so code can also assign it directly without going through register.
	 */
	public static AppLibInterface appLib = null;

	public static CarrierRules getAppHost() {
		return appHost;
	}
	
	public static void setAppHost(CarrierRules appInstance){
		appHost = appInstance;
	}

	/**
	 * Replaces any earlier implementation; passing null puts every CarrierCapabilities call back
	 * into the NullPointerException state.
	 */
	public static void register(AppLibInterface intf){
		DebugLog.logInfo(LOG_TAG, "registerWithAppInstance");
		appLib = intf;
	}
}
