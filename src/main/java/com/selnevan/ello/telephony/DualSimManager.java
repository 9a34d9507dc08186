/*
 * Routes dual-SIM telephony work through hidden telephony methods reached by reflection: sending
 * SMS, placing calls, mapping between SIM slots and subscription ids, and reading per-subscription
 * SIM and network details. getDualSimInstance creates a single instance. Its constructor queries
 * the call log, SMS and MMS providers once to learn which SIM column names they expose, and
 * several getters later return those names. Service objects and looked-up Methods are cached in
 * static fields on first use and reused by later calls. On API 21 the slot and subscription
 * mapping goes through the subscription service; on other versions a subscription id is the slot
 * plus one.
 */
package com.selnevan.ello.telephony;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

/**
 * Singleton manager whose reflective helpers resolve TelephonyManager from the inherited static
 * context, which getDualSimInstance sets before the instance is returned.
 */
public final class DualSimManager extends DeviceManager {

    /**
     * Lazily created singleton, assigned here by the synchronized getDualSimInstance.
     */
    static DualSimManager instance;

    /**
     * Multi-SIM SMS service object, resolved on first use by getSmsMsimService and kept for later
     * sends.
     */
    private static Object smsMsimService;
    /**
     * Single SMS service object, looked up by sendTextMessage only on API 21.
     */
    private static Object smsService;
    /**
     * One cached send method shared by both sendTextMessage branches; it is looked up only while
     * null, so whichever signature is resolved first is reused by every later send.
     */
    private static Method sendTextMethod;
    /**
     * subIdService and slotIdService each hold their own lookup of the same subscription service,
     * cached separately by getSubIdForSlot and getSimStateForSub.
     */
    private static Object subIdService;
    private static Method getSubIdMethod;
    private static Object slotIdService;
    private static Method getSlotIdMethod;
    /**
     * SMS provider column that holds the SIM marker; it stays empty when the constructor finds
     * none of the candidate keys.
     */
    private String smsSubIdColumn;
    /**
     * Candidate SMS column keys, tried by the constructor in the order slot, phone id, sub id, sim
     * id.
     */
    private String smsSubIdKey;
    private String smsSimIdKey;
    private String smsPhoneIdKey;
    private String smsSlotKey;
    /**
     * Call log column that holds the SIM marker; it stays empty when no candidate is present.
     */
    private String callLogSubIdColumn;
    /**
     * Candidate call log keys, tried in the order simnum, simid, sim_id, subscription_id.
     */
    private String callLogSubscriptionKey;
    private String callLogSimIdAltKey;
    private String callLogSimIdKey;
    private String callLogSimNumKey;
    /**
     * MMS provider SIM column, chosen with the same priority as the SMS one.
     */
    private String mmsSubIdColumn;
    private String mmsSubIdKey;
    private String mmsSimIdKey;
    private String mmsPhoneIdKey;
    private String mmsSlotKey;
    /**
     * Set to iccidKey only when the call log exposes that column; otherwise it stays empty.
     */
    String iccidColumn;
    String iccidKey;

