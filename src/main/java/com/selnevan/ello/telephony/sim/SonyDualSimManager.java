/*
 * Reads dual-SIM details for one device model by calling hidden telephony methods through
 * reflection and by probing the columns of content providers. One shared instance comes from
 * getInstance8. Its constructor probes the call log, MMS and SMS providers once to learn which
 * column names carry the SIM, and three getters return those names. Per-slot lookups go through
 * invokeTelephonyString and per-subscription lookups through invokeTelephonyStringBySubId. Both
 * read the static context that getInstance8 sets, so getInstance8 must run before them. Sending
 * SMS and mapping between slots and subscription ids use internal binder interfaces, whose objects
 * and Method handles are cached in static fields after first use.
 */
package com.selnevan.ello.telephony.sim;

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

public final class SonyDualSimManager extends DeviceManager
{
  /**
   * smsSimColumn, callLogSimColumn and mmsSimColumn hold the chosen column name for their
   * provider. The Key fields are the candidates, and each group is tried in the order its keys are
   * declared here.
   */
  private String smsSimColumn;
  private String smsSimSlotKey;
  private String smsPhoneIdKey;
  private String smsSubIdKey;
  private String smsSimIdKey;
  private String callLogSimColumn;
  private String callSimNumKey;
  private String callSubscriptionIdKey;
  private String callSimIdKey;
  private String callSimIdAltKey;
  private String mmsSimColumn;
  private String mmsSimSlotKey;
  private String mmsPhoneIdKey;
  private String mmsSubIdKey;
  private String mmsSimIdKey;
  /**
   * iccidColumn is set to iccidColumnName only when the call log exposes that column. Otherwise it
   * keeps its initial empty value.
   */
  String iccidColumn;
  String iccidColumnName;
  /**
   * Holds the shared instance, which getInstance8 creates once and returns from then on.
   */
  static SonyDualSimManager instance;
  /**
   * Binder objects and Method handles are resolved on first use and reused by every later call.
   * subService and slotService are fetched separately, although both come from the same isub
   * lookup.
   */
  private static Object smsService;
  private static Object subService;
  /**
   * The first send resolves this handle for the signature that matches the API level, and later
   * sends reuse it.
   */
  private static Method sendTextMethod;
  private static Method getSubIdMethod;
  private static Object slotService;
  private static Method getSlotIdMethod;

