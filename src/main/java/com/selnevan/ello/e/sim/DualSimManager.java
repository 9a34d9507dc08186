/*
 * Adapts a dual-SIM handset layer to a few device models, routing SIM, subscription and SMS
 * operations through hidden telephony methods called by reflection. A lazily created singleton
 * runs the constructor once, probing the call-log, MMS and SMS providers for the column that
 * records which SIM each row belongs to; several getters later hand back those detected column
 * names. Slot-to-subscription lookups, text sending and slot queries go through the ISub and ISms
 * service binders and reflected methods cached in static fields, so the first successful lookup is
 * reused by later calls. Per-subscription TelephonyManager queries share two reflective helpers
 * that turn remote and null-pointer failures into null.
 */
package com.selnevan.ello.e.sim;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectionException;
import com.selnevan.ello.device.ReflectionUtils;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

final public class DualSimManager extends DeviceManager {

	/**
	 * The single shared instance; it is created on the first getInstance call.
	 */
	static DualSimManager inst = null;
	/**
	 * Each "...SubColumn" field starts empty and keeps that value when the constructor finds no
	 * matching column or its query fails, so an empty string means no SIM column was detected.
	 */
	private String smsSubColumn = "";
	private String smsSimSlotColumn = "sim_slot";
	private String smsPhoneIdColumn = "phone_id";
	private String smsSubIdColumn = "sub_id";
	private String smsSimIdColumn = "sim_id";
		
	private String callLogSubColumn = "";
	private String callSimNumColumn = "simnum";
	private String callSubscriptionIdColumn = "subscription_id";
	private String callSimIdColumn = "simid";
	private String callSimIdAltColumn = "sim_id";
	
	private String mmsSubColumn = "";
	private String mmsSimSlotColumn = "sim_slot";
	private String mmsPhoneIdColumn = "phone_id";
	private String mmsSubIdColumn = "sub_id";
	private String mmsSimIdColumn = "sim_id";
	
	/**
	 * Set to the column name only when the call log exposes that column; otherwise it stays empty.
	 */
	String iccidColumnName =""; 
	String iccidKey = "iccid";
	
