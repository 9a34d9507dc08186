/*
 * Wraps the platform telephony, subscription and SMS services for devices with more than one SIM,
 * keeping one shared instance that is created lazily. On first creation the constructor queries
 * the call log, MMS and SMS providers once and records which SIM-related column each one exposes;
 * getDeviceId, getMeid and getImsi later return those recorded names. Per-subscription string
 * lookups go through a reflection helper that calls a TelephonyManager method taking an int and
 * turns remote or null-pointer failures into null. Outgoing calls and multipart SMS are routed to
 * a chosen slot, through intent extras for calls and through a subscription-bound SmsManager for
 * SMS.
 */
package com.selnevan.ello.telephony2;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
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
     * Single shared instance, set only inside the synchronized getInstance4, so at most one
     * constructor probe runs.
     */
    static DualSimManager instance = null;
    // Intent extra keys used by various dialers to select the SIM slot
    private static final String[] simSlotExtraKeys = {"extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot", "simslot",
            "sim_slot", "subscription", "Subscription", "phone", "com.android.phone.DialingMode", "simSlot", "slot_id", "simId",
            "simnum", "phone_type", "slotId", "slotIdx" };
    /**
     * SMS provider candidates, tried in declaration order; subscriptionColumn stays empty when the
     * provider exposes none of them or the query fails.
     */
    private String subscriptionColumn = "", simSlotColumn = "sim_slot", phoneIdColumn = "phone_id";
    private String subIdColumn = "sub_id", simIdColumn = "sim_id";
    /**
     * Call log column picked by the constructor; empty when no candidate matched.
     */
    private String callLogSubscriptionColumn = "";
    private String callLogSimNumColumn = "simnum", callLogSimIdColumn = "simid";
    private String callLogSimIdAltColumn = "sim_id", callLogSubscriptionIdColumn = "subscription_id";
    /**
     * MMS provider candidates, checked in the same first-match-wins order as the SMS ones.
     */
    private String mmsSubscriptionColumn = "", mmsSimSlotColumn = "sim_slot", mmsPhoneIdColumn = "phone_id", mmsSubIdColumn = "sub_id";
    private String mmsSimIdColumn = "sim_id";
    /**
     * Holds "iccid" only when the call log provider has such a column, otherwise stays empty.
     */
    String iccidColumn = "";
    String iccidColumnName = "iccid";

    /**
     * Runs four independent probes, each querying a provider with a null projection so every
     * column is returned, then keeping the first candidate column present. Each probe catches its
     * own exception and closes its cursor in finally, so one failing provider leaves only its own
     * field empty and the later probes still run. The cursor variable is reused, which is safe
     * only because every finally closes it before the next query.
     */
    private DualSimManager() {
        Cursor cursor = null;
        AppLibRegistry.getAppHost();
        try {
            /*
             * Look for the different SIM table columns on different OEM devices in the call log content provider table
             */
            cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                int simNumColumn = cursor.getColumnIndex(callLogSimNumColumn);
                int simIdColumn = cursor.getColumnIndex(callLogSimIdColumn);
                int simIdAltColumn = cursor.getColumnIndex(callLogSimIdAltColumn);
                int subscriptionIdColumn = cursor.getColumnIndex(callLogSubscriptionIdColumn);
                // Priority order matters: a table that has both simnum and simid resolves to
                // simnum, because getColumnIndex returns -1 only for an absent column.
                if (simNumColumn != -1) {
                    callLogSubscriptionColumn = callLogSimNumColumn;
                } else if (simIdColumn != -1) {
                    callLogSubscriptionColumn = callLogSimIdColumn;
                } else if (simIdAltColumn != -1) {
                    callLogSubscriptionColumn = callLogSimIdAltColumn;
                } else if (subscriptionIdColumn != -1) {
                    callLogSubscriptionColumn = callLogSubscriptionIdColumn;
                }
            }
        } catch (Exception e) {
            // A failed query, for example a missing read permission, is only logged; the field
            // keeps its empty default.
            DebugLog.logError("SmartChat:Lollipop22TDM", e.toString());
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The MMS result is stored in mmsSubscriptionColumn, which no method here returns.
        try {
            /*
             * Look for the different SIM table columns on different OEM devices in the MMS content provider table
             */
            cursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
            if (cursor != null) {
                int simSlotIndex = cursor.getColumnIndex(mmsSimSlotColumn);
                int phoneIdIndex = cursor.getColumnIndex(mmsPhoneIdColumn);
                int subIdIndex = cursor.getColumnIndex(mmsSubIdColumn);
                int simIdIndex = cursor.getColumnIndex(mmsSimIdColumn);
                if (simSlotIndex != -1) {
                    mmsSubscriptionColumn = mmsSimSlotColumn;
                } else if (phoneIdIndex != -1) {
                    mmsSubscriptionColumn = mmsPhoneIdColumn;
                } else if (subIdIndex != -1) {
                    mmsSubscriptionColumn = mmsSubIdColumn;
                } else if (simIdIndex != -1) {
                    mmsSubscriptionColumn = mmsSimIdColumn;
                }
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:Lollipop22TDM", e.toString());
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The SMS result feeds subscriptionColumn, which getMeid returns.
        try {
            /*
             * Look for the different SIM table columns on different OEM devices in the SMS content provider table
             */
            cursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
            if (cursor != null) {
                int simSlotIndex = cursor.getColumnIndex(simSlotColumn);
                int phoneIdIndex = cursor.getColumnIndex(phoneIdColumn);
                int subIdIndex = cursor.getColumnIndex(subIdColumn);
                int simIdIndex = cursor.getColumnIndex(simIdColumn);
                if (simSlotIndex != -1) {
                    subscriptionColumn = simSlotColumn;
                } else if (phoneIdIndex != -1) {
                    subscriptionColumn = phoneIdColumn;
                } else if (subIdIndex != -1) {
                    subscriptionColumn = subIdColumn;
                } else if (simIdIndex != -1) {
                    subscriptionColumn = simIdColumn;
                }
            }

        } catch (Exception e) {
            DebugLog.logError("SmartChat:Lollipop22TDM", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A second call log query, used only to detect an iccid column, independent of the
        // subscription column found by the first probe.
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                int iccidIndex = cursor.getColumnIndex(iccidColumnName);

                if (iccidIndex != -1) {
                    iccidColumn = iccidColumnName;
                }
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:Lollipop22TDM", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Same as the per-subscription helper below, but always passes 0 as the int argument, so it
     * reads the first slot or subscription only.
     */
    private static String callTelephonyStringMethod(String methodName) {
        String value = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return value;
        }
        Method method;
        try {
            // Looks the method up by name with exactly one int parameter; an overload with other
            // parameters is not found and yields null.
            method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), methodName, int.class);
        } catch (ReflectionException e) {
            // The platform has no such method.
            return value;
        }
        try {
            // The returned object is cast to String, so the named method must return a String or a
            // ClassCastException reaches the caller.
            value = (String) method.invoke(telephonyManager, 0);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            // RemoteException and NullPointerException raised inside the telephony call both map
            // to null; any other cause is rethrown unchecked.
            if (e.getCause() instanceof RemoteException) {
                return null;
            } else if (e.getCause() instanceof NullPointerException) {
                return null;
            }
            throw new RuntimeException(e.getCause());
        }
        return value;
    }

    /**
     * Invokes the named single-int TelephonyManager method with the id and returns its String, or
     * null when the service or method is missing or the call fails remotely or with a null
     * pointer.
     */
    private static String callTelephonyStringMethodForSubscription(String methodName, long subId) {
        String value = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return value;
        }
        Method method;
        try {
            method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), methodName, int.class);
        } catch (ReflectionException e) {
            // The platform has no such method (SDK 35 lacks getSimOperatorNameForSubscription).
            return value;
        }
        try {
            // The long id is narrowed to int, so values outside the int range wrap: 4294967297L
            // becomes 1.
            value = (String) method.invoke(telephonyManager, (int) subId);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return null;
            } else if (e.getCause() instanceof NullPointerException) {
                return null;
            }
            throw new RuntimeException(e.getCause());
        }
        return value;
    }

    /**
     *  @param  applicationContext  the application context
     *  @return the instance of {@link DualSimManager}
     */
    public static synchronized DeviceManager getInstance4(Context applicationContext) {
        // Timestamp used only to log how long the call took.
        long nowtickcount = System.currentTimeMillis();

        // The shared context is replaced on every call, even when the instance already exists, so
        // later lookups use the most recent context passed in.
        context = applicationContext;
        if (instance != null) {
            DebugLog.logDebug("SmartChat:Lollipop22TDM", "TDMBENCH  returning instance = " + (System.currentTimeMillis() - nowtickcount));
            return instance;
        } else {
            // The constructor probes providers through NgnAppInfo.getContext(), not the context
            // passed here.
            instance = new DualSimManager();
            DebugLog.logDebug("SmartChat:Lollipop22TDM", "TDMBENCH  returning new instance = " + (System.currentTimeMillis() - nowtickcount));
            return instance;
        }
    }

    @Override
    public final int getSimState(int simSlot) {
        // 0 is returned when the service or method is unavailable or the call fails remotely or
        // with a null pointer.
        int value = 0;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return value;
        }
        // A null method is treated as unavailable; the cast on the next lines expects the method
        // to return an Integer.
        Method method = ReflectionUtils.getDeclaredMethod(telephonyManager.getClass(), "getSimState", int.class);
        if (method == null) {
            return value;
        }
        try {
            Object object = method.invoke(telephonyManager, simSlot);
            value = (Integer) object;
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return 0;
            } else if (e.getCause() instanceof NullPointerException) {
                return 0;
            }
            throw new RuntimeException(e.getCause());
        }
        return value;
    }


    @Override
    public final String getSubscriberId(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + simSlot);
        // The slot value is passed on as a subscription id and narrowed to int by the helper.
        return callTelephonyStringMethodForSubscription("getSubscriberId", simSlot);
    }


    /**
     * Places a call to the given number, hinting the dialer to use the given SIM slot.
     */
    @Override
    public final void setDefaultSmsSubscription(Context context, String oldText, int simSlot) {
        // Despite the name, this places a phone call to oldText; nothing happens when oldText is
        // null.
        DebugLog.logDebug("SmartChat:Lollipop22TDM", "initiateCall : num : " + oldText + " simSlot : " + simSlot);


        if (oldText != null) {
            DebugLog.logDebug(
                    "SmartChat:Lollipop22TDM",
                    "subscriptionId : " + simSlot + " callLogSubscriptionColumn : "
                            + callLogSubscriptionColumn);

            try {
                // Uri.parse treats '#' as the start of a fragment, so it is encoded first: "*123#"
                // becomes "*123%23" and the whole code reaches the dialer.
                if(oldText.contains("#")) {
                    String encoded = Uri.encode("#");
                    oldText=oldText.replace("#",encoded);
                }

                Intent sIntent = new Intent(Intent.ACTION_CALL);
                // Set on every call, even when no slot is given.
                sIntent.putExtra("com.android.phone.force.slot", true);
                sIntent.setData(Uri.parse("tel:" + oldText));
                // With -1 no slot extras are added and the dialer picks the SIM; otherwise every
                // known key carries the same slot number, since which key a dialer reads varies by
                // device.
                if ((-1 != simSlot)){
                    for (String sim : simSlotExtraKeys) {
                        sIntent.putExtra(sim, simSlot);
                    }
                }
                // Needed because the activity is started from the application context, which has
                // no task of its own.
                sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NgnAppInfo.getContext().startActivity(sIntent);
                // Logged only after startActivity returns; only ActivityNotFoundException is
                // caught here, so any other exception reaches the caller and skips this log.
                AnalyticsLogger.logAppMoCs2();
            } catch (ActivityNotFoundException e) {
                DebugLog.logError("Calling a Phone Number", "Call failed" + e.toString());
            }
        }
    }

    @Override
    public final boolean isDualSim() {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "Enter Dual SIM");

        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        int simCount = subscriptionManager.getActiveSubscriptionInfoCount();
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "simCount : " + simCount);

        // Counts active subscriptions, not physical slots: two slots with one inserted SIM give 1
        // and therefore false.
        if (simCount > 1) {
            DebugLog.logInfo("SmartChat:Lollipop22TDM", "Dual SIM");
            return true;
        } else {
            DebugLog.logInfo("SmartChat:Lollipop22TDM", "Non Dual SIM");
            return false;
        }
    }

    @Override
    public final boolean isSmsIntent(Intent newSMSIntent) {
        // Returns true when any slot key carries the value 1; a missing key reads as 0, so an
        // intent with "slot"=0 or no slot extras gives false, and "slot"=2 also gives false.
        for (String sim : simSlotExtraKeys) {
            if (1 == newSMSIntent.getIntExtra(sim, 0)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final synchronized boolean sendMultipartSms(String destAddr, ArrayList<String> texts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int simSlot) {
        // A null service center address lets SmsManager use the default one.
        String scAddress = null;
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "sendMultipartTextMessage : " + destAddr + "---" + scAddress + " simSlot : " + simSlot);

        // -1 when the slot has no active subscription; that value is passed straight on to
        // getSmsManagerForSubscriptionId.
        int subscription = getSubIdForSlot(simSlot);
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "subscription : Id : " + subscription);

        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscription);

        smsManager.sendMultipartTextMessage(destAddr, scAddress, texts, sentIntents, deliveryIntents);
        // True only means sendMultipartTextMessage returned; delivery outcome is reported through
        // the supplied pending intents.
        return true;
    }

    @Override
    public final int getSubIdForSlot(int slotId) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSubscriptionId : slotId : " + slotId);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
        int subscription = -1;
        // Empty or inactive slots yield -1.
        if (subscriptionInfo != null) {
            subscription = subscriptionInfo.getSubscriptionId();
        }
        return subscription;
    }

    @Override
    public final int getSubIdFromIntent(Intent sIntent) {
        // Reads only the "subscription" extra and defaults to 0, which cannot be told apart from a
        // real value of 0.
        return sIntent.getIntExtra("subscription", 0);
    }

    @Override
    public final String getDeviceId() {
        // Returns the call log column name detected by the constructor, such as "simnum", or an
        // empty string.
        return callLogSubscriptionColumn;
    }

    @Override
    public final String getSimOperatorName(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + simSlot);
        return callTelephonyStringMethodForSubscription("getSimOperatorNameForSubscription", simSlot);
    }

    @Override
    public final String getMeid() {
        // Returns the SMS provider column detected by the constructor, or an empty string.
        return subscriptionColumn;
    }

    @Override
    public final String getVoiceMailNumber(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + simSlot);
        // Like the other per-subscription getters, the result is null when the platform has no
        // single-int overload of this method.
        return callTelephonyStringMethodForSubscription("getVoiceMailNumber", simSlot);
    }

    @Override
    public final String getImsi() {
        // Returns "iccid" when the call log has that column, otherwise an empty string.
        return iccidColumn;
    }

    @Override
    public final String getSimOperator(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSimOperatorBySubscriptionId : subscriptionId : " + simSlot);
        return callTelephonyStringMethodForSubscription("getSimOperator", simSlot);
    }

    @Override
    public final String getImei() {
        String imei = null;

        // This slot value is only logged; the helper always passes 0 itself.
        int simSlot = 0;
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getDeviceIdBySlotId : simSlot : " + simSlot);
        // Reflectively calls getDeviceId(int) with 0, so only the first slot is read, and null
        // comes back when that overload is missing.
        imei = callTelephonyStringMethod("getDeviceId"); //IMEI
        return imei;
    }

    @Override
    public final String getSimCountryIso(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + simSlot);
        return callTelephonyStringMethodForSubscription("getSimCountryIso", simSlot);
    }

    @Override
    public final String getNetworkCountryIso(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + simSlot);
        return callTelephonyStringMethodForSubscription("getNetworkCountryIso", simSlot);
    }

    @Override
    public final String getNetworkOperator(long simSlot) {
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + simSlot);
        return callTelephonyStringMethodForSubscription("getNetworkOperatorForSubscription", simSlot);
    }

    @Override
    public final int getSimStateForSub(long simSlot) {
        int slotId = -1;
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSlotId : subscriptionId : " + simSlot);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        // The argument is treated as a subscription id. The result is that subscription's slot
        // index, not a SIM state; -1 when the subscription is not active.
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo((int) simSlot);
        if (subscriptionInfo != null) {
            slotId = subscriptionInfo.getSimSlotIndex();
        }
        return slotId;
    }

    @Override
    public final String getSimSerialNumber(long simSlot) {
        // The empty default is always overwritten, so the result can be null rather than an empty
        // string.
        String simNo = "";
        DebugLog.logInfo("SmartChat:Lollipop22TDM", "getSimSerialNumber : subscriptionId : " + simSlot);
        simNo = callTelephonyStringMethodForSubscription("getSimSerialNumber", simSlot);
        return simNo;
    }

}