  /**
   * Private, so instances come only from getInstance8. Four provider queries run synchronously
   * here before the instance is usable.
   */
  private SonyDualSimManager()
  {
    this.smsSimColumn = "";
    this.smsSimSlotKey = "sim_slot";
    this.smsPhoneIdKey = "phone_id";
    this.smsSubIdKey = "sub_id";
    this.smsSimIdKey = "sim_id";
    this.callLogSimColumn = "";
    this.callSimNumKey = "simnum";
    this.callSubscriptionIdKey = "subscription_id";
    this.callSimIdKey = "simid";
    this.callSimIdAltKey = "sim_id";
    this.mmsSimColumn = "";
    this.mmsSimSlotKey = "sim_slot";
    this.mmsPhoneIdKey = "phone_id";
    this.mmsSubIdKey = "sub_id";
    this.mmsSimIdKey = "sim_id";
    this.iccidColumn = "";
    this.iccidColumnName = "iccid";

    // Each provider is probed for the first SIM column it knows.
    Cursor cursor = null;
    try
    {
      // A null projection returns every column, so getColumnIndex shows which candidate keys this
      // provider's schema has. All four indexes are read before one is chosen.
      cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
      if (cursor != null)
      {
        int simNumIndex = cursor.getColumnIndex(this.callSimNumKey);
        int subscriptionIdIndex = cursor.getColumnIndex(this.callSubscriptionIdKey);
        int simIdIndex = cursor.getColumnIndex(this.callSimIdKey);
        int sim_IdIndex = cursor.getColumnIndex(this.callSimIdAltKey);
        // Priority is simnum, then subscription_id, then simid, then sim_id. For example, a schema
        // with both subscription_id and sim_id picks subscription_id.
        if (simNumIndex != -1)
        {
          this.callLogSimColumn = this.callSimNumKey;
        }
        else if (subscriptionIdIndex != -1)
        {
          this.callLogSimColumn = this.callSubscriptionIdKey;
        }
        else if (simIdIndex != -1)
        {
          this.callLogSimColumn = this.callSimIdKey;
        }
        else if (sim_IdIndex != -1)
        {
          this.callLogSimColumn = this.callSimIdAltKey;
        }
      }
    }
    catch (Exception x)
    {
      // A failed query is only logged. The column keeps its initial value and construction moves
      // on to the next provider.
      DebugLog.logError("SmartChat:SonyTDM", x.toString());
    }
    finally
    {
      // Closing in finally releases the cursor even when reading the column indexes throws.
      if (cursor != null) {
        cursor.close();
      }
    }
    AppLibRegistry.getAppHost();

    // Reset so that a failing query below leaves cursor null, and the finally block does not close
    // the call log cursor a second time.
    cursor = null;
    try
    {
      cursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
      if (cursor != null)
      {
        int simSlotIndex = cursor.getColumnIndex(this.mmsSimSlotKey);
        int phoneIdIndex = cursor.getColumnIndex(this.mmsPhoneIdKey);
        int subIdIndex = cursor.getColumnIndex(this.mmsSubIdKey);
        int simIdIndex = cursor.getColumnIndex(this.mmsSimIdKey);
        // MMS priority is sim_slot, then phone_id, then sub_id, then sim_id. The first key present
        // wins.
        if (simSlotIndex != -1)
        {
          this.mmsSimColumn = this.mmsSimSlotKey;
        }
        else if (phoneIdIndex != -1)
        {
          this.mmsSimColumn = this.mmsPhoneIdKey;
        }
        else if (subIdIndex != -1)
        {
          this.mmsSimColumn = this.mmsSubIdKey;
        }
        else if (simIdIndex != -1)
        {
          this.mmsSimColumn = this.mmsSimIdKey;
        }
      }
    }
    catch (Exception x)
    {
      DebugLog.logError("SmartChat:SonyTDM", x.toString());
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    cursor = null;
    try
    {
      cursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
      if (cursor != null)
      {
        int simSlotIndex = cursor.getColumnIndex(this.smsSimSlotKey);
        int phoneIdIndex = cursor.getColumnIndex(this.smsPhoneIdKey);
        int subIdIndex = cursor.getColumnIndex(this.smsSubIdKey);
        int simIdIndex = cursor.getColumnIndex(this.smsSimIdKey);
        // Uses the same priority as the MMS probe, applied to the SMS provider's columns.
        if (simSlotIndex != -1)
        {
          this.smsSimColumn = this.smsSimSlotKey;
        }
        else if (phoneIdIndex != -1)
        {
          this.smsSimColumn = this.smsPhoneIdKey;
        }
        else if (subIdIndex != -1)
        {
          this.smsSimColumn = this.smsSubIdKey;
        }
        else if (simIdIndex != -1)
        {
          this.smsSimColumn = this.smsSimIdKey;
        }
      }
    }
    catch (Exception x)
    {
      DebugLog.logError("SmartChat:SonyTDM", x.toString());
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    cursor = null;
    try
    {
      // The call log is queried a second time only to check whether an iccid column exists.
      cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
      if ((cursor != null) && (cursor.getColumnIndex(this.iccidColumnName) != -1)) {
        this.iccidColumn = this.iccidColumnName;
      }
    }
    catch (Exception x)
    {
      DebugLog.logError("SmartChat:SonyTDM", x.toString());
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns the call log SIM column name chosen in the constructor, not a device identifier. It is
   * empty when no candidate column matched or the query failed.
   */
  @Override
public final String getDeviceId()
  {
    return this.callLogSimColumn;
  }

  /**
   * Returns the SMS SIM column name found by the constructor probe, or the initial empty value
   * when none matched.
   */
  @Override
public final String getMeid()
  {
    return this.smsSimColumn;
  }

  /**
   * Returns iccidColumn, which is either "iccid" or the initial empty value depending on the
   * constructor probe.
   */
  @Override
public final String getImsi()
  {
    return this.iccidColumn;
  }

  /**
   * Reads the simSlot extra, which setDefaultSmsSubscription puts on its call intents when a
   * subscription exists for the slot.
   */
  @Override
public final boolean isSmsIntent(Intent intent)
  {
    // True only for slot extra 1. A missing extra reads as 0 and gives false.
    return intent.getIntExtra("simSlot", 0) == 1;
  }

  /**
   * Calls the hidden TelephonyManager overload of methodName that takes an int. It returns null
   * when the manager or that overload is missing, or when the call fails with RemoteException or
   * NullPointerException. Access and argument errors become ReflectionException, and any other
   * cause is rethrown as RuntimeException.
   */
  private static String invokeTelephonyString(String methodName)
  {
    // context is the static field set by getInstance8, so getInstance8 must have run before this
    // lookup.
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
    if (telephonyManager == null) {
      return null;
    }
    Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), methodName, new Class[] { Integer.TYPE });
    if (method == null) {
      return null;
    }
    try
    {
      // Always passes 0, so each caller reads the value for the first slot.
      return (String)method.invoke(telephonyManager, new Object[] { Integer.valueOf(0) });
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      throw new ReflectionException(localIllegalAccessException);
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      throw new ReflectionException(localIllegalArgumentException);
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
      // Remote and null-pointer failures inside the hidden method map to null instead of
      // propagating.
      if ((localInvocationTargetException.getCause() instanceof RemoteException)) {
        return null;
      }
      if ((localInvocationTargetException.getCause() instanceof NullPointerException)) {
        return null;
      }
      throw new RuntimeException(localInvocationTargetException.getCause());
    }
  }

  @Override
public final String getImei()
  {
    // Reads getDeviceId(int) for slot 0 through the int-overload helper. The result is null when
    // this TelephonyManager lacks that overload.
    DebugLog.logInfo("SmartChat:SonyTDM", "getDeviceIdBySlotId : simSlot : 0");
    return invokeTelephonyString("getDeviceId");
  }

  @Override
public final String getNetworkOperator(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
    // Delegates to the long-argument overload with the subscription id unchanged. The result is
    // null when the overload is absent.
    return invokeTelephonyStringBySubId("getNetworkOperator", subscriptionId);
  }

  @Override
public final String getSimOperator(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
    return invokeTelephonyStringBySubId("getSimOperator", subscriptionId);
  }

  @Override
public final String getSimOperatorName(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
    // Uses the same long-overload path. The String result comes straight from
    // getSimOperatorName(long).
    return invokeTelephonyStringBySubId("getSimOperatorName", subscriptionId);
  }

  @Override
public final String getSubscriberId(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
    return invokeTelephonyStringBySubId("getSubscriberId", subscriptionId);
  }

  @Override
public final String getSimCountryIso(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
    return invokeTelephonyStringBySubId("getSimCountryIso", subscriptionId);
  }

  @Override
public final String getNetworkCountryIso(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
    return invokeTelephonyStringBySubId("getNetworkCountryIso", subscriptionId);
  }

  @Override
public final String getVoiceMailNumber(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
    return invokeTelephonyStringBySubId("getVoiceMailNumber", subscriptionId);
  }

  @Override
public final int getSimState(int simSlot)
  {
    // Falls back to 0, the value of TelephonyManager.SIM_STATE_UNKNOWN, when the manager or the
    // getSimState(int) overload is missing, or when the call fails remotely or with a null
    // pointer.
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
    if (telephonyManager == null) {
      return 0;
    }
    Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), "getSimState", new Class[] { Integer.TYPE });
    if (method == null) {
      return 0;
    }
    try
    {
      // The slot is passed through unchanged, and the boxed Integer result is unboxed.
      return ((Integer)method.invoke(telephonyManager, new Object[] { Integer.valueOf(simSlot) })).intValue();
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      throw new ReflectionException(localIllegalAccessException);
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      throw new ReflectionException(localIllegalArgumentException);
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
      if ((localInvocationTargetException.getCause() instanceof RemoteException)) {
        return 0;
      }
      if ((localInvocationTargetException.getCause() instanceof NullPointerException)) {
        return 0;
      }
      throw new RuntimeException(localInvocationTargetException.getCause());
    }
  }
  /**
   * True only when Build.BRAND and Build.MODEL both equal their fixed strings after lower-casing
   * and trimming, so case and surrounding spaces in either value do not matter. The log line is
   * written on every call.
   */
  @Override
public final boolean isDualSim() {
	  DebugLog.logInfo("SmartChat:SonyTDM", "Enter Dual SIM");
	return ("sony".equals(Build.BRAND.toLowerCase().trim()))
			&& ("e2363".equals(Build.MODEL.toLowerCase().trim())) ;
}