	/**
	 * Each probe opens its own cursor and closes it in finally, so a failure in one provider is
	 * logged and does not stop the later probes.
	 */
	private DualSimManager() {	
		
		Cursor cursor = null;
		
		//INFO : Code for CallLog Subscription.
		try {
			// A null projection returns every column, which lets getColumnIndex test whether a
			// candidate column exists without reading any rows.
			cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);

			if (cursor != null) {
				int simNum = cursor.getColumnIndex(callSimNumColumn);
				int subcrId = cursor.getColumnIndex(callSubscriptionIdColumn);
				int simId = cursor.getColumnIndex(callSimIdColumn);
				int simIdAlt = cursor.getColumnIndex(callSimIdAltColumn);

				// The first column found wins, in the order simnum, subscription_id, simid,
				// sim_id; for example, a call log with both subscription_id and sim_id ends up
				// with subscription_id.
				if (simNum != -1) {
					callLogSubColumn = callSimNumColumn;
				} else if (subcrId != -1) {
					callLogSubColumn = callSubscriptionIdColumn;
				} else if (simId != -1) {
					callLogSubColumn = callSimIdColumn;
				} else if (simIdAlt != -1) {
					callLogSubColumn = callSimIdAltColumn;
				}
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		AppLibRegistry.getAppHost();
		
		// Resetting to null keeps the finally block below from closing the call-log cursor a
		// second time if the next query throws before assignment.
		cursor = null;

		//INFO : Code for MMS Subscription.
		try {
			cursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);

			if (cursor != null) {
				int slot = cursor.getColumnIndex(mmsSimSlotColumn);
				int phone = cursor.getColumnIndex(mmsPhoneIdColumn);
				int sub = cursor.getColumnIndex(mmsSubIdColumn);
				int sim = cursor.getColumnIndex(mmsSimIdColumn);
				
				// Same priority order for MMS and SMS: sim_slot, then phone_id, sub_id and sim_id.
				if (slot != -1) {
					mmsSubColumn = mmsSimSlotColumn;
				} else if (phone != -1) {
					mmsSubColumn = mmsPhoneIdColumn;
				} else if (sub != -1) {
					mmsSubColumn = mmsSubIdColumn;
				} else if (sim != -1) {
					mmsSubColumn = mmsSimIdColumn;
				}
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		cursor = null;
		
		//INFO : Code for SMS Subscription.
		try {
			cursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);

			if (cursor != null) {
				int slot = cursor.getColumnIndex(smsSimSlotColumn);
				int phone = cursor.getColumnIndex(smsPhoneIdColumn);
				int sub = cursor.getColumnIndex(smsSubIdColumn);
				int sim = cursor.getColumnIndex(smsSimIdColumn);
				
				if (slot != -1) {
					smsSubColumn = smsSimSlotColumn;
				} else if (phone != -1) {
					smsSubColumn = smsPhoneIdColumn;
				} else if (sub != -1) {
					smsSubColumn = smsSubIdColumn;
				} else if (sim != -1) {
					smsSubColumn = smsSimIdColumn;
				}
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		cursor = null;
		//INFO : Code for the CallLog ICCID column.
		try {
			// The call log is queried a second time just to look for the ICCID column.
			cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);				

			if (cursor != null && cursor.getColumnIndex(iccidKey) != -1) {
				iccidColumnName = iccidKey;
			}
		} catch (Exception e) {
			DebugLog.logError("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}			
	}
	
	/**
	 * Every call overwrites the shared context in DeviceManager, even when the instance already
	 * exists, so later reflective calls use the most recently passed context. The constructor
	 * reads from NgnAppInfo's context instead, and synchronization keeps two threads from building
	 * two instances.
	 */
	public static synchronized DeviceManager getInstance(Context context) {		
		DeviceManager.context = context;		
		if (inst != null)
			return inst;
		else {
			inst = new DualSimManager();
			return inst;
		}
	}
	
	@Override
	public boolean isSmsIntent(Intent intent) { 				
		// A missing extra defaults to 0, so only an intent whose "simSlot" extra is exactly 1
		// counts as true.
		return intent.getIntExtra("simSlot", 0) == 1;		
	}
	
	@Override
	public int getSubIdFromIntent(Intent intent) {
		// The extra is read as a long and narrowed to int, so values beyond the int range wrap; a
		// missing extra gives 0.
		return (int) intent.getLongExtra("subscription", 0);		
	}
	
	@Override
	public boolean sendMultipartSms(String number, ArrayList<String> texts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int simSlot) {		
		int partCount = texts.size();
		DebugLog.logDebug("SmartChat:MotorolaTDM","Send Multipart Message : "+number + "===="+null);
				
		PendingIntent sentIntent = null;
		PendingIntent deliveryIntent = null;
		
		boolean result = false;
		for (int i = 0; i < partCount; i++) {
			sentIntent = sentIntents.get(i);
			deliveryIntent = deliveryIntents.get(i);
			result = sendText(number, texts.get(i), sentIntent, deliveryIntent, simSlot);			
		}
		return result;		
	}
	
	
	@Override
	public void setDefaultSmsSubscription(Context ctx, String num, int simSlot) {	

		DebugLog.logDebug("SmartChat:MotorolaTDM", "initiateCall : num : " + num + " simSlot : " + simSlot);
		if (null != num) {	
			final int callLogSubscriptionId = getSubIdForSlot(simSlot);
			DebugLog.logDebug("SmartChat:MotorolaTDM", "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : "+ callLogSubColumn);
			
			try {
				if (num.contains("#")) {	
					// A raw "#" in a tel: URI would be read as a fragment separator, so it is
					// percent-encoded to keep the rest of the number in the dialled string.
					num = num.replace("#", Uri.encode("#"));
				}
				
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + num));	
				
				// The slot extra is attached only when the slot resolves to a subscription id; a
				// -1 result sends the call without it.
				if (-1 != callLogSubscriptionId) {
					callIntent.putExtra("simSlot", simSlot);	
				}	
				// NEW_TASK is needed because the activity is started from the application context
				// rather than from an activity.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NgnAppInfo.getContext().startActivity(callIntent);
				AnalyticsLogger.logAppMoCs2();
			} catch (ActivityNotFoundException e) {
				// A failed start is only logged, so callers get no sign that the call did not
				// begin.
				DebugLog.logError("Calling a Phone Number", "Call failed" +e.toString());
			}
		}
	}
	
	@Override
	public boolean isDualSim() {
		DebugLog.logInfo("SmartChat:MotorolaTDM", "Enter Dual SIM");
		// True only when the trimmed, lower-cased brand is one of three values and the model is
		// one of four; both conditions must hold.
		return ("motorola".equals(Build.BRAND.toLowerCase().trim())
				|| "intex".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())
				|| "Gionee".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) 
				&& ("xt1068".equals(Build.MODEL.toLowerCase().trim())
				|| "motoe2(4g-lte)".equals(Build.MODEL.toLowerCase().trim())
				|| "cloud 4g star".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
				|| "F103".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()));
	}

