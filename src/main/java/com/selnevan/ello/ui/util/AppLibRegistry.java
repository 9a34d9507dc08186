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

/**
 * Process-wide static holder for the host rules object and the registered library implementation.
 * Both start null and stay null until they are set, so callers must handle null.
 */
public final class AppLibRegistry
{
	private static final String LOG_TAG = "SmartChat:AppLibIntf";

	/**
	 * Every implementation must provide all of these methods. Adding a method here breaks each
	 * existing implementation until it is added there too.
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
		boolean isConnected();
		boolean isRegistered();
		String getServerUrl();
		void pause();
		void resume();
		boolean isActive();
		void reconnect();
		void logEvent(String event);
		int getCount();
		void flush();
		void clearCache();
		void release();
		boolean isEncrypted();
		void setLocale(String locale);
		String getLocale();
		void setPriority(int level);
		void bindService(Context context);
		void unbind(Context context);
		void startSync(Context context);
		void stopService();
		void resetState();
		void writeData(Context context, byte[] data);
		InputStream openStream(Context context);
		void updateLabel(long id, String label);
		void setAutoSync(boolean enabled);
		void cancelAlarm(long id);
		void scheduleTask(String tag, long delay);
		boolean isOnline();
		void recordTime(String tag, long time);
		void setDebugMode(boolean enabled);
		void cancelNotification(int id);
		void updateStatus(long id, String status);
		int getRetryCount();
		void updateEventStatus(AvSession eventStatus, long id);
		void show();
		void hide();
		boolean isVisible();
		void onStart();
		void handleIntent(Context context, Intent intent);
		void onIntentReceived(Context context, Intent intent);
		void handleBundle(Context context, Bundle bundle);
		boolean isBusy();
		boolean isAvailable();
		void setModes(Context context, boolean onOff, boolean flag);
		void setMode(Context context, boolean onOff);
		boolean checkCredentials(String accountId, String credentials);
		boolean hasChanges();
		void refresh();
		int sendMessages(Context context, String[] phoneNumbers, String message);
		ArrayList<Integer> parseIdList(String idList);
		void deleteItem(int id);
		void showNotification(int id, Context context);
		String buildRecipientList(LinkedHashSet<NgnPhoneNumber> recipientList);
		void setMuted(Context context, boolean muted);
		boolean isMuted();
		void startForegroundService(Service service, int id);
		void dispatchIntent(Intent intent);
		int[] getSelectedIds();
		/**
		 * Parameters are positional and several share a type, so swapping two Strings or two
		 * booleans still compiles.
		 */
		void sendComposedMessage(Context context, String recipients, String message, 
				int groupId, int noBytes, boolean deleteFlag, String countryCode, 
				String carrierInfo, int inReply, String sipUrl, String callId,
				String rcsSubject, boolean encrypted, boolean flashMessage);
	}

	private static CarrierRules appHost = null;
	/**
	 * Public and not final, so any code can overwrite it without going through register.
	 */
	public static AppLibInterface appLib = null;

	public static CarrierRules getAppHost() {
		return appHost;
	}
	
	/**
	 * Overwrites any earlier host. Passing null clears it.
	 */
	public static void setAppHost(CarrierRules appInstance){
		appHost = appInstance;
	}

	/**
	 * The last registration wins; any earlier implementation is replaced without notice.
	 */
	public static void register(AppLibInterface intf){
		DebugLog.logInfo(LOG_TAG, "registerWithAppInstance");
		appLib = intf;
	}
}
