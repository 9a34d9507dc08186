/*
 * Supplies carrier-specific defaults and policy answers to the calling and messaging engine, on
 * top of the base CarrierRules it extends. disconnect() sets the app identity, registers the
 * singleton from getInstance() as the app host and registers the in-call UI, then seeds the engine
 * settings through persistActivationInfo() and persistCarrierSpecificInfo(). Most seeded keys are
 * written only when still unset, so values already stored survive. initializeActivationInfo()
 * writes caller-supplied activation values before running the same seeding, so those values are
 * kept. The remaining overrides answer from fixed literals, resource arrays, the Android
 * airplane-mode setting or values read back from the shared settings store.
 */
package com.ixvolia.ello.carrier;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.AppUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;

public final class CarrierRules extends com.selnevan.ello.CarrierRules {

    /**
     * Starts at 0 and is read through getCounter().
     */
    private static int counter = 0;
    /**
     * These static defaults are copied into settings by persistActivationInfo() only when the
     * matching key is empty. Boolean flags are stored as the strings "true" or "false".
     */
    public static boolean showMessagingIconReminder = true;
    public static String prefMode = "AOI";
    public static String provisioningMode = "AUTO-PROVISIONING";
    public static boolean sonusSbcEnabled = false;
    public static boolean psToPsHoSupported = false;
    public static boolean videoEcallEnabled = false;
    /**
     * Set by persistActivationInfo() to the builder's result when the matching settings URL key is
     * empty.
     */
    public static String phase1Url;
    public static String phase2Url;
    /**
     * Shared handle to the engine settings. Each ensure*Setting helper and the camera step
     * reassign it from Engine.initMediaStack() before use.
     */
    private static NgnSettings settings;

    /**
     * Bitwise OR of the native enum values of twelve video sizes, sqcif through 1080p.
     * persistCarrierSpecificInfo() stores it as CAMERA_RESOLUTION_FLAGS when that key reads 0.
     */
    public static final int cameraResolutionFlags = tmedia_pref_video_size_t.tmedia_pref_video_size_sqcif.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_qcif.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_qvga.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_cif.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_hvga.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_vga.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_4cif.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_svga.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_480p.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_720p.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_16cif.swigValue()
            | tmedia_pref_video_size_t.tmedia_pref_video_size_1080p.swigValue();

    /**
     * Bitwise OR of the native ids of three codecs (PCMA, PCMU, H.264 baseline), seeded as
     * CARRIER_CODEC_FLAGS.
     */
    public static final int carrierCodecFlags = tdav_codec_id_t.tdav_codec_id_pcma.swigValue()
            | tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()
            | tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue();

    /**
     * A ready SIM yields false when its IMSI is null or empty, or when it matches no entry of a
     * non-empty accepted PLMN list. A SIM that is not ready returns true because result starts as true.
     */
    public static boolean isValidSim() {
        final Context context = SmartChatApplication.getContext();
        TelephonyInfo telInfo = TelephonyInfo.getInstance(context);
        final String IMSI = telInfo.getSubscriberId(0);
        DebugLog.logDebug("SmartChat:CarrierRules", "IMSI is : " + IMSI);
        String[] plmnList = context.getResources().getStringArray(R.array.validPLMN);
        boolean result = true;
        do {
            // Only a ready SIM is checked further
            if (telInfo.getSimState(0) != TelephonyManager.SIM_STATE_READY) {
                break;
            }
            //Verify if Imsi is empty or null
            if (StringUtils.isNullOrEmpty(IMSI)) {
                result = false;
                break;
            }
            // With an empty accepted list, result stays true and any non-empty IMSI passes.
            if (plmnList != null && plmnList.length > 0) {
                DebugLog.logDebug("SmartChat:CarrierRules", "PMLN is > 0 : " + plmnList.length);
                // A non-empty PLMN_OVERRIDE setting is appended as one extra accepted prefix,
                // without changing the resource array itself.
                String easterEggPlmnVal = Engine.initMediaStack().getSettings().getString(ConfigKeys.PLMN_OVERRIDE, "");
                if (easterEggPlmnVal != null && !easterEggPlmnVal.isEmpty()) {
                    DebugLog.logDebug("SmartChat:CarrierRules", "Plmn entry from easter egg, plmnCode is : " + easterEggPlmnVal);
                    List<String> plmnEntries = new ArrayList<String>();
                    List<String> fixedItems = Arrays.asList(plmnList);
                    plmnEntries = new ArrayList<String>(fixedItems);
                    plmnEntries.add(easterEggPlmnVal);
                    // The target array is one slot short, so toArray allocates a correctly sized
                    // array holding the resource entries plus the override.
                    plmnList = plmnEntries.toArray(new String[fixedItems.size()]);
                    int plmnValLength = plmnList.length;
                    DebugLog.logDebug("SmartChat:CarrierRules", "After adding Plmn entry from easter Egg, plmnArray.length : " + plmnValLength);
                }

                // Matching is by prefix. An entry "12345" accepts IMSI "123456789012345", while no
                // entry matching leaves result false.
                result = false;
                for (String aPlmnList : plmnList) {
                    if (IMSI.startsWith(aPlmnList)) {
                        result = true;
                        break;
                    }
                }

            }
        } while (false);
        DebugLog.logDebug("SmartChat:CarrierRules", "isValidSIM : " + result);
        return result;
    }

