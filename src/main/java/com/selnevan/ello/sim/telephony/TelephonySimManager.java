/*
 * Wraps hidden dual-SIM telephony services behind the DeviceManager contract, reaching them only
 * through reflection. On first use, the singleton constructor probes the call log, MMS and SMS
 * providers for columns that name a SIM. It stores the first match of each so the plain getters
 * can return those column names. Per-SIM values are read through TelephonyManager getters found by
 * name, and SMS sending and slot/subscription lookups go through cached ISms and ISub service
 * objects. getInstance5 must run first, because it sets the static context that every
 * TelephonyManager lookup reads.
 */
package com.selnevan.ello.sim.telephony;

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

/**
 * Sim manager for dual-SIM devices that are driven through hidden telephony
 * APIs via reflection.
 */
public final class TelephonySimManager extends DeviceManager {

    // Tag to display in Log
    private static final String TDMTag = "SmartChat:MicromaxTDM";

    /**
     * Hidden method used to send a text message with its sent and delivery
     * pending intents.
     */
    private static Method sendTextMethod = null;
    // Using Reflection to call the isms class here
    private static Object smsService = null;
    // ISub service and its getSubId method, resolved via reflection
    private static Object subService = null;
    /**
     * Resolved once and shared by every instance, since both this field and subService are static;
     * later calls reuse the same Method and service object.
     */
    private static Method getSubIdMethod = null;
    // ISub service and its getSlotId method, resolved via reflection
    private static Object subSlotService = null;
    /**
     * Kept separate from getSubIdMethod and subService, so getSimStateForSub resolves and caches
     * its own ISub object the first time it runs.
     */
    private static Method getSlotIdMethod = null;
    // Cached static instance of this class
    static TelephonySimManager instance = null;

    /**
     * Stays empty when the SMS provider has none of the four candidate columns, or when the probe
     * query fails; getMeid then returns the empty string.
     */
    private String smsSubscriptionColumn = "";
    private String smsSlotColumn = "sim_slot";
    private String smsPhoneIdColumn = "phone_id";
    private String smsSubIdColumn = "sub_id";
    private String smsSimIdColumn = "sim_id";

    /**
     * Set by the constructor to the first call log column found among the four candidates below,
     * otherwise left empty; getDeviceId returns it unchanged.
     */
    private String callLogSubscriptionColumn = "";
    private String callLogSimNumColumn = "simnum";
    private String callLogSubscriptionIdColumn = "subscription_id";
    private String callLogSimIdColumn = "simid";
    private String callLogSimIdAltColumn = "sim_id";

    /**
     * Filled by the MMS probe in the constructor with the same first-match rule as the SMS and
     * call log columns.
     */
    private String mmsSubscriptionColumn = "";
    private String mmsSlotColumn = "sim_slot";
    private String mmsPhoneIdColumn = "phone_id";
    private String mmsSubIdColumn = "sub_id";
    private String mmsSimIdColumn = "sim_id";

    /**
     * Non-empty only when the call log has an "iccid" column; getImsi returns this value.
     */
    String callLogIccidColumn = "";
    String iccidColumn = "iccid";

