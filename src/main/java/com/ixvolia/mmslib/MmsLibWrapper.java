/*
 * Singleton front end of the MMS library that keeps one carrier and one Wi-Fi set of MMSC, proxy
 * and port values and chooses between them for each send or download. initMmsLib should run first:
 * it copies every setting into the shared fields, refreshes both cached Settings objects, writes
 * the auto-download preference and registers one service-state receiver. Sends go through a
 * send_message Transaction built with the chosen Settings, while downloads start
 * TransactionService with those values as extras. Questions about Wi-Fi state are passed to the
 * optional MmsBearer, and each has a fixed answer when no bearer is set.
 */
package com.ixvolia.mmslib;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.mms.transaction.TransactionService;
import com.android.mms.transaction.PushReceiver;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.io.InputStream;

/**
 * Fields are package-private and mutable, and every caller shares them through the single instance
 * from getInstance.
 */
public final class MmsLibWrapper {

    /**
     * Result codes are instance fields, so callers read them through getInstance(); the methods
     * shown return only RESULT_OK or -2.
     */
    public final int RESULT_OK = 0;
    public final int RESULT_FAILED = -1;
    public final int ERROR_NULL_APN = -1001;
    public final int ERROR_INVALID_APN = -1002;
    public final int ERROR_NO_NETWORK = -1003;
    /**
     * 307200 bytes is 300 × 1024, which is 300 KiB; initMmsLib replaces it with the caller's
     * limit.
     */
    public final long DEFAULT_MAX_FILE_SIZE = 307200L;
    private static MmsLibWrapper instance = null;
    String mmscUrl;
    String mmsProxy;
    int mmsPort;
    long maxFileSize = DEFAULT_MAX_FILE_SIZE;
    boolean autoRetrieve;
    boolean autoRetrieveOnRoaming;
    /**
     * Both Settings caches stay null until their getter first runs and are then reused while their
     * MMSC is non-empty.
     */
    Settings mobileApnSettings = null;
    Settings wifiApnSettings = null;
    String selfNumber = "";
    boolean wifiMmsEnabled = false;
    String wifiMmscUrl;
    String wifiProxy;
    int wifiPort;
    String wifiProtocol;
    String userAgent;
    String uaProfileUrl;

    /**
     * With no bearer, getApnSettings always picks the carrier settings and the delegating getters
     * return their defaults.
     */
    MmsBearer bearer = null;
    /**
     * Non-null once the first initMmsLib has registered it, which keeps later calls from
     * registering a second receiver.
     */
    BroadcastReceiver serviceStateReceiver = null;

