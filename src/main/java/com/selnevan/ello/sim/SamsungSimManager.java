/*
 * Finds out, once, which column each of the call log, MMS and SMS providers uses to tag a message
 * or call with its SIM, and answers per-subscription telephony queries by calling hidden
 * TelephonyManager methods through reflection. The constructor runs every provider probe and
 * stores the chosen column names in instance fields; getSubIdFromIntent later uses the SMS column
 * as an Intent extra key, and several getters return those names directly. Text sending for a slot
 * goes through sendTextToSlot, which fetches and caches one hidden SMS service object and its
 * sendText method per slot in static fields. Methods that use the context field need getInstance7
 * to have run first, because only getInstance7 assigns it here; the constructor itself uses
 * NgnAppInfo.getContext().
 */
package com.selnevan.ello.sim;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.SmsManager;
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
 * Dual SIM support for Samsung devices, using hidden telephony APIs
 * through reflection.
 */
public final class SamsungSimManager extends DeviceManager {
    
    /**
     * Lazily created singleton; it is set only inside the synchronized getInstance7, so at most
     * one instance is built.
     */
    static SamsungSimManager instance = null;
    /**
     * Fetched through getServiceBinder on the first slot-0 send and then reused for the life of
     * the process.
     */
    private static Object primarySmsService = null; //Slot0 SMS Service
    private static Object secondarySmsService = null; //Slot1 SMS Service
    /**
     * Cached sendText Method for slot 0. The signature is picked from SDK_INT on first use, and
     * SDK_INT cannot change at runtime, so the cached method always matches later calls.
     */
    private static Method primarySendTextMethod = null; //Slot0 sendText
    private static Method secondarySendTextMethod = null; //Slot1 sendText
    
    /**
     * Stays "" unless the SMS probe in the constructor finds one of the four keys below, which are
     * tried in their declared order.
     */
    private String smsSubIdColumn = "";
    private String smsSlotKey = "sim_slot";
    private String smsPhoneIdKey = "phone_id";
    private String smsSubIdKey = "sub_id";
    private String smsSimIdKey = "sim_id";
    
    /**
     * Stays "" unless the call log probe finds simnum, subscription_id, simid or sim_id, tried in
     * that order.
     */
    private String callLogSubIdColumn = "";
    private String callSimNumKey = "simnum";
    private String callSubscriptionIdKey = "subscription_id";
    private String callSimIdKey = "simid";
    private String callSimIdKey2 = "sim_id";
    
    /**
     * Stays "" unless the MMS probe finds one of the four keys below, tried in their declared
     * order.
     */
    private String mmsSubIdColumn = "";
    private String mmsSlotKey = "sim_slot";
    private String mmsPhoneIdKey = "phone_id";
    private String mmsSubIdKey = "sub_id";
    private String mmsSimIdKey = "sim_id";
    
    /**
     * Set to "iccid" only when the call log cursor has that column; otherwise it stays "".
     */
    String iccidColumn = "";
    String iccidKey = "iccid";
    
    /**
     * Each probe queries with a null projection so the cursor carries every column, then reads
     * only column indices and never any rows. Each probe has its own try block, so a failing
     * query, for example from a missing read permission, is logged and leaves only that probe's
     * field at "" while the later probes still run.
     */
    private SamsungSimManager() {
        Cursor cur = null;
        try {
            cur = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cur != null) {
                int simNum = cur.getColumnIndex(callSimNumKey);
                int subId = cur.getColumnIndex(callSubscriptionIdKey);
                int simId = cur.getColumnIndex(callSimIdKey);
                int simId2 = cur.getColumnIndex(callSimIdKey2);
                // getColumnIndex returns -1 for an absent column, and the first match wins.
                // Example: a cursor with both subscription_id and simid, but no simnum, sets the
                // field to "subscription_id".
                if (simNum != -1) {
                    callLogSubIdColumn = callSimNumKey;
                } else if (subId != -1) {
                    callLogSubIdColumn = callSubscriptionIdKey;
                } else if (simId != -1) {
                    callLogSubIdColumn = callSimIdKey;
                } else if (simId2 != -1) {
                    callLogSubIdColumn = callSimIdKey2;
                }
            } 
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:SamsungTDM", exception.toString());
        } finally { // Ensure the cursor is closed
            if (cur != null) {
                cur.close();
            }
        }
        
        AppLibRegistry.getAppHost();
        