    public static boolean isCarrierCallSupported() {
        return true;
    }

    public static boolean isEmergencyCallOverWifiSupported() {
        boolean bIsEMCallOverWiFiSupported = true;
        DebugLog.logDebug("SmartChat:CarrierRules", "bIsEMCallOverWiFiSupported : " + bIsEMCallOverWiFiSupported);
        return bIsEMCallOverWiFiSupported;
    }

    public static boolean isUssdRoutedOverIp() {
        DebugLog.logDebug("SmartChat:CarrierRules", "Enter isRouteForInterrogateUSSDOverIP ");
        return false;
    }


    public static boolean isFeatureEnabled() {
        return true;
    }

    private static CarrierRules instance = null;

    /**
     * Lazily creates one shared instance on the first call and returns that same object
     * afterwards.
     */
    public static CarrierRules getInstance() {
        if (instance == null) {
            instance = new CarrierRules();
        }
        return (instance);
    }

    /**
     * Always reports true, after logging the fixed value.
     */
    @Override
    public final boolean isWifiCallEnabled() {
        boolean bIsHowToMakeCallTutReq = true;
        DebugLog.logDebug("SmartChat:CarrierRules", "bIsHowToMakeCallTutReq : " + bIsHowToMakeCallTutReq);
        return bIsHowToMakeCallTutReq;
    }

    /**
     * Forwards call-end statistics to AnalyticsUtil.onCallEnd2(). Any RecordException it raises
     * propagates to the caller.
     */
    @Override
    public final void recordCall(final long audioBytes,
            final String filename,
            final int callEndReason,
            final int nwQualityCode) throws RecordException {
        AnalyticsUtil.onCallEnd2(audioBytes, filename, callEndReason, nwQualityCode);
    }

    /**
     * Forwards a failed-call report to AnalyticsUtil.onCallFailed() unchanged.
     */
    @Override
    public final void sendRequest(final String errMsg,
            final int callEndReason,
            final CallRecord.CallDirection callDirection) {
        AnalyticsUtil.onCallFailed(errMsg, callEndReason, callDirection);
    }

    /**
     * Defaults for PROTO_STAGE1 and PROTO_STAGE2, written only when those keys are empty.
     */
    private String protoStage1 = "https";
    private String protoStage2 = "https";
    /**
     * Written unconditionally as IS_ALTERNATE_NUMBER_ENABLED on every persistActivationInfo() run.
     */
    public boolean alternateNumberRequired = false;

