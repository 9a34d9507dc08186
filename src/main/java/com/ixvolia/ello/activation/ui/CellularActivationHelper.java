/*
 * Runs a two-stage HTTP cellular activation and keeps the device on a cellular route while it
 * does. Either beginMmsConnectivity (feature-based route) or triggerMmsConnectivityForMarshmallow
 * (NetworkRequest callback) turns Wi-Fi off, arms a 20-second ConnectivityTimer and, once the
 * route is reported up, starts CellularActivationRequestTask; startActivation skips route setup
 * and starts that task directly. The request task sends stage 1 with the phone number, keeps the
 * Set-Cookie value and maps the outcome to a result code. On success during a configuration pull
 * it starts CellularActivationResponseTask, otherwise it posts the code to a handler of the
 * ServiceActivationStart context. The response task sends stage 2 with that cookie, parses,
 * validates and stores the returned configuration, reports the result, ends the route if one was
 * started and turns Wi-Fi back on if it was on.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.PowerManager;

import com.ixvolia.ello.ui.UiHelper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.activation.ConfigXmlParser;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.NetworkUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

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

public final class CellularActivationHelper implements CellularStateMonitor.CellularStateListener {

    /**
     * Outside a configuration pull, results reach the UI only when this is a
     * ServiceActivationStart; with any other context no message is sent.
     */
    private Context context;

    /**
     * Result of ConfigurationDetails.validateActivationParams in stage 2; any non-zero value makes
     * the response task return 1010.
     */
    private int activationErrorCode;

    /**
     * Created lazily by createWakeLock and not reference counted, so one release frees it however
     * many times acquireWakeLock ran.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Guard armed when a route is requested; onAvailable cancels it, and on expiry it undoes Wi-Fi
     * and the receiver and posts 1111.
     */
    ConnectivityTimer connectivityTimer;

    /**
     * Set by both route-setup methods and used by endMmsConnectivity, which dereferences it
     * without a null check.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Most recent tasks built by createRequestTask and createResponseTask; each call overwrites
     * the reference.
     */
    public CellularActivationRequestTask mAsyncRequestTask;
    public CellularActivationResponseTask mAsyncResponseTask;

    /**
     * Legacy-route receiver for connectivity changes; it stays null on the NetworkCallback path,
     * so the timer then has nothing to unregister.
     */
    private BroadcastReceiver connectivityReceiver = null;

    /**
     * Passed unchanged as the retry flag of the stage 2 request; requestConfiguration reads it
     * once per run, so setAllowRetry must be called before that task executes.
     */
    private boolean allowRetry = true;

    /**
     * Set true when the receiver or the network callback is registered, and cleared by onAvailable
     * so a later timer expiry skips unregistering.
     */
    boolean receiverRegistered = false;

    /**
     * Last reported cellular availability; compared with prevCellularServiceState so only
     * transitions reach the httpState reset.
     */
    private CellularState cellularServiceState = CellularState.NOT_INITIALIZED;

    /**
     * While this is NOT_INITIALIZED, onServiceAvailabilityChanged only logs a transition.
     */
    private HttpState httpState = HttpState.NOT_INITIALIZED;

    private CellularState prevCellularServiceState = CellularState.NOT_INITIALIZED;

    /**
     * Records that Wi-Fi was on before a route was requested; the end of each task and the timer
     * expiry check it to turn Wi-Fi back on.
     */
    private boolean wifiWasEnabled = false;

    /**
     * Set before any route request and mirrored into NgnAppInfo; both tasks read it to decide
     * whether endMmsConnectivity must run.
     */
    private boolean mmsConnectivityStarted = false;

    /**
     * Computed in stage 1 and stored as configDetails.userID after a successful stage 2.
     */
    private String derivedKey;

    private String cookie;

    private String imsi;

    private ConfigurationDetails configDetails;

    /**
     * Static, so shared by all instances; endMmsConnectivity unregisters whatever callback is
     * stored here.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;

    public static NetworkRequest networkRequest;

    /**
     * Static, so a second helper instance sees the value left by the first.
     */
    public static boolean networkAvailable = false;

    /**
     * NOT_INITIALIZED holds only until the first availability callback, which always sets
     * AVAILABLE or UNAVAILABLE.
     */
    private enum CellularState {
        NOT_INITIALIZED,
        AVAILABLE,
        UNAVAILABLE
    }

    private enum HttpState {
        NOT_INITIALIZED,
        INITIALIZED
    }

    /**
     * Does no setup; acquireWakeLock and endMmsConnectivity depend on a start method having
     * created the wake lock and connectivity manager first.
     */
    public CellularActivationHelper(Context context) {
        this.context = context;
    }

    /**
     * Takes the entity stream before walking the headers, logs each header with Set-Cookie values
     * masked, then hands the stream to ConfigXmlParser; parse and I/O errors propagate, and the
     * caller treats a null result as an invalid response.
     */
    static ConfigurationDetails parseConfiguration(HttpResponse response) throws IOException,
            ParserConfigurationException, SAXException {
        InputStream content = response.getEntity().getContent();
        for (Header header : response.getAllHeaders()) {
            DebugLog.logDebug("SmartChat:CellularActivation", "header name : " + header.getName());
            // cookie values are session credentials and stay out of the log
            DebugLog.logDebug("SmartChat:CellularActivation", "header value : "
                    + (header.getName().contains("Set-Cookie") ? "<hidden>" : header.getValue()));
        }
        return ConfigXmlParser.parseConfiguration(content);
    }

    /**
     * Synchronized and idempotent: the first call builds a partial wake lock (level 1), later
     * calls keep the same one. With reference counting off, the single release in releaseWakeLock
     * frees it even after acquireWakeLock ran twice.
     */
    private synchronized void createWakeLock() {
        if (this.wakeLock == null) {
            this.wakeLock = ((PowerManager) NgnAppInfo.getContext().getSystemService("power")).newWakeLock(1, "CellularActivationHelper");
            this.wakeLock.setReferenceCounted(false);
            DebugLog.logDebug("SmartChat:CellularActivation", "CellularActivationHelper createWakeLock created with reference count false");
        }
    }

    /**
     * Assumes createWakeLock already ran; with wakeLock still null this throws
     * NullPointerException. It is acquired without a timeout and only endMmsConnectivity calls
     * releaseWakeLock.
     */
    final void acquireWakeLock() {
        DebugLog.logDebug("SmartChat:CellularActivation", "BENCHMARKING Wakelock mWakeLock CellularActivationHelper acquireWakeLock");
        this.wakeLock.acquire();
    }

    /**
     * Checks isHeld first, so calling it when nothing was acquired, or twice, does nothing.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            DebugLog.logDebug("SmartChat:CellularActivation", "BENCHMARKING Wakelock mWakeLock CellularActivationHelper releaseWakeLock");
            this.wakeLock.release();
        }
    }

    /**
     * Legacy route setup via startUsingNetworkFeature on network type 0 with the HIPRI feature. A
     * return of -1 is passed back so the caller can report failure; 0 means the route is already
     * active, so stage 1 starts at once; any other value means the route is pending, so the timer
     * is armed, Wi-Fi switched off and a receiver registered to wait for the change.
     */
    private int beginMmsConnectivity() throws IOException {
        int startUsingNetworkFeature;
        DebugLog.logDebug("SmartChat:CellularActivation", "beginMmsConnectivity");
        // Set before anything can fail, so the flag stays true even when this returns -1 or
        // throws.
        this.mmsConnectivityStarted = true;
        NgnAppInfo.setMmsConnected(this.mmsConnectivityStarted);
        // Created here but started only on the pending branch; on the -1 and 0 branches it never
        // runs.
        this.connectivityTimer = new ConnectivityTimer();
        try {
            createWakeLock();
            this.connectivityManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService("connectivity");
            startUsingNetworkFeature = this.connectivityManager.startUsingNetworkFeature(0, "enableHIPRI");
            // On failure the wake lock has been created but not acquired, and no timer or receiver
            // is set up.
            if (startUsingNetworkFeature == -1) {
                return startUsingNetworkFeature;
            }
            // Wi-Fi is left as it is on this branch, so wifiWasEnabled keeps its previous value.
            if (startUsingNetworkFeature == 0) {
                DebugLog.logDebug("SmartChat:CellularActivation", "MMS Connection Already Active ");
                acquireWakeLock();
                createRequestTask().execute(new Void[0]);
                return startUsingNetworkFeature;
            }
            DebugLog.logDebug("SmartChat:CellularActivation", "Extending MMS connectivity returned " + startUsingNetworkFeature + " instead of APN_ALREADY_ACTIVE");
            this.connectivityTimer.start();
            WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService("wifi");
            // Switching Wi-Fi off is recorded in wifiWasEnabled so the completion paths and the
            // timer can switch it back on.
            if (wifiManager.isWifiEnabled()) {
                this.wifiWasEnabled = true;
                wifiManager.setWifiEnabled(false);
                DebugLog.logDebug("SmartChat:CellularActivation", "Wifi was enabled, now Off.");
            } else {
                DebugLog.logDebug("SmartChat:CellularActivation", "Wifi was already Off.");
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // receiverRegistered lets ConnectivityTimer.onFinish unregister this receiver on
            // expiry.
            this.connectivityReceiver = new CellularConnectivityReceiver(this);
            NgnAppInfo.getContext().registerReceiver(this.connectivityReceiver, intentFilter);
            this.receiverRegistered = true;
        } catch (Exception e) {
            throw new IOException("Cannot establish MMS connectivity");
        }
        DebugLog.logDebug("SmartChat:CellularActivation", "Exit Begin MMS Connectivity ");
        return startUsingNetworkFeature;
    }

    /**
     * Builds a fresh task each time because an AsyncTask instance can execute only once.
     */
    public final CellularActivationRequestTask createRequestTask() {
        DebugLog.logInfo("SmartChat:CellularActivation", "Enter CellularActivation Request  Task");
        this.mAsyncRequestTask = new CellularActivationRequestTask();
        return this.mAsyncRequestTask;
    }

    public final void setAllowRetry(boolean z) {
        this.allowRetry = z;
    }

    /**
     * Like createRequestTask, returns a new task that the caller must execute.
     */
    public final CellularActivationResponseTask createResponseTask() {
        DebugLog.logInfo("SmartChat:CellularActivation", "Enter CellularActivation Response Task");
        this.mAsyncResponseTask = new CellularActivationResponseTask();
        return this.mAsyncResponseTask;
    }

    /**
     * Acts only on transitions: a repeat of the same availability just updates
     * prevCellularServiceState. On a change, if httpState is INITIALIZED it is reset to
     * NOT_INITIALIZED whether service came or went; the UNAVAILABLE case only adds a log line.
     */
    @Override
    public final void onServiceAvailabilityChanged(boolean z) {
        DebugLog.logDebug("SmartChat:CellularActivation", "onCellularStateChanged : isCellularServiceAvailable: " + z);
        this.cellularServiceState = z ? CellularState.AVAILABLE : CellularState.UNAVAILABLE;
        DebugLog.logDebug("SmartChat:CellularActivation", "mCellularServiceAvailableState: " + this.cellularServiceState + " mPrevCellularServiceAvailableState: " + this.prevCellularServiceState);
        if (this.prevCellularServiceState != this.cellularServiceState) {
            DebugLog.logDebug("SmartChat:CellularActivation", "Call handleActivation as cellular service state has changed!");
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter handleActivation(). http state : " + this.httpState);
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter handleActivation(). cellular state : " + this.cellularServiceState);
            if (this.httpState == HttpState.NOT_INITIALIZED || this.cellularServiceState == CellularState.NOT_INITIALIZED) {
                DebugLog.logDebug("SmartChat:CellularActivation", "http ok response has not been received!!  http response: " + this.httpState + ".  cellular serv: " + this.cellularServiceState);
            } else {
                if (this.cellularServiceState == CellularState.UNAVAILABLE) {
                    DebugLog.logDebug("SmartChat:CellularActivation", "Enter cellular service not available condition ");
                }
                this.httpState = HttpState.NOT_INITIALIZED;
            }
        }
        // Updated on every call, changed or not, so the next call compares against this one.
        this.prevCellularServiceState = this.cellularServiceState;
    }

    /**
     * Starts stage 1 without setting up a route or touching Wi-Fi; mmsConnectivityStarted is not
     * set here, so the tasks end a route only if a start method set it earlier.
     */
    public final void startActivation() {
        createWakeLock();
        acquireWakeLock();
        createRequestTask().execute(new Void[0]);
    }

    /**
     * Reports failure to the cellularHandler of a ServiceActivationStart context with message
     * 1111, both for a -1 return and for an IOException; 0 or a pending code sends nothing.
     */
    public final void startMmsConnectivity() {
        try {
            if (beginMmsConnectivity() == -1 && (this.context instanceof ServiceActivationStart)) {
                ((ServiceActivationStart) this.context).cellularHandler.sendMessage(((ServiceActivationStart) this.context).cellularHandler.obtainMessage(1111));
            }
        } catch (IOException e) {
            DebugLog.logError("SmartChat:CellularActivation", "Attempt to extend use of MMS connectivity failed: " + e.getMessage());
            if (this.context instanceof ServiceActivationStart) {
                ((ServiceActivationStart) this.context).cellularHandler.sendMessage(((ServiceActivationStart) this.context).cellularHandler.obtainMessage(1111));
            }
        }
    }

    /**
     * Route setup for the NetworkCallback path: the same flag, timer, wake lock and Wi-Fi handling
     * as beginMmsConnectivity, but the route is requested with requestNetwork and stage 1 starts
     * from NetworkCallbackListener.onAvailable rather than from a return code. Unlike
     * beginMmsConnectivity, errors here are not caught.
     */
    public final void triggerMmsConnectivityForMarshmallow() {
        DebugLog.logError("SmartChat:CellularActivation", "triggerMMSConnectivityForMarshmallow");
        DebugLog.logDebug("SmartChat:CellularActivation", "beginMmsConnectivity");
        this.mmsConnectivityStarted = true;
        NgnAppInfo.setMmsConnected(this.mmsConnectivityStarted);
        this.connectivityTimer = new ConnectivityTimer();
        createWakeLock();
        this.connectivityManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService("connectivity");
        WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService("wifi");
        if (wifiManager.isWifiEnabled()) {
            this.wifiWasEnabled = true;
            wifiManager.setWifiEnabled(false);
            DebugLog.logDebug("SmartChat:CellularActivation", "Wifi was enabled, now Off.");
        } else {
            DebugLog.logDebug("SmartChat:CellularActivation", "Wifi was already Off.");
        }
        // the listener's constructor builds networkRequest
        networkCallback = new NetworkCallbackListener();
        // The callback stays registered until endMmsConnectivity unregisters it, so onAvailable
        // can fire again after onLost.
        this.connectivityManager.requestNetwork(networkRequest, networkCallback);
        this.receiverRegistered = true;
        this.connectivityTimer.start();
    }

    /**
     * The two branches undo triggerMmsConnectivityForMarshmallow and beginMmsConnectivity
     * respectively, chosen by AppUtils.targetsMarshmallowOrLater. The finally releases the wake
     * lock even when teardown throws.
     */
    protected final void endMmsConnectivity() {
        try {
            DebugLog.logDebug("SmartChat:CellularActivation", "endMmsConnectivity");
            if (AppUtils.targetsMarshmallowOrLater()) {
                this.connectivityManager.unregisterNetworkCallback(networkCallback);
                networkAvailable = false;
            } else {
                this.connectivityManager.stopUsingNetworkFeature(0, "enableHIPRI");
            }
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Stage 1. doInBackground returns an Integer: an HTTP status, 408 for a timeout, 1007 when no
     * response came, or 2222 when no phone number is known; onPostExecute maps it to the code that
     * is reported.
     */
    public final class CellularActivationRequestTask extends AsyncTask {

        /**
         * Written on the worker thread in doInBackground and overwritten on the main thread in
         * onPostExecute; only onPostExecute's value is reported.
         */
        int resultCode = 0;

        @Override
        public final Object doInBackground(Object[] objArr) {
            int i = 0;
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter CellularActivationRequestTask doInBackground");
            String stage1Url = com.ixvolia.ello.ui.AppUtils.buildPhase1Url();
            DebugLog.logDebug("SmartChat:CellularActivation", "HTTP Cellular Stage 1 URL is : " + stage1Url);
            // The IMSI read here is kept on the helper, but stage 2 reassigns it before use.
            CellularActivationHelper.this.derivedKey = ServiceActivationUtil.deriveKey(CellularActivationHelper.this.context);
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(CellularActivationHelper.this.context);
            CellularActivationHelper.this.imsi = telephonyInfo.getSubscriberId(0);
            // A missing or empty line number leaves str null, so 2222 results.
            String line1Number = telephonyInfo.getLine1Number();
            // The country code is prefixed with no separator.
            String str = StringUtils.isNullOrEmpty(line1Number) ? null : com.ixvolia.ello.ui.AppUtils.getCountryCodeOrDefault() + line1Number;
            Integer result;
            if (StringUtils.isNullOrEmpty(str)) {
                result = 2222;
            } else {
                HttpResponse sendCellularActivationStage1Request;
                // Phone type 2 is the CDMA type, which the request marks with true.
                if (telephonyInfo.getPhoneType() == 2) {
                    DebugLog.logDebug("SmartChat:CellularActivation", "CDMA Phone MSISDN " + str);
                    sendCellularActivationStage1Request = HttpUtil.sendCellularActivationStage1Request(CellularActivationHelper.this.context, stage1Url, true, str);
                } else {
                    DebugLog.logDebug("SmartChat:CellularActivation", "Not CDMA Phone: ");
                    sendCellularActivationStage1Request = HttpUtil.sendCellularActivationStage1Request(CellularActivationHelper.this.context, stage1Url, false, str);
                }
                // Only a non-null response yields a real status; if several Set-Cookie headers
                // appear, the last value is the one kept for stage 2.
                if (sendCellularActivationStage1Request != null) {
                    DebugLog.logDebug("SmartChat:CellularActivation", "HTTP Response1 is " + sendCellularActivationStage1Request);
                    Header[] allHeaders = sendCellularActivationStage1Request.getAllHeaders();
                    for (; i < allHeaders.length; i++) {
                        if (allHeaders[i].getName().contains("Set-Cookie")) {
                            // the cookie value is a session credential and stays out of the log
                            DebugLog.logDebug("SmartChat:CellularActivation", "cookie: <hidden>\r\n");
                            CellularActivationHelper.this.cookie = allHeaders[i].getValue();
                        } else {
                            DebugLog.logDebug("SmartChat:CellularActivation", allHeaders[i] + "*** " + allHeaders[i].getName() + "*** " + allHeaders[i].getValue() + "\r\n");
                        }
                    }
                    // Raw status from the status line, e.g. 200, or 511, which onPostExecute maps
                    // to 1012.
                    resultCode = sendCellularActivationStage1Request.getStatusLine().getStatusCode();
                    DebugLog.logDebug("SmartChat:CellularActivation", "statuscode for CellularActivationhelper : " + resultCode);
                } else if (HttpUtil.lastException != null
                        && (HttpUtil.lastException instanceof ConnectTimeoutException
                        || HttpUtil.lastException instanceof SocketTimeoutException)) {
                    // A null response whose last exception is a connect or socket timeout is
                    // reported as 408; any other null response becomes 1007.
                    resultCode = 408;
                    DebugLog.logDebug("SmartChat:CellularActivation", "HttpUtil.exceptionType : ConnectTimeoutException");
                } else {
                    resultCode = 1007;
                }
                result = resultCode;
            }
            return result;
        }

        @Override
        public final void onPostExecute(Object obj) {
            Integer num = (Integer) obj;
            DebugLog.logDebug("SmartChat:CellularActivation", "PostExecute Request Task result : " + num);
            // Preset for the non-TRUSTEDAP branch, where values without a mapping (e.g. 404 or
            // 2222) stay 1007; the TRUSTEDAP branch always overwrites it.
            resultCode = 1007;
            super.onPostExecute(num);
            // The check uses the raw value, so 0 and 1105 also end the route here even though the
            // non-TRUSTEDAP branch counts them as success.
            if (num.intValue() != 200 && CellularActivationHelper.this.mmsConnectivityStarted) {
                CellularActivationHelper.this.endMmsConnectivity();
            }
            // Compares the stored ACTIVATION_MODE setting exactly; any other value, or no stored
            // value, takes the else branch.
            if (Engine.initMediaStack().getSettings().getString(ConfigKeys.ACTIVATION_MODE, "").equals("TRUSTEDAP")) {
                if (num.intValue() == 200) {
                    resultCode = 200;
                } else if (num.intValue() == 511) {
                    resultCode = 1012;
                } else if (num.intValue() == 404 || num.intValue() == 408) {
                    resultCode = 1202;
                } else {
                    resultCode = 1203;
                }
                // During a configuration pull a raw 200, 0 or 1105 starts stage 2 and anything
                // else goes to ConfigPullOnVersion; outside a pull the mapped code is posted to
                // activationHandler.
                if (RegistrationRulesUtil.configPullRunning) {
                    if (num.intValue() != 200 && num.intValue() != 0 && num.intValue() != 1105) {
                        ConfigPullOnVersion.getInstance().handleConfigPullResult(resultCode);
                    } else {
                        DebugLog.logInfo("SmartChat:CellularActivation", "handleMessage Cellular : 200 OK");
                        CellularActivationHelper.this.mAsyncResponseTask = CellularActivationHelper.this.createResponseTask();
                        if (CellularActivationHelper.this.mAsyncResponseTask == null) {
                            DebugLog.logDebug("SmartChat:CellularActivation", "No Response Task");
                            ConfigPullOnVersion.getInstance().handleConfigPullResult(1006);
                        } else {
                            CellularActivationHelper.this.mAsyncResponseTask.execute(new Void[0]);
                            DebugLog.logDebug("SmartChat:CellularActivation", "YES Response Task");
                        }
                    }
                } else if (CellularActivationHelper.this.context instanceof ServiceActivationStart) {
                    ((ServiceActivationStart) CellularActivationHelper.this.context).activationHandler.sendMessage(((ServiceActivationStart) CellularActivationHelper.this.context).activationHandler.obtainMessage(resultCode));
                }
                // In this mode Wi-Fi stays off only for 200 and 1012; every other mapped code
                // turns it back on if it was on.
                if (resultCode != 200 && resultCode != 1012 && CellularActivationHelper.this.wifiWasEnabled) {
                    ((WifiManager) NgnAppInfo.getContext().getSystemService("wifi")).setWifiEnabled(true);
                    DebugLog.logDebug("SmartChat:CellularActivation", "Wifi is back online.");
                }
            } else {
                // Raw 200, 0 and 1105 all count as success; 400, 511 and 408 get their own codes.
                if (num.intValue() == 200 || num.intValue() == 0 || num.intValue() == 1105) {
                    resultCode = 200;
                } else if (num.intValue() == 400) {
                    resultCode = 1011;
                } else if (num.intValue() == 511) {
                    resultCode = 1012;
                } else if (num.intValue() == 408) {
                    resultCode = 1101;
                }
                // Only a mapped 200 starts stage 2; any failure is handed to ConfigPullOnVersion
                // and Wi-Fi is restored.
                if (RegistrationRulesUtil.configPullRunning) {
                    if (resultCode == 200) {
                        DebugLog.logInfo("SmartChat:CellularActivation", "handleMessage Cellular : 200 OK");
                        CellularActivationHelper.this.mAsyncResponseTask = CellularActivationHelper.this.createResponseTask();
                        if (CellularActivationHelper.this.mAsyncResponseTask == null) {
                            DebugLog.logDebug("SmartChat:CellularActivation", "No Response Task");
                            ConfigPullOnVersion.getInstance().handleConfigPullResult(1006);
                        } else {
                            CellularActivationHelper.this.mAsyncResponseTask.execute(new Void[0]);
                            DebugLog.logDebug("SmartChat:CellularActivation", "YES Response Task");
                        }
                    } else {
                        ConfigPullOnVersion.getInstance().handleConfigPullResult(resultCode);
                        if (CellularActivationHelper.this.wifiWasEnabled) {
                            ((WifiManager) NgnAppInfo.getContext().getSystemService("wifi")).setWifiEnabled(true);
                            DebugLog.logDebug("SmartChat:CellularActivation", "Wifi is back online.");
                        }
                    }
                } else {
                    // Outside a configuration pull the code goes to cellularHandler, unlike the
                    // TRUSTEDAP branch, which uses activationHandler; Wi-Fi stays off only on
                    // success.
                    if (CellularActivationHelper.this.context instanceof ServiceActivationStart) {
                        ((ServiceActivationStart) CellularActivationHelper.this.context).cellularHandler.sendMessage(((ServiceActivationStart) CellularActivationHelper.this.context).cellularHandler.obtainMessage(resultCode));
                    }
                    if (resultCode != 200 && CellularActivationHelper.this.wifiWasEnabled) {
                        ((WifiManager) NgnAppInfo.getContext().getSystemService("wifi")).setWifiEnabled(true);
                        DebugLog.logDebug("SmartChat:CellularActivation", "Wifi is back online.");
                    }
                }
            }
        }

        @Override
        public final void onPreExecute() {
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter CellularActivationRequestTask onPreExecute");
            super.onPreExecute();
        }
    }

    /**
     * Stage 2. requestConfiguration runs on the worker thread and turns the response, or the last
     * HttpUtil exception, into a status and then into a result code: 1001 after a valid
     * configuration is stored, codes between 1004 and 1012 for failures. onPostExecute reports it
     * and cleans up the route and Wi-Fi.
     */
    public final class CellularActivationResponseTask extends AsyncTask {

        /**
         * getServiceActivationOprCode supplies the value sent as the one-time password; the cookie
         * may be null if stage 1 received no Set-Cookie header.
         */
        private Integer requestConfiguration() {
            int i;
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter CellularActivationResponseTask doInBackground");
            NgnAppInfo.getInstance();
            String valueOf = String.valueOf(NgnAppInfo.getSdkVersion());
            NgnAppInfo.getInstance();
            String deviceModel = NgnAppInfo.getDeviceModel();
            String stage2Url = com.ixvolia.ello.ui.AppUtils.buildPhase2Url();
            String oneTimePassword = com.ixvolia.ello.ui.AppUtils.getServiceActivationOprCode();
            DebugLog.logDebug("SmartChat:CellularActivation", "HTTP Cellular Stage 2 URL is : " + stage2Url);
            DebugLog.logDebug("SmartChat:CellularActivation", "Stage -2 Cookie present : " + (CellularActivationHelper.this.cookie != null));
            boolean z = CellularActivationHelper.this.allowRetry;
            HttpResponse sendCellularConfigurationRequest = HttpUtil.sendCellularConfigurationRequest(CellularActivationHelper.this.context, stage2Url, CellularActivationHelper.this.cookie, oneTimePassword, z, deviceModel, valueOf);
            // A real response gives its own code. With no response, the last HttpUtil exception
            // decides: key-store, key and certificate errors, or an IOException whose message
            // reports a failed key store integrity check, give 403; a connect timeout or another
            // IOException gives 408; an unresolved host or any other exception gives 404; no
            // exception at all gives 1006.
            if (sendCellularConfigurationRequest != null) {
                i = sendCellularConfigurationRequest.getStatusLine().getStatusCode();
            } else if (HttpUtil.lastException != null) {
                if ((HttpUtil.lastException instanceof KeyManagementException) || (HttpUtil.lastException instanceof UnrecoverableKeyException) || (HttpUtil.lastException instanceof KeyStoreException) || (HttpUtil.lastException instanceof NoSuchAlgorithmException) || (HttpUtil.lastException instanceof CertificateException)) {
                    i = 403;
                } else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
                    i = 408;
                } else if (HttpUtil.lastException instanceof IOException) {
                    String message = HttpUtil.lastException.getMessage();
                    if (message != null && message.contains("KeyStore integrity check failed")) {
                        i = 403;
                    } else if (message != null && message.contains("Unable to resolve host")) {
                        DebugLog.logError("SmartChat:CellularActivation", "Unable to resolve host ");
                        i = 404;
                    } else {
                        i = 408;
                    }
                } else {
                    i = 404;
                }
                // Cleared after use so a later request does not see this exception.
                HttpUtil.lastException = null;
            } else {
                i = 1006;
            }
            DebugLog.logDebug("SmartChat:CellularActivation", "HTTP Response2 is : " + sendCellularConfigurationRequest + "statusCode is : " + i);
            String responseBody;
            // The body is read only for a failed real response and feeds the blacklist check under
            // 403; for 200 the entity is left unread for parseConfiguration.
            if (i != 200 && sendCellularConfigurationRequest != null) {
                responseBody = NetworkUtils.logHttpResponse(sendCellularConfigurationRequest);
            } else if (i != 200) {
                DebugLog.logWarn("SmartChat:CellularActivation", "Response is null");
                responseBody = null;
            } else {
                responseBody = null;
            }
            Integer result;
            switch (i) {
                // A null parse result or any parse or I/O error gives 1006. The finally shuts the
                // HttpUtil connection on every exit from the try, including these breaks.
                case 200:
                    try {
                        CellularActivationHelper.this.configDetails = parseConfiguration(sendCellularConfigurationRequest);
                        if (CellularActivationHelper.this.configDetails == null) {
                            DebugLog.logWarn("SmartChat:CellularActivation", "Invalid response");
                            result = 1006;
                            break;
                        }
                    } catch (IllegalStateException e) {
                        DebugLog.logError("SmartChat:CellularActivation", "ServiceActivationResponseTask IllegalStateException " + e);
                        result = 1006;
                        break;
                    } catch (ParserConfigurationException e2) {
                        DebugLog.logError("SmartChat:CellularActivation", "ServiceActivationResponseTask ParserConfigurationException " + e2);
                        result = 1006;
                        break;
                    } catch (SAXException e3) {
                        DebugLog.logError("SmartChat:CellularActivation", "ServiceActivationResponseTask SAXException " + e3);
                        result = 1006;
                        break;
                    } catch (IOException e4) {
                        DebugLog.logError("SmartChat:CellularActivation", "ServiceActivationResponseTask IOException " + e4);
                        result = 1006;
                        break;
                    } finally {
                        HttpUtil.shutdownConnection();
                    }
                    // Each certificate is downloaded only when its location is present, and the
                    // saved file path goes into the details: sbcca.pem from mmiRoutingSms and
                    // sgwca.pem from mmiRoutingData.
                    DebugLog.logDebug("SmartChat:CellularActivation", "Certificates URL : " + CellularActivationHelper.this.configDetails.mmiRoutingSms + "---" + CellularActivationHelper.this.configDetails.mmiRoutingData);
                    if (CellularActivationHelper.this.configDetails.mmiRoutingSms != null) {
                        CellularActivationHelper.this.configDetails.sbcCertificatePath = ServiceActivationUtil.downloadFile(NgnAppInfo.context, CellularActivationHelper.this.configDetails.mmiRoutingSms, "sbcca.pem");
                    }
                    DebugLog.logDebug("SmartChat:CellularActivation", "configDetails.mSBCCert_Path is : " + CellularActivationHelper.this.configDetails.sbcCertificatePath);
                    if (CellularActivationHelper.this.configDetails.mmiRoutingData != null) {
                        CellularActivationHelper.this.configDetails.segwCertificatePath = ServiceActivationUtil.downloadFile(NgnAppInfo.context, CellularActivationHelper.this.configDetails.mmiRoutingData, "sgwca.pem");
                    }
                    // For a supported carrier the IMSI comes from the private user identity in the
                    // response, otherwise from subscriber slot 0; a null IMSI is rejected below.
                    if (AppLibRegistry.appLib.isSupportedCarrier()) {
                        CellularActivationHelper.this.imsi = AppUtils.getImsiFromImpi(CellularActivationHelper.this.configDetails.privateUserIdentity);
                    } else {
                        CellularActivationHelper.this.imsi = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getSubscriberId(0);
                    }
                    DebugLog.logDebug("SmartChat:CellularActivation", "CellularActivationResponseTask : imsi : " + CellularActivationHelper.this.imsi);
                    // Sets contact registration id, user id and pull time in epoch milliseconds
                    // before validation, so the check sees them.
                    CellularActivationHelper.this.configDetails.contactRegistrationId = CellularActivationHelper.this.imsi;
                    CellularActivationHelper.this.configDetails.userID = CellularActivationHelper.this.derivedKey;
                    CellularActivationHelper.this.configDetails.configPullTime = System.currentTimeMillis();
                    CellularActivationHelper.this.activationErrorCode = CellularActivationHelper.this.configDetails.validateActivationParams(CellularActivationHelper.this.configDetails, true);
                    DebugLog.logDebug("SmartChat:CellularActivation", "activation_errcode : " + CellularActivationHelper.this.activationErrorCode);
                    // Either a non-zero validation code or a null IMSI gives 1010, and nothing is
                    // saved.
                    if (CellularActivationHelper.this.activationErrorCode != 0 || CellularActivationHelper.this.imsi == null) {
                        DebugLog.logDebug("SmartChat:CellularActivation", "Invalid parameters from activation");
                        result = 1010;
                        break;
                    }
                    DebugLog.logDebug("SmartChat:CellularActivation", "Valid parameters from activation");
                    DebugLog.logDebug("SmartChat:CellularActivation", "server_version : " + CellularActivationHelper.this.configDetails.version);
                    // A stored ACTIVATED_CONFIG marks an earlier activation, so only the values
                    // tied to the received version are saved; with none stored, every parameter is
                    // saved as an initial activation.
                    if (!Engine.initMediaStack().getSettings().getString(ConfigKeys.ACTIVATED_CONFIG, "").equals("")) {
                        DebugLog.logDebug("SmartChat:CellularActivation", "Configuration pull. Storing values based on version received form sevrer");
                        ConfigurationDetails.saveReceivedParamsForCPull(Engine.initMediaStack().getSettings(), CellularActivationHelper.this.configDetails);
                    } else {
                        DebugLog.logDebug("SmartChat:CellularActivation", "Fresh activation. Storing all the parameters");
                        ConfigurationDetails.saveConfigurationInEngMenu(Engine.initMediaStack().getSettings(), CellularActivationHelper.this.configDetails, ConfigurationDetails.ActivationType.INITIAL_ACTIVATION);
                    }
                    result = 1001;
                    break;
                // Only a real 403 response reaches the blacklist check: a body that
                // isDeviceBlacklisted matches gives 1009, and any other or absent body gives 1008.
                case 403:
                    if (sendCellularConfigurationRequest != null && sendCellularConfigurationRequest.getStatusLine().getStatusCode() == 403) {
                        if (responseBody != null) {
                            if (!ServiceActivationUtil.isDeviceBlacklisted(responseBody)) {
                                result = 1008;
                            } else {
                                result = 1009;
                            }
                        } else {
                            result = 1008;
                        }
                        break;
                    }
                    // a 403 derived from an exception is reported like 401
                case 401:
                    result = 1004;
                    break;
                // The remaining mapping: 404 gives 1007, 408 gives 1005, 511 gives 1012, and any
                // other code, including the 1006 set for a missing response, gives 1006.
                case 404:
                    result = 1007;
                    break;
                case 408:
                    result = 1005;
                    break;
                case 511:
                    result = 1012;
                    break;
                default:
                    result = 1006;
                    break;
            }
            return result;
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            return requestConfiguration();
        }

        @Override
        public final void onPostExecute(Object obj) {
            Integer num = (Integer) obj;
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter CellularActivationResponseTask onPostExecute: result : " + num);
            // During a config pull the result goes to ConfigPullOnVersion only. Route teardown and
            // Wi-Fi restore happen in both cases.
            if (RegistrationRulesUtil.configPullRunning) {
                ConfigPullOnVersion.getInstance().handleConfigPullResult(num.intValue());
            } else {
                if (CellularActivationHelper.this.context instanceof ServiceActivationStart) {
                    ((ServiceActivationStart) CellularActivationHelper.this.context).eventHandler.sendMessage(((ServiceActivationStart) CellularActivationHelper.this.context).eventHandler.obtainMessage(num.intValue()));
                }
            }
            // endMmsConnectivity also releases the wake lock, so a stage 2 result ends the session
            // whenever a route was started.
            if (CellularActivationHelper.this.mmsConnectivityStarted) {
                CellularActivationHelper.this.endMmsConnectivity();
            }
            if (CellularActivationHelper.this.wifiWasEnabled) {
                ((WifiManager) NgnAppInfo.getContext().getSystemService("wifi")).setWifiEnabled(true);
                DebugLog.logDebug("SmartChat:CellularActivation", "Wifi is back online.");
            }
            super.onPostExecute(num);
        }

        @Override
        public final void onPreExecute() {
            DebugLog.logDebug("SmartChat:CellularActivation", "Enter CellularActivationResponseTask PreExecute");
            super.onPreExecute();
        }
    }

    /**
     * Counts 20 seconds in 1-second ticks with no per-tick work; on the NetworkCallback path,
     * cancel in onAvailable stops it before onFinish.
     */
    final class ConnectivityTimer extends CountDownTimer {
        public ConnectivityTimer() {
            super(20000L, 1000L);
        }

        @Override
        public final void onFinish() {
            DebugLog.logDebug("SmartChat:CellularActivation", "Timer Finished");
            // The receiver is unregistered only when the flag says one was registered and it exists.
            if (CellularActivationHelper.this.receiverRegistered && CellularActivationHelper.this.connectivityReceiver != null) {
                NgnAppInfo.getContext().unregisterReceiver(CellularActivationHelper.this.connectivityReceiver);
            }
            if (CellularActivationHelper.this.wifiWasEnabled) {
                ((WifiManager) NgnAppInfo.getContext().getSystemService("wifi")).setWifiEnabled(true);
            }
            if (CellularActivationHelper.this.context instanceof ServiceActivationStart) {
                ((ServiceActivationStart) CellularActivationHelper.this.context).cellularHandler.sendMessage(((ServiceActivationStart) CellularActivationHelper.this.context).cellularHandler.obtainMessage(1111));
            }
        }

        @Override
        public final void onTick(long j) {
        }
    }

    /**
     * Constructing it replaces the static networkRequest with one for transport 0 and capability
     * 12, the cellular transport and the internet capability.
     */
    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        public NetworkCallbackListener() {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(0).addCapability(12);
            CellularActivationHelper.networkRequest = builder.build();
        }

        @Override
        public final void onAvailable(Network network) {
            DebugLog.logInfo("SmartChat:CellularActivation", "NetworkCallbackListener.onAvailable: network : " + network);
            // Stage 1 starts only when the static flag goes from false to true. Only onLost and
            // endMmsConnectivity clear it, so repeated onAvailable calls while it stays true send nothing.
            if (!CellularActivationHelper.networkAvailable) {
                // The wake lock acquired here was created by triggerMmsConnectivityForMarshmallow;
                // cancelling the timer keeps onFinish from posting 1111 after stage 1 has started.
                CellularActivationHelper.this.receiverRegistered = false;
                CellularActivationHelper.this.acquireWakeLock();
                CellularActivationHelper.this.connectivityTimer.cancel();
                CellularActivationHelper.this.createRequestTask().execute(new Void[0]);
            }
            CellularActivationHelper.networkAvailable = true;
        }

        @Override
        public final void onLost(Network network) {
            DebugLog.logWarn("SmartChat:CellularActivation", "NetworkCallbackListener.onLost: network : " + network);
            CellularActivationHelper.networkAvailable = false;
        }
    }
}