    private MmsLibWrapper() {
        super();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MmsLibWrapper getInstance() {
        if (instance == null) {
            instance = new MmsLibWrapper();
        }
        return instance;
    }

    /**
     * Repackages push data that arrived over Wi-Fi as an MMS WAP push broadcast, so the library's
     * normal receive path handles it.
     */
    public static void processSmsForWifiMms(Context context, byte[] data, boolean isWifiCallActive) {
        Log.v("MMSLib:MMSLibWrapper", "processSMSForWifiMMSReceived : pushData : " + data);
        Log.v("MMSLib:MMSLibWrapper", "isWiFiCallActive : " + isWifiCallActive);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean receiveWithStock = prefs.getBoolean("receive_with_stock", false);
        boolean canOverride;

        // Below API 19 the user's preferences decide. For example, with receive_with_stock true,
        // canOverride is false and nothing is broadcast. From API 19 on, the push is always passed
        // on.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            canOverride = !receiveWithStock && prefs.getBoolean("override", true);
        } else {
            canOverride = true;
        }

        if (canOverride) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Receiver");
            // The 5000 ms timeout lets the lock release itself, so no release call is needed on
            // any path.
            wl.acquire(5000L);


            // setAction below replaces the action given here, so only the extras from this step
            // carry over.
            Intent wifiSmsReceivedIntent = new Intent("com.ixvolia.mmslib.INTENT_SMS_FOR_WIFI_MMS_DELIVER");
            wifiSmsReceivedIntent.putExtra("data", data);
            wifiSmsReceivedIntent.putExtra("isWiFiCallActive", isWifiCallActive);
            Log.v("MMSLib:MMSLibWrapper", "Start MMS Receiver Task");
            // The library's PushReceiver runs its receive task only for a WAP push of an MMS.
            wifiSmsReceivedIntent.setAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
            wifiSmsReceivedIntent.setType("application/vnd.wap.mms-message");
            // The explicit class sends the broadcast straight to the library's PushReceiver and to
            // no other receiver.
            wifiSmsReceivedIntent.setClass(context, PushReceiver.class);
            context.sendBroadcast(wifiSmsReceivedIntent);
        }

    }

    public static boolean isMmsSupported() {
        return Utils.hasKitKat();
    }

    private Settings getCarrierApnSettings() {
        Log.i("MMSLib:MMSLibWrapper", "getMyCarrierApnSetting");
        // The cached object is reused only while its MMSC is non-empty. Otherwise a new one
        // is built from the current fields.
        if (mobileApnSettings != null && mobileApnSettings.getMmsc() != null && !mobileApnSettings.getMmsc().isEmpty()) {
            return mobileApnSettings;
        } else {
            mobileApnSettings = new Settings();

            mobileApnSettings.setMmsc(mmscUrl);
            mobileApnSettings.setProxy(mmsProxy);
            // The port is stored as text. Before initMmsLib, mmscUrl is null, so each call builds
            // a fresh Settings with port "0".
            mobileApnSettings.setPort("" + mmsPort);

            return mobileApnSettings;
        }
    }

    /**
     * Uses the Wi-Fi fields and is called by getApnSettings only when the bearer reports Wi-Fi
     * ready.
     */
    private Settings getWifiApnSettings() {
        Log.i("MMSLib:MMSLibWrapper", "getMyWiFiApnSetting");

        // Same caching rule as the carrier settings.
        if (wifiApnSettings != null && wifiApnSettings.getMmsc() != null && !wifiApnSettings.getMmsc().isEmpty()) {
            Log.i("MMSLib:MMSLibWrapper", "returning non-null myWifiApnSettings");
            return wifiApnSettings;
        } else {
            wifiApnSettings = new Settings();
            wifiApnSettings.setMmsc(wifiMmscUrl);
            wifiApnSettings.setProxy(wifiProxy);
            wifiApnSettings.setPort("" + wifiPort);

            Log.i("MMSLib:MMSLibWrapper", "returning just created myWifiApnSettings");
            return wifiApnSettings;
        }
    }

    /**
     * Settings come from getApnSettings, so the bearer's Wi-Fi state picks the MMSC. RESULT_OK
     * means the message was handed to the Transaction; delivery is not reported here.
     */
    public final int sendMms(Context context, Bitmap image, String to, String text, boolean
        isCellServiceAvailable) {
        Log.i("MMSLib:MMSLibWrapper", "sendMMSMessage : toNumber : " + to + " subject : " + null +
            " text : " + text + " isCellServAvlb : " + isCellServiceAvailable + " overWIfi: " +
            isOverWifi());
        Settings settings = getApnSettings();
        if (settings == null) {
            Log.i("MMSLib:MMSLibWrapper", "Returning from Lib as APN Settings is null");
            return -2;
        }
        Transaction transaction = new Transaction(context,
            settings);
        Log.d("MMSLib:MMSLibWrapper", "Sending MMS to MMSCUrl: " + settings.getMmsc());
        Message message = new Message();
        message.setImage(image);
        message.setAddress(to);

        message.setText(text);
        transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);

        return RESULT_OK;
    }

    /**
     * Same flow as sendMms, but the image is optional and all addresses in the array go into one
     * message.
     */
    public final int sendGroupMms(Context context, Bitmap image, String[] to, String text, boolean
        isCellServiceAvailable) {
        Log.i("MMSLib:MMSLibWrapper", "sendGroupMMSMessage : subject : " + null + " text : " +
            text + " isCellServAvlb : " + isCellServiceAvailable);
        Settings settings = getApnSettings();
        if (settings == null) {
            Log.i("MMSLib:MMSLibWrapper", "Returning from Lib as APN Settings is null");
            return -2;
        }
        Transaction transaction = new Transaction(context,
            settings);
        Log.d("MMSLib:MMSLibWrapper", "Sending MMS to MMSCUrl: " + settings.getMmsc());
        Message message = new Message();
        if (image != null) {
            message.setImage(image);
        }
        message.setAddresses(to);

        message.setText(text);
        transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
        return RESULT_OK;
    }

    /**
     * Can be called again to change settings. Each call overwrites every field, including bearer,
     * which may become null.
     */
    public final int initMmsLib(Context context, String mmsConfMmscValue,
                                String mmsConfProxyValue, int mmsConfPortValue,
                                long mmsMaxFileLen,
                                boolean autoRetrieveSettings,
                                boolean autoRetrieveOnRoamingSettings, String selfNumber,
                                boolean isWifiMMS, String wifiMmscUrl, String wifiProxy,
                                int wifiPort, String wifiProtocol, String userAgent, String userProfileUrl,
                                MmsBearer amlInstance) {

        Log.i("MMSLib:MMSLibWrapper", "initMMSLib : MMSCurl : " + mmsConfMmscValue + " MMSProxy " +
            ": " + mmsConfProxyValue + " MMSPort : " + mmsConfPortValue + " mmsMaxFileLen : " +
            mmsMaxFileLen + " autoRetrieveSettings : " + autoRetrieveSettings + " " +
            "autoRetrieveOnRoamingSettings : " + autoRetrieveOnRoamingSettings + " selfNumber : " +
            "" + selfNumber);
        Log.i("MMSLib:MMSLibWrapper", "initMMSLib wifiMMS isWifiMMS : " + isWifiMMS + " " +
            "wifiMMSCUrl : " + wifiMmscUrl + " wifiMMSProxy : " + wifiProxy + " wifiMMSPort : " +
            wifiPort + " wifiMMSProto : " + wifiProtocol + " amlInst is : " + (amlInstance != null));

        this.mmscUrl = mmsConfMmscValue;
        this.mmsProxy = mmsConfProxyValue;
        this.mmsPort = mmsConfPortValue;
        this.maxFileSize = mmsMaxFileLen;
        this.selfNumber = selfNumber;
        this.wifiMmsEnabled = isWifiMMS;
        this.wifiMmscUrl = wifiMmscUrl;
        this.wifiProxy = wifiProxy;
        this.wifiPort = wifiPort;
        this.wifiProtocol = wifiProtocol;
        this.userAgent = userAgent;
        this.uaProfileUrl = userProfileUrl;
        this.bearer = amlInstance;

        // The getter may return the cached object that still holds the old MMSC. The setters that
        // follow overwrite it, so the new values always apply. For example, if the old and new
        // URLs differ, the cached object ends up holding the new one.
        mobileApnSettings = getCarrierApnSettings();
        mobileApnSettings.setMmsc(mmscUrl);
        mobileApnSettings.setProxy(mmsProxy);
        mobileApnSettings.setPort(Integer.toString(mmsPort));

        wifiApnSettings = getWifiApnSettings();
        Log.i("MMSLib:MMSLibWrapper", "Set myWifiApnSettings");
        wifiApnSettings.setMmsc(wifiMmscUrl);
        wifiApnSettings.setProxy(wifiProxy);
        wifiApnSettings.setPort(Integer.toString(wifiPort));

        this.autoRetrieve = autoRetrieveSettings;
        this.autoRetrieveOnRoaming = autoRetrieveOnRoamingSettings;
        // Writes the preference now. The receiver below writes it again on each service-state
        // change and reads the fields at that moment, so later setAutoRetrieveSettings values are
        // used.
        storeAutoRetrieve(context, autoRetrieve, autoRetrieveOnRoaming);
        if (serviceStateReceiver == null) {
            serviceStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    storeAutoRetrieve(context, autoRetrieve, autoRetrieveOnRoaming);
                }
            };
            // Registered on the application context so that it stays active after the context
            // passed in is gone.
            context.getApplicationContext().registerReceiver(serviceStateReceiver, new IntentFilter(Intent.ACTION_SERVICE_STATE));
        }
        return RESULT_OK;
    }

    /**
     * Returns null when no bearer is set.
     */
    public final InputStream openStream(Context context){
        if(bearer != null)
            return bearer.openStream(context);
        else
            return null;
    }

    public final void downloadMms(Context context, String url) {
        Log.d("MMSLib:MMSLibWrapper", "downloadMMSMessage : uri : " + url);

        // Captures the MMSC, proxy and port chosen at this moment. The extras below pass them to
        // TransactionService, so the download uses the same route.
        Settings settings = getApnSettings();
        //log some useful information
        Log.d("MMSLib:MMSLibWrapper", "Port : " + settings.getPort());
        Log.d("MMSLib:MMSLibWrapper", "MMSC : " + settings.getMmsc());
        Log.d("MMSLib:MMSLibWrapper", "Proxy : " + settings.getProxy());
        Intent downloadIntent;
        downloadIntent = new Intent(context, TransactionService.class);
        // url must be non-null; calling toString on a String returns the same text.
        downloadIntent.putExtra("uri", url.toString());
        // retrieve transaction
        downloadIntent.putExtra("type", 1);
        downloadIntent.putExtra("mmsc-url", settings.getMmsc());
        downloadIntent.putExtra("proxy-address", settings.getProxy());
        downloadIntent.putExtra("proxy-port", settings.getPort());
        downloadIntent.putExtra("ignoreAutodownload", "Y");
        context.startService(downloadIntent);
    }

    /**
     * Updates the fields that the service-state receiver reads, then stores the preference right
     * away.
     */
    public final void setAutoRetrieveSettings(Context context, boolean autoRetrieveSettings,
                                              boolean autoRetrieveOnRoamingSettings) {
        Log.i("MMSLib:MMSLibWrapper", "setAutoRetrieveSettings : " + autoRetrieveSettings + " " +
            "autoRetrieveOnRoamingSettings : " + autoRetrieveOnRoamingSettings);
        this.autoRetrieve = autoRetrieveSettings;
        this.autoRetrieveOnRoaming = autoRetrieveOnRoamingSettings;
        storeAutoRetrieve(context, autoRetrieve, autoRetrieveOnRoaming);
    }

    /**
     * The library downloads a notified MMS by itself while its "auto_download_mms" preference is
     * true. It has no roaming switch of its own, so off the home network the roaming flag decides,
     * stored again at each change of the phone's service state, as roaming starts or ends.
     */
    private static void storeAutoRetrieve(Context context, boolean autoRetrieve, boolean onRoaming) {
        // A missing TelephonyManager counts as not roaming. For example, with autoRetrieve true,
        // roaming true and onRoaming false, false is stored; once roaming ends, the next
        // service-state broadcast stores true.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean roaming = tm != null && tm.isNetworkRoaming();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("auto_download_mms", autoRetrieve && (!roaming || onRoaming)).apply();
    }

    public final boolean hasBearer() {
        return bearer != null;
    }

    /**
     * Without a bearer, both getMmsc and getProxy return an empty string, not the carrier values.
     */
    public final String getMmsc() {
        if(bearer != null)
            return bearer.getMmsc();
        else
            return "";
    }

    public final String getProxy() {
        if(bearer != null)
            return bearer.getProxy();
        else
            return "";
    }

    /**
     * The choice is Wi-Fi settings only when a bearer exists and reports Wi-Fi ready, and carrier
     * settings otherwise. Neither getter returns null.
     */
    public final Settings getApnSettings() {
        Settings settings = null;

        if (bearer != null) {
            if (bearer.isWifiReady()) {
                settings = getWifiApnSettings();
            } else {
                Log.d("MMSLib:MMSLibWrapper", "MMS over Wifi is not OK");
                settings = getCarrierApnSettings();
            }
        } else {
            Log.d("MMSLib:MMSLibWrapper", "mms Lib Inst is null");
            settings = getCarrierApnSettings();
        }
        return settings;
    }

    public final String getSelfNumber() {
        return selfNumber;
    }

    /**
     * Uses the same test as getApnSettings, so the value logged by sendMms matches the settings it
     * picks.
     */
    public final boolean isOverWifi() {
        if(bearer != null)
            return bearer.isWifiReady();
        else
            return false;
    }

    /**
     * With no bearer, auto retrieve is allowed.
     */
    public final boolean isAutoRetrieveAllowed() {
        if(bearer != null)
            return bearer.isAutoRetrieveAllowed();
        else
            return true;
    }

    /**
     * Unlike getMmsc and getProxy, this returns null when there is no bearer.
     */
    public final String getWifiProtocol() {
        if(bearer != null)
            return bearer.getWifiProtocol();
        else
            return null;
    }

    /**
     * @return returns true if wifi has been made preferred over cell, otherwise false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final boolean isCellServiceAvailable() {
        // Passes the bearer's isWifiCallActive answer through, and returns false when there is no
        // bearer.
        if(bearer != null)
            return bearer.isWifiCallActive();
        else
            return false;
    }
}