    /**
     * The prefMode and provisioningMode parameters shadow the static fields, which stay unchanged.
     * prefMode is written to DEFAULT_NETWORK_MODE, not PREF_MODE.
     */
    public final void initializeActivationInfo(final String stage1Url, final String phase2Url,
            final String prefMode, final String oprId,
            final String defaultCountry, final String provisioningMode, final boolean hideOTP) {
        DebugLog.logInfo("SmartChat:CarrierRules", "initializeActivationInfo");
        NgnSettings settings = Engine.initMediaStack().getSettings();

        // Logs the PHASE1_URL stored before it is overwritten below.
        DebugLog.logInfo("SmartChat:CarrierRules", "  initializeActivationInfo url" + Engine.initMediaStack().getSettings().getString(ConfigKeys.PHASE1_URL, ""));

        DebugLog.logInfo("SmartChat:CarrierRules", "  initializeActivationInfo stage1url" + stage1Url);
        settings.putString(ConfigKeys.PHASE1_URL, stage1Url);
        settings.putString(ConfigKeys.PHASE2_URL, phase2Url);
        settings.putString(ConfigKeys.DEFAULT_NETWORK_MODE, prefMode);
        settings.putString(ConfigKeys.OPERATOR_ID, oprId);
        settings.putString(ConfigKeys.DEFAULT_COUNTRY_CODE, defaultCountry);
        settings.putString(ConfigKeys.PROVISIONING_MODE, provisioningMode);
        settings.putBoolean(ConfigKeys.HIDE_OTP, hideOTP);
        settings.reset();
        // The values written above make those keys non-empty, so the fill-if-empty checks in
        // persistActivationInfo() keep them. An empty argument leaves its key empty and lets the
        // default seeding replace it.
        persistCarrierSpecificInfo();
        persistActivationInfo();
    }

    public boolean enabled = true;

    private HashSet<String> lsnNumbers = new HashSet<String>();

    /**
     * True when the platform recognizes the number as an emergency number, or when it exactly
     * equals an entry of the emergencyIndexCode resource array. No normalization is applied, so
     * "911 " would not match "911".
     */
    @Override
    public final boolean isSpecialNumber(final String phoneNumber) {
        String[] phoneNumberArray = NgnAppInfo.getContext().getResources()
                .getStringArray(R.array.emergencyIndexCode);
        int newLength = phoneNumberArray.length;
        DebugLog.logDebug("SmartChat:CarrierRules", "is emergency numbesize: " + newLength);
        return PhoneNumberUtils.isEmergencyNumber(phoneNumber) ||
                (phoneNumberArray != null && phoneNumberArray.length > 0
                        && Arrays.asList(phoneNumberArray).contains(phoneNumber));
    }

    /**
     * Order matters here. The package name and custom name are set before the singleton is
     * registered as app host, and the in-call UI is registered before settings are seeded.
     */
    @Override
    public final void disconnect() {
        DebugLog.logInfo("SmartChat:CarrierRules", "initializeCarrier");

        NgnAppInfo.setPackageName(SmartChatApplication.packageName);
        NgnAppInfo.setCustomName("YOUR_API_KEY");

        AppLibRegistry.setAppHost(CarrierRules.getInstance());

        SmartChatInCallUi.register();
        persistActivationInfo();
        persistCarrierSpecificInfo();
    }

