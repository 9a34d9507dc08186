/*
 * Holds process-wide app and device facts in static fields so any part of the engine can read them
 * without passing an object around. Most getters compute lazily and cache, using 0 or null to mean
 * not loaded yet. setContext must run before any getter that reaches context (version lookups,
 * system services, the GL check), or that getter throws NullPointerException. Device-family checks
 * test the lowercased Build.MODEL captured when the class loads. The save and upgrade methods
 * write into the settings store of Engine.initMediaStack() and commit it, while isConfigured reads
 * the named preferences file straight from a Context.
 */
package com.selnevan.ello.ngn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.SettingsStoreImpl;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.doubango.utils.utilsJNI;

public final class NgnAppInfo {

    /**
     * Singleton reference, set both by getInstance and by the constructor itself; all other
     * members are static, so nothing here depends on it.
     */
    private static NgnAppInfo instance;

    /**
     * Public and mutable; getVersionCode, getVersionName, getAudioManager, getConnectivityManager,
     * getDefaultDisplay2 and supportsOpenGlEs2 dereference it, so setContext has to be called
     * first.
     */
    public static Context context;

    private static String packageName = "com.ixvolia.ello";
    /**
     * A value of 0 doubles as not looked up yet, so getVersionCode repeats the package lookup on
     * every call while it stays 0.
     */
    private static int versionCode = 0;

    private static String customName;

    private static int sdkVersion;
    private static PackageManager packageManager;

    /**
     * Raw reqGlEsVersion from the device configuration; 0 means it has not been read yet.
     */
    private static int glEsVersion;
    
    /**
     * Portrait-normalised: updateDeviceSize puts the shorter side here and the longer side in
     * deviceHeight; both stay 0 until it runs.
     */
    private static int deviceWidth;
    private static int deviceHeight;

    private static AudioManager audioManager;
    private static ConnectivityManager connectivityManager;

    // builtin info
    public static String appName;
    /**
     * Lowercased once at class load, so the prefix checks below compare against lowercase
     * literals; getDeviceModel instead reads Build.MODEL afresh with its original case.
     */
    final static String deviceModel = Build.MODEL.toLowerCase();

    private static boolean isMMSConnected = false;

    private NgnAppInfo() {
        instance = this;
    }

    public static String getPackageName() {
        return packageName;
    }

    /** The name of the preferences file that holds the engine's settings. */
    public static String getSharedPreferencesName() {
        return ConfigKeys.PREFERENCES_NAME;
    }

    /**
     * Reads the stored previous version before overwriting it, so the debug log shows old and new
     * side by side (0 when the key is absent); the new value is then committed, so the next call
     * sees it as the previous one.
     */
    public static void saveAppVersion(int appVersion) {
        int currAppVer = appVersion;
        int preAppVersion;
        preAppVersion = Engine.initMediaStack().getSettings().getInt(ConfigKeys.PREVIOUS_APP_VERSION, 0);
        DebugLog.logDebug("SmartChat:NgnApplication", "Enter UpdateAppVersion: currAppVer : " + currAppVer + " preAppVersion:" + preAppVersion);

        Engine.initMediaStack().getSettings().putInt(ConfigKeys.PREVIOUS_APP_VERSION, appVersion);
        Engine.initMediaStack().getSettings().commit();
    }

    public static void setContext(Context context) {
        NgnAppInfo.context = context;
    }

    public static void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    public static void setMmsConnected(boolean isMMSConnected) {
        DebugLog.logDebug("SmartChat:NgnApplication", "Enter setisMMSConnected");
        NgnAppInfo.isMMSConnected = isMMSConnected;
    }

    public static String getCustomName() {
        return customName;
    }
    
    public static void setCustomName(String name) {
        customName = name;
    }

