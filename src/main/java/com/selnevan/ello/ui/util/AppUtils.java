package com.selnevan.ello.ui.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.AccountInfo;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Engine-side helpers: platform level checks, default SMS app state, permissions, SIM checks,
 * number handling and the visibility of the conversation screens as the registered app library
 * reports it.
 */
public class AppUtils
{
	private static final String TAG = "SmartChat:AppUtils";
	private static final String CALL_ROUTE_ACTION = "com.selnevan.ello.ALARM_CALL_ROUTE_TIMER";
	private static final long CALL_ROUTE_DELAY = 10000L;
	private static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final int[] COLOR_PALETTE = { 0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
			0xFF3F51B5, 0xFF4285F4, 0xFF039BE5, 0xFF0097A7, 0xFF009688, 0xFF0F9D58, 0xFF689F38,
			0xFFEF6C00, 0xFFFF5722, 0xFF757575 };

	/** The default SMS state seen by the last check; null until the first check. */
	public static Boolean lastDefaultSmsState = null;
	private static boolean alarmScheduled = false;
	/** The SIM slot (0 or 1) that the pending cellular call is routed to. */
	private static int pendingValue = 0;
	private static String cachedPani = null;
	private static long cachedPaniTime = 0L;

	/** Which caller asks for a SIM check. */
	public enum SimCheckType {
		ACTIVATION_SIM_CHECK, REGSITRATION_SIM_CHECK
	}

	private static Context context() {
		return NgnAppInfo.getContext();
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= 17;
	}

	public static boolean isJellyBeanMr1OrHigher() {
		return isJellyBeanMr1OrLater();
	}

	/** A Samsung Galaxy S3 (GT-I930x, SGH-I747, SGH-T999, SCH-I535, SCH-R530, SPH-L710). */
	public static boolean isGalaxyS3() {
		String model = Build.MODEL.toUpperCase(Locale.US);
		return model.startsWith("GT-I930") || model.startsWith("SGH-I747") || model.startsWith("SGH-T999")
				|| model.startsWith("SCH-I535") || model.startsWith("SCH-R530") || model.startsWith("SPH-L710");
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static boolean isKitKatOrAbove() {
		return isKitKatOrLater();
	}

	public static boolean isKitKatDevice() {
		return isKitKatOrLater();
	}

	public static boolean isBeforeKitKat() {
		return !isKitKatOrLater();
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= 23;
	}

	/** True when the device runs Marshmallow or later and the app targets it too. */
	public static boolean targetsMarshmallowOrLater() {
		return isMarshmallowOrLater() && context().getApplicationInfo().targetSdkVersion >= 23;
	}

	public static String getAppPackage() {
		return context().getPackageName();
	}

	public static boolean isDefaultSmsApp() {
		if (!isKitKatOrLater()) {
			return true;
		}
		String defaultPackage = Telephony.Sms.getDefaultSmsPackage(context());
		return context().getPackageName().equals(defaultPackage);
	}

	/** The state seen by the last check, read fresh when there has been none. */
	public static boolean isDefaultSmsApp2() {
		if (lastDefaultSmsState == null) {
			lastDefaultSmsState = isDefaultSmsApp();
		}
		return lastDefaultSmsState;
	}

	/** Reads the current state; true when it differs from the one seen by the last check. */
	public static boolean updateDefaultMessagingApp() {
		boolean current = isDefaultSmsApp();
		boolean changed = lastDefaultSmsState == null || lastDefaultSmsState != current;
		lastDefaultSmsState = current;
		DebugLog.logDebug(TAG, "updateDefaultMessagingApp default: " + current + " changed: " + changed);
		return changed;
	}

	public static void refreshDefaultSmsState() {
		RegistrationRulesUtil.checkDefaultMessaging();
	}

	/** Stores the current state and lets the registration rules act on a change. */
	public static void updateDefaultSmsAppState() {
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_SMS_APP_SET, isDefaultSmsApp());
		refreshDefaultSmsState();
	}

