/*
 * Wraps a WifiConfiguration and extracts its SSID, its network id and whether it has a pre-shared
 * key.
 */
package com.selnevan.ello.ngn.model;

import android.net.wifi.WifiConfiguration;

import com.selnevan.ello.ngn.utils.BaseModel;
import com.selnevan.ello.ngn.utils.StringUtils;

public final class WifiNetwork extends BaseModel {
    public static final String[] SECURITY_TYPES = {"WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X"};
    private WifiConfiguration configuration;
    private String bssid = StringUtils.emptyValue();
    private int networkId = -1;
    private boolean hasPassword;
    private int securityType = 0;
    private String ssid = StringUtils.emptyValue();

    public WifiNetwork() {
    }

    /**
     * A null configuration keeps the defaults: empty SSID and BSSID, network id -1, no password.
     * Otherwise the SSID has its double quotes removed, and hasPassword is true only for a
     * non-empty preSharedKey.
     */
    public WifiNetwork(WifiConfiguration configuration) {
        this();
        this.configuration = configuration;
        if (configuration != null) {
            this.ssid = StringUtils.stripChars(this.configuration.SSID, "\"");
            this.networkId = configuration.networkId;
            this.hasPassword = (StringUtils.isEmpty(configuration.preSharedKey) ? false : true);
        }
    }

    public final String getSsid() {
        return this.ssid;
    }
}
