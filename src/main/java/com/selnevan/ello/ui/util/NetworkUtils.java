/*
 * Static network helpers that get Android system services through the application context from
 * NgnAppInfo. Wi-Fi connection state comes from ConnectivityManager, while the Wi-Fi on/off state
 * comes from WifiManager. The cellular sub-type is read from the first mobile entry in
 * NetworkService's list of connected networks. logHttpResponse reads an HTTP response body into a
 * string, logs it together with the first non-loopback interface address, and returns it. The
 * methods keep no state between calls.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NetworkService;

public final class NetworkUtils {

    /**
     * This method print the error response
     */
    public static String logHttpResponse(HttpResponse response) {
        DebugLog.logDebug("SmartChat:NetworkUtils", "logHttpResponse enter");
        String json = null;
        HttpEntity entity = response.getEntity();
        try {
            // For a non-repeatable entity this consumes the body, so the caller cannot read it
            // again from the response.
            json = EntityUtils.toString(entity);
            DebugLog.logDebug("SmartChat:NetworkUtils", "The error response = "
                    + json);
            DebugLog.logDebug("SmartChat:NetworkUtils", "The device IP =  "
                    + getDeviceIp());
        } catch (ParseException | IOException e) {
            e.printStackTrace();
        }
        // Null when reading or parsing failed, because json is assigned only after toString
        // succeeds.
        return json;
    }

    /**
     * This method will return true is device is connected to WiFi
     */
    public static boolean isWifiConnected() {
        boolean connected = false;

        ConnectivityManager connMgr = (ConnectivityManager) NgnAppInfo
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No connectivity service counts as not connected.
        if (connMgr == null) {
            connected = false;
        } else {
            NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A null NetworkInfo for TYPE_WIFI also gives false.
            connected = wifiInfo != null && wifiInfo.isConnected();
        }
        return connected;
    }

    /**
     * This method will return net subType as int
     */
    public static int getNetworkSubType() {
        int networkType;
        // -1 is returned whenever no connected mobile network is found.
        int netSubType = -1;
        ConnectivityManager connMgr = (ConnectivityManager) NgnAppInfo
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // connMgr is only checked for null here; the network list itself comes from
        // NetworkService.
        if (connMgr == null) {
            return netSubType;
        } else {
            NetworkInfo networkInfo;
            NetworkInfo[] networkInfoObj = NetworkService.getConnectedNetworkInfos();
            if (networkInfoObj == null || networkInfoObj.length == 0) {
                return netSubType;
            }
            boolean isCellularAvailable = false;
            int index = 0;
            // Stops at the first non-null TYPE_MOBILE entry and leaves index on it; for entries
            // [WIFI, MOBILE], index ends at 1.
            while (index < networkInfoObj.length) {
                if (networkInfoObj[index] != null
                        && networkInfoObj[index].getType() == ConnectivityManager.TYPE_MOBILE) {
                    isCellularAvailable = true;
                    break;
                }
                index++;
            }
            // Without this return, index would equal the array length and the next line would read
            // past the end.
            if (!isCellularAvailable) {
                return netSubType;
            }
            networkInfo = networkInfoObj[index];
            if (networkInfo != null && networkInfo.isConnected()) {
                networkType = networkInfo.getType();
                netSubType = networkInfo.getSubtype();
                DebugLog.logDebug(
                        "SmartChat:NetworkUtils",
                        String.format(
                                "netType : %d and netSubType : %d",
                                networkType,
                                netSubType));
            } else {
                return netSubType;
            }
            // The loop matched a TYPE_MOBILE entry, so networkType is TYPE_MOBILE here and the
            // sub-type is returned.
            if (networkType == ConnectivityManager.TYPE_MOBILE
                    || networkType == ConnectivityManager.TYPE_WIMAX) {
                return netSubType;

            }
            return -1;
        }

    }

    /**
     * Reports whether the Wi-Fi radio is switched on, which can be true with no connection; false
     * if WifiManager is unavailable.
     */
    public static boolean isWifiEnabled() {
        boolean isWifiEnabled = false;
        WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext().getSystemService(
                Context.WIFI_SERVICE);
        if (wifiManager != null) {
            isWifiEnabled = wifiManager.isWifiEnabled();
        }

        return isWifiEnabled;
    }

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first
     * non-loopback one, which may be IPv4 or IPv6. Any exception is logged and falls through to
     * the fixed message.
     */
    private static String getDeviceIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.logDebug("SmartChat:NetworkUtils",
                    "Exception while finding device IP. Exception = " + ex.getMessage());
        }
        // Returned when no non-loopback address exists or an exception was caught, so the log line
        // always gets text.
        return "failed to get Device IP";
    }

}
