/*
 * Provides a dual-SIM device manager, built once through getInstance10, that fills DeviceManager's
 * telephony and messaging calls for one hard-coded device. On construction it queries the call
 * log, MMS and SMS providers to learn which column names carry SIM information, and several
 * getters hand those names back. Per-subscription lookups call hidden TelephonyManager methods by
 * reflection and turn remote failures into null or 0. SMS goes out through a reflected ISms binder
 * picked by slot, and the binder and method lookup sit in static fields shared by all sends. Calls
 * are placed with an ACTION_CALL intent carrying a simSlot extra.
 */
package com.selnevan.ello.sim3;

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

public final class DualSimManager extends DeviceManager {
	/**
	 * Lazily created singleton; getInstance10 is synchronized, so concurrent first calls still
	 * build only one instance.
	 */
	static DualSimManager instance = null;

	// Detects which column carries the SIM information in the call log, MMS and SMS providers.
	private DualSimManager()
	{
		// Each detected name starts empty and stays so if its provider query throws, returns null
		// or has none of the candidates; the other fields hold the candidate names tested in
		// priority order.
		smsSubscriptionColumn = "";
		smsSlotColumn = "sim_slot";
		smsPhoneIdColumn = "phone_id";
		smsSubIdColumn = "sub_id";
		smsSimIdColumn = "sim_id";
		callLogSubscriptionColumn = "";
		callSimNumColumn = "simnum";
		callSubIdColumn = "subscription_id";
		callSimIdColumn = "simid";
		callSimIdAltColumn = "sim_id";
		mmsSubscriptionColumn = "";
		mmsSlotColumn = "sim_slot";
		mmsPhoneIdColumn = "phone_id";
		mmsSubIdColumn = "sub_id";
		mmsSimIdColumn = "sim_id";
		iccidColumnName = "";
		iccidColumn = "iccid";
		simIdColumn = "simid";
		Cursor callCursor = null;
		try{
			// A null projection returns every column, so getColumnIndex can test each candidate
			// and the first one present wins, e.g. a log with both subscription_id and simid but
			// no simnum selects subscription_id.
			callCursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if(callCursor != null)
			{
				int simnum = callCursor.getColumnIndex(callSimNumColumn);
				int subId = callCursor.getColumnIndex(callSubIdColumn);
				int simid = callCursor.getColumnIndex(callSimIdColumn);
				int simIdAlt = callCursor.getColumnIndex(callSimIdAltColumn);

				if(simnum != -1)
					callLogSubscriptionColumn = callSimNumColumn;
				else if(subId != -1)
					callLogSubscriptionColumn = callSubIdColumn;
				else if(simid != -1)
					callLogSubscriptionColumn = callSimIdColumn;
				else if(simIdAlt != -1)
					callLogSubscriptionColumn = callSimIdAltColumn;
			}
		}
		catch (Exception exception){
			// Any failure is only logged, so construction still completes with that column left as
			// it was.
			DebugLog.logError("SmartChat:ZTETDM", exception.toString());
		}
		finally {
			// The same cursor variable is reused for all four queries, so each block closes its
			// own cursor before the next query replaces it.
			if(callCursor != null)
				callCursor.close();
		}

		AppLibRegistry.getAppHost();
		try
		{
			// The MMS provider is probed in its own order: sim_slot, then phone_id, sub_id and
			// sim_id.
			callCursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);

			if(callCursor != null)
			{
				int simSlot = callCursor.getColumnIndex(mmsSlotColumn);
				int phoneId = callCursor.getColumnIndex(mmsPhoneIdColumn);
				int subId = callCursor.getColumnIndex(mmsSubIdColumn);
				int simId = callCursor.getColumnIndex(mmsSimIdColumn);

				if(simSlot != -1)
					mmsSubscriptionColumn = mmsSlotColumn;
				else if(phoneId != -1)
					mmsSubscriptionColumn = mmsPhoneIdColumn;
				else if(subId != -1)
					mmsSubscriptionColumn = mmsSubIdColumn;
				else if(simId != -1)
					mmsSubscriptionColumn = mmsSimIdColumn;
			}
		}
		catch (Exception exception){
			DebugLog.logError("SmartChat:ZTETDM", exception.toString());
		}
		finally {
			if(callCursor != null)
				callCursor.close();
		}