    /**
     * Seeds activation-related keys one by one, writing each only when its current string value is
     * empty. Previously stored or explicitly initialized values are left as they are.
     */
    private void persistActivationInfo() {

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter persistActivationInfo");
        NgnSettings settings = Engine.initMediaStack().getSettings();
        String empty = "";

        if (settings.getString(ConfigKeys.PROTO_STAGE1, empty).isEmpty()) {
            settings.putStringWithFlag(ConfigKeys.PROTO_STAGE1, protoStage1, true);
            DebugLog.logInfo("SmartChat:CarrierRules", "protoStage1 (initialized): " + protoStage1);
        }

        if (settings.getString(ConfigKeys.PROTO_STAGE2, empty).isEmpty()) {
            settings.putStringWithFlag(ConfigKeys.PROTO_STAGE2, protoStage2, true);
            DebugLog.logInfo("SmartChat:CarrierRules", "protoStage2 (initialized): " + protoStage2);
        }

        if (settings.getString(ConfigKeys.PROVISIONING_MODE, empty).isEmpty()) {
            settings.putString(ConfigKeys.PROVISIONING_MODE, provisioningMode);
            DebugLog.logInfo("SmartChat:CarrierRules", "provisioningMode: " + provisioningMode);
        }

        // DEFAULT_NETWORK_MODE is derived only in the same run that first fills PREF_MODE. With
        // the default prefMode "AOI" and both keys empty, it becomes "INET"; any other prefMode
        // gives "CELL".
        if (settings.getString(ConfigKeys.PREF_MODE, empty).isEmpty()) {
            settings.putString(ConfigKeys.PREF_MODE, prefMode);
            DebugLog.logInfo("SmartChat:CarrierRules", "prefMode: " + prefMode);
            if (settings.getString(ConfigKeys.DEFAULT_NETWORK_MODE, empty).isEmpty()) {
                if (prefMode == "AOI") {
                    settings.putString(ConfigKeys.DEFAULT_NETWORK_MODE, "INET");
                }
                else {
                    settings.putString(ConfigKeys.DEFAULT_NETWORK_MODE, "CELL");
                }
            }
        }

        if (settings.getString(ConfigKeys.PHASE1_URL, empty).isEmpty()) {
            // The fixed path is stored first and then replaced by AppUtils.buildPhase1Url(), so the
            // value that stays is whatever it returns.
            settings.putStringWithFlag(ConfigKeys.PHASE1_URL,
                    "activation.acme.example/activation-server/2.0/activate", true);
            phase1Url = AppUtils.buildPhase1Url();
            settings.putString(ConfigKeys.PHASE1_URL, phase1Url);
            DebugLog.logInfo("SmartChat:CarrierRules", "Phase1completeURL: " + phase1Url);
        }

        if (settings.getString(ConfigKeys.PHASE2_URL, empty).isEmpty()) {
            // Same sequence as PHASE1_URL: the stored value ends up as AppUtils.buildPhase2Url().
            settings.putStringWithFlag(ConfigKeys.PHASE2_URL,
                    "activation.acme.example/activation-server/2.0/activate", true);
            phase2Url = AppUtils.buildPhase2Url();
            settings.putString(ConfigKeys.PHASE2_URL, phase2Url);
            DebugLog.logInfo("SmartChat:CarrierRules", "Phase2completeURL: " + phase2Url);
        }

        // Writes an empty string, so this key still reads as empty on the next run and is
        // rewritten then.
        if (settings.getString(ConfigKeys.OPERATOR_ID, empty).isEmpty()) {
            settings.putString(ConfigKeys.OPERATOR_ID, "");
            DebugLog.logInfo("SmartChat:CarrierRules", "oprId: ");
        }

        if (settings.getString(ConfigKeys.SONUS_SBC_ENABLED, empty).isEmpty()) {
            settings.putString(ConfigKeys.SONUS_SBC_ENABLED, sonusSbcEnabled ? "true" : "false");
            DebugLog.logInfo("SmartChat:CarrierRules", "SONUS_SBC: " + sonusSbcEnabled);
        }

        if (settings.getString(ConfigKeys.PS_TO_PS_HO_SUPPORTED, empty).isEmpty()) {
            settings.putString(ConfigKeys.PS_TO_PS_HO_SUPPORTED, psToPsHoSupported ? "true" : "false");
            DebugLog.logInfo("SmartChat:CarrierRules", "PStoPSHOSupported: " + psToPsHoSupported);
        }
        if (settings.getString(ConfigKeys.VIDEO_ECALL_ENABLED, empty).isEmpty()) {
            settings.putString(ConfigKeys.VIDEO_ECALL_ENABLED, videoEcallEnabled ? "true" : "false");
            DebugLog.logInfo("SmartChat:CarrierRules", "ISVIDEOECALLNABLED: " + videoEcallEnabled);
        }
        if (settings.getString(ConfigKeys.SHOW_MESSAGING_ICON_REMINDER, empty).isEmpty()) {
            settings.putString(ConfigKeys.SHOW_MESSAGING_ICON_REMINDER, showMessagingIconReminder ? "true" : "false");
            DebugLog.logInfo("SmartChat:CarrierRules", "SHOW_REMINDER_TO_MOVE_MESSAGING_APP_ICONS: " + showMessagingIconReminder);
        }

        // Unlike the keys above, this one is written even when already set, so the field value
        // always wins.
        settings.putBoolean("IS_ALTERNATE_NUMBER_ENABLED", this.alternateNumberRequired);
        settings.reset();
        DebugLog.logInfo("SmartChat:CarrierRules", "isAlternateNumberRequired: " + this.alternateNumberRequired);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit persistActivationInfo");
    }