    /**
     * Probes each provider once for its SIM column name. Every probe closes its cursor in finally
     * and logs any failure, so a missing provider or permission leaves that column empty instead
     * of aborting construction.
     */
    private DualSimManager() {
        Cursor localCursor1 = null;
        smsSubIdColumn = "";
        smsSlotKey = "sim_slot";
        smsPhoneIdKey = "phone_id";
        smsSubIdKey = "sub_id";
        smsSimIdKey = "sim_id";
        callLogSubIdColumn = "";
        callLogSimNumKey = "simnum";
        callLogSimIdKey = "simid";
        callLogSimIdAltKey = "sim_id";
        callLogSubscriptionKey = "subscription_id";

        mmsSubIdColumn = "";
        mmsSlotKey = "sim_slot";
        mmsPhoneIdKey = "phone_id";
        mmsSubIdKey = "sub_id";
        mmsSimIdKey = "sim_id";

        iccidColumn = "";
        iccidKey = "iccid";

         try {
            // A null projection returns every column, so getColumnIndex shows which SIM column
            // this call log has.
            localCursor1 = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (null != localCursor1) {
                int callLogSimNumIndex = localCursor1.getColumnIndex(callLogSimNumKey);
                int callLogSimIdIndex = localCursor1.getColumnIndex(callLogSimIdKey);
                int callLogSimIdAltIndex = localCursor1.getColumnIndex(callLogSimIdAltKey);
                int callLogSubscriptionIndex = localCursor1.getColumnIndex(callLogSubscriptionKey);
                // getColumnIndex gives -1 for an absent name and the first match wins. For
                // example, a call log with both simid and subscription_id yields simid.
                if(callLogSimNumIndex != -1) {
                    callLogSubIdColumn = callLogSimNumKey;
                } else if (callLogSimIdIndex != -1) {
                    callLogSubIdColumn = callLogSimIdKey;
                } else if (callLogSimIdAltIndex != -1) {
                    callLogSubIdColumn = callLogSimIdAltKey;
                } else if (callLogSubscriptionIndex != -1) {
                    callLogSubIdColumn = callLogSubscriptionKey;
                }
            }
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:LenovoTDM", exception.toString());
        } finally {
            if (null != localCursor1) {
                localCursor1.close();
            }
        }

        AppLibRegistry.getAppHost();

        // Reset so that, if the next query throws, the finally block does not close the call log
        // cursor a second time.
        localCursor1 = null;
        try {
            localCursor1 = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
            if (null != localCursor1) {
                int mmsSlotIndex = localCursor1.getColumnIndex(mmsSlotKey);
                int mmsPhoneIdIndex = localCursor1.getColumnIndex(mmsPhoneIdKey);
                int mmsSubIdIndex = localCursor1.getColumnIndex(mmsSubIdKey);
                int mmsSimIdIndex = localCursor1.getColumnIndex(mmsSimIdKey);

                // Same first-match rule for MMS: sim_slot, then phone_id, sub_id, sim_id.
                if (mmsSlotIndex != -1) {
                    mmsSubIdColumn = mmsSlotKey;
                } else if (mmsPhoneIdIndex != -1) {
                    mmsSubIdColumn = mmsPhoneIdKey;
                } else if (mmsSubIdIndex != -1) {
                    mmsSubIdColumn = mmsSubIdKey;
                } else if (mmsSimIdIndex != -1) {
                    mmsSubIdColumn = mmsSimIdKey;
                }
            }
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:LenovoTDM", exception.toString());
        } finally {
            if (localCursor1 != null) {
                localCursor1.close();
            }
        }

        localCursor1 = null;
        try {
            localCursor1 = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
            if (null != localCursor1) {
                int smsSlotIndex = localCursor1.getColumnIndex(smsSlotKey);
                int smsPhoneIdIndex = localCursor1.getColumnIndex(smsPhoneIdKey);
                int smsSubIdIndex = localCursor1.getColumnIndex(smsSubIdKey);
                int smsSimIdIndex = localCursor1.getColumnIndex(smsSimIdKey);

                if (smsSlotIndex != -1) {
                    smsSubIdColumn = smsSlotKey;
                } else if (smsPhoneIdIndex != -1) {
                    smsSubIdColumn = smsPhoneIdKey;
                } else if (smsSubIdIndex != -1) {
                    smsSubIdColumn = smsSubIdKey;
                } else if (smsSimIdIndex != -1) {
                    smsSubIdColumn = smsSimIdKey;
                }
            }
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:LenovoTDM", exception.toString());
        } finally {
            if (localCursor1 != null) {
                localCursor1.close();
            }
        }

        localCursor1 = null;
        try {
            // Second call log query, checked only for the iccid column.
            localCursor1 = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (null != localCursor1) {
                int iccidIndex = localCursor1.getColumnIndex(iccidKey);
                if (iccidIndex != -1) {
                    iccidColumn = iccidKey;
                }
            }
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:LenovoTDM", exception.toString());
        } finally {
            if (localCursor1 != null) {
                localCursor1.close();
            }
        }
    }

    /**
     * Calls the named TelephonyManager method that takes one int, always passing 0. It returns
     * null when the lookup yields null or the call fails with RemoteException or
     * NullPointerException. Access or argument errors become ReflectionException, and any other
     * failure is rethrown inside a RuntimeException.
     */
    private static String invokeTelephonyString(final String methodName) {
        String str = null;
        Object obj = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (obj != null) {
            Method declaredMethod = ReflectionUtils.getDeclaredMethod(obj.getClass(), methodName, new Class[]{Integer.TYPE});
            if (declaredMethod != null) {
                try {
                    str = (String) declaredMethod.invoke(obj, new Object[]{Integer.valueOf(0)});
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e2) {
                    // Remote and null-pointer failures inside the call are swallowed, so str stays
                    // null.
                    if (!(e2.getCause() instanceof RemoteException)) {
                        if (!(e2.getCause() instanceof NullPointerException)) {
                            throw new RuntimeException(e2.getCause());
                        }
                    }
                }
            }
        }
        return str;
    }