		try
		{
			// SMS uses the same order as MMS; the name found here is the intent extra key read by
			// getSubIdFromIntent and the value getMeid returns.
			callCursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);

			if(callCursor != null)
			{
				int simSlot = callCursor.getColumnIndex(smsSlotColumn);
				int phoneId = callCursor.getColumnIndex(smsPhoneIdColumn);
				int subId = callCursor.getColumnIndex(smsSubIdColumn);
				int simId = callCursor.getColumnIndex(smsSimIdColumn);
				if(simSlot != -1)
					smsSubscriptionColumn = smsSlotColumn;
				else if(phoneId != -1)
					smsSubscriptionColumn = smsPhoneIdColumn;
				else if(subId != -1)
					smsSubscriptionColumn = smsSubIdColumn;
				else if(simId != -1)
					smsSubscriptionColumn = smsSimIdColumn;
			}
		}
		catch (Exception exception){
			DebugLog.logError("SmartChat:ZTETDM", exception.toString());
		}
		finally
		{
			if(callCursor != null)
				callCursor.close();
		}

		try{
			// The call log is queried a second time only to see whether it has an iccid column;
			// getImsi returns the name found here.
			callCursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if(callCursor != null)
			{
				int iccid = callCursor.getColumnIndex(iccidColumn);
				if(iccid != -1)
					iccidColumnName = iccidColumn;
			}

		}
		catch (Exception exception){
			DebugLog.logError("SmartChat:ZTETDM", exception.toString());
		}
		finally {
			if(callCursor != null)
				callCursor.close();
		}
	}

	/**
	 * Fields ending in SubscriptionColumn hold the names the constructor chose; the rest are the
	 * candidates it tested.
	 */
	private String smsSubscriptionColumn;
	private String smsSlotColumn;
	private String smsPhoneIdColumn;
	private String smsSubIdColumn;
	private String smsSimIdColumn;

	private String callLogSubscriptionColumn;
	private String callSimNumColumn;
	private String callSubIdColumn;
	private String callSimIdAltColumn;
	private String callSimIdColumn;

	private String mmsSubscriptionColumn;
	private String mmsSlotColumn;
	private String mmsPhoneIdColumn;
	private String mmsSubIdColumn;
	private String mmsSimIdColumn;

	String iccidColumnName;
	String iccidColumn;
	String simIdColumn;

	/**
	 * Shared by every send: the reflected sendText method, the ISms binder object and the slot
	 * that binder was fetched for.
	 */
	private static Method sendTextMethod;
	private static Object smsService;
	private static int smsServiceSlot;

	/**
	 * Invokes a hidden TelephonyManager method taking one int, always passing 0, so values come
	 * from the first slot. It returns null when the service or method is unavailable or the call
	 * fails with a RemoteException or NullPointerException; access and argument errors become
	 * ReflectionException, and any other cause is rethrown inside a RuntimeException.
	 */
	private static String callPhoneMethod(String methodName)
	{
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null)
			return null;
		final Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), methodName, new Class<?>[] { int.class });
		if(method == null)
			return null;
		String value = null;
		try
		{
			value = (String) method.invoke(telephonyManager, new Object[] { Integer.valueOf(0) });
		}
		catch (final IllegalAccessException e)
		{
			throw new ReflectionException(e);
		}
		catch (final IllegalArgumentException e)
		{
			throw new ReflectionException(e);
		}
		catch (final InvocationTargetException e)
		{
			if ((e.getCause() instanceof RemoteException))
			{
				value = null;
			}
			else if ((e.getCause() instanceof NullPointerException))
			{
				value = null;
			}
			else
			{
				throw new RuntimeException(e.getCause());
			}
		}

		return value;
	}

	/**
	 * Same pattern as callPhoneMethod, but the target method must take one long and receives the
	 * caller's subId. Every per-subscription getter below goes through it and so shares its
	 * null-on-failure behaviour.
	 */
	private static String callPhoneMethodBySubId(String methodName, long subId)
	{
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null)
			return null;
		final Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), methodName, new Class<?>[] { long.class } );
		if(method == null)
			return null;
		String value = null;
		try
		{
			value = (String) method.invoke(telephonyManager, new Object[] { Long.valueOf(subId) });
		}
		catch (final IllegalAccessException e)
		{
			throw new ReflectionException(e);
		}
		catch (final IllegalArgumentException e)
		{
			throw new ReflectionException(e);
		}
		catch (final InvocationTargetException e)
		{
			if ((e.getCause() instanceof RemoteException))
			{
				value = null;
			}
			else if ((e.getCause() instanceof NullPointerException))
			{
				value = null;
			}
			else
			{
				throw new RuntimeException(e.getCause());
			}
		}

		return value;
	}
	
	/**
	 * Sends one SMS part and returns true, or throws; it never returns false. Reflection failures
	 * surface as ReflectionException, and an exception thrown inside sendText surfaces as a
	 * RuntimeException holding its cause.
	 */
	private static boolean sendTextMessage(String number, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot)
	{
		DebugLog.logInfo("SmartChat:ZTETDM","sendTextMessage_2() : "+number+"---"+"null"+"---"+text+" simSlot : "+simSlot);
		try
		{
			// The slot's service binder ("isms" for slot 0, "isms2" for slot 1) is cached until a send
			// for the other slot; the method lookup is cached statically and reused by every later send.
			if (null == smsService || smsServiceSlot != simSlot) {
				// Any slot other than 0 maps to isms2, e.g. slot 2 also uses isms2.
				smsService = getServiceBinder(simSlot == 0 ? "isms" : "isms2", "com.android.internal.telephony.ISms");
				smsServiceSlot = simSlot;
			}

			// Before API 18 sendText takes five arguments; from 18 on the calling package name
			// comes first, so the cached Method is looked up with the signature for the running
			// platform.
			if(Build.VERSION.SDK_INT < 18)
			{
				if (null == sendTextMethod) {
					sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendText", new Class<?>[] { String.class, String.class, String.class, PendingIntent.class, PendingIntent.class });
				}
				sendTextMethod.invoke(smsService, new Object[] { number, null, text, sentIntent, deliveryIntent });
			}
			else
			{
				if (null == sendTextMethod) {
					sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendText", new Class<?>[] { String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class });
				}
				sendTextMethod.invoke(smsService, new Object[] { context.getPackageName(), number, null, text, sentIntent, deliveryIntent });
			}
		}
		catch (final ClassNotFoundException classNotFoundException)
		{
			DebugLog.logInfo("SmartChat:ZTETDM", "Non-Runtime Exception");
			classNotFoundException.getMessage();
			throw new ReflectionException(classNotFoundException);
		}
		catch (final NoSuchMethodException noSuchMethodException)
		{
			DebugLog.logInfo("SmartChat:ZTETDM", "Non-Runtime Exception");
			noSuchMethodException.getMessage();
			throw new ReflectionException(noSuchMethodException);
		}
		catch (final IllegalAccessException illegalAccessException)
		{
			DebugLog.logInfo("SmartChat:ZTETDM", "Non-Runtime Exception");
			illegalAccessException.getMessage();
			throw new ReflectionException(illegalAccessException);
		}
		catch (final InvocationTargetException invocationTargetException)
		{
			DebugLog.logInfo("SmartChat:ZTETDM", "Runtime Exception");
			invocationTargetException.getMessage();
			throw new RuntimeException(invocationTargetException.getCause());
		}
		catch (final Exception exception)
		{
			DebugLog.logInfo("SmartChat:ZTETDM", "Exception");
			exception.getMessage();
			throw exception;
		}
		return true;
	}
	

	/**
	 * Stores the given context in the shared static field on every call, even when the existing
	 * instance is returned, so later reflection calls use the latest context. The first call also
	 * runs the constructor's provider queries.
	 */
	public static synchronized DeviceManager getInstance10(Context context2)
	{
		context = context2;
		if(instance != null)
			return instance;
		else
		{
			instance = new DualSimManager();
			return instance;
		}
	}

	@Override
    public String getSubscriberId(long subscrId)
	{
        DebugLog.logInfo("SmartChat:ZTETDM", "getSubscriberIdBySubscriptionId : subscriptionId : "+subscrId);
		return callPhoneMethodBySubId("getSubscriberId", subscrId);
	}
	/**
	 * Places a phone call to num through ACTION_CALL rather than changing any SMS setting; a null
	 * number does nothing.
	 */
	@Override
    public void setDefaultSmsSubscription(Context context, String num, int simSlot) {

        DebugLog.logDebug("SmartChat:ZTETDM","initiateCall : num : "+num+" simSlot : "+simSlot);
        if (num == null)
            return;
        // getSubIdForSlot returns 0 for every slot, so the check below always passes and the
        // simSlot extra is always added.
        int callLogSubscriptionId = getSubIdForSlot(simSlot);
        DebugLog.logDebug("SmartChat:ZTETDM","callLogSubscriptionId : "+callLogSubscriptionId+" callLogSubscriptionColumn : "+callLogSubscriptionColumn);
        try {
            // An unencoded '#' would start a URI fragment and cut the dialed number short, e.g.
            // *123# becomes *123%23.
            if(num.contains("#"))
                num = num.replace("#", Uri.encode("#"));

            Intent dlIntent = new Intent(Intent.ACTION_CALL);
            dlIntent.setData(Uri.parse("tel:" + num));
            if(-1 != callLogSubscriptionId){
                dlIntent.putExtra("simSlot", simSlot);
            }
            // NEW_TASK is needed to start an activity from a context that is not an Activity.
            dlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NgnAppInfo.getContext().startActivity(dlIntent);
            AnalyticsLogger.logAppMoCs2();
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("Calling a Phone Number", "Call failed" + e.toString());
        }
    }

	@Override
    public boolean isDualSim()
	{
		DebugLog.logInfo("SmartChat:ZTETDM", "Enter Dual SIM");
		// Returns true only for one brand and model pair; both sides are lowercased and compared
		// ignoring case, so any casing in Build matches.
		if(("ZTE".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) && ("ZTE Blade S6 Plus".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())))
			return true;
		else
			return false;
	}
	@Override
    public boolean isSmsIntent(Intent intent) {
		// A missing extra reads as 0, so only an explicit simSlot of 1 gives true.
		int val = intent.getIntExtra("simSlot", 0);
		return val == 1;
	}


	@Override
	public boolean sendMultipartSms(String num, ArrayList<String> mTextList, ArrayList<PendingIntent> sentIntentList, ArrayList<PendingIntent> deliveryIntentList, int simSlot)
	{
		// Sends each part separately on the same slot and returns the last result. That is false
		// for an empty list and otherwise true, unless a part throws, which stops the loop with
		// the rest unsent. Both intent lists need at least as many entries as mTextList, or get
		// throws IndexOutOfBoundsException.
		boolean flag = false;
		int noOfParts = mTextList.size();
		DebugLog.logDebug("SmartChat:ZTETDM","Send Multipart Message : "+num +"===="+"null");
		int i = 0;
		while(i < noOfParts) {
			PendingIntent sentIntent = (PendingIntent) sentIntentList.get(i);
			PendingIntent deliveryIntent = (PendingIntent) deliveryIntentList.get(i);
			flag = sendTextMessage(num, (String) mTextList.get(i), sentIntent,deliveryIntent, simSlot);
			i++;
		}
		return flag;
	}

	@Override
    public int getSubIdForSlot(int slotId)
	{
		DebugLog.logInfo("SmartChat:ZTETDM", "getSubscriptionId : slotId : "+slotId);
		// Returns 0 for any slot; the argument is only logged.
		return 0;
	}
	@Override
    public int getSubIdFromIntent(Intent intent)
	{
		DebugLog.logInfo("SmartChat:ZTETDM", "getSubscriptionIdFromSMSDeliverActionIntent");
		// The extra is keyed by the SMS column name found at construction and shifted by one, e.g.
		// an extra of 0 gives 1 and 1 gives 2; a missing extra also gives 1.
		return intent.getIntExtra(smsSubscriptionColumn, 0) + 1;
	}
	@Override
    public String getDeviceId()
	{
		// Returns the detected call log SIM column name, e.g. subscription_id, rather than a value
		// read from the device.
		return callLogSubscriptionColumn;
	}
	@Override
    public String getSimOperatorName(long subId)
	{
        DebugLog.logInfo("SmartChat:ZTETDM", "getSubscriberIdBySubscriptionId : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getSimOperatorName", subId);
	}
	@Override
    public String getMeid()
	{
		// Returns the detected SMS column name, e.g. sim_slot.
		return smsSubscriptionColumn;
	}
	@Override
    public String getVoiceMailNumber(long subId)
	{
		DebugLog.logInfo("SmartChat:ZTETDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getVoiceMailNumber", subId);
	}
	@Override
    public String getImsi()
	{
		// Returns iccid when the call log has that column.
		return iccidColumnName;
	}
	@Override
    public String getSimOperator(long subId)
	{
		DebugLog.logInfo("SmartChat:ZTETDM", "getSimOperatorBySubscriptionId : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getSimOperator", subId);
	}
	@Override
    public String getImei()
	{
		DebugLog.logInfo("SmartChat:ZTETDM", "getDeviceIdBySlotId : simSlot : 0");
		// Reads getDeviceId(int) for slot 0 through callPhoneMethod.
		return callPhoneMethod("getDeviceId");
	}
	@Override
    public int getSimState(int slotId)
	{
		// Reflectively calls getSimState(int) with the given slot. It returns 0 when the service
		// or method is missing or the call fails with a RemoteException or NullPointerException;
		// other failures are rethrown as in callPhoneMethod.
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return 0;
		final Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), "getSimState", new Class<?>[] { int.class });
		if (method == null)
			return 0;
		int value = 0;
		try
		{
			value = (Integer) method.invoke(telephonyManager, new Object[] { Integer.valueOf(slotId) });
		}
		catch (final IllegalAccessException e)
		{
			throw new ReflectionException(e);
		}
		catch (final IllegalArgumentException e)
		{
			throw new ReflectionException(e);
		}
		catch (final InvocationTargetException e)
		{
			if ((e.getCause() instanceof RemoteException))
			{
				value = 0;
			}
			else if ((e.getCause() instanceof NullPointerException))
			{
				value = 0;
			}
			else
			{
				throw new RuntimeException(e.getCause());
			}
		}

		return value;
	}

	@Override
    public String getSimCountryIso(long subId)
	{
        DebugLog.logInfo("SmartChat:ZTETDM", "getSimCountryIsoBySubscriptionId : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getSimCountryIso", subId);
	}
	@Override
    public String getNetworkCountryIso(long subId)
	{
        DebugLog.logInfo("SmartChat:ZTETDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getNetworkCountryIso", subId);
	}
	@Override
    public String getNetworkOperator(long subId)
	{
        DebugLog.logInfo("SmartChat:ZTETDM", "getNetworkOperatorBySubscriptionId : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getNetworkOperator", subId);
	}
	@Override
    public int getSimStateForSub(long subId)
	{
		// Returns 0 for any subId; the argument is only logged.
		DebugLog.logInfo("SmartChat:ZTETDM", "getSlotId : subscriptionId : "+subId);
		return 0;
	}
	@Override
    public String getSimSerialNumber(long subId)
	{
        DebugLog.logInfo("SmartChat:ZTETDM", "getSimSerialNumber : subscriptionId : "+subId);
		return callPhoneMethodBySubId("getSimSerialNumber", subId);
	}
}