  /**
   * Sends each part as its own text through sendSmsOnSlot, pairing part i with entry i of both
   * intent lists. Both lists need at least as many entries as messageSubList, or get(i) throws.
   * sendSmsOnSlot either returns true or throws, so one or more parts give true, while an empty
   * list sends nothing and returns false.
   */
  @Override
  public final boolean sendMultipartSms(String destinationAddress, ArrayList<String> messageSubList, ArrayList<PendingIntent> sentIntentList, ArrayList<PendingIntent> deliveryIntentList, int simSlot)
  {
    String callerPackageName = null;

    boolean result = false;
    int numOfSplits = messageSubList.size();
    DebugLog.logDebug("SmartChat:SonyTDM", "Send Multipart Message : " + destinationAddress + "====" + callerPackageName);
    for (int i = 0; i < numOfSplits; i++)
    {
      PendingIntent sentmsgIntent = (PendingIntent)sentIntentList.get(i);
      PendingIntent deliverymsgIntent = (PendingIntent)deliveryIntentList.get(i);
      result = sendSmsOnSlot(destinationAddress, (String)messageSubList.get(i), sentmsgIntent, deliverymsgIntent, simSlot);
    }
    return result;
  }

  /**
   * Resolves the subscription id for the slot, then invokes sendTextForSubscriber on the isms
   * service object. It returns true once that call returns, and otherwise throws.
   */
  private boolean sendSmsOnSlot(String destinationAddress, String textBody, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot)
  {
    String callerPackageName = null;
    DebugLog.logInfo("SmartChat:SonyTDM", "sendTextMessage : " + destinationAddress + "---" + callerPackageName + "---" + textBody + " simSlot : " + simSlot);
    // A -1 from getSubIdForSlot is not checked here and is passed to the send call as is.
    int subscriptionId = getSubIdForSlot(simSlot);
    DebugLog.logInfo("SmartChat:SonyTDM", "subscriptionId : " + subscriptionId);
    try
    {
      // Keeps the checked lookup failures below catchable.
      if (false) {
        throw (ClassNotFoundException) null;
      }
      if (false) {
        throw (NoSuchMethodException) null;
      }
      if (smsService == null) {
        smsService = getServiceBinder("isms", "com.android.internal.telephony.ISms");
      }
      // Below API 18 the hidden method takes six parameters with no package argument. From 18 on,
      // the caller's package name goes second, giving seven. The branch taken on the first call
      // decides which Method is cached.
      if (Build.VERSION.SDK_INT < 18)
      {
        if (sendTextMethod == null) {
          sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", new Class[] { Long.TYPE, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class });
        }
        // The third String argument is passed as null, between the destination and the text.
        sendTextMethod.invoke(smsService, new Object[] { Long.valueOf(subscriptionId), destinationAddress, null, textBody, sentIntent, deliveryIntent });
      }
      else
      {
        if (sendTextMethod == null) {
          sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", new Class[] { Long.TYPE, String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class });
        }
        sendTextMethod.invoke(smsService, new Object[] { Long.valueOf(subscriptionId), context.getPackageName(), destinationAddress, null, textBody, sentIntent, deliveryIntent });
      }
    }
    catch (ClassNotFoundException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (NoSuchMethodException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (IllegalAccessException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (InvocationTargetException e)
    {
      // Failures inside the hidden method are logged and rethrown as RuntimeException, carrying
      // the original cause.
      DebugLog.logInfo("SmartChat:SonyTDM", "Runtime Exception");
      e.getMessage();
      throw new RuntimeException(e.getCause());
    }
    catch (Exception e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Exception");
      e.getMessage();
      // Only unchecked exceptions can reach this catch, so rethrowing them needs no throws clause.
      throw e;
    }
    return true;
  }

  /**
   * Places a phone call. callerPackageName is used as the number to dial, and a null number does
   * nothing.
   */
  @Override
  public final void setDefaultSmsSubscription(Context context, String callerPackageName, int simSlot)
  {
    DebugLog.logDebug("SmartChat:SonyTDM", "initiateCall : num : " + callerPackageName + " simSlot : " + simSlot);
    if (callerPackageName != null)
    {
      int subscriptionId = getSubIdForSlot(simSlot);
      // This instance is fetched only to put its call log column name in the log line.
      DeviceManager deviceMgr = DeviceManager.getInstance(context);
      DebugLog.logDebug("SmartChat:SonyTDM", "subscriptionId : " + subscriptionId + " callLogSubscriptionColumn : " + deviceMgr.getDeviceId());
      try
      {
        // '#' is percent-encoded so it survives in the tel: URI. For example, '*100#' becomes
        // '*100%23'.
        if (callerPackageName.contains("#")) {
          callerPackageName = callerPackageName.replace("#", Uri.encode("#"));
        }
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:" + callerPackageName));
        // The simSlot extra is added only when getSubIdForSlot found a subscription. isSmsIntent
        // later reads this extra.
        if (-1 != subscriptionId) {
          intent.putExtra("simSlot", simSlot);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
        // started from the application context rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NgnAppInfo.getContext().startActivity(intent);
        // The analytics event is recorded only after startActivity returns without throwing.
        AnalyticsLogger.logAppMoCs2();
      }
      catch (ActivityNotFoundException activityException)
      {
        // A missing dialer is only logged. No analytics event is sent and nothing is rethrown.
        DebugLog.logError("Calling a Phone Number", "Call failed" + activityException.toString());
      }
    }
  }

  /**
   * Asks the isub service's getSubId(int) for the slot and returns the first id, narrowed to int.
   * For example, a result of {2} gives 2, and null gives -1. An empty array throws
   * ArrayIndexOutOfBoundsException.
   */
  @Override
  public final int getSubIdForSlot(int simSlot)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSubscriptionId : slotId : " + simSlot);
    try
    {
      // Keeps the checked lookup failures below catchable.
      if (false) {
        throw (ClassNotFoundException) null;
      }
      if (false) {
        throw (NoSuchMethodException) null;
      }
      // The service object and Method handle are resolved once and shared by every later lookup.
      if (subService == null) {
        subService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
      }
      if (getSubIdMethod == null) {
        getSubIdMethod = ReflectionUtils.getDeclaredMethod(subService.getClass(), "getSubId", new Class[] { Integer.TYPE });
      }
      long[] subId = (long[])getSubIdMethod.invoke(subService, new Object[] { Integer.valueOf(simSlot) });
      return subId != null ? (int)subId[0] : -1;
    }
    catch (ClassNotFoundException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (NoSuchMethodException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (IllegalAccessException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (InvocationTargetException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Runtime Exception");
      e.getMessage();
      throw new RuntimeException(e.getCause());
    }
    catch (Exception e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Exception");
      e.getMessage();
      throw e;
    }
  }

  /**
   * Returns the slot id that getSlotId(long) reports for the subscription, unboxed from the
   * returned Integer. Failures propagate as in getSubIdForSlot.
   */
  @Override
  public final int getSimStateForSub(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSlotId : subscriptionId : " + subscriptionId);
    try
    {
      // Keeps the checked lookup failures below catchable.
      if (false) {
        throw (ClassNotFoundException) null;
      }
      if (false) {
        throw (NoSuchMethodException) null;
      }
      // Uses its own cached isub object, separate from the one getSubIdForSlot holds.
      if (slotService == null) {
        slotService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
      }
      if (getSlotIdMethod == null) {
        getSlotIdMethod = ReflectionUtils.getDeclaredMethod(slotService.getClass(), "getSlotId", new Class[] { Long.TYPE });
      }
      return ((Integer)getSlotIdMethod.invoke(slotService, new Object[] { Long.valueOf(subscriptionId) })).intValue();
    }
    catch (ClassNotFoundException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (NoSuchMethodException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (IllegalAccessException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Non-Runtime Exception");
      e.getMessage();
      throw new ReflectionException(e);
    }
    catch (InvocationTargetException e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Runtime Exception");
      e.getMessage();
      throw new RuntimeException(e.getCause());
    }
    catch (Exception e)
    {
      DebugLog.logInfo("SmartChat:SonyTDM", "Exception");
      e.getMessage();
      throw e;
    }
  }

  @Override
  public final String getSimSerialNumber(long subscriptionId)
  {
    DebugLog.logInfo("SmartChat:SonyTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
    // Reads the serial number through the long overload. The result is null when that overload is
    // missing or the call fails remotely.
    return invokeTelephonyStringBySubId("getSimSerialNumber", subscriptionId);
  }

  /**
   * Reads the long "subscription" extra and narrows it to int. A missing extra gives 0.
   */
  @Override
  public final int getSubIdFromIntent(Intent mIntent)
  {
    return (int)mIntent.getLongExtra("subscription", 0);
  }

  /**
   * Overwrites the shared DeviceManager.context on every call, even when the instance already
   * exists, so the reflection helpers use the latest caller's context. The constructor's probes
   * run only on the first call, under the class lock.
   */
  public static synchronized DeviceManager getInstance8(Context context) 
  {
    DeviceManager.context = context;
    if (instance != null)
    {
      return instance;
    }
    instance = new SonyDualSimManager();
    return instance;
  }

  /**
   * Follows the same null and exception rules as invokeTelephonyString, but looks up the overload
   * taking a long and passes the subscription id instead of slot 0.
   */
  private static String invokeTelephonyStringBySubId(String methodName, long subscriptionId)
  {
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
    if (telephonyManager == null) {
      return null;
    }
    Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), methodName, new Class[] { Long.TYPE });
    if (method == null) {
      return null;
    }
    try
    {
      return (String)method.invoke(telephonyManager, new Object[] { Long.valueOf(subscriptionId) });
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      throw new ReflectionException(localIllegalAccessException);
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      throw new ReflectionException(localIllegalArgumentException);
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
      if ((localInvocationTargetException.getCause() instanceof RemoteException)) {
        return null;
      }
      if ((localInvocationTargetException.getCause() instanceof NullPointerException)) {
        return null;
      }
      throw new RuntimeException(localInvocationTargetException.getCause());
    }
  }
}
