/*
 * Picks and caches one process-wide SIM access implementation for the running device and declares
 * the per-subscription telephony operations it must provide. getInstance decides by API level: on
 * API 22 and later it tries DualSimManager.getInstance4 and keeps it only if isDualSim reports
 * true. Below that level it matches Build.BRAND and Build.MODEL, lowercased and trimmed, against
 * fixed lists and builds a vendor-specific manager. Subclasses can reach hidden system services
 * through getServiceBinder, and two static probes check whether the SMS and call-log providers
 * expose per-SIM columns.
 */
package com.selnevan.ello.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.sim.telephony.TelephonySimManager;
import com.selnevan.ello.telephony2.DualSimManager;
import com.selnevan.ello.sim.SamsungSimManager;
import com.selnevan.ello.telephony.sim.SonyDualSimManager;
import com.selnevan.ello.sim2.XiaomiSimManager;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class DeviceManager {

	private static final String TAG = "SmartChat:IxvoliaDeviceManager";

	/**
	 * Overwritten on every getInstance call, including when a cached instance is returned, so it
	 * holds the most recent caller's context; subclasses read it as protected state.
	 */
	protected static Context context;
	/**
	 * Cached manager; stays null when no implementation matched, so the next getInstance call runs
	 * detection again.
	 */
	private static DeviceManager mInstance = null;

	/**
	 * Returns null when nothing fits, for example a single-SIM device on API 22 or later, an htc
	 * brand, or a listed brand whose model is not listed, so callers must handle null.
	 */
	public synchronized static DeviceManager getInstance(Context cxt) {
		DeviceManager ret = null;
		DeviceManager.context = cxt;
		if (DeviceManager.mInstance != null) {
			ret = (DeviceManager) DeviceManager.mInstance;
		} else {
			DebugLog.logDebug(TAG, "Brand : " + Build.BRAND + " Model : "
					+ Build.MODEL);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				DeviceManager.mInstance = DualSimManager.getInstance4(cxt);
				if (DeviceManager.mInstance.isDualSim()) {
					ret = DeviceManager.mInstance;

				} else {
					// Dropping the non-dual-SIM manager keeps the cache empty, so this call
					// returns null and later calls repeat the check.
					mInstance = null;
				}
			} else {
				// Brand and model are lowercased and trimmed before each comparison; for example
				// brand "Sony" with model "E2363" on API 21 matches the sony branch and yields
				// SonyDualSimManager.
				if ("samsung".equals(Build.BRAND.toLowerCase().trim())) {

					if ("sm-g530h".equals(Build.MODEL.toLowerCase().trim())
							|| "gt-i9082l".equals(Build.MODEL.toLowerCase()
									.trim())
							|| "sm-g7102".equals(Build.MODEL.toLowerCase()
									.trim())) {
						DeviceManager.mInstance = SamsungSimManager
								.getInstance7(cxt);
						// The vendor branches return directly and leave ret unused; the instance
						// stays cached in mInstance for later calls.
						return DeviceManager.mInstance;
					}
				} else if ("htc".equals(Build.BRAND.toLowerCase().trim())) {

				} else if ("sony".equals(Build.BRAND.toLowerCase().trim())) {
					if ("e2363".equals(Build.MODEL.toLowerCase().trim())) {
						DeviceManager.mInstance = SonyDualSimManager
								.getInstance8(cxt);
						return DeviceManager.mInstance;
					}
				} else if ("motorola".equals(Build.BRAND.toLowerCase().trim())
						|| "intex".equals(Build.BRAND.toLowerCase().trim())
						|| "Gionee"
								.equalsIgnoreCase(Build.BRAND.toLowerCase()
										.trim())) {

					if ("xt1068".equals(Build.MODEL.toLowerCase().trim())
							|| "motoe2(4g-lte)".equals(Build.MODEL
									.toLowerCase().trim())
							|| "cloud 4g star".equals(Build.MODEL
									.toLowerCase().trim())
							|| "F103".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())) {
						DeviceManager.mInstance = com.selnevan.ello.e.sim.DualSimManager
								.getInstance(cxt);
						return DeviceManager.mInstance;
					}
				} else if ("lenovo".equals(Build.BRAND.toLowerCase().trim())) {

					if ("lenovo a6000".equals(Build.MODEL.toLowerCase().trim())) {
						DeviceManager.mInstance = com.selnevan.ello.telephony.DualSimManager
								.getDualSimInstance(cxt);
						return DeviceManager.mInstance;
					}
				} else if ("micromax".equalsIgnoreCase(Build.BRAND
						.toLowerCase().trim())
						|| "sony".equalsIgnoreCase(Build.BRAND.toLowerCase()
								.trim())
						|| "LGE".equalsIgnoreCase(Build.BRAND.toLowerCase()
								.trim())
						|| "Asus".equalsIgnoreCase(Build.BRAND.toLowerCase()
								.trim())) {

					// These comparisons use equalsIgnoreCase on the lowercased model, so
					// mixed-case literals such as "Redmi 2 Prime" still match.
					if ("micromax e471".equals(Build.MODEL.toLowerCase().trim())
							|| "Redmi 2 Prime".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())
							|| "E2363".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())
							|| "E471".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())
							|| "LG-H630D".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())
							|| "YU5010A".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())
							|| "ASUS_Z00AD".equalsIgnoreCase(Build.MODEL
									.toLowerCase().trim())) {
						DeviceManager.mInstance = TelephonySimManager
								.getInstance5(cxt);
						return DeviceManager.mInstance;
					}
				} else if ("Xiaomi".equalsIgnoreCase(Build.BRAND.toLowerCase()
						.trim())) {
					if ("2014818".equals(Build.MODEL.toLowerCase().trim())) {
						DeviceManager.mInstance = XiaomiSimManager
								.getInstance(cxt);
						return DeviceManager.mInstance;
					}
				} else if ("ZTE".equalsIgnoreCase(Build.BRAND.toLowerCase()
						.trim())) {
					if ("ZTE Blade S6 Plus".equalsIgnoreCase(Build.MODEL
							.toLowerCase().trim())) {
						DebugLog.logDebug(TAG, "ZTE Blade S6 Plus Model");
						DeviceManager.mInstance = com.selnevan.ello.sim3.DualSimManager
								.getInstance10(cxt);
						return DeviceManager.mInstance;
					}
				} else {
					// Only brands outside every branch reach this log; a listed brand with an
					// unlisted model falls through silently and returns null.
					DebugLog.logDebug(TAG, "Brand " + Build.BRAND
							+ "is not supported");

				}
			}
		}
		return ret;
	}

	/**
	 * Consulted by getInstance on API 22 and later to decide whether the DualSimManager instance
	 * is kept.
	 */
	public abstract boolean isDualSim();

	public abstract boolean sendMultipartSms(String destinationAddress,
			ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents, int defaultSubId);

	public abstract int getSimStateForSub(long subId);

	public abstract String getSimSerialNumber(long subId);

	public abstract String getDeviceId();

	public abstract String getImei();

	public abstract String getSubscriberId(long subId);

	public abstract boolean isSmsIntent(Intent intent);

	public abstract int getSubIdFromIntent(Intent intent);

	public abstract String getVoiceMailNumber(long subId);

	public abstract String getMeid();

	public abstract String getSimOperatorName(long subId);

	public abstract int getSimState(int subId);

	public abstract int getSubIdForSlot(int slotId);

	public abstract String getNetworkOperator(long subId);

	public abstract String getSimCountryIso(long subId);

	public abstract String getNetworkCountryIso(long subId);

	public abstract String getSimOperator(long subId);

	public abstract String getImsi();

	public abstract void setDefaultSmsSubscription(Context context, String key,
			int subscription);

	/**
	 * Gets a raw binder by name from the hidden android.os.ServiceManager. It is converted through
	 * the nested class named withoutStubClassName plus "$Stub" and its asInterface method. Any
	 * failure is rethrown as it is, so callers catch the reflection exceptions.
	 */
	protected static Object getServiceBinder(String serviceName,
			String withoutStubClassName) throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method localMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
			// setAccessible lets the reflective call proceed on the hidden class's method; the
			// static getService is invoked with a null receiver.
			localMethod.setAccessible(true);
			Object localObject = localMethod.invoke(null, serviceName);
			// The binder becomes a typed proxy through the generated Stub.asInterface, e.g.
			// withoutStubClassName "a.b.IFoo" loads "a.b.IFoo$Stub".
			Class<?> ISubClass = Class.forName(withoutStubClassName + "$Stub");
			Method asInterfaceMethod = ISubClass.getDeclaredMethod("asInterface",
					IBinder.class);
			asInterfaceMethod.setAccessible(true);
			return asInterfaceMethod.invoke(null, localObject);
		} catch (Throwable throwable) {
			// sneakyThrow never returns; the throw keyword is there only to satisfy the compiler's
			// reachability check.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Probes the SMS provider for a phone_id column. It returns false when the table is empty even
	 * if the column exists, since an empty cursor fails the count test, and also on any exception
	 * such as a missing read permission.
	 */
	public static boolean hasPhoneIdInMessages() {
		Cursor cursor = null;
		try {
			cursor = NgnAppInfo
					.getContext()
					.getContentResolver()
					.query(Uri.parse("content://sms/"), null, null, null, null);
			if (cursor != null && cursor.getCount()>0 &&  cursor.getColumnIndex("phone_id") >= 0) {
				DebugLog.logDebug(TAG, "isPhoneIdExistsInMessageTable : true");
				return true;
			} else {
				DebugLog.logDebug(TAG, "isPhoneIdExistsInMessageTable : false");
				return false;
			}
		} catch (Exception ex) {
			DebugLog.logError(TAG, ex.toString());
			return false;
		} finally {
			// Closing in finally runs after both returns and on the exception path.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Unlike hasPhoneIdInMessages there is no row-count test, so an empty call log still reports
	 * true when the subscription_component_name column is present; exceptions yield false.
	 */
	public static boolean hasSubscriptionNameInCallLog() {
		Cursor cursor = null;
		try {
			cursor = NgnAppInfo
					.getContext()
					.getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null
					&& cursor.getColumnIndex("subscription_component_name") >= 0) {
				DebugLog.logDebug(TAG,
						"isSubscriptionCompNameExistsInCallLogTable : true");
				return true;
			} else {
				DebugLog.logDebug(TAG,
						"isSubscriptionCompNameExistsInCallLogTable : false");
				return false;
			}
		} catch (Exception ex) {
			DebugLog.logError(TAG, ex.toString());
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable throwable) throws T {
		// The cast to T is erased at runtime, so no ClassCastException occurs and the original
		// throwable, checked or not, propagates unwrapped; callers infer T as RuntimeException.
		throw (T) throwable;
	}
}