        // Resetting cur matters: if the next query throws, cur would still hold the closed cursor
        // from the previous probe, and the finally block would close it a second time.
        cur = null;
        try {
            cur = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
            if (cur != null) {
                int simSlot = cur.getColumnIndex(mmsSlotKey);
                int phoneId = cur.getColumnIndex(mmsPhoneIdKey);
                int subId = cur.getColumnIndex(mmsSubIdKey);
                int simId = cur.getColumnIndex(mmsSimIdKey);
                // Priority is sim_slot, then phone_id, then sub_id, then sim_id; a cursor with
                // none of them leaves mmsSubIdColumn at "".
                if (simSlot != -1) {
                    mmsSubIdColumn = mmsSlotKey;
                } else if (phoneId != -1) {
                    mmsSubIdColumn = mmsPhoneIdKey;
                } else if (subId != -1) {
                    mmsSubIdColumn = mmsSubIdKey;
                } else if (simId != -1) {
                    mmsSubIdColumn = mmsSimIdKey;
                }
            } 
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:SamsungTDM", exception.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        cur = null;
        try {
            cur = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
            if (cur != null) {
                int simSlot = cur.getColumnIndex(smsSlotKey);
                int phoneId = cur.getColumnIndex(smsPhoneIdKey);
                int subId = cur.getColumnIndex(smsSubIdKey);
                int simId = cur.getColumnIndex(smsSimIdKey);
                if (simSlot != -1) {
                    smsSubIdColumn = smsSlotKey;
                } else if (phoneId != -1) {
                    smsSubIdColumn = smsPhoneIdKey;
                } else if (subId != -1) {
                    smsSubIdColumn = smsSubIdKey;
                } else if (simId != -1) {
                    smsSubIdColumn = smsSimIdKey;
                }
            } 
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:SamsungTDM", exception.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        cur = null;
        try {
            // The call log is queried again just for the iccid column, so a failure here cannot
            // undo the column already chosen by the first probe.
            cur = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cur != null) {
                int iccid = cur.getColumnIndex(iccidKey);
                if (iccid != -1) {
                    iccidColumn = iccidKey;
                }
            } 
        } catch (Exception exception) {
            DebugLog.logError("SmartChat:SamsungTDM", exception.toString());
        } finally { // Ensure the cursor is closed
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * The context field is overwritten on every call, even when the instance already exists, so
     * later context-based calls use the most recent caller's context. The constructor and its
     * provider queries run only on the first call.
     */
    public static synchronized DeviceManager getInstance7(Context context1) {
        context = context1;
        if (instance != null) {
            return instance;
        }
        instance = new SamsungSimManager();    
        return instance;
    }

    @Override
    public String getImei() {
        // Always queries subscription 0, passed as a long to callTelephonyString.
        DebugLog.logInfo("SmartChat:SamsungTDM", "getDeviceIdBySlotId : simSlot : " + 0);
        String methodName = "getDeviceId";
        return callTelephonyString(methodName, 0L);
    }
    
    /**
     * Places a phone call with ACTION_CALL on the given slot; a null number does nothing. Because
     * getSubIdForSlot returns the slot unchanged, the simSlot extra is added for every slot except
     * -1. Example: simSlot 1 yields an intent with simSlot=1.
     */
    @Override
    public void setDefaultSmsSubscription(Context activity, String phoneNumber, int simSlot) {
        DebugLog.logDebug("SmartChat:SamsungTDM", "initiateCall : num : " + phoneNumber + " simSlot : " + simSlot);
        if (phoneNumber != null) {
            int subscriptionId = getSubIdForSlot(simSlot);
            DebugLog.logDebug("SmartChat:SamsungTDM", "callLogSubscriptionId : " + subscriptionId + " callLogSubscriptionColumn : " + callLogSubIdColumn);
            try {
                if (phoneNumber.contains("#")) {
                    // Uri.encode turns '#' into %23. Left raw in a tel: URI, '#' would start the
                    // fragment and everything after it would drop out of the dialled number.
                    phoneNumber = phoneNumber.replace("#", Uri.encode("#"));
                }
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                if (-1 != subscriptionId) {
                    callIntent.putExtra("simSlot", simSlot);
                }
                // This flag lets startActivity start the call screen from a context that is not an
                // Activity.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NgnAppInfo.getContext().startActivity(callIntent);
                AnalyticsLogger.logAppMoCs2();
            } catch (ActivityNotFoundException e) {
                DebugLog.logError("Calling a Phone Number", "Call failed" + e.toString());
            }
        }
    }

    @Override
    public String getImsi() {
        // Returns the call log iccid column name found by the constructor, or "" when there is
        // none.
        return iccidColumn;
    }

    @Override
    public String getMeid() {
        // Returns the SMS SIM column name chosen by the constructor, or "" when none of its keys
        // matched.
        return smsSubIdColumn;
    }

    @Override
    public String getSimOperator(long subscriptionID) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionID);
        String methodName = "getSimOperator";
        return callTelephonyString(methodName, subscriptionID);
    }