    /**
     * Seeds media, registration and feature defaults through the ensure*Setting helpers. Two steps
     * differ from that pattern: CONFIG_PUSH_TEXT and IPSEC_IP_TYPE are written on every call,
     * overwriting stored values.
     */
    private static void persistCarrierSpecificInfo() {
        DebugLog.logInfo("SmartChat:CarrierRules", "persistCarrierSpecificInfo");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setCarrierSpecificCodecs()");
        ensureIntSetting(ConfigKeys.CARRIER_CODEC_FLAGS, carrierCodecFlags);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setCarrierSpecificCodecs()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setCarrierSpecificCameraResolution()");
        settings = Engine.initMediaStack().getSettings();
        // Uses 0 as the unset marker, unlike the ensure*Setting helpers, so any non-zero stored
        // mask is kept.
        if (settings.getInt(ConfigKeys.CAMERA_RESOLUTION_FLAGS, 0) == 0) {
            settings.putInt(ConfigKeys.CAMERA_RESOLUTION_FLAGS, cameraResolutionFlags);
            settings.reset();
        }
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setCarrierSpecificCameraResolution()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setCarrierSpecific3WCSettings()");
        ensureStringSetting(ConfigKeys.USE_3WC, "false");
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setCarrierSpecific3WCSettings()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setCarrierSpecificKeepAlive()");
        ensureBooleanSetting(ConfigKeys.KEEP_ALIVE_ENABLED, true);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setCarrierSpecificKeepAlive()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setCarrierSpecificUsageOfSRTPSecurityHeaders()");
        ensureBooleanSetting(ConfigKeys.SRTP_SECURITY_HEADERS, false);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setCarrierSpecificUsageOfSRTPSecurityHeaders()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setRegistrationExpireValue");
        // Registration expiry default of 3600, which is one hour if the engine reads it as
        // seconds.
        ensureIntSetting(ConfigKeys.REGISTRATION_EXPIRE, 3600);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setRegistrationExpireValue");
        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setPrecondition()");
        ensureBooleanSetting(ConfigKeys.PRECONDITION_ENABLED, false);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setPrecondition()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setIsHideOTP()");
        ensureBooleanSetting(ConfigKeys.HIDE_OTP, false);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setIsHideOTP()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setIgnoreAirplaneModePreconditions");
        ensureBooleanSetting(ConfigKeys.IGNORE_AIRPLANE_MODE, false);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setIgnoreAirplaneModePreconditions");

        final String configPushText = "Mothership 4321";
        DebugLog.logDebug("ICarrierRules",
                new StringBuilder("Config Push Text is: ").append(configPushText).toString());
        // Written with the flag on each call, so this text replaces whatever was stored.
        Engine.initMediaStack().getSettings()
                .putStringWithFlag(ConfigKeys.CONFIG_PUSH_TEXT, configPushText, true);

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setDefaultCountryCode()");
        ensureStringSetting(ConfigKeys.DEFAULT_COUNTRY_CODE, "us");
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setDefaultCountryCode()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setDefaultGroupMessaging()");
        ensureBooleanSetting(ConfigKeys.DEFAULT_GROUP_MESSAGING, true);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setDefaultGroupMessaging()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setDefaultVoDcControlMenu()");
        DebugLog.logInfo("SmartChat:CarrierRules", "VODC control menu is enabled," +
                "VoDC and VoDC roaming by default are disabled");
        ensureBooleanSetting(ConfigKeys.VODC_MENU_ENABLED, false);
        ensureBooleanSetting(ConfigKeys.VODC_ROAMING_ENABLED, false);
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setDefaultVoDcControlMenu()");

        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setIpTypeForIPSec()");

        // This local shadows the static settings field for the remainder of the method.
        final NgnSettings settings = Engine.initMediaStack().getSettings();
        settings.putStringWithFlag(ConfigKeys.IPSEC_IP_TYPE, "ipv4", true);
        settings.reset();
        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setIpTypeForIPSec()");

    }

