/*
 * Sends the HTTP(S) GET requests for service activation: an OTP request, a configuration request,
 * a config version validity check, a cellular configuration request and a cellular activation
 * stage-1 request. Each public send method stores the URL's host through extractHost, then appends
 * URL-encoded query parameters taken from settings, telephony and package data (stage 1 is sent as
 * given). It then opens a connection with openHttpsConnection or openHttpConnection, chosen by the
 * "https:" prefix, sets the Host header and sometimes Cookie or X-MSISDN, and connects. Finally
 * buildHttpsResponse or buildHttpResponse turns the reply into an Apache HttpResponse with its
 * body held in memory. All of this runs through static fields (the open connection, host name,
 * context and lastException), so overlapping calls would share and overwrite the same state.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;

public final class HttpUtil {

    /**
     * Plain-HTTP connection of the request in progress: set by openHttpConnection, read by
     * buildHttpResponse and the send methods, and cleared by shutdownConnection.
     */
    private static HttpURLConnection httpConnection = null;
    /**
     * HTTPS counterpart of httpConnection: set by openHttpsConnection, read by buildHttpsResponse,
     * cleared by shutdownConnection.
     */
    private static HttpsURLConnection httpsConnection = null;
    /**
     * Context from the latest send call. newSslSocketFactory reads it to open the trust store, so
     * it must be set before an HTTPS connection is opened; every send method assigns it before
     * opening one.
     */
    private static Context appContext;
    /**
     * Shared error slot. openHttpsConnection sets it when building the SSL factory fails, and some
     * send methods set it on a socket or connect timeout so the caller can tell a timeout apart. A
     * value left here from an earlier call also makes the next send method discard its response.
     */
    public static Exception lastException = null;
    public static String errorText = null;
    /**
     * Loaded once when the class is first used; sendOtpRequest reads the provisioning mode from
     * it.
     */
    static NgnSettings settings = null;
    public static ArrayList<String> headerNames = null;
    private static String dnsQueryUrl = null;
    private static String hostName = null;
    public static int[] ports = null;
    static List<String> cookieNames = null;

    /**
     * Installed on an HTTPS connection only when the DISABLE_HOSTNAME_VERIFY setting is true;
     * otherwise the connection keeps its default verifier.
     */
    static HostnameVerifier hostnameVerifier = new PermissiveHostnameVerifier();

    static {
        // Runs at class load, so the first use of this class also calls Engine.initMediaStack.
        settings = Engine.initMediaStack().getSettings();
    }

    // Records the host part of the URL for the "Host" header; always returns null.
    private static String extractHost(String httpGetUrl) {
        DebugLog.logDebug("SmartChat:HttpUtil", "Enter getUrlFromDNSQuery: httpGetUrl: " + httpGetUrl);
        // If the URL has no "//", indexOf returns -1 and hostStart becomes 1, so only the first
        // character is dropped.
        int hostStart = httpGetUrl.indexOf("//") + 2;
        String middleUrl = httpGetUrl.substring(hostStart);
        DebugLog.logDebug("SmartChat:HttpUtil", "tempURL: " + middleUrl);
        // Cuts at the first "/" after the scheme. With no path, the whole remainder is kept,
        // including any query string.
        int hostEnd = middleUrl.indexOf("/");
        if (hostEnd != -1) {
            middleUrl = middleUrl.substring(0, hostEnd).trim();
        }
        DebugLog.logDebug("SmartChat:HttpUtil", "sFQDN: " + middleUrl);
        AppUtils.isIpAddress(middleUrl);
        // This side effect is what the send methods depend on. They must call extractHost before
        // setting the Host header.
        hostName = middleUrl;
        AppLibRegistry.getAppHost();
        return null;
    }

    /**
     * Turns the connection's reply into a BasicHttpEntity. HttpURLConnection throws an IOException
     * from getInputStream for error statuses such as 404, so the code falls back to the error
     * stream and an error body is still returned.
     */
    private static final HttpEntity toHttpEntity(final URLConnection con) {
        InputStream in = null;
        try {
            in = con.getInputStream();
        } catch (IOException e) {
            // Both casts reach HttpURLConnection.getErrorStream, because HttpsURLConnection
            // extends it.
            if (con instanceof HttpsURLConnection) {
                in = ((HttpsURLConnection) con).getErrorStream();
            } else {
                in = ((HttpURLConnection) con).getErrorStream();
            }
        }
        // getErrorStream returns null when there is no body, and then the entity is built with
        // null content.
        if (in != null) {
            // The callers disconnect before they read the entity, so the body is read now.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                // Reads in 4096-byte chunks until read returns -1, or 0 for an empty buffer.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } catch (IOException x) {
                DebugLog.logError("SmartChat:HttpUtil", "reading the response: " + x);
                // Rethrows the read error unchecked after logging; the finally block still closes
                // the stream first.
                throw sneakyThrow(x);
            } finally {
                try {
                    in.close();
                } catch (IOException x) {
                    DebugLog.logError("SmartChat:HttpUtil", "closing the response: " + x);
                }
            }
            in = new ByteArrayInputStream(body.toByteArray());
        }
        final BasicHttpEntity e = new BasicHttpEntity();
        e.setContent(in);
        // Length, encoding and type come from the response headers, not from the buffered bytes.
        // The length is -1 when the server sent none.
        e.setContentLength(con.getContentLength());
        e.setContentEncoding(con.getContentEncoding());
        e.setContentType(con.getContentType());
        return (e);
    }

    /**
     * Sends OTP, Wi-Fi MAC, operator id and product type with a Cookie header. Returns the
     * response, or null on any exception or when lastException is set. It does not call
     * shutdownConnection, so the connection stays in the static field until the next open or an
     * explicit shutdown.
     */
    public static HttpResponse sendConfigurationRequest(Context context,
                                                        String httpGetUrl, String OTP, String cookie) {
        HttpResponse httpResponse = null;
        DebugLog.logDebug("SmartChat:HttpUtil", "Enter httpConfigurationRequest GET Url : " + httpGetUrl);

        appContext = context;

        WifiManager wManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wManager.getConnectionInfo();

        String hostname = null;
        AppLibRegistry.getAppHost();
        // Must run before the connection is opened, since hostName feeds the Host header below.
        dnsQueryUrl = extractHost(httpGetUrl);
        hostname = httpGetUrl;
        // Makes sure the parameters follow a "?": "…/cfg" becomes "…/cfg?OTP=…&kw_mac_id=…".
        if (!hostname.endsWith("?")) {
            hostname = hostname + "?";
        }

        List<NameValuePair> nameValuePair = new LinkedList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("OTP", OTP));
        nameValuePair.add(new BasicNameValuePair("kw_mac_id", wInfo
                .getMacAddress()));

        // By default carrier code will be none if we fail to read it . In case
        // of none for 1st 4 characters we can
        // take them as operator Id
        String strOperId = Engine.initMediaStack().getSettings().getString(ConfigKeys.CARRIER_CODE, "");
        // The carrier code is cut to its first four characters when it contains "none" or "NONE".
        // For example, "NONE-0001" becomes "NONE".
        if (strOperId.contains("none") || strOperId.contains("NONE"))
            strOperId = strOperId.substring(0, 4);

        nameValuePair.add(new BasicNameValuePair("kw_operator_id", strOperId));
        nameValuePair.add(new BasicNameValuePair("product_type", "Ello"));

        // Joins the pairs as name=value with "&" in list order, percent-encoded as UTF-8.
        String paramString = URLEncodedUtils.format(nameValuePair, "utf-8");
        httpGetUrl = hostname + paramString;
        // Only the base URL is logged here, not the query carrying the OTP.
        DebugLog.logDebug("SmartChat:HttpUtil", "httpGetUrl completed is : "
                + hostname);

        DebugLog.logDebug("SmartChat:HttpUtil", "cookie : " + (cookie != null ? "set" : "null"));

        try {
            if (httpGetUrl.startsWith("https:")) {
                openHttpsConnection(httpGetUrl,
                        "GET");
                httpsConnection.setRequestProperty("Host", hostName);
                httpsConnection.setRequestProperty("Cookie",
                        cookie);
                httpsConnection.connect();
                // Reading the response code inside buildHttpsResponse blocks until the server
                // replies or the 10-second read timeout fires.
                httpResponse = buildHttpsResponse();
            } else {
                openHttpConnection(httpGetUrl, "GET");
                httpConnection.setRequestProperty("Host", hostName);
                httpConnection.setRequestProperty("Cookie",
                        cookie);
                httpConnection.connect();
                httpResponse = buildHttpResponse();
            }

            // A set lastException, whether from a failed SSL factory in openHttpsConnection or
            // left by an earlier call, makes this call return null and clears the slot.
            if (lastException != null) {
                DebugLog.logError("SmartChat:HttpUtil", "exceptionType in httpConfigurationRequest " + lastException);
                lastException = null;
                httpResponse = null;
            } else {
                DebugLog.logDebug("SmartChat:HttpUtil",
                        "httpConfigurationRequest Response: " + httpResponse);
            }

            return httpResponse;

        } catch (Exception e) {
            DebugLog.logError("SmartChat:HttpUtil", "Exception in httpConfigurationRequest " + e);
            httpResponse = null;
            return null;
        }

    }

    /**
     * Sends the OTP request with version, identity, client and device parameters. The finally
     * block closes the connection on every path, including after the return statements. Returns
     * null on failure; a timeout is left in lastException.
     */
    public static HttpResponse sendOtpRequest(Context context,
                                              String httpGetUrl, String szMSISDN, String terminalModel,
                                              String terminal_sw_version, String szAltMSISDN) {
        HttpResponse httpResponse = null;
        DebugLog.logDebug("SmartChat:HttpUtil", "Enter httpOTPRequest GET Url : " + httpGetUrl + " terminal_sw_version: " + terminal_sw_version);
        appContext = context;

        AppLibRegistry.getAppHost();
        dnsQueryUrl = extractHost(httpGetUrl);
        // The key is a literal string; the default comes from ConfigKeys.
        boolean isAlt = Engine.initMediaStack().getSettings().getBoolean("IS_ALTERNATE_NUMBER_ENABLED", ConfigKeys.ALTERNATE_NUMBER_ENABLED_DEFAULT);
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wManager.getConnectionInfo();
        String terminal_vendor = ServiceActivationUtil.getTerminalVendor();
        String hostname = httpGetUrl;
        if (!hostname.endsWith("?")) {
            hostname = hostname + "?";
        }

        int versionZero = 0;

        List<NameValuePair> nameValuePair = new LinkedList<NameValuePair>();

        // This request always sends version "0".
        nameValuePair.add(new BasicNameValuePair("vers", versionZero + ""));
        String szMode = settings.getString(ConfigKeys.PROVISIONING_MODE, "AUTO-PROVISIONING");
        // Only AUTO-PROVISIONING, matched case-insensitively, adds msisdn and kw_provisioned_id;
        // any other mode omits both.
        if (szMode.equalsIgnoreCase("AUTO-PROVISIONING")) {
            nameValuePair.add(new BasicNameValuePair("msisdn", szMSISDN));
            nameValuePair.add(new BasicNameValuePair("kw_provisioned_id", szMSISDN));
        } else {
            DebugLog.logInfo("SmartChat:HttpUtil", "No msisdn and kw_provision_id in HTTPRequest since mode is Pre-Provisioned");
        }
        nameValuePair.add(new BasicNameValuePair("token", ""));
        nameValuePair.add(new BasicNameValuePair("rcs_version", "5.1B"));
        nameValuePair.add(new BasicNameValuePair("client_vendor", "KWI1"));
        nameValuePair.add(new BasicNameValuePair("sms_port", "0"));


        PackageInfo pInfo;
        String szVersion = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            szVersion = pInfo.versionName;
            // Version names longer than 15 characters are cut, so a 20-character name sends its
            // first 15. If the package lookup fails, client_version is left out entirely.
            if (szVersion.length() > 15)
                szVersion = szVersion.substring(0, 15);
            nameValuePair.add(new BasicNameValuePair("client_version", szVersion));
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError("SmartChat:HttpUtil", "Exception in extractign client version " + e);
        }
        nameValuePair.add(new BasicNameValuePair("device_type", "other"));
        nameValuePair.add(new BasicNameValuePair("terminal_vendor", terminal_vendor));
        nameValuePair.add(new BasicNameValuePair("terminal_model", terminalModel));

        // Cut to 10 characters: "ABC1234567XY" is sent as "ABC1234567".
        if(terminal_sw_version.length() > 10) {
            DebugLog.logInfo("SmartChat:HttpUtil", "Inside terminal_sw_version length > 10 ");
            terminal_sw_version = terminal_sw_version.substring(0, 10);
        }

        nameValuePair.add(new BasicNameValuePair("terminal_sw_version", terminal_sw_version));
        nameValuePair.add(new BasicNameValuePair("kw_mac_id", wInfo.getMacAddress()));

        // IMSI of slot 0, left out when null.
        String szIMSI = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getSubscriberId(0);
        if (szIMSI != null) {
            nameValuePair.add(new BasicNameValuePair("IMSI", szIMSI));
        }

        String imei = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getDeviceIdBySlotId();
        // When no device id is available, AppUtils.getUidString stands in, so an IMEI parameter is
        // always sent.
        if (imei != null)
            nameValuePair.add(new BasicNameValuePair("IMEI", imei));
        else {
            String szUID = AppUtils.getUidString();
            nameValuePair.add(new BasicNameValuePair("IMEI", szUID));
        }

        // By default carrier code will be none if we fail to read it . In case
        // of none for 1st 4 characters we can
        // take them as operator Id
        String strOperId = Engine.initMediaStack().getSettings().getString(ConfigKeys.CARRIER_CODE, "");
        if (strOperId.contains("none") || strOperId.contains("NONE"))
            strOperId = strOperId.substring(0, 4);

        nameValuePair.add(new BasicNameValuePair("kw_operator_id", strOperId));

        // alt_msisdn is sent only when the alternate number setting is on.
        if (isAlt) {
            nameValuePair.add(new BasicNameValuePair("alt_msisdn", szAltMSISDN));
        } else {
            DebugLog.logInfo("SmartChat:HttpUtil", "No alt_msisdn in HTTPRequest since alt_msisdn is not enabled");
        }

        String paramString = URLEncodedUtils.format(nameValuePair, "utf-8");
        httpGetUrl = hostname + paramString;
        DebugLog.logDebug("SmartChat:HttpUtil",
                "httpGetUrl completed is : " + httpGetUrl);
        try {
            if (httpGetUrl.startsWith("https:")) {
                openHttpsConnection(httpGetUrl, "GET");
                httpsConnection.setRequestProperty("Host", hostName);
                httpsConnection.connect();
                httpResponse = buildHttpsResponse();
            } else {
                DebugLog.logDebug("SmartChat:HttpUtil", " before getHttpURLConnection 1");
                openHttpConnection(httpGetUrl, "GET");
                httpConnection.setRequestProperty("Host", hostName);
                DebugLog.logDebug("SmartChat:HttpUtil", " after getHttpURLConnection 2");
                httpConnection.connect();
                httpResponse = buildHttpResponse();
            }

            // Returns null but leaves lastException set, unlike the other send methods, which
            // clear it.
            if (lastException != null) {
                DebugLog.logError("SmartChat:HttpUtil", "exceptionType in httpOTPRequest " + lastException);
                return null;
            } else {
                DebugLog.logDebug("SmartChat:HttpUtil", "Http OTP Response: " + httpResponse);
            }
            return httpResponse;
        } catch (Exception e) {
            DebugLog.logError("SmartChat:HttpUtil", "Exception in httpOTPRequest " + e);
            // Timeouts are kept in lastException for the caller. Other exceptions return null and
            // leave lastException as it was. sneakyThrow preserves the original
            // SocketTimeoutException type so this test can match.
            if ((e instanceof SocketTimeoutException)
                    || (e instanceof ConnectTimeoutException)) {
                DebugLog.logError("SmartChat:HttpUtil", "Setting as Timeout exception ");
                lastException = e;
            }
        } finally {
            shutdownConnection();
        }
        return null;

    }

    /**
     * Sends the config version validity check. Every parameter value comes from the caller except
     * the Wi-Fi MAC and the stored carrier code. Returns the response or null, keeps timeouts in
     * lastException and does not close the connection.
     */
    public static HttpResponse sendConfigVersionValidityRequest(
            Context context, String httpGetUrl, String szVoVers,
            String imsi_token, String szRcsVersion, String szClientVendor,
            String szClientVersion, String szTerminalVendor,
            String szTerminalModel, String szTerminalSWVersion,
            String szIMSI, String szIMEI) {
        HttpResponse httpResponse = null;
        DebugLog.logDebug("SmartChat:HttpUtil",
                "Enter httpConfigVersionValidityrequest GET Url : " + httpGetUrl + " terminal_sw_version: " + szTerminalSWVersion);

        appContext = context;
        AppLibRegistry.getAppHost();
        dnsQueryUrl = extractHost(httpGetUrl);

        NgnSettings n = Engine.initMediaStack().getSettings();
        WifiManager wManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wManager.getConnectionInfo();

        String hostname = null;

        hostname = httpGetUrl;
        if (!hostname.endsWith("?")) {
            hostname = hostname + "?";
        }

        List<NameValuePair> nameValuePair = new LinkedList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("vers", szVoVers));
        nameValuePair.add(new BasicNameValuePair("token", imsi_token));
        nameValuePair.add(new BasicNameValuePair("rcs_version", szRcsVersion));
        nameValuePair.add(new BasicNameValuePair("client_vendor",
                szClientVendor));

        // Truncated to 15 characters, the same limit as the client version in sendOtpRequest.
        if (szClientVersion.length() > 15)
            szClientVersion = szClientVersion.substring(0, 15);
        nameValuePair.add(new BasicNameValuePair("client_version",
                szClientVersion));
        nameValuePair.add(new BasicNameValuePair("terminal_vendor",
                szTerminalVendor));
        nameValuePair.add(new BasicNameValuePair("terminal_model",
                szTerminalModel));

        // Truncated to 10 characters, matching sendOtpRequest.
        if(szTerminalSWVersion.length() > 10) {
            DebugLog.logInfo("SmartChat:HttpUtil", "Inside terminal_sw_version length > 10 ");
            szTerminalSWVersion = szTerminalSWVersion.substring(0, 10);
        }

        nameValuePair.add(new BasicNameValuePair("terminal_sw_version",
                szTerminalSWVersion));
        // IMSI and IMEI are added as passed in, with no null fallback here.
        nameValuePair.add(new BasicNameValuePair("IMSI", szIMSI));
        nameValuePair.add(new BasicNameValuePair("IMEI", szIMEI));

        nameValuePair.add(new BasicNameValuePair("sms_port", "0"));
        nameValuePair.add(new BasicNameValuePair("kw_mac_id", wInfo
                .getMacAddress()));

        // By default carrier code will be none if we fail to read it . In case
        // of none for 1st 4 characters we can
        // take them as operator Id
        String strOperId = n.getString(ConfigKeys.CARRIER_CODE, "");
        if (strOperId.contains("none") || strOperId.contains("NONE"))
            strOperId = strOperId.substring(0, 4);

        nameValuePair.add(new BasicNameValuePair("kw_operator_id", strOperId));

        DebugLog.logInfo("SmartChat:HttpUtil",
                "httpConfigVersionValidityrequest operatorId is : " + strOperId);

        String paramString = URLEncodedUtils.format(nameValuePair, "utf-8");
        httpGetUrl = hostname + paramString;
        DebugLog.logInfo("SmartChat:HttpUtil",
                "httpConfigVersionValidityrequest completed is : "
                        + hostname);

        try {
            if (httpGetUrl.startsWith("https:")) {

                openHttpsConnection(httpGetUrl, "GET");
                httpsConnection.setRequestProperty("Host", hostName);
                httpsConnection.connect();
                httpResponse = buildHttpsResponse();
            } else {
                openHttpConnection(httpGetUrl, "GET");
                httpConnection.setRequestProperty("Host", hostName);
                httpConnection.connect();
                httpResponse = buildHttpResponse();
            }

            if (lastException != null) {
                DebugLog.logError("SmartChat:HttpUtil",
                        "exceptionType in httpConfigVersionValidityrequest " + lastException);
                // Clears the slot so later calls do not see this error.
                lastException = null;
                httpResponse = null;
            } else {
                DebugLog.logDebug("SmartChat:HttpUtil",
                        "httpConfigVersionValidityrequest Response: " + httpResponse);
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:HttpUtil",
                    "Exception in httpConfigVersionValidityrequest " + e);
            httpResponse = null;

            // The timeout is stored after the response is nulled, so the caller gets null and can
            // read the cause from lastException.
            if ((e instanceof SocketTimeoutException)
                    || (e instanceof ConnectTimeoutException)) {
                DebugLog.logError("SmartChat:HttpUtil", "Setting as Timeout exception ");
                lastException = e;
            }
        }

        return httpResponse;

    }

    /**
     * Disconnects whichever connections are open and nulls both fields; a second call does
     * nothing.
     */
    public static void shutdownConnection() {
        DebugLog.logInfo("SmartChat:HttpUtil", "Enter shutdownConnection for cleanup");
        if (httpConnection != null) {
            httpConnection.disconnect();
            httpConnection = null;
        }
        if (httpsConnection != null) {
            httpsConnection.disconnect();
            httpsConnection = null;
        }
    }

    /**
     * Opens the HTTPS connection and installs a socket factory built from the trust store. If
     * building the factory fails, the error goes into lastException and setup continues with the
     * default factory. The send methods then discard the response because lastException is set.
     */
    private static void openHttpsConnection(String urlPath, String method) {
        DebugLog.logInfo("SmartChat:HttpUtil", "Enter getHttpsClient");
        try {
            URL url = new URL(urlPath);
            httpsConnection = (HttpsURLConnection) url.openConnection();
            try {
                SSLSocketFactory sslSocketFactory = newSslSocketFactory();
                httpsConnection.setSSLSocketFactory(sslSocketFactory);
                // The permissive verifier field is used only when this setting is true.
                if (Engine
                        .initMediaStack()
                        .getSettings()
                        .getBoolean(ConfigKeys.DISABLE_HOSTNAME_VERIFY, false) == true) {
                    DebugLog.logInfo("SmartChat:HttpUtil",
                            "Disable hostname verify");
                    httpsConnection.setHostnameVerifier(hostnameVerifier);
                } else {
                    DebugLog.logInfo("SmartChat:HttpUtil",
                            "Enable hostname verify");
                }
            } catch (Exception e) {
                e.printStackTrace();
                lastException = e;
            }
            httpsConnection.setRequestMethod(method);
            // Connect timeout is 20 seconds and read timeout is 10 seconds.
            httpsConnection.setConnectTimeout(20000);
            httpsConnection.setReadTimeout(10000);
            httpsConnection.setDoInput(true);
            httpsConnection.setDoOutput(false);
            // Each open replaces the process-wide default cookie handler with a new accept-all
            // CookieManager, so cookies stored by the previous handler are not carried over.
            CookieHandler.setDefault(new CookieManager(null,
                    CookiePolicy.ACCEPT_ALL));
        } catch (Throwable io) {
            // Errors from URL parsing, opening or setRequestMethod leave here unchecked with their
            // original type.
            throw sneakyThrow(io);
        }
    }

    /**
     * Builds a TLS socket factory whose trust managers accept only the CAs in the BKS trust store
     * opened from appContext.
     */
    private static SSLSocketFactory newSslSocketFactory() throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        DebugLog.logInfo("SmartChat:HttpUtil", "Enter newSslSocketFactory");
        InputStream in = null;
        SSLContext sslContext;
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // your trusted certificates (root and any intermediate certs)
            in = AppLibRegistry.CarrierCapabilities.openTrustStore(appContext);

            // Initialize the keystore with the provided trusted certificates
            // Also provide the password of the keystore
            trusted.load(in, "server_trust".toCharArray());
            // Create a TrustManager that trusts the CAs in our KeyStore

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(tmfAlgorithm);
            tmf.init(trusted);
            sslContext = SSLContext.getInstance("TLS");
            TrustManager[] mTrustManager = tmf.getTrustManagers();

            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default.
            sslContext.init(null, mTrustManager, null);

        } catch (Exception e) {
            DebugLog.logError("SmartChat:HttpUtil",
                    "Exception in newSslSocketFactory" + e);
            lastException = e;
            // The error is recorded and rethrown, so openHttpsConnection's catch sees it as well.
            throw e;
        } finally {
            // The trust-store stream is closed on both the success and failure paths; a failed
            // close is recorded and rethrown the same way.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:HttpUtil",
                            "Exception in newSslSocketFactory" + e);
                    lastException = e;
                    throw e;
                }
            }
        }
        DebugLog.logInfo("SmartChat:HttpUtil", "Exit newSslSocketFactory");
        return sslContext.getSocketFactory();
    }

    /**
     * Plain-HTTP counterpart of openHttpsConnection, with the same method, timeouts and cookie
     * handler but no SSL setup.
     */
    private static void openHttpConnection(String httpGetUrl, String method) {
        try {
            DebugLog.logInfo("SmartChat:HttpUtil", "Enter getHttpClient");
            URL url = new URL(httpGetUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod(method);
            httpConnection.setConnectTimeout(20000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(false);
            CookieHandler.setDefault(new CookieManager(null,
                    CookiePolicy.ACCEPT_ALL));
            DebugLog.logDebug("SmartChat:HttpUtil", "exit getHttpClient");

        } catch (Throwable io) {
            throw sneakyThrow(io);
        }
    }

    /**
     * getResponseCode sends the request if it has not gone out yet and waits for the reply. The
     * status line is always labelled HTTP/1.1, whatever version the server used.
     */
    private static HttpResponse buildHttpResponse() {
        try {
            HttpResponse httpResponse = null;

            DebugLog.logDebug("SmartChat:HttpUtil", " throwingHTTPError 3");
            ProtocolVersion httpVersion = new ProtocolVersion("HTTP", 1, 1);
            StatusLine status = new BasicStatusLine(httpVersion,
                    httpConnection.getResponseCode(),
                    httpConnection.getResponseMessage());
            httpResponse = new BasicHttpResponse(status);
            httpResponse.setEntity(toHttpEntity(httpConnection));
            // The header map has a null key for the status line, which is skipped. Only the first
            // value of a repeated header, such as several Set-Cookie lines, is copied.
            for (Map.Entry<String, List<String>> header : httpConnection
                    .getHeaderFields().entrySet()) {
                if (header.getKey() != null)
                    httpResponse.addHeader(new BasicHeader(header.getKey(),
                            header.getValue().get(0)));
            }
            return httpResponse;
        } catch (Throwable e) {
            // Keeps IOExceptions, including timeouts, in their original type for the send methods'
            // catch blocks.
            throw sneakyThrow(e);
        }
    }

    /**
     * Same as buildHttpResponse but reads httpsConnection and labels the status line "HTTPS"/1.1.
     */
    private static HttpResponse buildHttpsResponse() {
        try {
            HttpResponse httpResponse = null;
            ProtocolVersion httpVersion = new ProtocolVersion("HTTPS", 1, 1);
            StatusLine status = new BasicStatusLine(httpVersion,
                    httpsConnection.getResponseCode(),
                    httpsConnection.getResponseMessage());
            httpResponse = new BasicHttpResponse(status);
            httpResponse.setEntity(toHttpEntity(httpsConnection));
            for (Map.Entry<String, List<String>> header : httpsConnection
                    .getHeaderFields().entrySet()) {
                if (header.getKey() != null)
                    httpResponse.addHeader(new BasicHeader(header.getKey(),
                            header.getValue().get(0)));
            }
            return httpResponse;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged (checked ones too), so callers still see e.g. timeout types.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so the throwable leaves unchanged.
        // The RuntimeException return type lets callers write "throw sneakyThrow(x)" as a
        // statement the compiler treats as a throw.
        throw (T) thrown;
    }

    /**
     * Sends the cellular configuration request using a caller-supplied operator id and Cookie.
     * Returns null if lastException is set or any exception occurs; timeouts are not recorded.
     */
    public static HttpResponse sendCellularConfigurationRequest(Context context, String httpGetUrl, String cookie,
                                                                String strOperId, boolean isUpdateEzyRelease,
                                                                String terminalModel, String terminal_sw_version) {
        HttpResponse httpResponse = null;
        DebugLog.logDebug("SmartChat:HttpUtil", "Enter httpCellularConfigurationRequest GET Cellular Url : " + httpGetUrl + " Cookie is " + (cookie != null ? "set" : "null"));
        appContext = context;
        
        AppLibRegistry.getAppHost();
        dnsQueryUrl = extractHost(httpGetUrl);
        String hostname = null;
        hostname = httpGetUrl;
        if (!hostname.endsWith("?")) {
            hostname = hostname + "?";
        }
        List<NameValuePair> nameValuePair = new LinkedList<NameValuePair>();
        String terminal_vendor = ServiceActivationUtil.getTerminalVendor();
        String szVersion = "0";
        // The update case always sends version "0"; otherwise it sends the stored CONFIG_VERSION,
        // or "" if none is stored.
        if (isUpdateEzyRelease) {
            nameValuePair.add(new BasicNameValuePair("vers", szVersion));
        } else {
            szVersion = Engine.initMediaStack().getSettings().getString(ConfigKeys.CONFIG_VERSION, "");
            nameValuePair.add(new BasicNameValuePair("vers", szVersion));
        }

        String szIMSI = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getSubscriberId(0);
        if (szIMSI != null) {
            nameValuePair.add(new BasicNameValuePair("IMSI", szIMSI));
        }

        nameValuePair.add(new BasicNameValuePair("rcs_version", "5.1B"));
        nameValuePair.add(new BasicNameValuePair("client_vendor", "KWI1"));
        PackageInfo pInfo;
        String szVersionCode = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            szVersionCode = pInfo.versionName;
            if (szVersionCode.length() > 15)
                szVersionCode = szVersionCode.substring(0, 15);
            nameValuePair.add(new BasicNameValuePair("client_version", szVersionCode));
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError("SmartChat:HttpUtil", "Exception in extractign client version " + e);
        }
        nameValuePair.add(new BasicNameValuePair("terminal_vendor", terminal_vendor)); 
        nameValuePair.add(new BasicNameValuePair("terminal_model", terminalModel));
        // Unlike the OTP and validity requests, terminal_sw_version is not truncated here.
        nameValuePair.add(new BasicNameValuePair("terminal_sw_version", terminal_sw_version));
        String imei = TelephonyInfo.getInstance(NgnAppInfo.getContext()).getDeviceIdBySlotId();
        if (imei != null)
            nameValuePair.add(new BasicNameValuePair("IMEI", imei));
        else {
            String szUID = AppUtils.getUidString();
            nameValuePair.add(new BasicNameValuePair("IMEI", szUID));
        }

        // Same "none" rule as the other requests, applied to the caller's value, so "NONE-0001" is
        // sent as "NONE".
        if (strOperId.contains("none") || strOperId.contains("NONE"))
            strOperId = strOperId.substring(0, 4);

        nameValuePair.add(new BasicNameValuePair("kw_operator_id", strOperId));
        nameValuePair.add(new BasicNameValuePair("product_type", "Ello"));
        String paramString = URLEncodedUtils.format(nameValuePair, "utf-8");
        httpGetUrl = hostname + paramString;
        DebugLog.logDebug("SmartChat:HttpUtil", "httpGetUrl completed is : " + httpGetUrl);

        try {
            if (httpGetUrl.startsWith("https:")) {
                openHttpsConnection(httpGetUrl, "GET");
                httpsConnection.setRequestProperty("Host", hostName);
                httpsConnection.setRequestProperty("Cookie", cookie);
                httpsConnection.connect();
                httpResponse = buildHttpsResponse();
            } else {
                openHttpConnection(httpGetUrl, "GET");
                httpConnection.setRequestProperty("Host", hostName);
                httpConnection.setRequestProperty("Cookie", cookie);
                httpConnection.connect();
                httpResponse = buildHttpResponse();
            }
            if (lastException != null) {
                DebugLog.logError("SmartChat:HttpUtil", "exceptionType in httpCellularConfigurationRequest " + lastException);
                lastException = null;
                return null;
            } else {
                DebugLog.logDebug("SmartChat:HttpUtil", "httpCellularConfigurationRequest Response: " + httpResponse);
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:HttpUtil", "Exception in httpCellularConfigurationRequest " + e);
        }
        return httpResponse;
    }

    /**
     * Sends the URL unchanged, with no parameters appended. The X-MSISDN header is added only when
     * isUpdateEzyRelease is true. Returns null on failure or when lastException is set, and keeps
     * timeouts in lastException.
     */
    public static HttpResponse sendCellularActivationStage1Request(Context context, String httpGetUrl, boolean isUpdateEzyRelease, String azSubscriberAccess) {
        HttpResponse httpResponse = null;
        DebugLog.logDebug("SmartChat:HttpUtil", "httpCellularActivationStage1Request httpGetUrl:-" + httpGetUrl);
        AppLibRegistry.getAppHost();
        dnsQueryUrl = extractHost(httpGetUrl);
        appContext = context;
        try {
            if (httpGetUrl.startsWith("https:")) {
                openHttpsConnection(httpGetUrl, "GET");
                if (isUpdateEzyRelease) {
                    DebugLog.logDebug("SmartChat:HttpUtil", "MSISDN is true :" + azSubscriberAccess);
                    httpsConnection.setRequestProperty("X-MSISDN", azSubscriberAccess);
                }
                httpsConnection.setRequestProperty("Host", hostName);
                httpsConnection.connect();
                httpResponse = buildHttpsResponse();
            } else {
                openHttpConnection(httpGetUrl, "GET");
                if (isUpdateEzyRelease) {
                    DebugLog.logDebug("SmartChat:HttpUtil", "MSISDN is true :" + azSubscriberAccess);
                    httpConnection.setRequestProperty("X-MSISDN", azSubscriberAccess);
                }
                httpConnection.setRequestProperty("Host", hostName);
                httpConnection.connect();
                httpResponse = buildHttpResponse();
            }
            if (lastException != null) {
                DebugLog.logError("SmartChat:HttpUtil", "exceptionType in httpCellularActivationStage1Request " + lastException);
                lastException = null;
                return null;
            } else {
                DebugLog.logDebug("SmartChat:HttpUtil", "httpCellularActivationStage1Request Response: " + httpResponse);
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:HttpUtil", "Exception in httpCellularActivationStage1Request " + e);
            // As in sendOtpRequest, only socket or connect timeouts are kept in lastException;
            // other failures just return null.
            if ((e instanceof SocketTimeoutException)
                    || (e instanceof ConnectTimeoutException)) {
                DebugLog.logError("SmartChat:HttpUtil", "Setting as Timeout exception ");
                lastException = e;
            }
        }
        return httpResponse;
    }
}