    /**
     * Private constructor for Singleton instance of this class
     */
    private TelephonySimManager() {
        // Runs four separate probes, each with its own cursor and its own catch, so a provider
        // that is missing or refuses the query only leaves its column empty and does not stop the
        // later probes.
        Cursor cursor = null;
        try {
            try {
                // Queries with a null projection so the cursor carries every column; only column
                // names are inspected, and no row is read.
                cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                        null, null);

                if (cursor != null) {
                    int simValue = cursor.getColumnIndex(callLogSimNumColumn);
                    int subID = cursor.getColumnIndex(callLogSubscriptionIdColumn);
                    int simID = cursor.getColumnIndex(callLogSimIdColumn);
                    int simIDAlt = cursor.getColumnIndex(callLogSimIdAltColumn);

                    // Order is priority: a call log with both "subscription_id" and "simid" gets
                    // "subscription_id", because the "simnum" test fails first and the next test
                    // matches.
                    if (simValue != -1) {
                        callLogSubscriptionColumn = callLogSimNumColumn;
                    } else if (subID != -1) {
                        callLogSubscriptionColumn = callLogSubscriptionIdColumn;
                    } else if (simID != -1) {
                        callLogSubscriptionColumn = callLogSimIdColumn;
                    } else if (simIDAlt != -1) {
                        callLogSubscriptionColumn = callLogSimIdAltColumn;
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(TDMTag, e.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        AppLibRegistry.getAppHost();

        // Reset before each query so that if the query throws, the finally block sees null and
        // does not close the cursor from the previous probe a second time.
        cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(Uri.parse("content://mms/"), null, null, null, null);
            if (cursor != null) {
                int simValue = cursor.getColumnIndex(mmsSlotColumn);
                int phoneIdValue = cursor.getColumnIndex(mmsPhoneIdColumn);
                int subID = cursor.getColumnIndex(mmsSubIdColumn);
                int simID = cursor.getColumnIndex(mmsSimIdColumn);
                // Same first-match rule as the call log, with "sim_slot" checked ahead of
                // "phone_id", "sub_id" and "sim_id".
                if (simValue != -1) {
                    mmsSubscriptionColumn = mmsSlotColumn;
                } else if (phoneIdValue != -1) {
                    mmsSubscriptionColumn = mmsPhoneIdColumn;
                } else if (subID != -1) {
                    mmsSubscriptionColumn = mmsSubIdColumn;
                } else if (simID != -1) {
                    mmsSubscriptionColumn = mmsSimIdColumn;
                }
            }

        } catch (Exception e) {
            DebugLog.logError(TDMTag, e.toString());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(Uri.parse("content://sms/"), null, null, null, null);
            if (cursor != null) {
                int simValue = cursor.getColumnIndex(smsSlotColumn);
                int phoneIdValue = cursor.getColumnIndex(smsPhoneIdColumn);
                int subID = cursor.getColumnIndex(smsSubIdColumn);
                int simID = cursor.getColumnIndex(smsSimIdColumn);

                // Same candidate order as the MMS probe; each provider is probed on its own, so
                // the SMS and MMS columns can differ.
                if (simValue != -1) {
                    smsSubscriptionColumn = smsSlotColumn;
                } else if (phoneIdValue != -1) {
                    smsSubscriptionColumn = smsPhoneIdColumn;
                } else if (subID != -1) {
                    smsSubscriptionColumn = smsSubIdColumn;
                } else if (simID != -1) {
                    smsSubscriptionColumn = smsSimIdColumn;
                }
            }
        } catch (Exception e) {
            DebugLog.logError(TDMTag, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                    null, null);
            if (cursor != null) {
                // Checked independently of the subscription probe, so this runs a second full call
                // log query just to look for the iccid column.
                int iccidValue = cursor.getColumnIndex(iccidColumn);
                if (iccidValue != -1) {
                    callLogIccidColumn = iccidColumn;
                }
            }
        } catch (Exception e) {
            DebugLog.logError(TDMTag, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Invokes a hidden TelephonyManager getter for slot 0.
     * 
     * @param stub name of the getter
     * @return the getter's result, or null if it is not available
     */
    private static String getTelephonyStringForSlot(final String stub) {
        // Reads the static context, which is set only by getInstance5, so that method must have
        // run before any getter that routes here.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }

        // A null Method means this TelephonyManager has no hidden getter of that name taking an
        // int, and the caller gets null rather than an exception.
        Method method = ReflectionUtils.getDeclaredMethod(tm.getClass(), stub, int.class);
        if (method == null) {
            return null;
        }

        try {
            // Slot 0 is always passed, so callers such as getImei only ever see the first slot's
            // value.
            return (String) method.invoke(tm, 0);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            // Remote failures and null dereferences inside the hidden getter both fall through to
            // the final return null; any other cause is rethrown unchecked with the wrapper
            // removed.
            if (e.getCause() instanceof RemoteException) {
                // treated as no value
            } else if (e.getCause() instanceof NullPointerException) {
                // treated as no value
            } else {
                throw new RuntimeException(e.getCause());
            }
        }

        return null;
    }

    /**
     * Invokes a hidden TelephonyManager getter for a subscription id.
     * 
     * @param stub name of the getter
     * @param subscriptionId long
     * @return the getter's result, or null if it is not available
     */
    private static String getTelephonyStringForSubscription(final String stub, final long subscriptionId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }

        // Same lookup as the slot version, but the getter must take a long subscription id, and
        // only that exact signature is matched.
        Method method = ReflectionUtils.getDeclaredMethod(tm.getClass(), stub, long.class);
        if (method == null) {
            return null;
        }

        try {
            return (String) method.invoke(tm, subscriptionId);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // treated as no value
            } else if (e.getCause() instanceof NullPointerException) {
                // treated as no value
            } else {
                throw new RuntimeException(e.getCause());
            }
        }

        return null;
    }

    private boolean sendSingleTextMessage(String number, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, final int simSlot) {
        DebugLog.logInfo(TDMTag,
                "sendTextMessage : " + number + "---" + null + "---" + text + " simSlot : " + simSlot);
        // Converts the slot to a subscription id on every message, so one multipart send asks ISub
        // once per part.
        final long subscriptionId = getSubIdForSlot(simSlot);
        DebugLog.logInfo(TDMTag, "subscriptionId : " + subscriptionId);

        try {
            // Obtained once and kept in a static field; if getServiceBinder throws, the field
            // stays null and the next send tries again.
            if (smsService == null) {
                smsService = getServiceBinder("isms", "com.android.internal.telephony.ISms");
            }

            // Below API 18 the six-argument form is looked up; otherwise a seven-argument form
            // whose first String is the caller's package name. Whichever form is resolved first is
            // cached in sendTextMethod and reused afterwards.
            if (Build.VERSION.SDK_INT < 18) {
                if (sendTextMethod == null) {
                    sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(),
                            "sendTextForSubscriber", long.class, String.class, String.class, String.class,
                            PendingIntent.class, PendingIntent.class);
                }

                sendTextMethod.invoke(smsService, subscriptionId, number, null, text, sentIntent, deliveryIntent);
            } else {
                if (sendTextMethod == null) {
                    sendTextMethod = ReflectionUtils.getDeclaredMethod(smsService.getClass(),
                            "sendTextForSubscriber", long.class, String.class, String.class, String.class, String.class,
                            PendingIntent.class, PendingIntent.class);
                }

                // Arguments follow the resolved signature: subscription id, package name,
                // destination, a null String, body, then the two pending intents.
                sendTextMethod.invoke(smsService, subscriptionId, context.getPackageName(), number, null, text,
                        sentIntent, deliveryIntent);
            }
            // Reaching here means the invoke returned; every failure leaves through an exception,
            // so this method never returns false.
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            DebugLog.logInfo(TDMTag, "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            DebugLog.logInfo(TDMTag, "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            DebugLog.logInfo(TDMTag, "Exception");
            e.getMessage();
            throw e;
        }
    }

    /**
     * @param ctx application context
     * @return an instance of the TelephonySimManager
     */
    public static synchronized DeviceManager getInstance5(Context ctx) {
        // The context is replaced on every call, even when the instance already exists, while the
        // constructor's provider probes run only once per process.
        context = ctx;
        if (instance != null) {
            return instance;
        } else {
            instance = new TelephonySimManager();
            return instance;
        }
    }

    /**
     * Get the current state of the SIM card depending upon the slot Id
     * 
     * @param slotId int
     * @return dSimState
     */
    @Override
    public final int getSimState(int slotId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }

        // Resolves the hidden int-slot overload of getSimState; without it the state is reported
        // as SIM_STATE_UNKNOWN.
        Method method = ReflectionUtils.getDeclaredMethod(tm.getClass(), "getSimState", int.class);
        if (method == null) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }

        try {
            // Unboxes the Integer result; remote and null-pointer failures below fall through to
            // SIM_STATE_UNKNOWN, as they do in the string getters.
            return (Integer) method.invoke(tm, slotId);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // treated as unknown state
            } else if (e.getCause() instanceof NullPointerException) {
                // treated as unknown state
            } else {
                throw new RuntimeException(e.getCause());
            }
        }

        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * Get the SubscriberId using the SubscriptionId
     * 
     * @param subscriptionId long
     * @return subscriberId
     */
    @Override
    public final String getSubscriberId(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getSubscriberId", subscriptionId);
    }

    /**
     * Places a call to the given number on the given SIM slot.
     * 
     * @param context Context
     * @param smsid number to call
     * @param subscriptionId SIM slot
     */
    @Override
    public final void setDefaultSmsSubscription(final Context context, final String smsid, final int subscriptionId) {
        DebugLog.logDebug(TDMTag, "initiateCall : num : " + smsid + " simSlot : " + subscriptionId);
        // A null number does nothing: no call is placed and no analytics event is logged.
        if (smsid != null) {
            // Can throw, because getSubIdForSlot rethrows its failures and this line sits outside
            // the try; only ActivityNotFoundException is caught below.
            int callLogSubscriptionId = getSubIdForSlot(subscriptionId);
            DebugLog.logDebug(TDMTag,
                    "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : "
                            + callLogSubscriptionColumn);
            try {
                String numberString = smsid;
                // A raw '#' would end the tel: URI at the fragment, so it is percent-encoded:
                // "*123#" becomes "*123%23".
                if (numberString.contains("#")) {
                    numberString = smsid.replace("#", Uri.encode("#"));
                }
                Intent callIntent = new Intent("android.intent.action.CALL");
                // Restricted to the telecom package, so startActivity fails with
                // ActivityNotFoundException, which is logged, when that package has no matching
                // activity.
                callIntent.setPackage("com.android.server.telecom");
                callIntent.setData(Uri.parse("tel:" + numberString));
                // The sub id only decides whether the extra is added; the extra carries the
                // original slot number, and a slot with no subscription (-1) gets no extra.
                if (-1 != callLogSubscriptionId) {
                    callIntent.putExtra("simSlot", subscriptionId);
                }
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NgnAppInfo.getContext().startActivity(callIntent);
                AnalyticsLogger.logAppMoCs2();
            } catch (ActivityNotFoundException activityException) {
                DebugLog.logError("Calling a Phone Number", "Call failed" + activityException.toString());
            }
        }
    }

    /**
     * @return boolean
     */
    @Override
    public final boolean isDualSim() {
        DebugLog.logInfo(TDMTag, "Enter Dual SIM");
        // True only when the trimmed brand equals one of the five brand strings and the trimmed
        // model equals one of the five model strings, ignoring case; any brand can pair with any
        // model, so a listed brand with an unlisted model gives false.
        return ((("micromax").equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
                || (("sony").equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
                || (("Intex").equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
                || (("Asus").equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
                || (("Xiaomi").equalsIgnoreCase(Build.BRAND.toLowerCase().trim())))
                && ((("micromax e471").equalsIgnoreCase(Build.MODEL.toLowerCase().trim()))
                        || (("Redmi 2 Prime").equalsIgnoreCase(Build.MODEL.toLowerCase().trim()))
                        || (("E2363").equalsIgnoreCase(Build.MODEL.toLowerCase().trim()))
                        || (("E471").equalsIgnoreCase(Build.MODEL.toLowerCase().trim()))
                        || (("ASUS_Z00AD").equalsIgnoreCase(Build.MODEL.toLowerCase().trim())));
    }

    /**
     * Send a text message on a dual SIM device
     * 
     * @param number String
     * @param smsMessageParts ArrayList<String>
     * @param sentIntents ArrayList<PendingIntent>
     * @param deliveryIntents ArrayList<PendingIntent>
     * @param simSlot int
     * @return result
     */
    @Override
    public final boolean sendMultipartSms(final String number, final ArrayList<String> smsMessageParts,
            final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
            final int simSlot) {
        String smsc = null;
        boolean result = false;
        // sentIntents and deliveryIntents must hold at least as many entries as there are parts,
        // or get(i) throws partway through sending.
        int pieces = smsMessageParts.size();
        DebugLog.logDebug(TDMTag, "Send Multipart Message : " + number + "====" + smsc);
        for (int i = 0; i < pieces; i++) {
            PendingIntent sentIntent = sentIntents.get(i);
            PendingIntent deliveryIntent = deliveryIntents.get(i);
            // Each part goes out as its own single-text send on the same slot; result ends up true
            // after any part, and stays false only when the parts list is empty.
            result = sendSingleTextMessage(number, smsMessageParts.get(i), sentIntent, deliveryIntent, simSlot);
        }
        return result;
    }

    /**
     * Gets the current SIM SUBID for the slot
     * 
     * @param slotId
     * @return the subscription id to use.
     */
    @Override
    public final int getSubIdForSlot(final int slotId) {
        DebugLog.logInfo(TDMTag, "getSubscriptionId : slotId : " + slotId);
        try {
            if (subService == null) {
                subService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
            }

            if (getSubIdMethod == null) {
                getSubIdMethod = ReflectionUtils.getDeclaredMethod(subService.getClass(), "getSubId", int.class);
            }

            // ISub reports a long array of subscription ids for the slot; only the first entry is
            // used, so a non-null result must have at least one element.
            long[] result = (long[]) getSubIdMethod.invoke(subService, slotId);
            // Narrows the long id to int; a null array, meaning no subscription in that slot, maps
            // to -1, which setDefaultSmsSubscription uses to skip its slot extra.
            return result != null ? (int) result[0] : -1;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            DebugLog.logInfo(TDMTag, "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            DebugLog.logInfo(TDMTag, "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            DebugLog.logInfo(TDMTag, "Exception");
            e.getMessage();
            throw e;
        }
    }

    /**
     * Reads the subscription id from an intent.
     * 
     * @param intent - received intent
     * @return the subscription id extra
     */
    @Override
    public final int getSubIdFromIntent(final Intent intent) {
        // The extra is read as a long and narrowed to int. A missing key yields 0.
        return (int) intent.getLongExtra("subscription", 0);
    }

    /**
     * @return the call log column holding the subscription
     */
    @Override
    public final String getDeviceId() {
        // Returns the call log column chosen by the constructor probe, or the empty string when
        // none matched.
        return callLogSubscriptionColumn;
    }

    /**
     * @param SubscriptionId long
     * @return simOperatorName
     */
    @Override
    public final String getSimOperatorName(final long SubscriptionId) {
        DebugLog.logInfo(TDMTag, "getSimOperatorNameBySubscriptionId : subscriptionId : " + SubscriptionId);
        return getTelephonyStringForSubscription("getSimOperatorName", SubscriptionId);
    }

    /**
     * @return the SMS column holding the subscription
     */
    @Override
    public final String getMeid() {
        // Returns the SMS column chosen by the constructor probe, using the same empty-string
        // rule.
        return smsSubscriptionColumn;
    }

    /**
     * Get the voice mail number using the SubscriptionId
     * 
     * @param subscriptionId long
     * @return voiceMailNumber
     */
    @Override
    public final String getVoiceMailNumber(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getVoiceMailNumber", subscriptionId);
    }

    /**
     * @return the call log column holding the iccid
     */
    @Override
    public final String getImsi() {
        // Returns "iccid" when the call log has that column, otherwise the empty string.
        return callLogIccidColumn;
    }

    /**
     * @param subscriptionId long
     * @return simoperator
     */
    @Override
    public final String getSimOperator(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getSimOperator", subscriptionId);
    }

    /**
     * @return imei
     */
    @Override
    public final String getImei() {
        DebugLog.logInfo(TDMTag, "getDeviceIdBySlotId : simSlot : " + 0);
        // Goes through the slot helper, so the value always comes from slot 0 and the logged slot
        // is fixed at 0 to match.
        return getTelephonyStringForSlot("getDeviceId");
    }

    /**
     * @param subscriptionId long
     * @return simcountryiso
     */
    @Override
    public final String getSimCountryIso(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getSimCountryIso", subscriptionId);
    }

    /**
     * @param subscriptionId long
     * @return networkcountryiso
     */
    @Override
    public final String getNetworkCountryIso(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getNetworkCountryIso", subscriptionId);
    }

    /**
     * @param subscriptionId long
     * @return networkOperator
     */
    @Override
    public final String getNetworkOperator(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getNetworkOperator", subscriptionId);
    }

    @Override
    public final int getSimStateForSub(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getSlotId : subscriptionId : " + subscriptionId);
        try {
            // Uses its own service and method cache, apart from getSubIdForSlot, even though both
            // resolve the same "isub" service.
            if (subSlotService == null) {
                subSlotService = getServiceBinder("isub", "com.android.internal.telephony.ISub");
            }

            if (getSlotIdMethod == null) {
                getSlotIdMethod = ReflectionUtils.getDeclaredMethod(subSlotService.getClass(), "getSlotId",
                        long.class);
            }

            // Returns the slot that ISub reports for the subscription; a null result fails while
            // unboxing to int and is rethrown through the generic catch.
            return (Integer) getSlotIdMethod.invoke(subSlotService, subscriptionId);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            DebugLog.logInfo(TDMTag, "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            DebugLog.logInfo(TDMTag, "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            DebugLog.logInfo(TDMTag, "Exception");
            e.getMessage();
            throw e;
        }
    }

    @Override
    public final String getSimSerialNumber(final long subscriptionId) {
        DebugLog.logInfo(TDMTag, "getSimSerialNumber : subscriptionId : " + subscriptionId);
        return getTelephonyStringForSubscription("getSimSerialNumber", subscriptionId);
    }

    @Override
    public final boolean isSmsIntent(final Intent intent) {
        // A missing "simSlot" extra reads as 0, so only an explicit value of 1 returns true.
        return intent.getIntExtra("simSlot", 0) == 1;
    }
}