    /**
     * Reads with value itself as the default, so the write happens when the key is absent or
     * already holds value. A different stored value is left untouched. Always returns true.
     */
    private static boolean ensureIntSetting(final String key, final int value) {
        settings = Engine.initMediaStack().getSettings();
        if (settings.getInt(key, value) == value) {
            settings.putInt(key, value);
            settings.reset();
        }
        return (true);
    }

    /**
     * Same rule as ensureIntSetting, using equals() on the string read back with value as its
     * default.
     */
    private static boolean ensureStringSetting(final String key, final String value) {
        settings = Engine.initMediaStack().getSettings();
        if (settings.getString(key, value).equals(value)) {
            settings.putString(key, value);
            settings.reset();
        }
        return (true);
    }

    /**
     * Same rule as ensureIntSetting for booleans. A stored true is kept when value is false, and a
     * stored false is kept when value is true.
     */
    private static boolean ensureBooleanSetting(final String key, final boolean value) {
        settings = Engine.initMediaStack().getSettings();
        if (settings.getBoolean(key, value) == value) {
            settings.putBoolean(key, value);
            settings.reset();
        }
        return (true);
    }

    /**
     * True only on an exact match against the emergencyHotline resource array. The lsnNumbers set
     * is only logged here.
     */
    @Override
    public final boolean canSendTo(String phoneNo) {
        String[] phoneNumberArray = NgnAppInfo.getContext().getResources()
                .getStringArray(R.array.emergencyHotline);
        DebugLog.logDebug("SmartChat:CarrierRules", "is LSN numbesize: " + lsnNumbers.size());
        return phoneNumberArray != null && phoneNumberArray.length > 0
                && Arrays.asList(phoneNumberArray).contains(phoneNo);
    }

    /**
     * Returns the private clearOnRead flag, initialized false.
     */
    @Override
    public final boolean isReady() {
        return (clearOnRead);
    }

    public static boolean isLegacyRoutingEnabled() {
        return false;
    }