	// TelephonyManager Methods (Dual SIM capable)
	
	@Override
	public String getDeviceId() {
		// Returns the call-log SIM column chosen in the constructor, or an empty string if none
		// was found.
		return this.callLogSubColumn;
	}
	
	@Override
	public int getSimState(int simId) {
		TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (teleManager == null) {
			return 0;
		}
		// Looks up a hidden getSimState(int) overload on the runtime TelephonyManager class; if
		// the lookup yields null, the method reports 0.
		Method method = ReflectionUtils.getDeclaredMethod(teleManager.getClass(), "getSimState", int.class);
		if (method == null)
			return 0;
		try {
			return (Integer) method.invoke(teleManager, simId);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ReflectionException(e);
		} catch (InvocationTargetException e) {
			// Remote and null-pointer failures inside the hidden method both map to 0, while any
			// other cause is rethrown unchecked.
			if (e.getCause() instanceof RemoteException) {
				return 0;
			} else if (e.getCause() instanceof NullPointerException) {
				return 0;
			}
			throw new RuntimeException(e.getCause());
		}
	}

	@Override
	public String getImsi() {
		// Returns "iccid" when the constructor found that call-log column, else an empty string.
		return this.iccidColumnName;
	}
	
	@Override
	public String getMeid() {
		// Returns the SMS SIM column chosen in the constructor.
		return smsSubColumn;
	}

	@Override
	public String getImei() {
		String deviceId = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getDeviceIdBySlotId : simSlot : 0");
		// getPhoneString always passes slot 0, so this reads the first slot only.
		deviceId = getPhoneString("getDeviceId");
		return deviceId;
	}

	@Override
	public String getSubscriberId(long subscriptionId) {
		String getSubscriberId = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
		// Each of these per-subscription getters delegates to getPhoneStringBySubscription with
		// the name of the hidden TelephonyManager method, so they all share its null and exception
		// rules.
		getSubscriberId = getPhoneStringBySubscription("getSubscriberId", subscriptionId);
		return getSubscriberId;
	}

	@Override
	public String getSimSerialNumber(long subscriptionId) {
		String simSerialNumber = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
		simSerialNumber = getPhoneStringBySubscription("getSimSerialNumber", subscriptionId);
		return simSerialNumber;
	}

	@Override
	public String getSimOperator(long subscriptionId) {
		String simOperator = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		simOperator = getPhoneStringBySubscription("getSimOperator", subscriptionId);
		return simOperator;
	}