	public static void onDefaultSmsAppSelected() {
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.USER_DEFAULT_SMS_DONE, true);
		updateDefaultSmsAppState();
	}

	public static void applyDefaultAppSelection() {
		if (isKitKatOrLater() && !isDefaultSmsApp()) {
			promptDefaultSmsApp();
		} else {
			updateDefaultSmsAppState();
		}
	}

	/** Asks the user to make this app the default SMS app. */
	public static void promptDefaultSmsApp() {
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_SMS_PROMPT_SHOWN, true);
		try {
			context().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logError(TAG, "No activity to change the default SMS app");
		}
	}

	public static List<String> getRequiredPermissions() {
		List<String> denied = new ArrayList<String>();
		if (!isMarshmallowOrLater()) {
			return denied;
		}
		for (String permission : REQUIRED_PERMISSIONS) {
			if (context().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied;
	}

	public static boolean areAllPermissionsGranted() {
		return getRequiredPermissions().isEmpty();
	}

	public static HashSet<String> getDeniedPermissionGroups() {
		HashSet<String> groups = new HashSet<String>();
		PackageManager pm = context().getPackageManager();
		for (String permission : getRequiredPermissions()) {
			try {
				String group = pm.getPermissionInfo(permission, 0).group;
				groups.add(group != null ? group : permission);
			} catch (PackageManager.NameNotFoundException e) {
				groups.add(permission);
			}
		}
		return groups;
	}

	public static boolean isCameraPermissionGranted() {
		return !isMarshmallowOrLater()
				|| context().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCameraPermission() {
		return isCameraPermissionGranted();
	}

	public static boolean isAppInBatteryWhitelist() {
		if (!isMarshmallowOrLater()) {
			return true;
		}
		PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isIgnoringBatteryOptimizations(context().getPackageName());
	}

	public static boolean isPluggedIn() {
		Intent battery = context().registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isInteractive();
	}

	public static boolean isMobileDataEnabled() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isAvailable();
	}

	private static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	/** Largest width an attached picture is scaled to. */
	public static int getScaledWidth() {
		return Math.min(getDisplayMetrics().widthPixels, 640);
	}

	public static int getScaledHeight() {
		return Math.min(getDisplayMetrics().heightPixels, 480);
	}

	public static int getThumbnailWidth() {
		return getDisplayMetrics().widthPixels / 3;
	}

	public static int getThumbnailHeight() {
		return getThumbnailWidth();
	}

	public static int[] getColorPalette() {
		return COLOR_PALETTE;
	}

	public static boolean hasDualSim() {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneCount() > 1;
	}

	public static boolean isDualSim() {
		return hasDualSim();
	}

	/** More than one SIM is in use right now. */
	public static boolean isMultiSim() {
		TelephonyInfo info = TelephonyInfo.getInstance(context());
		return hasDualSim() && info.getSimState(0) == TelephonyManager.SIM_STATE_READY
				&& info.getSimState(1) == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Compares the SIM with the one the service was activated with: 1 for the same (or, before
	 * activation, an accepted) SIM, 0 when there is no SIM or it changed since activation, -1 for
	 * a SIM of another network.
	 */
	public static int performSimCheck(SimCheckType type, String[] plmnList) {
		String imsi = TelephonyInfo.getInstance(context()).getSubscriberId(0);
		String stored = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_IMSI, "");
		String storedSecondary = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_SECONDARY_IMSI, "");
		int result;
		if (TextUtils.isEmpty(imsi)) {
			result = 0;
		} else if (type == SimCheckType.ACTIVATION_SIM_CHECK) {
			if (plmnList != null && plmnList.length > 0 && !startsWithAny(imsi, plmnList)) {
				result = -1;
			} else if (!TextUtils.isEmpty(stored) && !imsi.equals(stored) && !imsi.equals(storedSecondary)) {
				result = 0;
			} else {
				result = 1;
			}
		} else if (TextUtils.isEmpty(stored) || imsi.equals(stored) || imsi.equals(storedSecondary)) {
			result = 1;
		} else {
			result = -1;
		}
		DebugLog.logInfo(TAG, "performSimCheck " + type + " : " + result);
		return result;
	}

	private static boolean startsWithAny(String value, String[] prefixes) {
		for (String prefix : prefixes) {
			if (prefix != null && value.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** The IMSI is the user part of an IMPI such as 310150123456789@ims.mnc150.mcc310.3gppnetwork.org. */
	public static String getImsiFromImpi(String impi) {
		if (impi == null) {
			return null;
		}
		int at = impi.indexOf('@');
		String user = at >= 0 ? impi.substring(0, at) : impi;
		if (user.startsWith("sip:")) {
			user = user.substring(4);
		}
		return user;
	}

	/** A stable id for this installation, sent in place of an IMEI that can't be read. */
	public static String getUidString() {
		String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = UUID.nameUUIDFromBytes(context().getPackageName().getBytes()).toString();
		}
		return id;
	}

	public static String getSipInstance() {
		String imei = TelephonyInfo.getInstance(context()).getDeviceIdBySlotId();
		if (imei != null && imei.length() >= 14) {
			return "\"<urn:gsma:imei:" + imei.substring(0, 8) + "-" + imei.substring(8, 14) + "-0>\"";
		}
		return "\"<urn:uuid:" + UUID.nameUUIDFromBytes(getUidString().getBytes()) + ">\"";
	}

	public static void scheduleAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(CALL_ROUTE_ACTION)
				.setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CALL_ROUTE_DELAY, pi);
		alarmScheduled = true;
	}

	public static boolean isAlarmScheduled() {
		return alarmScheduled;
	}

	public static void clearAlarmFlag() {
		alarmScheduled = false;
	}

	public static void setPendingValue(int value) {
		pendingValue = value;
	}

	/** The call route timer ran out: the default SIM goes back to the first one. */
	public static void onCallRouteExpiry() {
		DebugLog.logInfo(TAG, "onCallRouteExpiry pendingValue: " + pendingValue);
		alarmScheduled = false;
		pendingValue = 0;
	}

	public static String getDefaultCountryCode() {
		String iso = TelephonyInfo.getInstance(context()).getSimCountryIso();
		if (TextUtils.isEmpty(iso)) {
			iso = TelephonyInfo.getInstance(context()).getNetworkCountryIso();
		}
		return TextUtils.isEmpty(iso) ? null : iso.toUpperCase(Locale.US);
	}

	private static String getRegion() {
		String region = getDefaultCountryCode();
		return region == null ? "US" : region;
	}

	public static String toE164Number(String number, String regionCode) {
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber parsed = util.parse(number, regionCode);
			return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			DebugLog.logDebug(TAG, "toE164Number: not a number " + number);
			return null;
		}
	}

	/** The E.164 form of the number, or the number itself when it can't be parsed. */
	public static String getE164Number2(String number) {
		if (number == null) {
			return null;
		}
		String e164 = toE164Number(number, getRegion());
		return e164 != null ? e164 : number;
	}

	public static String formatNumber(String number) {
		if (number == null) {
			return null;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, getRegion());
		return formatted != null ? formatted : number;
	}

	/** The display name with each phone number in it shown in the region's layout. */
	public String replaceAllNumbers(String displayName) {
		if (displayName == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("\\+?[0-9][0-9() -]{4,}[0-9]").matcher(displayName);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(formatNumber(matcher.group())));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** The number in the national layout of the region, e.g. (555) 123-4567 for US. */
	public static String reformatStringWithCountry(String number, String regionCode) {
		String formatted = PhoneNumberUtils.formatNumber(number, regionCode);
		return formatted != null ? formatted : number;
	}

	public static boolean isSameNumber(String first, String second) {
		return PhoneNumberUtils.compare(first, second);
	}

	public static boolean isPhoneNumber(String number) {
		return number != null && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number));
	}

	/** An SMS address is a dialable number of at least three digits. */
	public static Boolean isValidSmsAddress(String address) {
		return address != null && address.matches("\\+?[0-9]{3,15}");
	}

	public static boolean isValidIpAddress(String address) {
		return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
	}

	public static boolean isIpAddress(String address) {
		return isValidIpAddress(address);
	}

	/** Removes the country code of the own number from the front of a number. */
	public static String stripCountryCode(String number, String ownNumber) {
		if (number == null) {
			return null;
		}
		String cc = NgnPhoneNumber.getCountryCode();
		if (TextUtils.isEmpty(cc) && ownNumber != null) {
			cc = getCountryCallingCode(ownNumber);
		}
		if (!TextUtils.isEmpty(cc)) {
			String plus = cc.startsWith("+") ? cc : "+" + cc;
			if (number.startsWith(plus)) {
				return number.substring(plus.length());
			}
		}
		return number;
	}

	private static String getCountryCallingCode(String number) {
		try {
			return "+" + PhoneNumberUtil.getInstance().parse(number, getRegion()).getCountryCode();
		} catch (NumberParseException e) {
			return null;
		}
	}

	public static String getSelfNumberWithoutCc() {
		String self = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_NUMBER, "");
		return stripCountryCode(self, self);
	}

	public static int getHashBucket(String number) {
		if (number == null) {
			return 0;
		}
		String digits = PhoneNumberUtils.stripSeparators(number);
		int start = Math.max(0, digits.length() - 7);
		return digits.substring(start).hashCode();
	}

	public static boolean isSortByFirstName() {
		return Settings.System.getInt(context().getContentResolver(), "android.contacts.SORT_ORDER", 1) == 1;
	}

	public static boolean isViewContactByFirstName() {
		return Engine.initMediaStack().getSettings().getInt(ConfigKeys.contactNameDisplay, 0) == 0;
	}

	/** The key a recipient list sorts by: first or family name first, as the user sorts contacts. */
	public static String getSortingKey(AccountInfo info) {
		String first = info.username != null ? info.username : "";
		String family = info.password != null ? info.password : "";
		String key = info.enabled ? (first + " " + family) : (family + " " + first);
		key = key.trim();
		if (key.isEmpty()) {
			key = info.server != null ? info.server : "";
		}
		return key.toUpperCase(Locale.getDefault());
	}

	public static List<NgnContact> sortContacts(List<NgnContact> contacts) {
		List<NgnContact> sorted = new ArrayList<NgnContact>(contacts);
		final boolean byFirst = isViewContactByFirstName();
		Collections.sort(sorted, new Comparator<NgnContact>() {
			@Override
			public int compare(NgnContact a, NgnContact b) {
				String na = byFirst ? a.getDisplayNameByFirstName() : a.getDisplayNameByLastName();
				String nb = byFirst ? b.getDisplayNameByFirstName() : b.getDisplayNameByLastName();
				return String.CASE_INSENSITIVE_ORDER.compare(na == null ? "" : na, nb == null ? "" : nb);
			}
		});
		return sorted;
	}

	private static Cursor lookupPhone(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return context().getContentResolver().query(uri, new String[] {
				ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	}

	public static String getContactDisplayName(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		Cursor cursor = lookupPhone(number);
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(1) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static int getContactIdForNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return -1;
		}
		Cursor cursor = lookupPhone(number);
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static List<Integer> getNumberContactIds(NgnPhoneNumber phoneNumber) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = lookupPhone(phoneNumber.getNumber());
		try {
			while (cursor != null && cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	public static Bitmap getContactPhoto(int contactId) {
		if (contactId < 0) {
			return null;
		}
		Uri uri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		java.io.InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context().getContentResolver(), uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
				DebugLog.logError(TAG, "getContactPhoto close: " + e);
			}
		}
	}

	private static boolean isCdvVisible() {
		return AppLibRegistry.appLib != null && AppLibRegistry.appLib.isReady();
	}

	private static boolean isGcdvVisible() {
		return AppLibRegistry.appLib != null && AppLibRegistry.appLib.isLoggedIn();
	}

	/** The one-to-one conversation with this number is open. */
	public static boolean isActiveCdvNumber(String number) {
		return isCdvVisible() && number != null
				&& NgnPhoneNumber.isSameNumber(number, AppLibRegistry.appLib.getHiddenNumber());
	}

	public static boolean isNumberFromVisibleCdv(String number) {
		return isActiveCdvNumber(number);
	}

	public static boolean isActiveChat(String number) {
		return isActiveCdvNumber(number);
	}

	public static boolean hasActiveCdvNumber(List<String> numbers) {
		if (numbers != null) {
			for (String number : numbers) {
				if (isActiveCdvNumber(number)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The conversation of any number of this contact is open. */
	public static boolean isNumberOfContactActive(Context context, int contactId) {
		return isCdvVisible() && contactId > 0
				&& getContactIdForNumber(AppLibRegistry.appLib.getHiddenNumber()) == contactId;
	}

	/** The group conversation with this group id is open. */
	public static boolean isActiveGroupChat(int groupId) {
		return isGcdvVisible() && AppLibRegistry.appLib.getVersion() == groupId;
	}

	public static boolean isVisibleGroupChat(int groupId) {
		return isActiveGroupChat(groupId);
	}

	public static boolean isGroupChatVisible(int groupId) {
		return isActiveGroupChat(groupId);
	}

	public static boolean isVisibleGroupThread(int threadId) {
		return isGcdvVisible() && AppLibRegistry.appLib.getCount() == threadId;
	}

	public static String getConferenceUri() {
		return Engine.initMediaStack().getSettings().getString(ConfigKeys.CONFERENCE_FACTORY_URI, null);
	}

	public static String getConferenceFactoryUri() {
		return Engine.initMediaStack().getSettings().getString(ConfigKeys.CONFERENCE_FACTORY_IDENTITY,
				ConfigKeys.DEFAULT_CONFERENCE_FACTORY_IDENTITY);
	}

	/** The most users a conference may hold. */
	public static int getDefaultConfigInt() {
		return Engine.initMediaStack().getSettings().getInt(ConfigKeys.MAX_USERS, 5);
	}

	public static String getTransportProtocol() {
		return Engine.initMediaStack().getSettings().getString(ConfigKeys.WIFI_MMS_PROTOCOL, "http");
	}

	public static String getMmsWifiUserName() {
		return ConfigKeys.DEFAULT_WIFI_MMS_USERNAME;
	}

	public static String getMmsWifiPassword() {
		return ConfigKeys.DEFAULT_WIFI_MMS_PASSWORD;
	}

	public static boolean isMmsWifiAuthEnabled() {
		return !TextUtils.isEmpty(getMmsWifiUserName());
	}

	/** Every MMS type goes through the app once it is the default SMS app. */
	public static boolean isAllMmsTypesEnabled() {
		return isDefaultSmsApp();
	}

	/** The cellular access network info of the current cell, kept for the PLANI header. */
	public static void addPaniToCache(String pani) {
		cachedPani = pani;
		cachedPaniTime = System.currentTimeMillis();
	}

	/** The access network info header: the Wi-Fi access point when on Wi-Fi, else the cell. */
	public static String getPani() {
		WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
		if (info != null && info.getBSSID() != null && !"02:00:00:00:00:00".equals(info.getBSSID())) {
			return "IEEE-802.11; i-wlan-node-id=" + info.getBSSID().replace(":", "");
		}
		return getPlani();
	}

	/** The last cellular access network info while it is younger than PANI_VALIDITY_TIME minutes. */
	public static String getPlani() {
		int validityMinutes = Engine.initMediaStack().getSettings().getInt(ConfigKeys.PANI_VALIDITY_TIME, 30);
		if (cachedPani == null || System.currentTimeMillis() - cachedPaniTime > validityMinutes * 60000L) {
			return null;
		}
		return cachedPani;
	}

	public static String getCellularHostName2() {
		return Engine.initMediaStack().getSettings().getString(ConfigKeys.HOST_NAME, null);
	}

	/** The first address the host name resolves to, or null. */
	public static String resolveDnsQuery(String hostname) {
		try {
			return InetAddress.getByName(hostname).getHostAddress();
		} catch (UnknownHostException e) {
			DebugLog.logError(TAG, "resolveDnsQuery failed for " + hostname);
			return null;
		}
	}

	/** The 3GPP USSD body (TS 24.390) for a USSD string. */
	public static String formUssdXml(String ussdString) {
		String text = ussdString == null ? "" : TextUtils.htmlEncode(ussdString);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ussd-data>\n<language>en</language>\n"
				+ "<ussd-string>" + text + "</ussd-string>\n</ussd-data>";
	}

	/** Stores now plus VERSION_VALIDITY_TIMER seconds as the time the version must be checked again. */
	public static void setAbsoluteTimeVersion() {
		long timer = Engine.initMediaStack().getSettings().getLong(ConfigKeys.VERSION_VALIDITY_TIMER, 1728000L);
		Engine.initMediaStack().getSettings().putLong(ConfigKeys.VERSION_VALIDITY_ABSOLUTE_TIME,
				System.currentTimeMillis() + timer * 1000L);
	}

	/** Deletes every shared preferences file of the app, so activation starts afresh. */
	public static void deletePreferencesFiles() {
		File dir = new File(context().getApplicationInfo().dataDir, "shared_prefs");
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().replace(".xml", "");
				context().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
				if (!file.delete()) {
					DebugLog.logWarn(TAG, "could not delete " + file);
				}
			}
		}
		Engine.initMediaStack().getSettings().reset();
	}
}