    @Override
    public String getSimOperatorName(long subscriptionID) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionID);
        String methodName = "getSimOperatorName";
        return callTelephonyString(methodName, subscriptionID);
    }

    @Override
    public String getNetworkOperator(long subscriptionID) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionID);
        String methodName = "getNetworkOperator";
        return callTelephonyString(methodName, subscriptionID);
    }

    @Override
    public String getNetworkCountryIso(long subscriptionID) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionID);
        String methodName = "getNetworkCountryIso";
        return callTelephonyString(methodName, subscriptionID);
    }

    @Override
    public String getSubscriberId(long arg0) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + arg0);
        String methodName = "getSubscriberId";
        return callTelephonyString(methodName, arg0);
    }

    @Override
    public String getVoiceMailNumber(long subscriptionID) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionID);
        String methodName = "getVoiceMailNumber";
        return callTelephonyString(methodName, subscriptionID);
    }

    // Calls a hidden TelephonyManager method taking a subscription id and returning a String
    private static String callTelephonyString(String className, long deviceId) {
        // Looks up, on the runtime TelephonyManager class, the method named by className that
        // takes one long, and invokes it with deviceId. It returns null when the service or the
        // method is missing, and also when the target throws a RemoteException or a
        // NullPointerException. Other exceptions from the target are rethrown unchecked with their
        // cause. Access and argument errors are wrapped in ReflectionException.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiNumber = null;

        if (telephonyManager == null) {
            return imeiNumber;
        }

        Class<?> telephonyClass = telephonyManager.getClass();

        Method method = ReflectionUtils.getDeclaredMethod(telephonyClass, className, long.class);
        if (method == null) {
            return imeiNumber;
        }

        try {
            imeiNumber = (String) method.invoke(telephonyManager, deviceId);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return null;
            }
            if (e.getCause() instanceof NullPointerException) {
                return null;
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (IllegalArgumentException e) {
            throw new ReflectionException(e);
        }

        return imeiNumber;
    }   

    /**
     * Sends one text part through the hidden SMS service for the slot: "isms" for slot 0 and
     * "isms2" for slot 1. Any other slot sends nothing but still returns true. Before
     * JELLY_BEAN_MR2, sendText takes five arguments; from that level on, the calling package name
     * is prepended as a sixth.
     */
    private static boolean sendTextToSlot(String phoneNumber, String message, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "sendTextMessage : " + phoneNumber + "---" + null + "---" + message + " simSlot : " + simSlot);
        try {
            if (simSlot == 0) {
                // The service object is resolved once per slot. After that, only the method lookup
                // and the invoke run on each send.
                if (primarySmsService == null) {
                    primarySmsService = getServiceBinder("isms", "com.android.internal.telephony.ISms");
                }
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (primarySendTextMethod == null) {
                        primarySendTextMethod = ReflectionUtils.getDeclaredMethod(primarySmsService.getClass(), "sendText",
                                String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                    }
                    primarySendTextMethod.invoke(primarySmsService, phoneNumber, null, message, sentIntent, deliveryIntent);
                } else {
                    if (primarySendTextMethod == null) {
                        primarySendTextMethod = ReflectionUtils.getDeclaredMethod(primarySmsService.getClass(), "sendText",
                                String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                    }
                    DebugLog.logInfo("SmartChat:SamsungTDM", "invoke Send Text");
                    primarySendTextMethod.invoke(primarySmsService, context.getPackageName(), phoneNumber, null, message, sentIntent, deliveryIntent);
                }
            } else if (simSlot == 1) {
                if (secondarySmsService == null) {
                    secondarySmsService = getServiceBinder("isms2", "com.android.internal.telephony.ISms");
                }
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (secondarySendTextMethod == null) {
                        secondarySendTextMethod = ReflectionUtils.getDeclaredMethod(secondarySmsService.getClass(), "sendText",
                                String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                    }
                    secondarySendTextMethod.invoke(secondarySmsService, phoneNumber, null, message, sentIntent, deliveryIntent);
                } else {
                    if (secondarySendTextMethod == null) {
                        secondarySendTextMethod = ReflectionUtils.getDeclaredMethod(secondarySmsService.getClass(), "sendText",
                                String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                    }
                    DebugLog.logInfo("SmartChat:SamsungTDM", "invoke Send Text");
                    secondarySendTextMethod.invoke(secondarySmsService, context.getPackageName(), phoneNumber, null, message, sentIntent, deliveryIntent);
                }
            }
        } catch (ClassNotFoundException e) {
            DebugLog.logInfo("SmartChat:SamsungTDM", "Non-Runtime Exception");   
            e.getMessage();
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            DebugLog.logInfo("SmartChat:SamsungTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectionException(e);
        } catch(NoSuchMethodException e) {
            DebugLog.logInfo("SmartChat:SamsungTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            DebugLog.logInfo("SmartChat:SamsungTDM", "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            DebugLog.logInfo("SmartChat:SamsungTDM", "Exception");   
            e.getMessage();    
            throw e;
        }
        // True means only that no exception was thrown; the outcome of the send arrives through
        // the PendingIntents.
        return true;
    }

    @Override
    public boolean sendMultipartSms(String destinationAddress, ArrayList<String> messageList, 
                                    ArrayList<PendingIntent> sentIntents, 
                                    ArrayList<PendingIntent> deliveryIntents, int simSlot) {
        // Slot 0 hands every part to the default SmsManager in one call. Any other slot sends each
        // part separately through sendTextToSlot, pairing part i with sentIntents.get(i) and
        // deliveryIntents.get(i). On that path both intent lists must be at least as long as
        // messageList, or get throws IndexOutOfBoundsException. A slot other than 0 or 1 runs the
        // loop, sends nothing and still returns true.
        if (simSlot == 0) {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendMultipartTextMessage(destinationAddress, null,
                    messageList, sentIntents, deliveryIntents);
        } 
        else {
            int size = messageList.size();
            DebugLog.logDebug("SmartChat:SamsungTDM", "Send Multipart Message : " + destinationAddress + "====" + null);
            for (int i = 0; i < size; i++) {
                PendingIntent sent = (PendingIntent) sentIntents.get(i);
                PendingIntent delivery = (PendingIntent) deliveryIntents.get(i);
                String msg = (String) messageList.get(i);
                DebugLog.logDebug("SmartChat:SamsungTDM", "message : " + msg);
                sendTextToSlot(destinationAddress, msg, sent, delivery, simSlot);
            }
        }
        return true;
    }

    @Override
    public String getSimCountryIso(long subscriptionId) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        String methodName = "getSimCountryIso";
        return callTelephonyString(methodName, subscriptionId);
    }

    @Override
    public int getSubIdForSlot(int slotID) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSubscriptionId : slotId : " + slotID);
        return slotID;
    }

    @Override
    public int getSimStateForSub(long subscriptionId) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSlotId : subscriptionId : " + subscriptionId);
        return (int)subscriptionId;
    }

    @Override
    public int getSimState(int slotId) {
        // Uses the same reflection pattern as callTelephonyString, but with an int parameter and
        // result. It returns 0 when the service or the method is missing, or when the target
        // throws a RemoteException or a NullPointerException.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simStateIntValue = 0;
        if (telephonyManager == null) {
            return simStateIntValue;
        }

        Class<?> telephonyClass = telephonyManager.getClass();

        Method method = ReflectionUtils.getDeclaredMethod(telephonyClass, "getSimState", int.class);
        if (method == null) {
            return simStateIntValue;
        }

        try {
            simStateIntValue = (Integer) method.invoke(telephonyManager, slotId);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return 0;
            }
            if (e.getCause() instanceof NullPointerException) {
                return 0;
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (IllegalArgumentException e) {
            throw new ReflectionException(e);
        }

        return simStateIntValue;
    }

    @Override
    public boolean isDualSim() {
        DebugLog.logInfo("SmartChat:SamsungTDM", "Enter Dual SIM");
        if("samsung".equals(Build.BRAND.toLowerCase().trim())) {
            if("sm-g530h".equals(Build.MODEL.toLowerCase().trim())
                || "gt-i9082l".equals(Build.MODEL.toLowerCase().trim())
                || "sm-g7102".equals(Build.MODEL.toLowerCase().trim())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String getSimSerialNumber(long subscriptionId) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
        String methodName = "getSimSerialNumber";
        return callTelephonyString(methodName, subscriptionId);
    }    
    
    @Override
    public boolean isSmsIntent(Intent intent) {
        // A missing key reads as 0, so the result is true only when the extra is 1.
        int simSlotID = intent.getIntExtra("simSlot", 0);
        return (simSlotID == 1);
    }

    @Override
    public int getSubIdFromIntent(Intent intent) {
        DebugLog.logInfo("SmartChat:SamsungTDM", "getSubscriptionIdFromSMSDeliverActionIntent");
        // The extra key is the SMS column name chosen by the constructor. When that probe matched
        // nothing, the key is "" and the result is 0 unless such an extra happens to exist.
        int subId = intent.getIntExtra(smsSubIdColumn, 0);
        return subId;
    }

    @Override
    public String getDeviceId() {
        // Returns the call log SIM column name chosen by the constructor, or "" when none of its
        // four keys matched.
        return callLogSubIdColumn;
    }

}
