/*
 * Adapts a dual-SIM device to the DeviceManager interface by asking the telephony service and the
 * call-log, MMS and SMS providers which SIM is meant. The constructor runs once, through
 * getInstance, and probes each provider for the first known column name that records the SIM. The
 * getters getDeviceId, getMeid and getImsi hand back those names. Per-subscription values come
 * from TelephonyManager methods found by reflection. Calls go out as CALL intents tagged with a
 * slot extra, and texts are sent through a slot-specific SMS service object that is shared in
 * static fields between sends.
 */
package com.selnevan.ello.sim2;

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

public final class XiaomiSimManager extends DeviceManager
{
    /**
     * The SMS service object for the slot in smsServiceSlot; static, so every send in the process
     * reuses it until a send names the other slot.
     */
    private static Object smsService;
    private static int smsServiceSlot;
    /**
     * The reflected sendText method, found on the first send and kept for all later sends whatever
     * the slot.
     */
    private static Method sendTextMethod;
    /**
     * Holds whichever call-log column name the constructor found first, or stays empty when the
     * provider lacked all four candidates or could not be queried.
     */
    private String callLogSubscriptionColumn;
    private String callLogSubscriptionIdColumn;
    private String callLogSimIdKey;
    private String callLogSimIdColumn;
    private String callLogSimNumColumn;
    /**
     * Set to iccidColumnName only when the call log has that column; otherwise it stays empty.
     */
    String iccidColumn;
    String iccidColumnName;
    private String mmsSubscriptionColumn;
    private String mmsPhoneIdColumn;
    private String mmsSubIdColumn;
    private String mmsSimIdColumn;
    private String mmsSimSlotColumn;
    /**
     * The single instance handed out by getInstance; it is created on the first call and kept
     * afterwards.
     */
    static XiaomiSimManager instance;
    private String smsSubscriptionColumn;
    private String smsPhoneIdColumn;
    private String smsSubIdColumn;
    private String smsSimIdColumn;
    private String smsSimSlotColumn;
    String simIdLegacyKey;
    
    static {
        XiaomiSimManager.instance = null;
    }
    