    /**
     * Returns -1 when airplane mode is on and IGNORE_AIRPLANE_MODE is false, otherwise 0. For
     * example, airplane mode on with the ignore flag true falls through to the final return 0.
     */
    @Override
    public final int getState() {
        DebugLog.logInfo("SmartChat:CarrierRules", "Enter applyCarrierRegistrationRules()");

        // The airplane-mode flag moved from Settings.System to Settings.Global at API 17
        // (JELLY_BEAN_MR1), so the lookup is chosen by SDK level.
        boolean airplaneModeOn =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                        Settings.System.getInt(SmartChatApplication.getContext().getContentResolver(),
                                Settings.System.AIRPLANE_MODE_ON, 0) != 0 :
                        Settings.Global.getInt(SmartChatApplication.getContext().getContentResolver(),
                                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        if (airplaneModeOn) {
            NgnSettings mySettings = Engine.initMediaStack().getSettings();
            if (!mySettings.getBoolean(ConfigKeys.IGNORE_AIRPLANE_MODE, false)) {
                DebugLog.logDebug("SmartChat:CarrierRules", "Returning error as airplane mode is on.");
                return -1;
            }
        } else {
            DebugLog.logDebug("SmartChat:CarrierRules", "Returning OK as airplane mode is off.");
            return 0;
        }
        return 0;
    }

    @Override
    public final void start() {
        DebugLog.logInfo("SmartChat:CarrierRules", "Enter setCarrierSpecificCodecPriority()");

        // Assigns priorities 1 to 10 in call order: PCMA, PCMU, the four AMR variants, G.729AB,
        // G.722, iLBC, then H.264 baseline.
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_pcma.swigValue(), 1);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_pcmu.swigValue(), 2);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue(), 3);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue(), 4);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue(), 5);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue(), 6);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_g729ab.swigValue(), 7);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_g722.swigValue(), 8);
        SipStack.setCodecPriority_2(tdav_codec_id_t.tdav_codec_id_ilbc.swigValue(), 9);
        SipStack.setCodecPriority_2(
                tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue(), 10);

        DebugLog.logInfo("SmartChat:CarrierRules", "Exit setCarrierSpecificCodecPriority()");

    }

    /**
     * Returns a fixed prompt literal rather than a number.
     */
    @Override
    public final String getPhoneNumber() {
        return "Your Acme Access code is: ";
    }

    /**
     * Returns the public enabled field, which starts as true.
     */
    @Override
    public final boolean isRoaming() {
        return enabled;
    }

    @Override
    public final String getSimSerial() {
        return "GSI";
    }

    @Override
    public final String getSipUri() {
        return "IMEI";
    }

    @Override
    public final String getMccMnc() {
        return "http://www.acme.example/privacy/index.html";
    }

    @Override
    public final String getCarrierName() {
        return "http://www.acme.example/terms/index.html";
    }

    /**
     * When clearOnRead is true, OPERATOR_ID is blanked first, so the method returns "". Otherwise
     * it returns the stored operator id, or "" if unset.
     */
    @Override
    public final String getAuthName() {
        if (clearOnRead) {
            Engine.initMediaStack().getSettings().putString(ConfigKeys.OPERATOR_ID, "");
            Engine.initMediaStack().getSettings().reset();
        }
        return Engine.initMediaStack().getSettings().getString(ConfigKeys.OPERATOR_ID, "");
    }

    @Override
    public final String getDeviceId() {
        return "";
    }

    @Override
    public final String getDomain() {
        return "P-Last-Access-Network-Info";
    }

    @Override
    public final String getPassword() {
        return "us";
    }

    /**
     * msisdnHeader is final and initialized to null, so this returns null.
     */
    public final String getMsisdnHeader() {
        DebugLog.logDebug("SmartChat:CarrierRules", "returning MSISDN Header as " + msisdnHeader);
        return msisdnHeader;
    }

    private final boolean fallbackEnabled = false;
    private final boolean fallbackDisabled = false;
    private final boolean strictRouting = true;
    private final String msisdnHeader = null;
    private boolean clearOnRead = false;
    private final String ipVersion = "ipv4";

    /**
     * True only when SONUS_SBC_ENABLED reads "true" in any letter case. persistActivationInfo()
     * seeds that key from the static sonusSbcEnabled flag.
     */
    @Override
    public final boolean isEnabled() {
        return (Engine.initMediaStack().getSettings()
                .getString(ConfigKeys.SONUS_SBC_ENABLED, "false").equalsIgnoreCase("true"));
    }

    /**
     * Always returns false after logging.
     */
    @Override
    public final boolean register() {
        DebugLog.logDebug("SmartChat:CarrierRules", "isReactivateOnUpgrade() bReactivateOnUpgrade = "
                + false);
        return (false);
    }

    /**
     * True only when PS_TO_PS_HO_SUPPORTED reads "true" in any case and the device tag read from
     * settings is non-null and non-empty. Either check failing breaks out with false.
     */
    @Override
    public final boolean isActive() {
        boolean result = false;
        boolean psToPsHoSupported;
        psToPsHoSupported = Engine.initMediaStack().getSettings()
                .getString(ConfigKeys.PS_TO_PS_HO_SUPPORTED, "false").equalsIgnoreCase("true");
        final String deviceTag = Engine.initMediaStack().getSettings()
                .getString("STI. + TAG", ConfigKeys.STI_DEV_TAG);
        do {

            if (!psToPsHoSupported) {
                break;
            }

            if (StringUtils.isNullOrEmpty(deviceTag)) {
                break;
            }
            DebugLog.logDebug("SmartChat:CarrierRules", "isPStoPSHOSupported ret true ");
            result = true;
        } while (false);
        return result;
    }

    public static int getCounter() {
        return counter;
    }

    public static boolean isCarrierSupported() {
        return true;
    }

    /**
     * Returns the raw accepted-PLMN resource array, without the PLMN_OVERRIDE entry that
     * isValidSim() appends.
     */
    public static String[] getPlmnList(final Context context) {
        DebugLog.logDebug("SmartChat:CarrierRules", "getPLMNList");
        return context.getResources().getStringArray(R.array.validPLMN);
    }

}
