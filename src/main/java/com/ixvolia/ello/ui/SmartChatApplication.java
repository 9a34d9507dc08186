/*
 * Bootstraps the process-wide application object. The constructor stores it as a static singleton,
 * and onCreate then sets the log level, renames shared preference files to the running package
 * name, and stops early if permissions or battery whitelisting are missing. It then starts the
 * media engine, either on a background task or in two inline phases. Finally it compares the
 * installed versionCode with the stored previous version; on an upgrade it resets notification and
 * configuration state and re-seeds activation info before saving the new version.
 */
package com.ixvolia.ello.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class SmartChatApplication extends Application {

    /**
     * Set from getPackageName in onCreate before updatePreferenceFiles runs. Both renaming helpers
     * read it, and passing null to contains or replaceAll would throw NullPointerException.
     */
    public static String packageName;

    /**
     * Assigned in the constructor, which the framework runs before onCreate, so getInstance and
     * getContext return null only before the application object exists.
     */
    private static SmartChatApplication instance;
    private static PackageManager packageManager;
    /**
     * Lower-cased once when the class loads; in this class it is read only by the Build.MODEL
     * debug log in onCreate.
     */
    static final String deviceModel = android.os.Build.MODEL.toLowerCase();
    /**
     * Starts true; enable and disable flip it and isEnabled reports it, with no other effect in
     * this class.
     */
    private static boolean enabled = true;
    private static boolean started = false;

    public static SmartChatApplication getInstance() {
        return instance;
    }

    public SmartChatApplication() {
        super();
        instance = this;
    }

    /**
     * Rewrites the file in place, putting the current package name wherever "com.ixvolia.ello"
     * appears. Lines are joined with no separator, so the rewritten content is a single line.
     */
    private static void replacePackageNameInPrefFile(File file) {
        DebugLog.logInfo("SmartChat:SmartChatApplication",
                "replaceTagInsidePrefFile");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String readData;
            String fileToString = "";

            try {
                while ((readData = br.readLine()) != null) {
                    fileToString = fileToString + readData;
                }
                fileToString = fileToString.replaceAll(
                        "com.ixvolia.ello", packageName);
                // The FileWriter is opened only after the whole file has been read, because
                // opening it truncates the file; the reader stays open until the finally block.
                FileWriter fw = new FileWriter(file);
                fw.write(fileToString);
                fw.close();
            } finally {
                br.close();
            }

        } catch (Exception e) {
            // Any I/O failure, such as a missing file, is only printed, so updatePreferenceFiles
            // carries on with the next file.
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        SmartChatApplication.enabled = true;
    }

    public static void disable() {
        SmartChatApplication.enabled = false;
    }

    public static void markStarted() {
        started = true;
    }

    /**
     * Renames shared preference files to use the current package name, then rewrites their
     * contents the same way. For example, with package "com.x.y", "com.ixvolia.ello_prefs.xml"
     * becomes "com.x.y_prefs.xml".
     */
    private void updatePreferenceFiles() {
        DebugLog.logInfo("SmartChat:SmartChatApplication",
                "Enter updatePreferenceFiles");
        // shared_prefs under the app data directory is where Android keeps SharedPreferences XML
        // files; if it is absent, nothing is renamed.
        File prefDir = new File(this.getApplicationInfo().dataDir, "shared_prefs");
        if (prefDir.exists() && prefDir.isDirectory()) {

            for (File existingPrefFile : prefDir.listFiles()) {
                DebugLog.logInfo("SmartChat:SmartChatApplication",
                        "existingPrefFile name : " + existingPrefFile.getName());

                // Names that already contain the current package name are skipped, so repeated
                // launches do not rename migrated files again. While the package is still
                // com.ixvolia.ello, every file carrying that prefix is skipped and the method
                // changes nothing.
                if (!existingPrefFile.getName().contains(packageName)) {
                    //check for and exclude backup entries from pref file
                    if (existingPrefFile.getName().contains("BACKUP")) {
                        String backupPrefFilePath = prefDir.getAbsolutePath() + "/" +
                                existingPrefFile.getName();
                        File backupPrefFile = new File(backupPrefFilePath);
                        DebugLog.logInfo("SmartChat:SmartChatApplication",
                                "backupPrefFile : " + backupPrefFile.getAbsolutePath());
                    } else if (existingPrefFile.getName().contains("com.ixvolia.ello")) {
                        String updatedPrefName = existingPrefFile.getName().replace(
                                "com.ixvolia.ello", packageName);

                        String updatedPrefFilePath = prefDir.getAbsolutePath() +
                                "/" + updatedPrefName;
                        File updatedPrefFile = new File(updatedPrefFilePath);
                        DebugLog.logInfo("SmartChat:SmartChatApplication",
                                "updatePrefFile : " +
                                updatedPrefFile.getAbsolutePath());

                        // The contents are rewritten at the new path after the rename, so it is
                        // the renamed file whose text gets the package name substituted.
                        existingPrefFile.renameTo(updatedPrefFile);
                        replacePackageNameInPrefFile(updatedPrefFile);
                    }

                }
            }
        }

        DebugLog.logInfo("SmartChat:SmartChatApplication",
                "Exit updatePreferenceFiles");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reset before anything else so the in-call flag starts inactive for this process.
        InCallActivity.isActive = false;
        packageManager = getPackageManager();
        packageName = this.getPackageName();
        DebugLog.logInfo("SmartChat:SmartChatApplication",
                "sPackageName : " + packageName);
        // NgnAppInfo is handed the application context ahead of the engine and configuration calls
        // below.
        NgnAppInfo.setContext(SmartChatApplication.instance);

        CarrierRules.getInstance().disconnect();
        //Registering Carrier specific App interface
        AppInterfaceImpl carrierSpecific = AppInterfaceImpl.getInstance();
        AppLibRegistry.register(carrierSpecific);

        // FLAG_DEBUGGABLE mirrors the manifest debuggable attribute; debuggable builds log at
        // debugLevel, all others only at errorLevel.
        boolean isDebuggable = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (isDebuggable) {
            DebugLog.setCurrentLevel(DebugLog.debugLevel);
        } else {
            DebugLog.setCurrentLevel(DebugLog.errorLevel);
        }

        // Runs only after packageName has been assigned, which both renaming helpers depend on.
        updatePreferenceFiles();

        AppLibRegistry.CarrierCapabilities.loadResources();
        AnalyticsManager.scheduleAnalyticsAlarm(this);

        // When AppUtils.targetsMarshmallowOrLater holds, a missing permission or a missing battery
        // whitelist entry stops initialisation. The media stack is created and its JNI library
        // loaded, then the app is terminated and onCreate returns before any engine start or
        // upgrade handling.
        if (AppUtils.targetsMarshmallowOrLater()) {
            if (!AppUtils.areAllPermissionsGranted()) {
                DebugLog.logWarn("SmartChat:SmartChatApplication", "All permissions are not granted. Don't initialize app");
                NgnEngine engine = com.selnevan.ello.Engine.initMediaStack();
                if (engine != null) {
                    engine.loadJniLibrary();
                }
                com.ixvolia.ello.ui.AppUtils.terminateApp(this, false, true);
                return;
            }
            if (!AppUtils.isAppInBatteryWhitelist()) {
                DebugLog.logWarn("SmartChat:SmartChatApplication", "App is not in Whitelist. Don't initialize app");
                NgnEngine engine = com.selnevan.ello.Engine.initMediaStack();
                if (engine != null) {
                    engine.loadJniLibrary();
                }
                com.ixvolia.ello.ui.AppUtils.terminateApp(this, false, true);
                return;
            }
        }

        // When carrier capabilities report init as skipped, onCreate also skips the engine start,
        // the upgrade check, the version save and the WiFiCallingHelper setup.
        if (AppLibRegistry.CarrierCapabilities.isInitSkipped()) {
            return;
        }

        DebugLog.logDebug("SmartChat:SmartChatApplication", "startInitPhase");
        NgnEngine engine = com.selnevan.ello.Engine.initMediaStack();

        if (engine != null) {
            // Start is attempted only if the engine is neither starting nor started. A configured
            // app starts it on BackgroundInitTask off the main thread; otherwise phase 1 and then
            // phase 2 run inline on the main thread.
            engine.resetVariables();
            // start phase 1 and 2
            if (!engine.isStarting() && !engine.isStarted()) {
                if (NgnAppInfo.isConfigured(this)) {
                    (new SmartChatApplication.BackgroundInitTask()).execute();
                } else {
                    engine.startPhase1();
                    engine.startPhase2();
                }
            }
        }
        // Stays 0 if the package lookup fails; with the default stored value of 0 the comparison
        // below is then false and the upgrade branch is skipped.
        int appVersion = 0;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);

            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DebugLog.logDebug("SmartChat:SmartChatApplication",
                "Build.MODEL : " + deviceModel);
        DebugLog.logDebug("SmartChat:SmartChatApplication",
                "Build.VERSION.SDK : " + Build.VERSION.SDK + " versionCode: " + +appVersion);
        DebugLog.logDebug("SmartChat:SmartChatApplication",
                "Build.VERSION code : " + NgnAppInfo.getVersionCode() +
                        "Build.VERSION name : " + NgnAppInfo.getVersionName());

        int preAppVersion = com.selnevan.ello.Engine.initMediaStack().getConfigurationService().getInt(
                com.selnevan.ello.ngn.config.ConfigKeys.PREVIOUS_APP_VERSION, 0);
        DebugLog.logVerbose("SmartChat:SmartChatApplication",
                "preAppVer : " + preAppVersion);
        // With versionCode 12 and a stored previous version of 11 this branch runs; with 12 and 12
        // it does not. When nothing is stored the default 0 is read, so any positive versionCode
        // counts as an upgrade.
        if (appVersion > preAppVersion) {
            DebugLog.logInfo("SmartChat:SmartChatApplication",
                    "App Upgraded Successfully");
            DebugLog.logInfo("SmartChat:SmartChatApplication", "handleAppUpgrade");
            ConversationLists.resetNotifications();
            com.selnevan.ello.Engine.initMediaStack().getConfigurationService().putString(
                    com.selnevan.ello.ngn.config.ConfigKeys.LAST_TIMESTAMP, (String) null);
            CarrierRules carrierRules = CarrierRules.getInstance();
            String[] plmnList = carrierRules.getPlmnList(this);

            int simCheckRes = AppUtils.performSimCheck(
                            AppUtils.SimCheckType.ACTIVATION_SIM_CHECK, plmnList);
            DebugLog.logDebug("SmartChat:SmartChatApplication",
                    "simCheck : " + simCheckRes);
            // Activation info is re-seeded only when the activation SIM check returns 0; any other
            // result leaves it untouched.
            if (simCheckRes == 0) {
                // These values are read before AppUtils.deletePreferencesFiles is called and are
                // then passed to initializeActivationInfo, so they are captured ahead of that
                // deletion.
                String pin = UiUtils.getPin();
                String termAndCon = UiUtils.getTermsAndConditions();
                String firstName = UiUtils.getFirstName();
                String lastName = UiUtils.getLastName();
                String address = UiUtils.getAddress();

                String provisioningType = com.selnevan.ello.Engine.initMediaStack().getConfigurationService().getString(
                        com.selnevan.ello.ngn.config.ConfigKeys.PROVISIONING_TYPE,
                        "AUTO-PROVISIONING");

                boolean isNameUpdated = com.selnevan.ello.Engine.initMediaStack().getConfigurationService().getBoolean(
                        com.selnevan.ello.ngn.config.ConfigKeys.NAME_UPDATED,
                        com.selnevan.ello.ngn.config.ConfigKeys.DEFAULT_NAME_UPDATED);

                AppUtils.deletePreferencesFiles();

                CarrierRules.getInstance().initializeActivationInfo(pin,
                        termAndCon, firstName, lastName, address, provisioningType,
                        isNameUpdated);
            }

            AppLibRegistry.getAppHost();
            DebugLog.logInfo("SmartChat:SmartChatApplication",
                    "handleAppUpgrade  isGroupMessaging istrue");
            // Group messaging is set to true on every upgrade, and commit follows both this write
            // and the LAST_TIMESTAMP write above.
            com.selnevan.ello.Engine.initMediaStack().getConfigurationService().putBoolean(
                    com.selnevan.ello.ngn.config.ConfigKeys.GROUP_MESSAGING, true);
            com.selnevan.ello.Engine.initMediaStack().getConfigurationService().commit();

        }
        // Runs on every start that was not skipped, upgrade or not, and only after the comparison
        // above has read the previous stored version.
        NgnAppInfo.saveAppVersion(appVersion);
        WiFiCallingHelper.initialize(instance);

    }

    /**
     * Non-static inner AsyncTask that onCreate uses only when NgnAppInfo.isConfigured is true; it
     * calls start on the media stack engine off the main thread and returns no result.
     */
    final class BackgroundInitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected final Void doInBackground(Void... voids) {
            com.selnevan.ello.Engine.initMediaStack().start();

            return null;
        }
    }
}