    /**
     * Private so that getInstance controls creation. Each of the four provider queries has its own
     * try block, so a failing or null query only leaves its own column empty and the later probes
     * still run.
     */
    private XiaomiSimManager() {
        this.smsSubscriptionColumn = "";
        this.smsSimSlotColumn = "sim_slot";
        this.smsPhoneIdColumn = "phone_id";
        this.smsSubIdColumn = "sub_id";
        this.smsSimIdColumn = "sim_id";
        this.callLogSubscriptionColumn = "";
        this.callLogSimNumColumn = "simnum";
        this.callLogSubscriptionIdColumn = "subscription_id";
        this.callLogSimIdKey = "simid";
        this.callLogSimIdColumn = "sim_id";
        this.mmsSubscriptionColumn = "";
        this.mmsSimSlotColumn = "sim_slot";
        this.mmsPhoneIdColumn = "phone_id";
        this.mmsSubIdColumn = "sub_id";
        this.mmsSimIdColumn = "sim_id";
        this.iccidColumn = "";
        this.iccidColumnName = "iccid";
        this.simIdLegacyKey = "simid";
        // Probe each provider for the first known column that holds the SIM subscription.
        Cursor cursor = null;
        try {
            // The null projection asks for every column, so getColumnIndex can test for any
            // candidate name.
            cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[])null, (String)null, (String[])null, (String)null);
            if (cursor != null) {
                final int index1 = cursor.getColumnIndex(this.callLogSimNumColumn);
                final int index2 = cursor.getColumnIndex(this.callLogSubscriptionIdColumn);
                final int index3 = cursor.getColumnIndex(this.callLogSimIdKey);
                final int index4 = cursor.getColumnIndex(this.callLogSimIdColumn);
                // The candidates are checked in a fixed priority order. If the cursor has
                // subscription_id and sim_id but not simnum, subscription_id is chosen and sim_id
                // is never used.
                if (index1 != -1) {
                    this.callLogSubscriptionColumn = this.callLogSimNumColumn;
                }
                else if (index2 != -1) {
                    this.callLogSubscriptionColumn = this.callLogSubscriptionIdColumn;
                }
                else if (index3 != -1) {
                    this.callLogSubscriptionColumn = this.callLogSimIdKey;
                }
                else if (index4 != -1) {
                    this.callLogSubscriptionColumn = this.callLogSimIdColumn;
                }
            }
        }
        catch (Exception ex) {
            // Any failure here is only logged, and callLogSubscriptionColumn keeps its empty
            // value.
            DebugLog.logError("SmartChat:XiaomiTDM", ex.toString());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLibRegistry.getAppHost();
        Cursor cursor2 = null;
        try {
            cursor2 = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), (String[])null, (String)null, (String[])null, (String)null);
            if (cursor2 != null) {
                final int index5 = cursor2.getColumnIndex(this.mmsSimSlotColumn);
                final int index6 = cursor2.getColumnIndex(this.mmsPhoneIdColumn);
                final int index7 = cursor2.getColumnIndex(this.mmsSubIdColumn);
                final int index8 = cursor2.getColumnIndex(this.mmsSimIdColumn);
                if (index5 != -1) {
                    this.mmsSubscriptionColumn = this.mmsSimSlotColumn;
                }
                else if (index6 != -1) {
                    this.mmsSubscriptionColumn = this.mmsPhoneIdColumn;
                }
                else if (index7 != -1) {
                    this.mmsSubscriptionColumn = this.mmsSubIdColumn;
                }
                else if (index8 != -1) {
                    this.mmsSubscriptionColumn = this.mmsSimIdColumn;
                }
            }
        }
        catch (Exception ex2) {
            DebugLog.logError("SmartChat:XiaomiTDM", ex2.toString());
        }
        finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        Cursor cursor3 = null;
        try {
            cursor3 = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), (String[])null, (String)null, (String[])null, (String)null);
            if (cursor3 != null) {
                final int index9 = cursor3.getColumnIndex(this.smsSimSlotColumn);
                final int index10 = cursor3.getColumnIndex(this.smsPhoneIdColumn);
                final int index11 = cursor3.getColumnIndex(this.smsSubIdColumn);
                final int index12 = cursor3.getColumnIndex(this.smsSimIdColumn);
                if (index9 != -1) {
                    this.smsSubscriptionColumn = this.smsSimSlotColumn;
                }
                else if (index10 != -1) {
                    this.smsSubscriptionColumn = this.smsPhoneIdColumn;
                }
                else if (index11 != -1) {
                    this.smsSubscriptionColumn = this.smsSubIdColumn;
                }
                else if (index12 != -1) {
                    this.smsSubscriptionColumn = this.smsSimIdColumn;
                }
            }
        }
        catch (Exception ex3) {
            DebugLog.logError("SmartChat:XiaomiTDM", ex3.toString());
        }
        finally {
            if (cursor3 != null) {
                cursor3.close();
            }
        }
        // A separate call-log query checks only for the iccid column, independent of which
        // subscription column was found above.
        cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[])null, (String)null, (String[])null, (String)null);
            if (cursor != null && cursor.getColumnIndex(this.iccidColumnName) != -1) {
                this.iccidColumn = this.iccidColumnName;
            }
        }
        catch (Exception ex4) {
            DebugLog.logError("SmartChat:XiaomiTDM", ex4.toString());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Every call overwrites the shared static context, even when the instance already exists. The
     * telephony helpers read that context, so this must run before any of them.
     */
    public static synchronized DeviceManager getInstance(final Context context) {
        XiaomiSimManager.context = context;
        if (XiaomiSimManager.instance != null) {
            return XiaomiSimManager.instance;
        }
        return XiaomiSimManager.instance = new XiaomiSimManager();
    }
    
    /**
     * Looks up a TelephonyManager method by name that takes one long, then calls it with n. It
     * returns null when the phone service is missing, the method is not found, or the call fails
     * with RemoteException or NullPointerException. Access and argument errors become
     * ReflectionException, and any other cause is rethrown inside a RuntimeException.
     */
    private static String invokeTelephonyString(final String s, final long n) {
        final TelephonyManager telephonyManager = (TelephonyManager)XiaomiSimManager.context.getSystemService("phone");
        if (telephonyManager == null) {
            return null;
        }
        final Method declaredMethod = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), s, Long.TYPE);
        if (declaredMethod == null) {
            return null;
        }
        try {
            return (String)declaredMethod.invoke(telephonyManager, n);
        }
        catch (IllegalAccessException | IllegalArgumentException ex3) {
            throw new ReflectionException(ex3);
        }
        catch (InvocationTargetException ex4) {
            // A RemoteException or NullPointerException from the remote call counts as "no value"
            // rather than an error.
            if (ex4.getCause() instanceof RemoteException) {
                return null;
            }
            if (ex4.getCause() instanceof NullPointerException) {
                return null;
            }
            throw new RuntimeException(ex4.getCause());
        }
    }
    
    /**
     * Same reflective pattern as invokeTelephonyString, but the method takes an int slot and 0 is
     * returned wherever the string helper would return null.
     */
    @Override
    public final int getSimState(final int n) {
        final TelephonyManager telephonyManager = (TelephonyManager)XiaomiSimManager.context.getSystemService("phone");
        if (telephonyManager == null) {
            return 0;
        }
        final Method declaredMethod = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), "getSimState", Integer.TYPE);
        if (declaredMethod == null) {
            return 0;
        }
        try {
            return (Integer)declaredMethod.invoke(telephonyManager, n);
        }
        catch (IllegalAccessException | IllegalArgumentException ex3) {
            throw new ReflectionException(ex3);
        }
        catch (InvocationTargetException ex4) {
            if (ex4.getCause() instanceof RemoteException) {
                return 0;
            }
            if (ex4.getCause() instanceof NullPointerException) {
                return 0;
            }
            throw new RuntimeException(ex4.getCause());
        }
    }
    
    /**
     * Passes the subscription id straight through as the long argument of the reflected
     * getSubscriberId.
     */
    @Override
    public final String getSubscriberId(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getSubscriberId", subscriptionId);
    }
    
    /**
     * Despite taking the SMS-subscription slot, this places a voice call: it starts a CALL intent
     * for number s and tags it with slot n. A null number does nothing.
     */
    @Override
    public final void setDefaultSmsSubscription(final Context context, final String s, final int n) {
        DebugLog.logDebug("SmartChat:XiaomiTDM", "initiateCall : num : " + s + " simSlot : " + n);
        if (s != null) {
            // getSubIdForSlot always returns 0 here, so the -1 check below always passes and the
            // simSlot extra is always added.
            final int slotId = this.getSubIdForSlot(n);
            DebugLog.logDebug("SmartChat:XiaomiTDM", "callLogSubscriptionId : " + slotId + " callLogSubscriptionColumn : " + this.callLogSubscriptionColumn);
            try {
                String replace = s;
                // Inside a tel: URI a raw # would begin a fragment, so each one is
                // percent-encoded; "*123#" becomes "*123%23".
                if (s.contains("#")) {
                    replace = s.replace("#", Uri.encode("#"));
                }
                final Intent intent = new Intent("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + replace));
                if (-1 != slotId) {
                    intent.putExtra("simSlot", n);
                }
                // FLAG_ACTIVITY_NEW_TASK is needed to start an
                // activity from an application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only ActivityNotFoundException is caught; any other failure from startActivity,
                // such as a missing call permission, reaches the caller.
                NgnAppInfo.getContext().startActivity(intent);
                // The analytics event is logged only after startActivity returns without throwing.
                AnalyticsLogger.logAppMoCs2();
            }
            catch (ActivityNotFoundException ex) {
                DebugLog.logError("Calling a Phone Number", "Call failed" + ex.toString());
            }
        }
    }
    
    /**
     * True only when the brand and model, lower-cased and trimmed, match the fixed brand and model
     * strings ignoring case; no telephony state is read.
     */
    @Override
    public final boolean isDualSim() {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "Enter Dual SIM");
        return "Xiaomi".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) && "2014818".equalsIgnoreCase(Build.MODEL.toLowerCase().trim());
    }
    
    /**
     * A missing simSlot extra defaults to 0, so only an intent tagged with slot 1 counts.
     */
    @Override
    public final boolean isSmsIntent(final Intent intent) {
        return intent.getIntExtra("simSlot", 0) == 1;
    }
    
    /**
     * Sends each part as its own text through sendTextViaSlot on slot n. The result is that of the
     * last part, so an empty part list returns false. Because sendTextViaSlot either returns true
     * or throws, a non-empty list otherwise returns true.
     */
    @Override
    public final boolean sendMultipartSms(final String s, final ArrayList<String> list, final ArrayList<PendingIntent> list2, final ArrayList<PendingIntent> list3, final int n) {
        boolean sendTextViaSlot = false;
        final int size = list.size();
        DebugLog.logDebug("SmartChat:XiaomiTDM", "Send Multipart Message : " + s + "====" + (String)null);
        // Both PendingIntent lists are indexed by the part index, so each must hold at least as
        // many entries as the part list.
        for (int i = 0; i < size; ++i) {
            sendTextViaSlot = sendTextViaSlot(s, list.get(i), list2.get(i), list3.get(i), n);
        }
        return sendTextViaSlot;
    }
    
    /**
     * Sends one text through the slot's SMS service object. It passes destination s, a null, and
     * the text s2, plus the sent and delivery intents. It returns true once the reflected call
     * completes and reports every failure by throwing, never by returning false.
     */
    private static boolean sendTextViaSlot(final String s, final String s2, final PendingIntent pendingIntent, final PendingIntent pendingIntent2, final int n) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "sendTextMessage_2() : " + s + "---" + (Object)null + "---" + s2 + " simSlot : " + n);
        try {
            // The slot's service ("isms" for slot 0, "isms2" for slot 1), fetched on first use and
            // shared by later sends until one for the other slot.
            if (XiaomiSimManager.smsService == null || XiaomiSimManager.smsServiceSlot != n) {
                XiaomiSimManager.smsService = getServiceBinder(n == 0 ? "isms" : "isms2", "com.android.internal.telephony.ISms");
                XiaomiSimManager.smsServiceSlot = n;
            }
            // The ISms.sendText signature gained a calling-package argument from API 18 on.
            if (Build.VERSION.SDK_INT < 18) {
                // Found once and then reused, so its parameter list matches the platform level
                // seen on that first send.
                if (XiaomiSimManager.sendTextMethod == null) {
                    XiaomiSimManager.sendTextMethod = ReflectionUtils.getDeclaredMethod(XiaomiSimManager.smsService.getClass(), "sendText", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                }
                XiaomiSimManager.sendTextMethod.invoke(XiaomiSimManager.smsService, s, (Object)null, s2, pendingIntent, pendingIntent2);
            }
            else {
                if (XiaomiSimManager.sendTextMethod == null) {
                    XiaomiSimManager.sendTextMethod = ReflectionUtils.getDeclaredMethod(XiaomiSimManager.smsService.getClass(), "sendText", String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                }
                // Reads the static context set by getInstance to supply the calling package name.
                XiaomiSimManager.sendTextMethod.invoke(XiaomiSimManager.smsService, XiaomiSimManager.context.getPackageName(), s, (Object)null, s2, pendingIntent, pendingIntent2);
            }
            return true;
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ex) {
            DebugLog.logInfo("SmartChat:XiaomiTDM", "Non-Runtime Exception");
            ex.getMessage();
            throw new ReflectionException(ex);
        }
        catch (InvocationTargetException ex4) {
            DebugLog.logInfo("SmartChat:XiaomiTDM", "Runtime Exception");
            ex4.getMessage();
            throw new RuntimeException(ex4.getCause());
        }
        catch (Exception ex5) {
            DebugLog.logInfo("SmartChat:XiaomiTDM", "Exception");
            ex5.getMessage();
            throw ex5;
        }
    }
    
    /**
     * Always 0, whatever the slot; the slot is only logged.
     */
    @Override
    public final int getSubIdForSlot(final int n) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSubscriptionId : slotId : " + n);
        return 0;
    }
    
    /**
     * Reads the int extra keyed by the SMS column chosen in the constructor and adds one. An extra
     * of 0 gives 1, an extra of 1 gives 2, and a missing extra also gives 1.
     */
    @Override
    public final int getSubIdFromIntent(final Intent intent) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSubscriptionIdFromSMSDeliverActionIntent");
        return intent.getIntExtra(this.smsSubscriptionColumn, 0) + 1;
    }
    
    /**
     * Returns the call-log SIM column name chosen in the constructor, not a value read from the
     * telephony service.
     */
    @Override
    public final String getDeviceId() {
        return this.callLogSubscriptionColumn;
    }
    
    /**
     * Delegates to the reflected getSimOperatorName with the subscription id; it yields null on
     * the same failures as invokeTelephonyString.
     */
    @Override
    public final String getSimOperatorName(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getSimOperatorName", subscriptionId);
    }
    
    /**
     * Returns the SMS provider's SIM column name found in the constructor.
     */
    @Override
    public final String getMeid() {
        return this.smsSubscriptionColumn;
    }
    
    @Override
    public final String getVoiceMailNumber(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getVoiceMailNumber", subscriptionId);
    }
    
    /**
     * Returns the call-log ICCID column name when that column exists; otherwise it returns the
     * empty default.
     */
    @Override
    public final String getImsi() {
        return this.iccidColumn;
    }
    
    @Override
    public final String getSimOperator(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getSimOperator", subscriptionId);
    }
    
    /**
     * Always queries the reflected getDeviceId with 0 as its long argument, so only that one value
     * is ever returned.
     */
    @Override
    public final String getImei() {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getDeviceIdBySlotId : simSlot : " + 0);
        return invokeTelephonyString("getDeviceId", 0L);
    }
    
    @Override
    public final String getSimCountryIso(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getSimCountryIso", subscriptionId);
    }
    
    @Override
    public final String getNetworkCountryIso(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getNetworkCountryIso", subscriptionId);
    }
    
    @Override
    public final String getNetworkOperator(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getNetworkOperator", subscriptionId);
    }
    
    /**
     * Always 0; the subscription id is only logged.
     */
    @Override
    public final int getSimStateForSub(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSlotId : subscriptionId : " + subscriptionId);
        return 0;
    }
    
    /**
     * Uses the same reflective lookup as the other per-subscription getters, so it returns null
     * when getSimSerialNumber(long) is absent or the call fails remotely.
     */
    @Override
    public final String getSimSerialNumber(final long subscriptionId) {
        DebugLog.logInfo("SmartChat:XiaomiTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
        return invokeTelephonyString("getSimSerialNumber", subscriptionId);
    }
}