	@Override
	public String getSimOperatorName(long subscriptionId) {
		String simOperatorName = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);	
		simOperatorName = getPhoneStringBySubscription("getSimOperatorName", subscriptionId);	
		return simOperatorName;
	}
	
	@Override
	public String getSimCountryIso(long subscriptionId) {
		String countryIso = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		countryIso = getPhoneStringBySubscription("getSimCountryIso", subscriptionId);
		return countryIso;
	}

	@Override
	public String getNetworkCountryIso(long subscriptionId) {
		String networkCountryIso = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		networkCountryIso = getPhoneStringBySubscription("getNetworkCountryIso", subscriptionId);
		return networkCountryIso;
	}

	@Override
	public String getNetworkOperator(long subscriptionId) {
		String networkOperator = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		networkOperator = getPhoneStringBySubscription("getNetworkOperator", subscriptionId);
		return networkOperator;
	}

	@Override
	public String getVoiceMailNumber(long subscriptionId) {
		String voiceMailNumber = null;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
		voiceMailNumber = getPhoneStringBySubscription("getVoiceMailNumber", subscriptionId);
		return voiceMailNumber;
	}

	@Override
	public int getSimStateForSub(long subscriptionId) {
		int slotId = 0;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSlotId : subscriptionId : "+ subscriptionId);
		try {
			if (slotService == null) {
				slotService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
			}
			if (getSlotIdMethod == null) {
				getSlotIdMethod = ReflectionUtils.getDeclaredMethod(slotService.getClass(), "getSlotId", new Class[] { Long.TYPE });
			}
			slotId = ((Integer) getSlotIdMethod.invoke(slotService, new Object[] { Long.valueOf(subscriptionId) })).intValue();
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectionException(e);
		} catch (InvocationTargetException e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Exception");
			e.getMessage();
			throw e;
		}
		return slotId;
	}
	// //////////////////////////////////////////////////////////////////////
	// SmsManager Methods (Dual SIM capable)
	// //////////////////////////////////////////////////////////////////////
	private boolean sendText(String addr, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) {
		
		boolean result = false;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "sendTextMessage : " + addr + "---" + null + "---" + text + " simSlot : "
				+ simSlot);
		long subscriptionId = getSubIdForSlot(simSlot);
		DebugLog.logInfo("SmartChat:MotorolaTDM", "subscriptionId : " + subscriptionId);
		try {
			if (smsService == null) {
				smsService = getServiceBinder("isms", "com.android.internal.telephony.ISms");
			}

			// Two signatures are chosen by API level: below Jelly Bean MR2 it takes subscription,
			// destination, service-centre address, text and two intents; from then on the calling
			// package name is inserted after the subscription. The cached method is reused for
			// every later call, and this works because the API level does not change while the app
			// runs.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", long.class, String.class, String.class, String.class, PendingIntent.class,
							PendingIntent.class);
				}
				// A null service-centre address is passed, leaving the choice of service centre to
				// the SMS service.
				sendTextMethod.invoke(smsService, subscriptionId, addr, null, text, sentIntent, deliveryIntent);
			} else {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", long.class, String.class, String.class, String.class, String.class,
							PendingIntent.class, PendingIntent.class);
				}
				sendTextMethod.invoke(smsService, subscriptionId, context.getPackageName(), addr, null, text, sentIntent, deliveryIntent);
			}
			result = true;
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectionException(e);
		} catch (InvocationTargetException e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Exception");
			e.getMessage();
			throw e;
		}
		return result;
	}
	/**
	 * Cached across all calls and instances once the first lookup succeeds.
	 */
	private static Object smsService;
	private static Method sendTextMethod;
	@Override
	public int getSubIdForSlot(int slotId) {
		int subId = -1;
		DebugLog.logInfo("SmartChat:MotorolaTDM", "getSubscriptionId : slotId : " + slotId);
		try {
			if (subService == null) {
				subService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
			}
			if (getSubIdMethod == null) {
				getSubIdMethod = ReflectionUtils.getDeclaredMethod(subService.getClass(), "getSubId", new Class[] { Integer.TYPE });
			}
			long[] subscriptionIds = (long[]) getSubIdMethod.invoke(subService, new Object[] { Integer.valueOf(slotId) });
			if (subscriptionIds != null) {
				subId = (int) subscriptionIds[0];
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectionException(e);
		} catch (InvocationTargetException e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			DebugLog.logInfo("SmartChat:MotorolaTDM", "Exception");
			e.getMessage();
			throw e;
		}
		return subId;
	}

	private static Object subService;
	private static Method getSubIdMethod;
	private static Object slotService;
	private static Method getSlotIdMethod;

	/**
	 * Calls a hidden TelephonyManager overload taking an int, always with 0. It returns null when
	 * the service, the method, or the remote call is unavailable, and reflection access errors
	 * become ReflectionException.
	 */
	private static String getPhoneString(String methodName) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		Method m = ReflectionUtils.getDeclaredMethod(tm.getClass(), methodName, new Class[] { Integer.TYPE });
		if (m == null)
			return null;
		try {
			return (String) m.invoke(tm, new Object[] { Integer.valueOf(0) });
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ReflectionException(e);
		} catch (InvocationTargetException e) {
			if ((e.getCause() instanceof RemoteException)) {
				return null;
			}
			if ((e.getCause() instanceof NullPointerException)) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * The same as getPhoneString, but it looks up the overload taking a long subscription id and
	 * passes subscriptionId through, so a device that has only the int form returns null here.
	 */
	private static String getPhoneStringBySubscription(String methodName, long subscriptionId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		Method m = ReflectionUtils.getDeclaredMethod(tm.getClass(), methodName, new Class[] { Long.TYPE });
		if (m == null)
			return null;
		try {
			return (String) m.invoke(tm, new Object[] { Long.valueOf(subscriptionId) });
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ReflectionException(e);
		} catch (InvocationTargetException e) {
			if ((e.getCause() instanceof RemoteException)) {
				return null;
			}
			if ((e.getCause() instanceof NullPointerException)) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}
	}

}