    /**
     * Works like invokeTelephonyString but looks up the long-parameter overload and passes subId,
     * so the caller's subscription id reaches the per-subscription getter.
     */
    private static String invokeTelephonyStringBySubId(final String methodName, final long subId) {
        String str = null;
        Object obj = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (obj != null) {
            Method declaredMethod = ReflectionUtils.getDeclaredMethod(obj.getClass(), methodName, new Class[]{Long.TYPE});
            if (declaredMethod != null) {
                try {
                    str = (String) declaredMethod.invoke(obj, new Object[]{Long.valueOf(subId)});
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e2) {
                    if (!(e2.getCause() instanceof RemoteException)) {
                        if (!(e2.getCause() instanceof NullPointerException)) {
                            throw new RuntimeException(e2.getCause());
                        }
                    }
                }
            }
        }
        return str;
    }

    /**
     * Sends one SMS part from the given SIM. Every path that does not throw returns true, so
     * failures show up as exceptions, never as false.
     */
    private boolean sendTextMessage(String phoneNumber, String mescage, PendingIntent paramSPI, PendingIntent paramDPI, int simSlot) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "sendTextMessage : " + phoneNumber + "---" + ((String) null) + "---" + mescage + " simSlot : " + simSlot);

        // On API 21 the send goes through the per-subscription method, so the slot is first turned
        // into a subscription id.
        if (Build.VERSION.SDK_INT == 21) {
            long subscriptionId = getSubIdForSlot(simSlot);
            DebugLog.logInfo("SmartChat:LenovoTDM", "subscriptionId : " + subscriptionId);

            try {

                // Resolved once and kept in a static field for later sends.
                if (smsService == null) {
                    smsService = getServiceBinder("isms", "com.android.internal.telephony.ISms");
                }
                if (Build.VERSION.SDK_INT < 18) {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", new Class[]{Long.TYPE, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class});
                    }
                    sendTextMethod.invoke(smsService, new Object[]{Long.valueOf(subscriptionId), phoneNumber, null, mescage, paramSPI, paramDPI});
                } else {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", new Class[]{Long.TYPE, String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class});
                    }
                    // The argument order is subscription, calling package, destination, null
                    // service center, text, then the sent and delivered intents.
                    sendTextMethod.invoke(smsService, new Object[]{Long.valueOf(subscriptionId), context.getPackageName(), phoneNumber, null, mescage, paramSPI, paramDPI});
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e3) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Non-Runtime Exception");
                throw new ReflectionException(e3);
            } catch (InvocationTargetException e2) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Runtime Exception");
                throw new RuntimeException(e2.getCause());
            } catch (Exception e) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Exception");
                throw e;
            }

        } else {
            // On other versions the multi-SIM service takes the slot index itself as its last
            // argument rather than a subscription id.
            try {
                if (Build.VERSION.SDK_INT < 18) {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectionUtils.getDeclaredMethod(getSmsMsimService().getClass(), "sendText", new Class[]{String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, Integer.TYPE});
                    }
                    sendTextMethod.invoke(getSmsMsimService(), new Object[]{phoneNumber, null, mescage, paramSPI, paramDPI, Integer.valueOf(simSlot)});
                } else {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectionUtils.getDeclaredMethod(getSmsMsimService().getClass(), "sendText", new Class[]{String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, Integer.TYPE});
                    }
                    sendTextMethod.invoke(getSmsMsimService(), new Object[]{context.getPackageName(), phoneNumber, null, mescage, paramSPI, paramDPI, Integer.valueOf(simSlot)});
                }
                return true;
            } catch (IllegalAccessException e4) {
                // Access errors become ReflectionException, ReflectionException from the lookups
                // passes through unchanged, and an invocation failure is wrapped whole rather than
                // by its cause as in the API 21 branch.
                throw new ReflectionException(e4);
            } catch (ReflectionException e5) {
                throw e5;
            } catch (InvocationTargetException e6) {
                throw new RuntimeException(e6);
            }
        }


        return true;
    }

    /**
     * Synchronized so two threads cannot both build the instance and run the provider probes
     * twice. The shared context is replaced on every call, even when the instance already exists,
     * so later reflective lookups use the latest context.
     */
    public static synchronized DeviceManager getDualSimInstance(Context ctx) {
        DeviceManager deviceMgr;
        context = ctx;
        if (instance == null) {
            instance = new DualSimManager();
            deviceMgr = instance;
        } else {
            deviceMgr = instance;
        }
        return deviceMgr;
    }

    /**
     * Resolves the multi-SIM SMS service once and caches it. Checked reflection failures become
     * ReflectionException and invocation failures become RuntimeException.
     */
    private static Object getSmsMsimService() {
        try {
            if (smsMsimService == null) {
                smsMsimService = getServiceBinder("isms_msim", "com.android.internal.telephony.msim.ISmsMSim");
            }
            return smsMsimService;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e2) {
            throw new RuntimeException(e2);
        }
    }

    @Override
    public final int getSimState(int slotId) {
        Object obj = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = 0;
        if (obj != null) {
            Method declaredMethod = ReflectionUtils.getDeclaredMethod(obj.getClass(), "getSimState", new Class[]{Integer.TYPE});
            if (declaredMethod != null) {
                try {
                    simState = ((Integer) declaredMethod.invoke(obj, new Object[]{Integer.valueOf(slotId)})).intValue();
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e2) {
                    if (!(e2.getCause() instanceof RemoteException)) {
                        if (!(e2.getCause() instanceof NullPointerException)) {
                            throw new RuntimeException(e2.getCause());
                        }
                    }
                }
            }
        }
        return simState;
    }

    @Override
    public final String getSubscriberId(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getSubscriberId", subscriptionId);
    }

    @Override
    public final void setDefaultSmsSubscription(Context context, String phoneNumber, int slotId) {
        DebugLog.logDebug("SmartChat:LenovoTDM", "initiateCall : num : " + phoneNumber + " simSlot : " + slotId);
        if (phoneNumber != null) {
            DebugLog.logInfo("SmartChat:LenovoTDM", "getSubscriptionId : slotId : " + slotId);
            // The extra key is whatever getDeviceId returns on the manager from getInstance. When
            // that manager is this class, the key is the call log SIM column detected in the
            // constructor.
            String lenovoDualSlotKey = getInstance(context).getDeviceId();
            DebugLog.logDebug("SmartChat:LenovoTDM", "callLogSubscriptionId : " + slotId + " callLogSubscriptionColumn : " + lenovoDualSlotKey);

            try {
                if (phoneNumber.contains("#")) {
                    // '#' must be encoded so it is not read as a URI fragment
                    phoneNumber = phoneNumber.replace("#", Uri.encode("#"));
                }

                Intent callIntent = new Intent("android.intent.action.CALL");
                Uri parse = Uri.parse("tel:" + phoneNumber);
                callIntent.setData(parse);

                // A slot of -1 means no slot was chosen, so the extra is left out.
                if (-1 != slotId) {
                    callIntent.putExtra(lenovoDualSlotKey, slotId);
                }

                // The activity is started from a non-activity context, and Android requires
                // FLAG_ACTIVITY_NEW_TASK for that.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NgnAppInfo.getContext().startActivity(callIntent);

                // Reached only after startActivity returns without ActivityNotFoundException.
                AnalyticsLogger.logAppMoCs2();

            } catch (ActivityNotFoundException activityNotFoundException) {
                // Only a missing call handler is caught here; other exceptions propagate to the
                // caller.
                DebugLog.logError("Calling a Phone Number", "Call failed" + activityNotFoundException.toString());
            }
        }
    }

    @Override
    public final boolean isDualSim() {
        DebugLog.logInfo("SmartChat:LenovoTDM", "Enter Dual SIM");
        return "lenovo".equals(Build.BRAND.toLowerCase().trim()) && ("lenovo a6000".equals(Build.MODEL.toLowerCase().trim()));
    }

    @Override
    public final boolean isSmsIntent(Intent intent) {
        boolean STATUS;

        Bundle intentExtra = intent.getExtras();
        int optionSlot = intentExtra.getInt("simSlot");

        if (optionSlot == 1) {
            STATUS = true;

        } else {
            STATUS = false;
        }
        return (STATUS);
    }

    @Override
    public final boolean sendMultipartSms(String phoneNumber, ArrayList<String> parts, ArrayList<PendingIntent> paramArrayListSPI, ArrayList<PendingIntent> paramArrayListDPI, int slotId) {
        int i = 0;
        int partsSize = parts.size();
        DebugLog.logDebug("SmartChat:LenovoTDM", "Send Multipart Message : " + phoneNumber + "====" + ((String) null));
        boolean sendTextMessage = false;
        while (i < partsSize) {
            PendingIntent sentPendingIntent = paramArrayListSPI.get(i);
            PendingIntent deliveredPendingIntent = paramArrayListDPI.get(i);
            sendTextMessage = sendTextMessage(phoneNumber, parts.get(i), sentPendingIntent, deliveredPendingIntent, slotId);
            i++;
        }
        return sendTextMessage;
    }

    @Override
    public final int getSubIdForSlot(int slotId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSubscriptionId : slotId : " + slotId);
        int subId;
        if (Build.VERSION.SDK_INT == 21) {
            try {
                if (subIdService == null) {
                    subIdService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
                }
                if (getSubIdMethod == null) {
                    getSubIdMethod = ReflectionUtils.getDeclaredMethod(subIdService.getClass(), "getSubId", new Class[]{Integer.TYPE});
                }
                long[] subIds = (long[]) getSubIdMethod.invoke(subIdService, new Object[]{Integer.valueOf(slotId)});
                if (subIds != null) {
                    // Only the first id is used when a slot reports several.
                    subId = (int) subIds[0];
                } else {
                    subId = -1;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Non-Runtime Exception");
                throw new ReflectionException(e);
            } catch (InvocationTargetException e2) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Runtime Exception");
                throw new RuntimeException(e2.getCause());
            } catch (Exception e3) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Exception");
                throw e3;
            }

        } else {
            subId = slotId + 1;
        }
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSubscriptionIdBySlotId subscriptionId: " + subId);
        return subId;
    }

    @Override
    public final int getSubIdFromIntent(Intent intent) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSubscriptionIdFromSMSDeliverActionIntent");

        if (Build.VERSION.SDK_INT == 21) {
            return (int) intent.getLongExtra("subscription", 0);
        } else {
            return (int) intent.getIntExtra(smsSubIdColumn, 0) + 1;
        }

    }

    @Override
    public final String getDeviceId() {
        return callLogSubIdColumn;
    }

    @Override
    public final String getSimOperatorName(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSimOperatorNameBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getSimOperatorName", subscriptionId);
    }
    // Overridden
    @Override
    public final String getMeid() {
        return smsSubIdColumn;
    }

    @Override
    public final String getVoiceMailNumber(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getVoiceMailNumber", subscriptionId);
    }

    @Override
    public final String getImsi() {
        return iccidColumn;
    }

    @Override
    public final String getSimOperator(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getSimOperator", subscriptionId);
    }

    @Override
    public final String getImei() {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getDeviceIdBySlotId : simSlot : " + 0);
        return Build.VERSION.SDK_INT <= 19 ? invokeTelephonyStringBySubId("getDeviceId", 0) : invokeTelephonyString("getDeviceId");
    }

    @Override
    public final String getSimCountryIso(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getSimCountryIso", subscriptionId);
    }

    @Override
    public final String getNetworkCountryIso(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getNetworkCountryIso", subscriptionId);
    }

    @Override
    public final String getNetworkOperator(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getNetworkOperator", subscriptionId);
    }

    @Override
    public final int getSimStateForSub(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSlotId : subscriptionId : " + subscriptionId);
        int slotId;

        if (Build.VERSION.SDK_INT == 21) {

            try {
                if (slotIdService == null) {
                    slotIdService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
                }
                if (getSlotIdMethod == null) {
                    getSlotIdMethod = ReflectionUtils.getDeclaredMethod(slotIdService.getClass(), "getSlotId", new Class[]{Long.TYPE});
                }
                slotId = ((Integer) getSlotIdMethod.invoke(slotIdService, new Object[]{Long.valueOf(subscriptionId)})).intValue();
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Non-Runtime Exception");
                throw new ReflectionException(e);
            } catch (InvocationTargetException e2) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Runtime Exception");
                throw new RuntimeException(e2.getCause());
            } catch (Exception e3) {
                DebugLog.logInfo("SmartChat:LenovoTDM", "Exception");
                throw e3;
            }

        } else {
            // The cast applies to subscriptionId before the subtraction, so subscription 1 gives
            // slot 0 and subscription 2 gives slot 1.
            slotId = (int) subscriptionId - 1;
        }
        return slotId;
    }

    @Override
    public final String getSimSerialNumber(long subscriptionId) {
        DebugLog.logInfo("SmartChat:LenovoTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
        return invokeTelephonyStringBySubId("getSimSerialNumber", subscriptionId);
    }
}
