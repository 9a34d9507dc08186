/*
 * Runs the activation-server configuration pull. A lazily created singleton chooses one of three
 * paths: a direct internet request, a cellular bring-up followed by the request, or a trusted
 * access point handed to the app library. It then sends the version/validity request from an
 * AsyncTask and maps the HTTP outcome to internal result codes. Entry points such as the upgrade
 * check, the config push SMS, the token timer, MMS errors and the SIP/IPsec error handler all go
 * through triggerConfigPull. That method records the cause and sets the shared
 * RegistrationRulesUtil.configPullRunning guard. handleConfigPullResult later undoes the cellular
 * setup, chooses a retry or a restart, rearms the validity timer and clears the cause and the
 * guard. State kept across calls lives in static fields (the current task, the reconfig counters,
 * the network callback and its flags) and in the configuration service.
 */
package com.selnevan.ello.activation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.NetworkUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public final class ConfigPullOnVersion {

    private static final String SMARTCHATTAG = "SmartChat:ConfigurationPullOnVersion";

    /**
     * Holds the task most recently started by any path. Each starter replaces it with a fresh
     * instance, because an AsyncTask instance can execute only once.
     */
    public static ActivationVersionRequestTask activationTask = null;

    /**
     * Internal result codes. doInBackground returns them and handleConfigPullResult or
     * handleValidityError compares against them; for example HTTP 401 becomes 1004 and HTTP 408
     * becomes 1005.
     */
    public static final Integer ERROR_CODE_1008 = 1008;
    public final static Integer ICT_FAILED_CODE = 1002;
    public final static Integer ICT_CAPTIVE_PORTAL_CODE = 1003;
    public final static Integer ACTIVATION_COMPLETED = 1001;
    public final static Integer ERROR_UNAUTHORIZED = 1004;
    public final static Integer ERROR_NOT_FOUND = 1007;
    public final static Integer ERROR_TIMEOUT = 1005;
    public final static Integer ERROR_SIM_ABSENT_PREFIX = 1202;
    public final static Integer ERROR_SIM_ABSENT_OR_LOCKED = 6005;

    public final static Integer ERROR_CODE_1201  = 1201;
    public final static Integer ACTIVATION_NO_CHANGE = 1200;
    public final static Integer IPSEC_ERROR_CODE = 1010;

    /**
     * These two keep their HTTP values, so a 503 or 403 status and the internal code are the same
     * number; handleValidityError also tests ERROR_FORBIDDEN against a raw error code.
     */
    public final static Integer ERROR_SERVICE_UNAVAILABLE = 503;
    public final static Integer ERROR_INVALID_ACCESS_CODE = 1012;
    public final static Integer ERROR_FORBIDDEN = 403;
    public final static Integer ERROR_BAD_REQUEST = 1011;

    /**
     * doInBackground fills these before sending the request. processConfigDetails later copies
     * deviceId and imsi into the parsed details, so it relies on a request task having run on this
     * instance first.
     */
    public String deviceId;
    public String imsi;
    public String clientId;
    /**
     * handleConfigPullResult first stores the absolute deadline here, then replaces it with the
     * milliseconds left that are handed to the validity timer.
     */
    public long expiryTime;

    public boolean reconfigPending=false;
    public boolean configPullInProgress;

    private static Intent mmsExpiryIntent = new Intent("com.selnevan.ello.ALARM_MMS_EXPIRY_TIMER");
    /**
     * Built once when the class loads, so NgnAppInfo must already have a context by then.
     * scheduleMmsTimer, onCellularDataConnected and scheduleMmsTimer's own cancel all use this
     * same PendingIntent, which lets a cancel match the alarm that is pending.
     */
    static final PendingIntent mmsExpiryPendingIntent =
            PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0, mmsExpiryIntent, 0);

    static Intent versionValidityIntent = new Intent("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
    private final com.selnevan.ello.ngn.api.NgnSettings preferences;
    /**
     * Set when a cellular path switches Wi-Fi off; handleConfigPullResult turns Wi-Fi back on in
     * CELL mode while this is true.
     */
    private boolean wifiWasEnabled;
    /**
     * Created lazily by createWakeLock and not reference counted, so a single release undoes any
     * number of acquires.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Registered by handleAocModeActivation on Marshmallow-or-later targets and unregistered by
     * endMmsConnectivity. The request beside it is built in the NetworkCallbackListener
     * constructor.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;
    public static NetworkRequest networkRequest;
    /**
     * Lets onAvailable start only one request task per cellular bring-up. onLost and
     * endMmsConnectivity reset it.
     */
    public static boolean networkAvailable=false;
    /**
     * True from scheduleMmsTimer until the alarm fires or onCellularDataConnected cancels it.
     */
    public static boolean mmsTimerPending=false;
    private ConnectivityManager connectivityManager;
    /**
     * True while a cellular path is waiting for data. onMmsTimerExpiry ends the pull with a
     * failure only while this is still true, so clearing it when the network comes up turns the 20
     * s alarm into a no-op.
     */
    boolean mmsSending = false;
    /**
     * Registered only by beginMmsConnectivity for the pre-Marshmallow path; onMmsTimerExpiry
     * unregisters it there.
     */
    private BroadcastReceiver connectivityReceiver = null;
    /*Reconfig counters*/
    private static int reconfigCount = 0;
    /**
     * Marks the start of the current burst of error-driven pulls. The counters are static, so they
     * persist across calls; handleValidityError reads and updates them and restartActivation
     * resets them.
     */
    private static long reconfigStartTime = 0;

    /**
     * triggerConfigPull stores the toString of the chosen value in cause. ERROR makes the request
     * send access code "0", and ONUPGRADEVERSION makes a successful result store the installed app
     * version.
     */
    public enum ConfigPullCause{
        NONE,
        ONUPGRADEVERSION,
        ONCONFIGUPUSH,
        OTHER,
        ERROR
    }
    private static ConfigPullOnVersion instance = null;

    /**
     * Name of the cause of the pull in progress. It must be non-null whenever a request task runs
     * or a result is handled, since both call equals on it; handleConfigPullResult sets it back to
     * NONE at the end.
     */
    private String cause;

    /**
     * Bound to the main looper, so messages sent to it from the background task are handled on the
     * main thread.
     */
    private final Handler handler;

    /**
     * Private so callers go through getInstance. It publishes itself as the instance and binds its
     * handler to the main looper.
     */
    private ConfigPullOnVersion(){
        instance = this;
        preferences = Engine.initMediaStack().getConfigurationService();
        handler = new ServiceActivationHandler(this, Looper.getMainLooper() );
    }


    /**
     * With a non-zero absolute time it returns the milliseconds left until that moment, which is
     * negative once the moment has passed. With zero it returns the configured
     * VERSION_VALIDITY_TIMER seconds times 1000; the default 1728000 s gives 1,728,000,000 ms,
     * which is 20 days.
     */
    public static long getVersionValidityInterval(long absoluteTime) {

        DebugLog.logInfo(SMARTCHATTAG, "getActivationVersionValidityTimerInterval");
        long verValTim;

        if ( absoluteTime != 0){
            verValTim = absoluteTime - System.currentTimeMillis();
        }else {
            verValTim = (Engine.initMediaStack().getConfigurationService().getLong(ConfigKeys.VERSION_VALIDITY_TIMER,
                    1728000L) * 1000);
        }

        DebugLog.logInfo(SMARTCHATTAG, "getActivationVersionValidityTimerInterval verValTim"+
                verValTim);
        return verValTim;
    }


    /**
     * Each instance runs one activation-server request. onPreExecute prepares state on the UI
     * thread, doInBackground gathers identifiers and reduces the outcome to an internal code, and
     * onPostExecute passes that code to handleConfigPullResult except in CELL and TRUSTEDAP modes.
     * The task reads and writes the outer instance's deviceId, imsi, clientId and cause.
     */
    public final class ActivationVersionRequestTask extends AsyncTask {
        Context context;
        long validityIntervalMillis = 86400000L;

        public ActivationVersionRequestTask() {
            super();
            context = null;
        }

        @Override
        protected Integer doInBackground(Object[] args) {
            DebugLog.logInfo(SMARTCHATTAG,"Enter ActivationVersionRequestTask doInBackground");
            try {
                // Airplane mode ends the attempt before any network work. If the setting cannot be
                // read, the exception is only printed and the request goes ahead.
                if (ServiceActivationUtil.isAirplaneModeOn(context)) {
                    return ERROR_SIM_ABSENT_PREFIX;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            String terminal_sw_version = String.valueOf(NgnAppInfo.getInstance().getSdkVersion());
            String terminal_model = NgnAppInfo.getInstance().getDeviceModel();


            Integer config_errorCode;

            String operatorMode = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_MODE, "");
            DebugLog.logInfo(SMARTCHATTAG, "ActivationVersionRequestTask : operatorMode : "
                    + operatorMode + " oprCODE : " +
                    Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_CODE, ""));
            // The derived key is kept as deviceId; processConfigDetails later stores it as the
            // details' userID.
            deviceId = ServiceActivationUtil.deriveKey(context);

            TelephonyInfo tm = TelephonyInfo.getInstance(context);
            // The IMEI the activation request sends (HttpUtil.sendOtpRequest).
            clientId = tm.getDeviceIdBySlotId();
            // When the slot reports no device id, the app's UID string is sent in its place.
            if (clientId == null)
                clientId = AppUtils.getUidString();
            // The IMSI comes either from the configured IMPI, with a fixed default when none is
            // stored, or from the subscriber id of slot 0. The app library's useImpiForImsi
            // decides which.
            if(AppLibRegistry.appLib.useImpiForImsi()) {
                String impi = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.IMPI,
                        "+12345@cloud.example");
                imsi = AppUtils.getImsiFromImpi(impi);
            }
            else {
                imsi = tm.getSubscriberId(0);

            }
            DebugLog.logDebug(SMARTCHATTAG, "ActivationVersionRequestTask : imsi : " + imsi);
            AppLibRegistry.getAppHost();

            // CELL and TRUSTEDAP return 200 right after handing activation to the library.
            // onPostExecute skips handleConfigPullResult for these modes, so this task's result is
            // not acted on here.
            if (operatorMode.equalsIgnoreCase("CELL") ||
                    operatorMode.equalsIgnoreCase("TRUSTEDAP")) {

                /*AOC/Trusted AP mode: activation is handed to the app library*/
                AppLibRegistry.appLib.startCellularActivation(cause.equals(ConfigPullCause.ERROR.toString()));

                return 200;

            } else {
                DebugLog.logDebug(SMARTCHATTAG, "INET Reconfiguration ");
                /**
                 * Check phone type and the state of SIM 0
                 */
                int phoneType = tm.getPhoneType();
                int SimState = tm.getSimState(0);

                // Only phones with a radio type other than NONE or SIP are checked. An absent or
                // network-locked SIM in slot 0 returns 6005 without contacting the server.
                if (((phoneType != TelephonyManager.PHONE_TYPE_NONE) && (phoneType !=
                        TelephonyManager.PHONE_TYPE_SIP))
                        && ((SimState == TelephonyManager.SIM_STATE_ABSENT) || (SimState ==
                        TelephonyManager.SIM_STATE_NETWORK_LOCKED))) {
                    DebugLog.logWarn(SMARTCHATTAG,"SIM_STATE_ABSENT | SIM_STATE_NETWORK_LOCKED");
                    return ERROR_SIM_ABSENT_OR_LOCKED;
                } else {

                    /**
                     * HTTP GET to AcS
                     */
                    ServiceActivationUtil.InternetConnectivity iConnectivity =
                            ServiceActivationUtil.checkInternetConnectivity(context);
                    // A connectivity probe runs before the request. A failed probe returns 1002
                    // and a captive portal returns 1003; neither sends anything to the server.
                    if (iConnectivity == ServiceActivationUtil.InternetConnectivity.ICT_FAILED) {
                        DebugLog.logWarn(SMARTCHATTAG,"ICT FAILED");
                        return ICT_FAILED_CODE;

                    } else if (iConnectivity == ServiceActivationUtil.InternetConnectivity.
                            ICT_CAPTIVE_PORTAL) {
                        DebugLog.logWarn(SMARTCHATTAG,"ICT CAPTIVE PORTAL");
                        return ICT_CAPTIVE_PORTAL_CODE;

                    } else {
                        /**
                         * Successful ICT check
                         */
                        String httpGetUrl = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.ACTIVATION_SERVER_URL,
                                "https://activation.cloud.example/activation-server/2.0/activate");

                        String accessCode = "";


                        // An ERROR cause sends access code "0" instead of the stored code. The
                        // error paths in handleValidityError and onConfigPushSmsReceived also
                        // store "0" before triggering, so the stored value often matches anyway.
                        if (cause.equals(ConfigPullCause.ERROR.toString())) {
                            accessCode = "0";
                        } else {
                            accessCode = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.ACCESS_CODE, "");
                        }
                        String client_sw_version = "A-temp";
                        /*setting value to only 15 characters. if value is more than
                         truncate it*/

                        try {
                            // client_sw_version keeps "A-temp" only if the package lookup throws.
                            // Otherwise it becomes the installed versionName, cut to 15
                            // characters; a 20 character name keeps its first 15.
                            PackageManager manager = context.getPackageManager();
                            PackageInfo appInfo = manager.getPackageInfo(context.getPackageName(), 0);
                            client_sw_version = appInfo.versionName;
                            if (client_sw_version.length() > 15){
                                client_sw_version = client_sw_version.substring(0, 15);
                            }
                            } catch(PackageManager.NameNotFoundException e) {
                            DebugLog.logError(SMARTCHATTAG,"Exception in extractign client version "+e);
                            }



                        // An empty access code only shows a toast in debuggable builds; the
                        // request is still sent with the empty value.
                        if (StringUtils.isEmpty(accessCode)) {
                            DebugLog.logDebug(SMARTCHATTAG,"Hit empty version");
                            if (DebugLog.isDebuggable()) {

                                ConfigurationDetails.showActivationVersionToast(NgnAppInfo.getContext());
                            }

                        }
                        String acl = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.TOKEN, "");


                        DebugLog.logDebug(SMARTCHATTAG, "terminal_sw_version : " +
                                terminal_sw_version + "terminal_model : " + terminal_model);

                        String OS_version = "5.1B";
                        String handset_platform = "KWI1";

                        //Max 4char is expected for Terminal Vendor
                        String terminal_vendor = "";
                        // The manufacturer is cut to at most 4 characters: a 7 character name
                        // keeps its first 4, and a 2 character name is sent whole.
                        int vendorLen = android.os.Build.MANUFACTURER.length();
                        if (vendorLen > 4) {
                            terminal_vendor = android.os.Build.MANUFACTURER.substring(0, 4);
                        } else {
                            terminal_vendor = android.os.Build.MANUFACTURER.substring(0, vendorLen);
                        }

                        // Sends the request with the access code, the stored token, fixed OS and
                        // platform strings, and the device identifiers. When no response comes
                        // back, the code below reads HttpUtil.lastException to choose a status.
                        HttpResponse httpResponse = HttpUtil.sendConfigVersionValidityRequest(context,
                                httpGetUrl,
                                accessCode, acl,
                                OS_version, handset_platform, client_sw_version, terminal_vendor,
                                terminal_model, terminal_sw_version,
                                imsi, clientId);

                        DebugLog.logDebug(SMARTCHATTAG, "httpGetUrl : " + httpGetUrl);
                        // 1006 is kept only when there is neither a response nor a recorded
                        // exception; the switch's default then returns it unchanged.
                        int statusCode = 1006;

                        if (httpResponse != null) {
                            statusCode = httpResponse.getStatusLine().getStatusCode();
                        } else if (HttpUtil.lastException != null) {

                            // Key, key store, algorithm and certificate exceptions count as 403.
                            // The two timeout types are tested before the general IOException
                            // branch, because both are IOExceptions and would otherwise fall into
                            // the message checks.
                            if (HttpUtil.lastException instanceof KeyManagementException ||
                                    HttpUtil.lastException instanceof UnrecoverableKeyException ||
                                    HttpUtil.lastException instanceof KeyStoreException ||
                                    HttpUtil.lastException instanceof NoSuchAlgorithmException ||
                                    HttpUtil.lastException instanceof CertificateException) {
                                statusCode = 403;
                            } else if (HttpUtil.lastException instanceof ConnectTimeoutException ||
                                    HttpUtil.lastException instanceof SocketTimeoutException) {
                                statusCode = 408;
                            } else if (HttpUtil.lastException instanceof IOException) {
                                // For other IOExceptions the message decides: the key store
                                // integrity text maps to 403, the host resolution text to 404, and
                                // anything else to 408. Exceptions that are not IOExceptions map
                                // to 404.
                                if (HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains
                                        ("KeyStore integrity check failed")) {
                                    statusCode = 403;
                                } else if (HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains
                                        ("zzz to resolve host")) {
                                    DebugLog.logError(SMARTCHATTAG,
                                            "Unable to resolve host ");
                                    statusCode = 404;
                                } else {
                                    statusCode = 408;
                                }
                            }   else  {
                                statusCode=404;
                              }

                            // Cleared so that a later request without a response does not reuse
                            // this exception.
                            HttpUtil.lastException = null;
                        }

                        DebugLog.logDebug(SMARTCHATTAG, "statusCode is : " + statusCode);
                        if(statusCode!=200) {
                            if (httpResponse != null) {
                                NetworkUtils.logHttpResponse(httpResponse);
                            }
                        }

                        if (operatorMode.equalsIgnoreCase("TRUSTEDAP")) {
                            Message msg = handler.obtainMessage(0);
                            handler.sendMessage(msg);
                        }


                        // Maps the HTTP status to internal codes; for example 401 returns 1004 and
                        // 408 returns 1005, and handleConfigPullResult uses these to choose
                        // between a retry, a restart or the error timer.
                        switch (statusCode) {

                            case 200: {

                                DebugLog.logDebug(SMARTCHATTAG,"200 OK received for configuration pull");
                                // Backup preference files are deleted as soon as a 200 arrives,
                                // before the body is parsed, so this happens even when parsing
                                // then fails.
                                updatePreferenceFiles();
                                Integer version;
                                Integer validity;
                                ConfigurationDetails configDetails;
                                try {
                                    // Each parser exception and a null result return 1006. A
                                    // version or validity of -1 returns 1010, which
                                    // handleConfigPullResult answers with restartActivation.
                                    configDetails = parseConfigDetails(httpResponse);
                                    if (configDetails == null) {
                                        DebugLog.logWarn(SMARTCHATTAG,"invalid configDetails");
                                        return  1006;
                                    }

                                    version = Integer.parseInt(configDetails.version);
                                    validity = Integer.parseInt(configDetails.validity);
                                    if (version == -1 || validity == -1) {
                                        return IPSEC_ERROR_CODE;
                                    }

                                } catch (IllegalStateException e) {
                                    DebugLog.logError(SMARTCHATTAG,
                                            "ServiceActivationResponseTask IllegalStateException "
                                                    + e);
                                    return 1006;
                                } catch (ParserConfigurationException e) {
                                    DebugLog.logError(SMARTCHATTAG,
                                            "ServiceActivationResponseTask " +
                                                    "ParserConfigurationException " +
                                                    e);
                                    return 1006;
                                } catch (SAXException e) {
                                    DebugLog.logError(SMARTCHATTAG,"ServiceActivationResponseTask "
                                            + "SAXException " + e);
                                    return 1006;
                                } catch (IOException e) {
                                    DebugLog.logError(SMARTCHATTAG,"ServiceActivationResponseTask "
                                            + "IOException " + e);
                                    return 1006;
                                } finally {
                                    // The connection is shut down after parsing, whether parsing
                                    // succeeded or not, because parseConfigDetails reads the body
                                    // stream and does not close it.
                                    HttpUtil.shutdownConnection();
                                }

                                // processConfigDetails runs only after parsing succeeded and the
                                // connection was shut down; its return value becomes the task's
                                // result.
                                config_errorCode = processConfigDetails(configDetails);
                                return config_errorCode;
                            }

                            case 400:
                                return ERROR_BAD_REQUEST;
                            case 401:
                                return ERROR_UNAUTHORIZED;

                            case 404:
                                return ERROR_NOT_FOUND;

                            case 403:
                                return ERROR_FORBIDDEN;

                            case 408:
                                return ERROR_TIMEOUT;

                            case 503:
                                return ERROR_SERVICE_UNAVAILABLE;
                            // The invalid access code answer is recorded in
                            // INVALID_ACCESS_CODE_RECEIVED before 1012 is returned.
                            // handleConfigPullResult then switches to internet mode in TRUSTEDAP,
                            // falls through to the error timer in CELL, and otherwise restarts
                            // activation.
                            case 511:
                                DebugLog.logWarn(SMARTCHATTAG,"Received Invalid Access Code Response or SC_FORBIDDEN");
                                preferences.putBoolean(ConfigKeys.INVALID_ACCESS_CODE_RECEIVED, true);
                                preferences.reset();
                                return ERROR_INVALID_ACCESS_CODE;
                            default:
                                return 1006;
                        }


                    }
                }

            }
        }

        @Override
        protected void onPostExecute(Object result){
            // OPERATOR_MODE is read again here rather than taken from doInBackground, so a mode
            // written in between decides whether the result is handled.
            Integer result1 = (Integer) result;
            DebugLog.logInfo(SMARTCHATTAG,"Enter ActivationVersionRequestTask onPostExecute");
            String operatorMode = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_MODE, "");
            DebugLog.logInfo(SMARTCHATTAG,"ActivationVersionRequestTask : oprMODE : " + operatorMode);
            if (operatorMode.equalsIgnoreCase("CELL") ||
                    operatorMode.equalsIgnoreCase("TRUSTEDAP")) {
                super.onPostExecute(result1);
            } else {
                super.onPostExecute(result1);
                handleConfigPullResult(result1);
            }
        }

        @Override
        protected void onPreExecute() {
            DebugLog.logInfo(SMARTCHATTAG,"Enter ActivationVersionRequestTask onPreExecute");
            // Runs on the UI thread before doInBackground, so the context default and
            // configPullInProgress are in place before the background work reads them.
            // RegistrationRulesUtil.onConfigPullStarted pairs with onConfigPullEnded at the end of
            // handleConfigPullResult.
            validityIntervalMillis = Engine.initMediaStack().getConfigurationService().getLong(ConfigKeys.VERSION_VALIDITY_TIMER,
                    1728000L) * 1000;
            configPullInProgress = true;
            if (context == null) {
                context = NgnAppInfo.getContext();
            }

            DebugLog.logInfo(SMARTCHATTAG,"ActivationVersionRequestTask : cause : " + cause);
            RegistrationRulesUtil.onConfigPullStarted();
            super.onPreExecute();
        }

    }

    /**
     * Lazily creates the single instance. The constructor also assigns instance, so both refer to
     * the same object.
     */
    public static ConfigPullOnVersion getInstance(){
        if(instance == null) {
            instance = new ConfigPullOnVersion();
        }
        return instance;
    }

    /**
     * Logs every response header, then parses the body stream as configuration XML. It leaves the
     * connection open; the caller closes it in its finally block.
     */
    public static ConfigurationDetails parseConfigDetails(HttpResponse httpResponse) throws
            IOException,
            ParserConfigurationException, SAXException {
        InputStream is = httpResponse.getEntity().getContent();
        Header[] headers = httpResponse.getAllHeaders();
        for (Header header : headers) {
            DebugLog.logDebug(SMARTCHATTAG, "header name : " + header.getName());
            DebugLog.logDebug(SMARTCHATTAG, "header value : " + header.getValue());
        }
        ConfigurationDetails configDetails = ConfigXmlParser.parseConfiguration(is);
        return configDetails;

    }

    /**
     * Persists VERSION_VALIDITY_FLAG. retryIfFlagSet triggers a pull only while the flag is true,
     * and handleConfigPullResult clears it after each finished pull.
     */
    public static void setVersionValidityFlag(boolean variable){
        DebugLog.logDebug(SMARTCHATTAG, "Enter setVersionValidityFlag. Status : " + variable);
        Engine.initMediaStack().getConfigurationService().putBoolean(ConfigKeys.VERSION_VALIDITY_FLAG, variable);
        Engine.initMediaStack().getConfigurationService().reset();

    }

    private static void showMaxReconfigToast(final Context mContext){
        DebugLog.logDebug(SMARTCHATTAG, "Enter showToastForMaxReconfigurationsError");

        // Posting to the main looper makes the toast task run on the main thread whichever thread
        // calls this method.
        new Handler(Looper.getMainLooper()).post(new MaxReconfigToastTask(mContext));

    }

    /**
     * Does nothing while another pull is marked running or a call session is active; in both cases
     * cause is left as it was. Otherwise it records the cause and picks a path from
     * PREFERRED_ACTIVATION_MODE, which defaults to AOI. AOI starts the internet request, AOC the
     * cellular bring-up, and any other value is treated as combo.
     */
    private void triggerConfigPull(ConfigPullCause triggerpurpose){
        DebugLog.logInfo(SMARTCHATTAG, "Enter triggerConfigPull");
        if(RegistrationRulesUtil.configPullRunning) {
            DebugLog.logInfo(SMARTCHATTAG,"configPullRunning is already true");
        } else if(AvCallManager.isActiveSession2()) {
            DebugLog.logInfo(SMARTCHATTAG,
                    "Config pull(version validity) not done since call is in progress. Will be done once the call ends");
        } else {
            DebugLog.logInfo(SMARTCHATTAG,"Enter ActivationVersionRequestTask onPreExecute oprMODE : "
                    + Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_MODE, ""));

            cause = triggerpurpose.toString();

            if(preferences.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "AOI").equals("AOI")){

                // Mode is AOI-only.
                DebugLog.logDebug(SMARTCHATTAG, "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
                handleAoiModeActivation();
            } else if(preferences.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "AOI").equals("AOC")){

                // Mode is AOC-only.
                DebugLog.logDebug(SMARTCHATTAG, "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
                handleAocModeActivation();

            }else{

                // Mode is COMBO.
                DebugLog.logDebug(SMARTCHATTAG, "PREFERRED_ACTIVATION_MODE is COMBO");
                DebugLog.logDebug(SMARTCHATTAG, "Enter handleComboModeActivationforCPull");

                //check if we have wifi service
                if(!NetworkService.isWifiConnected()){
                    //if WIFI is not connected
                    DebugLog.logInfo(SMARTCHATTAG, "Combo. Wifi is not connected");
                    handleAocModeActivation();
                }else {
                    DebugLog.logInfo(SMARTCHATTAG, "Combo. Wifi connected" );
                    // if wifi is connected, resolve the cellular hostname
                    String hostname = AppUtils.getCellularHostName2();
                    HostResolveTask task = new HostResolveTask();
                    task.execute(hostname);
                }

            }

            // Set after the path has been dispatched. Only handleConfigPullResult and
            // restartActivation clear it, so a path whose result never reaches either of them
            // keeps later triggers blocked.
            RegistrationRulesUtil.configPullRunning = true;

        }
    }

    /**
     * Compares the stored APP_VERSION_CODE with the installed versionCode. For example, stored 41
     * and installed 42 triggers an ONUPGRADEVERSION pull with access code "0"; after a successful
     * result, handleConfigPullResult stores 42, so the next check does nothing. A failed pull
     * leaves 41 stored, so the check fires again next time.
     */
    public static void checkConfigPullOnUpgrade() {

        DebugLog.logInfo(SMARTCHATTAG,"Enter checkConfigPullOnUpgrade");
        int appVersion = Engine.initMediaStack().getConfigurationService().getInt(ConfigKeys.APP_VERSION_CODE, ConfigKeys.DEFAULT_APP_VERSION_CODE);
        try {
            PackageInfo packageInfo = NgnAppInfo.getContext().getPackageManager().getPackageInfo(
                    NgnAppInfo.getContext().getPackageName(), 0);
            DebugLog.logInfo(SMARTCHATTAG,
                    "checkConfigPullOnUpgrade: appVersion " + appVersion + " + " + "packageVersion " + packageInfo.versionCode);
            if (appVersion < packageInfo.versionCode) {

                Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.ACCESS_CODE, "0");

                // The app library's auth name is stored as OPERATOR_CODE before the pull starts.
                CarrierRules appLib = AppLibRegistry.getAppHost();
                String opId = appLib.getAuthName();
                Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.OPERATOR_CODE, opId);
                DebugLog.logInfo(SMARTCHATTAG, "opId is " + opId );

                Engine.initMediaStack().getConfigurationService().reset();
                DebugLog.logInfo(SMARTCHATTAG, "Enter initiateSelfCSSMS");
                CarrierRules  appLib1 = AppLibRegistry.getAppHost();
                if (RegistrationRulesUtil.isPullBackEnabled()) {
                    appLib1.register();
                }
                DebugLog.logDebug(SMARTCHATTAG, "Not in VLR mode and force re-activation is not set and hence self CS procedure not required");
                ConfigPullOnVersion acSrvApp = ConfigPullOnVersion.getInstance();
                DebugLog.logInfo(SMARTCHATTAG, "Enter onUpgradeVersionCheck");

                AppLibRegistry.getAppHost().register();

                DebugLog.logInfo(SMARTCHATTAG, "Enter ActivationVersionRequestTask onPreExecute oprMODE : " +
                        Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_MODE, ""));

                // cause is set here and again inside triggerConfigPull. If the guards there skip
                // the pull, this ONUPGRADEVERSION value stays in cause.
                acSrvApp.cause = ConfigPullCause.ONUPGRADEVERSION.toString();
                acSrvApp.triggerConfigPull(ConfigPullCause.ONUPGRADEVERSION);
            }
            else {
                DebugLog.logInfo(SMARTCHATTAG, "checkConfigPullOnUpgrade: Else Do not call upgradeVersionChec");

            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Performs a full reset: it clears the reconfig counters, stops the library service, deletes
     * the preference files, disconnects, clears the running flag and launches activation again.
     * Without an app library it only logs.
     */
    public static void restartActivation(){

        DebugLog.logInfo(SMARTCHATTAG, "restartactivation");

        if (AppLibRegistry.appLib != null) {
            resetReconfigCounters();
            AppLibRegistry.appLib.stopService(NgnAppInfo.getContext(), false);

            CarrierRules appLib = AppLibRegistry.getAppHost();
            AppUtils.deletePreferencesFiles();
            appLib.disconnect();
            RegistrationRulesUtil.configPullRunning = false;
            AppLibRegistry.appLib.launchActivation(NgnAppInfo.getContext(), false);
        }
        else {
            DebugLog.logWarn(SMARTCHATTAG,"AppLibIntf.mAppInstance == null");
        }
    }

    /**
     * Puts the burst counting in handleValidityError back to its initial state, so the next error
     * starts a new two-minute window.
     */
    public static void resetReconfigCounters(){
            DebugLog.logDebug(SMARTCHATTAG,
                      "Enter resetReconfigurationsCounters");
            reconfigCount = 0;
            reconfigStartTime = 0;
           }

    // Deletes backup preference files that are stored again by the config pull
    private static void updatePreferenceFiles() {
        DebugLog.logInfo(SMARTCHATTAG, "Enter deleteBKPPreferenceFiles");
        File prefsDir = new File(NgnAppInfo.getContext().getApplicationInfo().dataDir, "shared_prefs");
        if (prefsDir.exists() && prefsDir.isDirectory()) {
            for (File existingPrefFile : prefsDir.listFiles()) {
                DebugLog.logInfo(SMARTCHATTAG, "existingPrefFile name : " + existingPrefFile.getName());
                // Only files in shared_prefs whose names contain BACKUP and do not contain the
                // main preferences name are deleted; a file whose name contains both is kept.
                if (!existingPrefFile.getName().contains(NgnAppInfo.getSharedPreferencesName())
                        && existingPrefFile.getName().contains("BACKUP")) {
                    String backupPath = prefsDir.getAbsolutePath() + "/" + existingPrefFile.getName();
                    File backupPrefFile = new File(backupPath);
                    DebugLog.logInfo(SMARTCHATTAG, "backupPrefFile : " + backupPrefFile.getAbsolutePath());
                    DebugLog.logWarn(SMARTCHATTAG,
                            "Deleting secure prefernce file as it will be stored back after configpull on app upgrade");
                    backupPrefFile.delete();
                }
            }
        }
        DebugLog.logInfo(SMARTCHATTAG, "Exit updatePreferenceFiles");
    }

    /**
     * Synchronized so that concurrent callers create at most one lock. Later calls leave the
     * existing lock in place.
     */
    private synchronized void createWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager)
                    (NgnAppInfo.getContext().getSystemService(Context.POWER_SERVICE));
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ConfigurationPullOnVersion");
            wakeLock.setReferenceCounted(false);
            DebugLog.logDebug(SMARTCHATTAG,
                    "ConfigurationPullOnVersion createWakeLock with reference count false.");
        }
    }


    /**
     * Requires createWakeLock to have run, since wakeLock is null before that. Both cellular paths
     * create the lock before any acquire.
     */
    private void acquireWakeLock() {
        DebugLog.logDebug(SMARTCHATTAG,"BENCHMARKING Wakelock - ConfigurationPullOnVersion  acquire");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // The isHeld check lets this be called on paths where nothing was acquired, such as
        // endMmsConnectivity after a failed bring-up.
        if (wakeLock != null && wakeLock.isHeld()) {
            DebugLog.logDebug(SMARTCHATTAG, "BENCHMARKING Wakelock ConfigurationPullOnVersion releaseWakeLock");
            wakeLock.release();
        }
    }

    /**
     * Cancels any alarm pending for the same PendingIntent and arms a new one 20,000 ms ahead, so
     * repeated calls replace the alarm rather than adding one. Marshmallow-or-later targets get an
     * exact alarm that is allowed while idle. The deadline is stored as MMS_TIMER_EXPIRY.
     */
    private static void scheduleMmsTimer() {

        AlarmManager alarmMgr = ((AlarmManager) NgnAppInfo.getContext().
                getSystemService(Context.ALARM_SERVICE));
        alarmMgr.cancel(mmsExpiryPendingIntent);
        long triggerAt=System.currentTimeMillis() + (20*1000);

        if(AppUtils.targetsMarshmallowOrLater()) {

           alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, mmsExpiryPendingIntent);

        } else {

           alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAt, mmsExpiryPendingIntent);
        }

        long expiryTime=triggerAt;
        Engine.initMediaStack().getConfigurationService().putLong(ConfigKeys.MMS_TIMER_EXPIRY, expiryTime);

        Engine.initMediaStack().getConfigurationService().reset();
        mmsTimerPending = true;
    }

    /**
     * Brings up cellular data through the HIPRI feature on pre-Marshmallow targets, and the return
     * value decides the next step. -1 is passed back so that handleAocModeActivation ends the pull
     * with 1111. 0 means the route is already up, so the request runs at once. Any other value
     * waits for a connectivity broadcast, with Wi-Fi off and a 20 s timer running. Any exception
     * becomes an IOException.
     */
    private int beginMmsConnectivity() throws IOException {
        DebugLog.logDebug(SMARTCHATTAG, "beginMmsConnectivity");
        // Prepares a looper when the calling thread has none.
        if (Looper.myLooper() == null)
            Looper.prepare();

        try {
            createWakeLock();
            connectivityManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            int mmsConnectivity = connectivityManager.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            DebugLog.logDebug(SMARTCHATTAG, "beginMmsConnectivity: result=" + mmsConnectivity);

            // Nothing is started here; the -1 is returned to handleAocModeActivation, which
            // finishes the pull.
            if (mmsConnectivity == -1) {
                // -1 indicates errors are encountered during running the request
            } else if (mmsConnectivity == 0) {
                DebugLog.logDebug(SMARTCHATTAG, "MMS Connection Already Active ");
                acquireWakeLock();
                activationTask=null;
                activationTask = new ActivationVersionRequestTask();
                activationTask.execute();
            } else {
                DebugLog.logDebug(SMARTCHATTAG, "Extending MMS connectivity returned " +
                        mmsConnectivity + " instead of APN_ALREADY_ACTIVE");
                //start 20 seconds timer to stop retrying
                DebugLog.logDebug(SMARTCHATTAG, "Setting MMS Alarm to 20 sec");
                // The timer is armed before waiting, so that if no connectivity broadcast leads
                // anywhere, onMmsTimerExpiry still ends the pull.
                scheduleMmsTimer();

                acquireWakeLock();

                WifiManager wifimgr = (WifiManager) (NgnAppInfo.getContext().getSystemService(
                        Context.WIFI_SERVICE));
                // Wi-Fi is switched off while waiting, and wifiWasEnabled records that so
                // handleConfigPullResult can turn it back on.
                if (wifimgr.isWifiEnabled()) {
                    wifiWasEnabled = true;
                    wifimgr.setWifiEnabled(false);
                    DebugLog.logDebug(SMARTCHATTAG,
                            "Wifi was enabled, now Off.");
                }
                else {
                    DebugLog.logDebug(SMARTCHATTAG,
                            "Wifi was already Off.");
                }

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

                // Listens for connectivity and screen changes. onMmsTimerExpiry unregisters it on
                // pre-Marshmallow targets when cellular never came up.
                connectivityReceiver=new NetworkChangeReceiver(this);
                NgnAppInfo.getContext().registerReceiver(connectivityReceiver, intentFilter);
                mmsSending = true;
                DebugLog.logDebug(SMARTCHATTAG, "Exit Begin MMS Connectivity ");
            }
            return mmsConnectivity;

        } catch (Exception e) {
            throw new IOException("Cannot establish MMS connectivity");
        }
    }

    /**
     * Completes the parsed details with certificates and identifiers and saves them when they are
     * valid. The return value does not carry the validation outcome.
     */
    public int processConfigDetails(ConfigurationDetails configDetails) {


        String currentVersion = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.ACCESS_CODE, "");


        if (StringUtils.isEmpty(currentVersion)) {
            DebugLog.logDebug(SMARTCHATTAG,"Hit empty version");
            if(DebugLog.isDebuggable()){

                ConfigurationDetails.showActivationVersionToast(NgnAppInfo.getContext());
            }

        }


        // Before this point, each certificate path is replaced by a file downloaded from its
        // routing URL, but only when that URL is non-null and the path is not DEFAULT.
        DebugLog.logInfo(SMARTCHATTAG, "versionProcessingMethod configDetails.version" +
                configDetails.version + "CurrentVersion" + currentVersion);

            /*SBC and SeGW certificates are kept in separate fields*/

        if (configDetails.mmiRoutingSms != null &&
                !(configDetails.sbcCertificatePath.equalsIgnoreCase("DEFAULT")))

            configDetails.sbcCertificatePath = ServiceActivationUtil.downloadFile(
                    NgnAppInfo.context, configDetails.mmiRoutingSms,
                    "sbcca.pem");

        DebugLog.logDebug(SMARTCHATTAG,"configDetails.sbcCertificatePath is : " +
                configDetails.sbcCertificatePath);

        if (configDetails.mmiRoutingData != null &&
                !(configDetails.segwCertificatePath.equalsIgnoreCase("DEFAULT")))
            configDetails.segwCertificatePath = ServiceActivationUtil.downloadFile(
                    NgnAppInfo.context, configDetails.mmiRoutingData,
                    "sgwca.pem");

        // The IMSI is read again the same way as in doInBackground, so a change since the request
        // is picked up.
        if(AppLibRegistry.appLib.useImpiForImsi()){
            String impi = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.IMPI,
                    "+12345@cloud.example");
            imsi = AppUtils.getImsiFromImpi(impi);
        }
        else {
            imsi = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getSubscriberId(0);
        }
        DebugLog.logDebug(SMARTCHATTAG, "versionProcessingMethod : " +
                "imsi : " + imsi);

        // Copies the IMSI and the deviceId from the last request task into the details;
        // configPullTime stamps when they were processed.
        configDetails.contactRegistrationId = imsi;
        configDetails.userID = deviceId;
        configDetails.configPullTime = System.currentTimeMillis();


        int config_errorCode = configDetails.validateActivationParams(configDetails, false);

        DebugLog.logDebug(SMARTCHATTAG, "config_errorCode : " + config_errorCode);
        // The details are saved only when validation returns 0 and an IMSI is known; otherwise the
        // stored values stay. Either way the method returns ACTIVATION_COMPLETED, so the caller
        // restarts the token timer in both cases.
        if (config_errorCode == 0 && imsi!=null) {
            DebugLog.logDebug(SMARTCHATTAG,
                    "All the params received from AcS are valid. Saving into persistance...(for "+
                            "config pull) ");
            ConfigurationDetails.saveReceivedParamsForCPull(
                    Engine.initMediaStack().getConfigurationService(), configDetails);
        }
        else {
            DebugLog.logDebug(SMARTCHATTAG,
                    "AcS parameters invalid. Previous values being taken again. Invalid value : " +
                            config_errorCode);
        }
        Engine.initMediaStack().getConfigurationService().reset();
        return ACTIVATION_COMPLETED;
    }

    /**
     * Finishes a pull on the main thread, or when called from the cellular timeout or failure
     * paths with 1111. Success codes rearm the token timer. Some errors start a new attempt or a
     * restart and return early. Every other result stores a six-hour retry. Whatever is not
     * returned early then rearms the validity timer, stores the app version after a successful
     * upgrade pull, and clears cause and the running flag.
     */
    public void handleConfigPullResult(int result) {

        // A timeout keeps HttpUtil.headerNames so that the retry below can use the entries still
        // left; every other result drops them.
        if (result != ERROR_TIMEOUT) {
            HttpUtil.headerNames = null;
        }

        long validityIntervalMillis = (Engine.initMediaStack().getConfigurationService().getLong(ConfigKeys.VERSION_VALIDITY_TIMER,
                1728000L) * 1000);
        DebugLog.logInfo(SMARTCHATTAG, "handleConfigPullResult : versionValidityTimer val :" +
                validityIntervalMillis);

        // In CELL mode the cellular route and the wake lock are released first, and Wi-Fi comes
        // back on if a cellular path switched it off.
        if(Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_MODE, "").equalsIgnoreCase("CELL")){
            endMmsConnectivity();

            if(wifiWasEnabled){
                WifiManager wifimgr = (WifiManager) (NgnAppInfo.getContext().
                        getSystemService(Context.WIFI_SERVICE));
                wifimgr.setWifiEnabled(true);
                DebugLog.logDebug(SMARTCHATTAG, "Wifi is back online.");
            }
        }


        // Both success codes clear TOKEN_VALIDITY_EXPIRED, which lets onTokenValidityTimerExpiry
        // act again, and restart the token timer.
        if (result == ACTIVATION_NO_CHANGE) {
            DebugLog.logDebug(SMARTCHATTAG, "Enter ACTIVAION_NO_CHANGE");

            DebugLog.logDebug(SMARTCHATTAG, "Starting token validity timer from activation " +
                    "ACTIVAION_NO_CHANGE");
            preferences.putBooleanWithFlag(ConfigKeys.TOKEN_VALIDITY_EXPIRED,false, true);
            AppLibRegistry.appLib.startTokenValidityTimer();

            Engine.initMediaStack().getConfigurationService().reset();

        } else if (result == ACTIVATION_COMPLETED) {
            DebugLog.logDebug(SMARTCHATTAG,"Starting token validity timer from activation " +
                    "ACTIVATION_COMPLETED");
            preferences.putBooleanWithFlag(ConfigKeys.TOKEN_VALIDITY_EXPIRED, false, true);
            AppLibRegistry.appLib.startTokenValidityTimer();
        } else {
            DebugLog.logInfo(SMARTCHATTAG, "handleConfigPullErrors");
            String operatorMode = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.OPERATOR_MODE, "");
            boolean receiveFirmUpgrade = false;

            // An invalid access code in TRUSTEDAP retries over the internet path; in CELL it falls
            // through to the six-hour timer; in any other mode it restarts activation, as bad
            // request, forbidden and 1010 also do.
            if (result == ERROR_INVALID_ACCESS_CODE && operatorMode.equalsIgnoreCase("TRUSTEDAP")) {

                receiveFirmUpgrade = true;
                handleAoiModeActivation();

            } else if(result == ERROR_INVALID_ACCESS_CODE && operatorMode.equalsIgnoreCase("CELL"))  {

                // AOC mode failed: fall through to the error retry timer

            } else if ((result == ERROR_INVALID_ACCESS_CODE)
                    || (result == ERROR_BAD_REQUEST)
                    || (result == ERROR_FORBIDDEN)
                    || (result==IPSEC_ERROR_CODE)) {
                receiveFirmUpgrade = true;
                /**
                 * Failed status code :  retry activation
                 */
                restartActivation();
            }
            else if(result ==ERROR_TIMEOUT){
                // A timeout with addresses left runs a fresh task right away; an exhausted list
                // drops the list and falls through to the six-hour timer.
                if (HttpUtil.headerNames != null && HttpUtil.headerNames.size() > 0) {
                    DebugLog.logDebug(SMARTCHATTAG,
                            "Request TimeOut.Retry with another mDnsIpAddressList. " +
                                    "mDnsIpAddressList.size(): " + HttpUtil.headerNames.size());
                    activationTask = null;
                    activationTask = new ActivationVersionRequestTask();
                    activationTask.execute();
                    receiveFirmUpgrade = true;
                } else {
                    DebugLog.logDebug(SMARTCHATTAG,
                            "DnsIpAddressList list is exhausted."+
                                    "Treating it as a timeout error");
                    HttpUtil.headerNames = null;
                }
            }

            // Paths that started a new attempt or a restart return here and skip the timer, the
            // flag and the cleanup. The follow-up task comes back to this method, and
            // restartActivation clears the running flag itself.
            if (receiveFirmUpgrade) {
                return;
            }


            DebugLog.logInfo(SMARTCHATTAG, "Enter ACTIVATION ERRORS. Retry in seconds 21600");
            // Every other error, including 1111 from a failed cellular bring-up, stores 21600 s as
            // the validity timer and uses 21,600,000 ms, which is six hours, for this arming.
            Engine.initMediaStack().getConfigurationService().putLong(ConfigKeys.VERSION_VALIDITY_TIMER, 21600L);

            Engine.initMediaStack().getConfigurationService().reset();
            validityIntervalMillis = 21600L * 1000;

            if(DebugLog.isDebuggable()) {

                ConfigurationDetails.showActivationVersionToast(NgnAppInfo.getContext());
            }

        }
        // expiryTime first holds now plus the interval. getVersionValidityInterval then turns it
        // back into the time left; a 21,600,000 ms interval comes back as 21,600,000 ms less the
        // few milliseconds spent in between.
        expiryTime=System.currentTimeMillis() + validityIntervalMillis;
        DebugLog.logInfo(SMARTCHATTAG,"absolute_time " +
                expiryTime);

        // Clearing the flag means retryIfFlagSet will not trigger again until the flag is set once
        // more.
        setVersionValidityFlag(false);
        AppUtils.setAbsoluteTimeVersion();
        expiryTime = getVersionValidityInterval(expiryTime);
        long timerValue = expiryTime;

        IxvoliaTimerHandler.getInstance().manageActivationVersionValidityTimer(timerValue);

        Integer version_result = result;
        DebugLog.logInfo(SMARTCHATTAG, "Enter updateNewAppVersion");
        // Only an ONUPGRADEVERSION pull that ended in 1200 or 1001 stores the installed
        // versionCode. Errors leave the old value, so checkConfigPullOnUpgrade fires again.
        if(cause.equals(ConfigPullCause.ONUPGRADEVERSION.toString())) {

            if (!version_result.equals(ACTIVATION_NO_CHANGE) && !version_result.equals(ACTIVATION_COMPLETED)) {

                DebugLog.logInfo(SMARTCHATTAG, "UpdateNewAppVersion ACTIVATION ERRORS");
            } else {

                DebugLog.logInfo(SMARTCHATTAG, "UpdateNewAppVersion ACTIVAION_NO_CHANGE" +
                        " OR ACTIVATION_COMPLETED : " + version_result);

                try {

                    DebugLog.logInfo(SMARTCHATTAG, "Enter try updateNewAppVersion " +
                            "ACTIVATION_COMPLETED");
                    PackageInfo packageInfo = NgnAppInfo.getContext().getPackageManager().getPackageInfo(NgnAppInfo.getContext().getPackageName(), 0);
                    int newPackageVersion = packageInfo.versionCode;

                    com.selnevan.ello.ngn.api.NgnSettings preference = Engine.initMediaStack().getConfigurationService();
                    preference.putInt(ConfigKeys.APP_VERSION_CODE, newPackageVersion);
                    preference.reset();
                    DebugLog.logInfo(SMARTCHATTAG, "updateNewAppVersion newPackageVersion" + newPackageVersion);
                    int packageversion = Engine.initMediaStack().getConfigurationService().getInt(ConfigKeys.APP_VERSION_CODE, ConfigKeys.DEFAULT_APP_VERSION_CODE);
                    DebugLog.logInfo(SMARTCHATTAG, "updateNewAppVersion newPackageVersion retrieved" + packageversion);
                } catch (PackageManager.NameNotFoundException e) {
                    DebugLog.logError(SMARTCHATTAG,"Exception in extractign client version "+e);
                }

            }
        }
        else {
            DebugLog.logDebug(SMARTCHATTAG, "UpdateNewAppVersion ACTIVATION with purpose = " +
                    "others completed");
            cause  = ConfigPullCause.NONE.toString();
        }
        // cause and configPullRunning are reset for every result that reaches this point, which
        // lets the next triggerConfigPull through. onConfigPullEnded pairs with
        // onConfigPullStarted in onPreExecute.
        cause  = ConfigPullCause.NONE.toString();
        RegistrationRulesUtil.configPullRunning = false;
        RegistrationRulesUtil.onConfigPullEnded();
    }


    /**
     * Handles errors reported after activation. 401, 403 and the codes 963 and 964 share one burst
     * counter, 404 always triggers an ERROR pull, and other codes are ignored.
     */
    public void handleValidityError( int errorCode) {
        DebugLog.logDebug(SMARTCHATTAG, "Enter ActivationVersionValidtyError errorCode : " +
                errorCode);
        CarrierRules appLib = AppLibRegistry.getAppHost();
        appLib = AppLibRegistry.getAppHost();
        float elapsedTimeMin;

        if(errorCode == 401){

            // Counting starts with the first error of a burst. Within two minutes, errors one to
            // three find counts 0, 1 and 2; each triggers an ERROR pull and raises the count,
            // reaching 3. A fourth error finds 3 > 2, so it shows the toast and restarts
            // activation, which also resets the counters. Once more than two minutes have passed,
            // the count goes back to 0 and that call triggers no pull.
            if (reconfigCount == 0) {
                DebugLog.logDebug(SMARTCHATTAG,
                        "Initialising sipErrorReconfig_Cnt for 401");
                reconfigStartTime = System.currentTimeMillis();
            }

            elapsedTimeMin = elapsedMinutes(reconfigStartTime);
            DebugLog.logDebug(SMARTCHATTAG,
                    "sipErrorReconfig_Cnt: " + reconfigCount + " elapsedTimeMin: " +
                            elapsedTimeMin);
            if(reconfigCount > 2 &&
                    elapsedTimeMin <= 2.0F /*maxTimerSipReconfig(in minutes)*/) {
                /*
                 * trigger user to perform Initial Activation
                 */
                DebugLog.logDebug(SMARTCHATTAG,
                        "ConfigPull triggered 3 times before within configured maxTimerSipReconfig" +
                                "(in minutes) for 401 error." +
                                "Trigger user to perform Initial Activation");
                showMaxReconfigToast(NgnAppInfo.getContext());
                restartActivation();
            } else if((elapsedTimeMin > 2.0F ) /*maxTimerSipReconfig(in minutes)*/) {
                DebugLog.logDebug(SMARTCHATTAG,
                        "Resetting the sipErrorReconfig_Cnt since elapsed time is more than " +
                                "configured maxTimerSipReconfig(in minutes)");
                /*
                 * reset the count and continue
                 */
                reconfigCount = 0;
            } else {
                /*
                 * trigger reconfiguration and continue
                 */
                DebugLog.logDebug(SMARTCHATTAG,
                        "Trigger Config pull due to 401 error");
                reconfigCount++;
                Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.ACCESS_CODE, "0");
                Engine.initMediaStack().getConfigurationService().reset();
                triggerConfigPull(ConfigPullCause.ERROR);
            }
        } else if(errorCode == ERROR_FORBIDDEN) {

            // Uses the same burst rule as 401 and shares reconfigCount with it, so mixed 401 and
            // 403 errors add up toward the same limit.
            if (reconfigCount == 0) {
                DebugLog.logDebug(SMARTCHATTAG,
                        "Initialising startTime sipErrorReconfig_Cnt for 403");
                reconfigStartTime = System.currentTimeMillis();
            }

            elapsedTimeMin = elapsedMinutes(reconfigStartTime);
            DebugLog.logDebug(SMARTCHATTAG,
                    "sipErrorReconfig_Cnt: " + reconfigCount + " elapsedTimeMin: " +
                            elapsedTimeMin);
            if(reconfigCount > 2 &&
                    elapsedTimeMin <= 2.0F /*maxTimerSipReconfig(in minutes)*/) {
                /*
                 * trigger user to perform Initial Activation
                 */
                DebugLog.logDebug(SMARTCHATTAG,
                        "ConfigPull triggered 3 times before within configured maxTimerSipReconfig" +
                                "(in minutes) for 401 error." +
                                "Trigger user to perform Initial Activation");

                showMaxReconfigToast(NgnAppInfo.getContext());
                restartActivation();
            } else if((elapsedTimeMin > 2.0F ) /*maxTimerSipReconfig(in minutes)*/) {

                DebugLog.logDebug(SMARTCHATTAG,
                        "Resetting the sipErrorReconfig_Cnt since elapsed time is more than " +
                                "configured maxTimerSipReconfig(in minutes)");
                /*
                 * reset the count and continue
                 */
                reconfigCount = 0;
            } else {
                /*
                 * trigger reconfiguration and continue
                 */
                DebugLog.logDebug(SMARTCHATTAG,
                        "Trigger Config pull due to 403 error");
                reconfigCount++;
                Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.ACCESS_CODE, "0");
                Engine.initMediaStack().getConfigurationService().reset();
                triggerConfigPull(ConfigPullCause.ERROR);
            }
        }else if(errorCode == 963 || errorCode == 964){
            // Uses the same burst rule and shared counter for codes 963 and 964.
            if (reconfigCount == 0) {
                DebugLog.logDebug(SMARTCHATTAG,
                        "Initialising startTime sipErrorReconfig_Cnt for IPSEC ERROR");
                reconfigStartTime = System.currentTimeMillis();
            }

            elapsedTimeMin = elapsedMinutes(reconfigStartTime);
            DebugLog.logDebug(SMARTCHATTAG,
                    "sipErrorReconfig_Cnt: " + reconfigCount + " elapsedTimeMin: " +
                            elapsedTimeMin);
            if(reconfigCount > 2 &&
                    elapsedTimeMin <= 2.0F /*maxTimerSipReconfig(in minutes)*/) {
                /*
                 * trigger user to perform Initial Activation
                 */
                DebugLog.logDebug(SMARTCHATTAG,
                        "ConfigPull triggered 3 times before within configured maxTimerSipReconfig" +
                                "(in minutes) for 401 error." +
                                "Trigger user to perform Initial Activation");

                showMaxReconfigToast(NgnAppInfo.getContext());
                restartActivation();
            } else if((elapsedTimeMin > 2.0F ) /*maxTimerSipReconfig(in minutes)*/) {

                DebugLog.logDebug(SMARTCHATTAG,
                        "Resetting the sipErrorReconfig_Cnt since elapsed time is more than " +
                                "configured maxTimerSipReconfig(in minutes)");
                /*
                 * reset the count and continue
                 */
                reconfigCount = 0;
            } else {
                /*
                 * trigger reconfiguration and continue
                 */
                DebugLog.logDebug(SMARTCHATTAG,
                        "Trigger Config pull due to IPSEC error");
                reconfigCount++;
                Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.ACCESS_CODE, "0");
                Engine.initMediaStack().getConfigurationService().reset();
                triggerConfigPull(ConfigPullCause.ERROR);
            }
        }else if(errorCode == 404){

            DebugLog.logDebug(SMARTCHATTAG, "errorCode == ERROR_CODE_404");

            // A 404 bypasses the counters: every occurrence stores access code "0" and triggers an
            // ERROR pull.
            Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.ACCESS_CODE, "0");
            Engine.initMediaStack().getConfigurationService().reset();
            triggerConfigPull(ConfigPullCause.ERROR);
        }
    }


    /**
     * Divides the milliseconds since the start by 60,000 and returns a float, so 90,000 ms gives
     * 1.5. The local named elapsedTimeSec holds milliseconds.
     */
    private static float elapsedMinutes(long reconfigStartTime) {
        long elapsedTime = System.currentTimeMillis();
        float elapsedTimeSec = (elapsedTime - reconfigStartTime);
        float elapsedTimeMin = (elapsedTimeSec /(1000*60));
        DebugLog.logDebug(SMARTCHATTAG, "elapsedTimeMin: " + elapsedTimeMin);
        return elapsedTimeMin;
    }


    public void triggerOtherConfigPull(){
        // Starts a pull with cause OTHER, which sends the stored access code.
        triggerConfigPull(ConfigPullCause.OTHER);
    }

    public void onConfigPushSmsReceived(){
        //reset accessCode
        Engine.initMediaStack().getConfigurationService().putString(ConfigKeys.ACCESS_CODE, "0");
        // Trigger config pull on config push SMS
        DebugLog.logDebug(SMARTCHATTAG,"Triggering onConfigPushSMSReceived");
        // Access code "0" is written before triggering, so the ONCONFIGUPUSH request sends it. If
        // the trigger is skipped, the "0" stays stored for the next pull.
        triggerConfigPull(ConfigPullCause.ONCONFIGUPUSH);
    }

    public void onTokenValidityTimerExpiry(){

        DebugLog.logInfo(SMARTCHATTAG, "Enter ActivationTokenValidityTimerExpiry");
        // Acts once per expiry: the flag blocks repeats until a successful pull clears it. It
        // clears the ACL and the token time, and deregisters only when no call session is active,
        // Wi-Fi calling is enabled and Wi-Fi is connected.
        if (!preferences.getBoolean(ConfigKeys.TOKEN_VALIDITY_EXPIRED, false)) {
            preferences.putBooleanWithFlag(ConfigKeys.TOKEN_VALIDITY_EXPIRED, true, true);
            preferences.putStringWithFlag(ConfigKeys.ACL,"",true);
            preferences.putLongWithFlag(ConfigKeys.TOKEN_VALIDITY_TIME,0L, true);
            if(!AvCallManager.isActiveSession2()){
                NgnAppInfo.getContext();
                if(FeaturesUtil.isWiFiCallingEnabled()) {
                    if(NetworkUtils.isWifiConnected()){
                        DebugLog.logInfo(SMARTCHATTAG, "temp : OnTokenValidityTimerExpiry : call in prog? "
                                + AvCallManager.isActiveSession2());
                        RegistrationRulesUtil.deregisterOnTokenExpiry();
                    }
                }
            }
        }

    }

    public void onMmsAuthenticationError(){
        DebugLog.logInfo(SMARTCHATTAG, "Enter onMmsAuthenticationError");
        // Trigger config pull on MMS authentication failure
        triggerConfigPull(ConfigPullCause.ERROR);
    }

    /**
     * Clears the pending flag, then finishes the pull as failed with 1111 only when cellular never
     * came up; handleConfigPullResult then stores the six-hour retry. On pre-Marshmallow targets
     * the connectivity receiver is unregistered first.
     */
    public void onMmsTimerExpiry() {
        DebugLog.logInfo(SMARTCHATTAG, "Enter OnMMSTimerExpiry : alreadySending : " + mmsSending);
        mmsTimerPending = false;


        if (mmsSending) {
            if(!AppUtils.targetsMarshmallowOrLater()) {
                NgnAppInfo.getContext().unregisterReceiver(connectivityReceiver);
            }

            handleConfigPullResult(1111);
        }

    }

    // The cellular data that beginMmsConnectivity waited for is up: the 20 s expiry timer stops.
    void onCellularDataConnected() {
        // Clearing mmsSending as well as cancelling the alarm covers an alarm that has already
        // fired and is being delivered.
        mmsSending = false;
        mmsTimerPending = false;
        ((AlarmManager) NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE))
                .cancel(mmsExpiryPendingIntent);
    }

    /**
     * Pre-Marshmallow targets stop the HIPRI feature, and later targets unregister the network
     * callback and reset networkAvailable. The finally block releases the wake lock even if either
     * call throws.
     */
    protected void endMmsConnectivity() {

        try {
            DebugLog.logDebug(SMARTCHATTAG,"endMmsConnectivity");
            if (connectivityManager != null) {
                if(!AppUtils.targetsMarshmallowOrLater()) {
                    connectivityManager.stopUsingNetworkFeature(
                            ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                }
                else {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    networkAvailable = false;
                }
            }
        } finally {
            releaseWakeLock();
        }
    }


    public void retryIfFlagSet() {

        // Triggers an OTHER pull only while VERSION_VALIDITY_FLAG is set. A pull that finishes
        // clears the flag, so repeated calls after that do nothing.
        boolean configPullDueAlarmReceived =
                Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.VERSION_VALIDITY_FLAG,
                        ConfigKeys.DEFAULT_VERSION_VALIDITY_FLAG.booleanValue());

        if (configPullDueAlarmReceived) {
            triggerConfigPull(ConfigPullCause.OTHER);
        }

    }

    public void handleAoiModeActivation() {
        DebugLog.logDebug(SMARTCHATTAG,"Enter handleAOIModeActivationforCPull");

        /*AOI mode. HTTP GET to AcS*/
            preferences.putStringWithFlag(ConfigKeys.OPERATOR_MODE, "INET", true);
            activationTask=null;
            activationTask = new ActivationVersionRequestTask();
            activationTask.execute();
    }

    public void handleAocModeActivation() {
        DebugLog.logDebug(SMARTCHATTAG,"Enter handleAOCModeActivationforCPull");

        try {
            // OPERATOR_MODE becomes CELL first, so handleConfigPullResult later releases the
            // cellular route and restores Wi-Fi.
            preferences.putStringWithFlag(ConfigKeys.OPERATOR_MODE, "CELL", true);
            if (!AppUtils.targetsMarshmallowOrLater()) {

                // -1 means the bring-up failed at once; finishing with 1111 stores the six-hour
                // retry and clears the running flag.
                if (beginMmsConnectivity() == -1) {
                    handleConfigPullResult(1111);
                }
            } else {
                DebugLog.logDebug(SMARTCHATTAG, "handleAOCModeForMarshmallow");
                createWakeLock();
                WifiManager wifimgr = (WifiManager) (NgnAppInfo.getContext().
                        getSystemService(Context.WIFI_SERVICE));
                if (wifimgr.isWifiEnabled()) {
                    wifiWasEnabled = true;
                    wifimgr.setWifiEnabled(false);
                    DebugLog.logDebug(SMARTCHATTAG,
                            "Wifi was enabled, now Off.");
                } else {
                    DebugLog.logDebug(SMARTCHATTAG,
                            "Wifi was already Off.");
                }
                connectivityManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                // The callback is constructed before requestNetwork because its constructor builds
                // networkRequest; requesting first would pass the previous value.
                ConfigPullOnVersion.networkCallback = new NetworkCallbackListener();
                connectivityManager.requestNetwork(networkRequest, networkCallback);
                mmsSending = true;
                // The 20 s timer ends the pull through onMmsTimerExpiry if onAvailable never runs.
                scheduleMmsTimer();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores TRUSTEDAP and starts the task. doInBackground hands activation to the app library,
     * and onPostExecute does not call handleConfigPullResult for this mode.
     */
    public void handleTrustedApModeActivation(){
        DebugLog.logInfo(SMARTCHATTAG,"Enter handleTrustedAPModeActivationForCPull");
        preferences.putStringWithFlag(ConfigKeys.OPERATOR_MODE, "TRUSTEDAP", true);
        activationTask=null;
        activationTask = new ActivationVersionRequestTask();
        activationTask.execute();
    }

    /**
     * Resolves the cellular host name off the main thread; onPostExecute runs on the main thread
     * and chooses the activation path from the result.
     */
    private final class HostResolveTask extends AsyncTask<String, Object, String> {

        @Override
        protected String doInBackground(String... params) {
            String hostname;
            hostname = params[0];
            String result;
            DebugLog.logInfo(SMARTCHATTAG,"hostname : "+hostname);
            result = AppUtils.resolveDnsQuery(hostname);
            return result;
        }

        protected void onPostExecute(String result){
            DebugLog.logInfo(SMARTCHATTAG,"result : "+result);
            // A non-null answer means the name resolved, so the trusted access point is used; a
            // null answer falls back to cellular.
            if(result!=null){
                // perform trusted AP mode
                handleTrustedApModeActivation();
            }else{
                // perform AOC mode
                handleAocModeActivation();
            }
        }

    }


    /**
     * Watches the cellular internet network requested by handleAocModeActivation and starts the
     * request task once the network comes up.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        public NetworkCallbackListener() {
            ConfigPullOnVersion.networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        }

        @Override
        public void onAvailable(Network network) {
            DebugLog.logInfo(SMARTCHATTAG,"NetworkCallbackListener.onAvailable: network : " + network);

            // Only the first onAvailable after a reset starts a task. It acquires the wake lock
            // and clears mmsSending, which turns the pending 20 s timer into a no-op.
            if( !networkAvailable) {
                acquireWakeLock();
                mmsSending=false;
                activationTask=null;
                activationTask = new ActivationVersionRequestTask();
                activationTask.execute();
            }
            networkAvailable=true;
        }

        @Override
        public void onLost(Network network) {
            DebugLog.logWarn(SMARTCHATTAG,"NetworkCallbackListener.onLost: network : " + network);
            // Resetting the flag means a later onAvailable starts another request task.
            networkAvailable=false;
        }

    }
}