    public static boolean isConfigured(Context context) {
        // Reads the preferences file directly from the given Context instead of through the
        // engine's settings store; a missing DIAL_OUT_MSISDN gets the default "" and so counts as
        // not configured.
        SharedPreferences sp = context.getSharedPreferences(ConfigKeys.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String dialOutMsisdn = sp.getString(ConfigKeys.DIAL_OUT_MSISDN, "");
        final boolean isConfigured = dialOutMsisdn.equals("") ? false : true;
        return isConfigured;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Normalises to portrait whatever the current orientation: a 1920x1080 landscape report is
     * stored as width 1080 and height 1920, and a square display takes the else branch and stores
     * equal values.
     */
    public static void updateDeviceSize(Context context) {
        DebugLog.logInfo("SmartChat:NgnApplication", "Enter setDeviceWidth");
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.widthPixels < dm.heightPixels) {
        	deviceWidth=dm.widthPixels;
        	deviceHeight=dm.heightPixels;
        }else {
        	deviceWidth=dm.heightPixels;
        	deviceHeight=dm.widthPixels;
        }
    }

    /**
     * Writes and commits at once, unlike upgradeConfiguration, which batches many puts into one
     * commit.
     */
    public static void saveAppVersionName(String appVersionName) {
        DebugLog.logDebug("SmartChat:NgnApplication", "UpdateAppVersionName()");
        Engine.initMediaStack().getSettings().putString(ConfigKeys.APP_VERSION_NAME, appVersionName);
        Engine.initMediaStack().getSettings().commit();
    }

    /**
     * Creates the instance on first call; because the constructor also stores itself, both paths
     * leave the same object in instance.
     */
    public static NgnAppInfo getInstance() {
        if (instance == null) {
            instance = new NgnAppInfo();
        }
        return instance;
    }

    /**
     * Writes the configuration values expected after an app upgrade.
     */
    public static void upgradeConfiguration() {
        DebugLog.logDebug("SmartChat:NgnApplication", "saveConfigurationOnAppUpgrade()");
        
        // All puts below go into this one store and are persisted together by the single commit at
        // the end.
        SettingsStoreImpl ngnSettings = Engine.initMediaStack().getSettings();
        
        // default value true
        ngnSettings.putBoolean(ConfigKeys.MESSAGE_DELIVERY_REPORTS, true);
        ngnSettings.putBoolean(ConfigKeys.MESSAGE_READ_REPORTS, true);
        ngnSettings.putBoolean(ConfigKeys.MMS_AUTO_RETRIEVE, true);
        ngnSettings.putBoolean(ConfigKeys.MMS_ROAMING_RETRIEVE, true);
        
        ngnSettings.putBoolean(ConfigKeys.VOLTE_VOICE, true);
        ngnSettings.putBoolean(ConfigKeys.VOLTE_VIDEO, true);
        ngnSettings.putBoolean(ConfigKeys.VOLTE_MESSAGING, true);
        
        ngnSettings.putBoolean(ConfigKeys.CONVERSATION_SHOW_AVATAR, true);
        ngnSettings.putBoolean(ConfigKeys.CONVERSATION_SHOW_PREVIEW, true);
        ngnSettings.putBoolean(ConfigKeys.CONVERSATION_SHOW_DATE, true);
        ngnSettings.putBoolean(ConfigKeys.CONVERSATION_SHOW_UNREAD_COUNT, true);
        ngnSettings.putBoolean(ConfigKeys.CONVERSATION_SHOW_DRAFTS, true);
        ngnSettings.putBoolean(ConfigKeys.CONVERSATION_SHOW_STATUS, true);

        // get boolean value to set WiFiCalling setting ON or OFF
        DebugLog.logDebug("SmartChat:NgnApplication", "Enter isWiFiCallingFeatureEnabled");
        // Both flags are read before any WiFi-calling key is written, so the WIFI_CALLING_ENABLED
        // tested here is the value stored before this upgrade, not the one written below.
        boolean isWiFiCallingFeature = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_FEATURE, false);
        boolean isWiFiCallingOn = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
        boolean isWiFiCallingFeatureEnabled;
        // WiFi calling stays on only when both are true: feature true with enabled false gives
        // false, and all four WiFi-calling keys are then written as false.
        if (isWiFiCallingFeature && isWiFiCallingOn) {
            isWiFiCallingFeatureEnabled = true;
        } else {
            DebugLog.logDebug("SmartChat:NgnApplication", "isWiFiCallingFeatureEnabled return FALSE");
            isWiFiCallingFeatureEnabled = false;
        }

        // WiFi Calling ON
        if (isWiFiCallingFeatureEnabled) {
            // default ON
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_VOICE, true);
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_VIDEO, true);
            // default ON
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_ENABLED, true);
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_MESSAGING, true);
        } 
        // WiFi Calling OFF
        else {
            // default OFF
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_VOICE, false);
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_VIDEO, false);
            // default OFF
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
            ngnSettings.putBoolean(ConfigKeys.WIFI_CALLING_MESSAGING, false);
        }

        ngnSettings.commit();
    }

    /*
     * Helper method to return the sdk version for the device
     */
    public static int getSdkVersion() {
        // SDK_INT is at least 1 on any device, so the 0 marker is replaced on the first call and
        // the cache is used from then on.
        if (sdkVersion == 0) {
            sdkVersion = Build.VERSION.SDK_INT;
        }
        return sdkVersion;
    }

    /**
     * Helper method to return the device's model. If the model from {@link android.os.Build} is longer than 10
     * characters, only its first 9 characters are returned.
     */
    public static String getDeviceModel() {
        DebugLog.logDebug("SmartChat:NgnApplication", "Enter getDevicemodel");
        String model;
        // The boundary is 10 but the cut is 9: a 10-character model comes back whole, while an
        // 11-character one loses its last 2 characters.
        if (Build.MODEL.length() > 10) {
            model = Build.MODEL.substring(0, 9);
        } else {
            model = Build.MODEL;
        }
        return model;
    }

    /*
     * Helper method to know whether this device support Neon instructions
     */
    public static boolean hasNeonSupport() {
        // Asks native code for the CPU feature word and tests it against the mask from the NEON
        // constant; any shared bit makes the result true.
        final Integer _cpuFeatures = utilsJNI.AndroidUtils_getCpuFeatures();
        return ((_cpuFeatures.intValue() & org.doubango.utils.a_2.NEON.a()) != 0);
    }
    
    public static boolean isI5800Device(){
        return deviceModel.equalsIgnoreCase("gt-i5800");
    }
    
    public static boolean isHtcDevice(){
        return deviceModel.startsWith("htc");
    }
    
    public static boolean isZteOrLgDevice(){
        return deviceModel.startsWith("zte") || isLgDevice();     
    }

    public static boolean isToshibaDevice() {
        return (deviceModel.startsWith("toshiba"));
    }

    public static boolean isOnePlusDevice() {
        boolean returnValue = false;
        // Needs both the brand and the exact model; since deviceModel is already lowercase,
        // equalsIgnoreCase is what lets it match the uppercase literal.
        if (Build.BRAND.equalsIgnoreCase("oneplus") && deviceModel.equalsIgnoreCase("A0001")) {
            returnValue = true;
        }
        return returnValue;
    }

    public static boolean isSamsungDevice() {
        // A model counts as Samsung when it starts with any of five prefixes or contains "samsung"
        // anywhere; for example "sm-g900f" matches on the "sm-" prefix.
        return deviceModel.startsWith("gt-") || deviceModel.contains("samsung") || deviceModel.startsWith("sgh-") || deviceModel.startsWith("sph-")
                || deviceModel.startsWith("sm-") || deviceModel.startsWith("sch-");
    }

    /**
     * Returns the versionCode of the package, looked up once and cached.
     */
    public static int getVersionCode() {
        // The PackageManager is fetched from context once and kept. versionCode is looked up only
        // while it is still 0, so a package-not-found failure is logged, 0 is returned, and the
        // lookup is tried again on the next call.
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        if ((versionCode == 0) && (packageManager != null)) {
            try {
                versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logError("SmartChat:NgnApplication", "package name not found : " + e.toString());
                e.printStackTrace();
            }
        }

        return versionCode;
    }

    /**
     * Returns the versionName of package, if available.
     */
    public static String getVersionName() {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        if (packageManager != null) {
            try {
                // Not cached: the name is fetched on every call, and a missing package falls
                // through to the "0.0" fallback.
                String versionName = packageManager.getPackageInfo(packageName, 0).versionName;
                return versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logError("SmartChat:NgnApplication", "package name not found : " + e.toString());
                e.printStackTrace();
            }
        }
        return "0.0";
    }

    public static AudioManager getAudioManager() {
        if (audioManager == null) {
            // Fetched from context on first use and reused afterwards; getConnectivityManager
            // below caches in the same way.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public static ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public static Display getDefaultDisplay2() {
        // Looks up the WindowManager on every call instead of caching it as the audio and
        // connectivity managers are.
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    static public boolean supportsOpenGlEs2() {
        if (glEsVersion == 0) {
            // Read from ActivityManager once and cached; only a stored 0 would cause a fresh query
            // on a later call.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo configurationInfo = manager.getDeviceConfigurationInfo();
            glEsVersion = configurationInfo.reqGlEsVersion;
            DebugLog.logDebug("SmartChat:NgnApplication", "sGlEsVersion : " + glEsVersion);
        }

        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so a 3.1 device (0x00030001) passes this check as well as a 2.0 one.
        return (glEsVersion >= 0x00020000);
    }

    private static boolean isLgDevice() {
        return deviceModel.startsWith("lg");
    }

    public static boolean isDisabledFeature() {
        return false;
    }

    public static int getDeviceWidth() {
        return deviceWidth;
    }

    public static int getDeviceHeight() {
        return deviceHeight;
    }

    public static boolean isGenericDevice() {
        // Generic means outside all four families: Samsung, LG, models starting with "lt", and
        // models containing "sony"; "lg-d855" is excluded by isLgDevice, while a model like
        // "abc-100" counts as generic.
        boolean isLTDevice = deviceModel.startsWith("lt");
        boolean isSonyDevice = deviceModel.contains("sony");
        boolean isGeneric = !isSamsungDevice() && !isLgDevice() && !isLTDevice && !isSonyDevice;
        
        return isGeneric;
    }
}
