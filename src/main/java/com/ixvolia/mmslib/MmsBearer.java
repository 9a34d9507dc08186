package com.ixvolia.mmslib;

import android.content.Context;

import java.io.InputStream;

/**
 * The MMS bearer which is required by MMS library to send/receive MMSs over wifi interface.
 */
public abstract class MmsBearer {

    /**
     * Check whether wifi for MMS is ready or not
     *
     * @return true if MMS over wifi is ready, otherwise false.
     */
    public abstract boolean isWifiReady();

    /**
     * Get MMSC URL
     *
     * @return MMSC URL in string format
     */
    public abstract String getMmsc();

    /**
     * Get MMSC Proxy address
     *
     * @return MMSC Proxy address in string format
     */
    public abstract String getProxy();

    /**
     * Check whether Auto Retrieve is enabled or not.
     *
     * @return true if Auto Retrieve is enabled, otherwise false.
     */
    public abstract boolean isAutoRetrieveAllowed();

    /**
     * Get protocol used for non-cellular connections (Wi-Fi primarily).
     *
     * @return Protocol as string format
     */
    public abstract String getWifiProtocol();

    /**
     * Indicate whether wifi has been made preferred over cell for making an outgoing call like wifi
     * calling is active or some other mechanism has switched over to wifi.
     *
     * @return true if wifi has been made preferred over cell, otherwise false.
     */
    public abstract boolean isWifiCallActive();


    /**
     * Open an input stream supplied by the bearer.
     */
    public abstract InputStream openStream(Context context);
}
