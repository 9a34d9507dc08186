/*
 * Answers the MMS library's bearer queries from app state. It opens resource streams through the
 * registered app library, reports WiFi readiness from MMS WiFi auth and SIP security, and passes
 * through values held by AppUtils and CarrierRules. getInstance creates one shared instance
 * lazily, and each answer is read fresh on every call.
 */
package com.ixvolia.ello.mms;

import android.content.Context;

import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.mmslib.MmsBearer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.InputStream;

/***
 * MMSLib specfic  class to store various kind of MMS settings
 * This will be used by MMSLIB to do MMS transction without any UA specific details
 */
public final class MmsSettings extends MmsBearer {

    private static MmsSettings instance = null;

    /**
     * Registers itself as the shared instance only if none exists yet, so getInstance keeps
     * returning the first object built.
     */
    private MmsSettings () {
        if (instance == null) {
            instance = this;
        }
    }

    public static MmsSettings getInstance () {
        if (instance == null) {
            instance = new MmsSettings();
        }
        return instance;
    }

    @Override
    public final InputStream openStream (Context context) {
        return AppLibRegistry.appLib.openResourceStream(context);
    }

    @Override
    public final boolean isWifiReady() {
        boolean isWifiConnectedAndReady = false;
        // Engine.initMediaStack runs on every call, but isSecure is consulted only when MMS WiFi
        // auth is enabled.
        NgnSessionService nps = Engine.initMediaStack().getSipService();
        if (AppUtils.isMmsWifiAuthEnabled() && nps.isSecure()) {
            isWifiConnectedAndReady = true;
        }
        return isWifiConnectedAndReady;
    }

    @Override
    public final String getMmsc() {
        return AppUtils.getMmsWifiUserName();
    }

    @Override
    public final String getProxy() {
        return AppUtils.getMmsWifiPassword();
    }

    @Override
    public final boolean isAutoRetrieveAllowed() {
        boolean isAutoRetrieveEnabled = false;
        String transportProtocol = AppUtils.getTransportProtocol();
        // This is an exact, case-sensitive match on the literal, so a null protocol or "tls" gives
        // false.
        if ("TLS".equals(transportProtocol)) {
            isAutoRetrieveEnabled = true;
        }
        return isAutoRetrieveEnabled;
    }

    @Override
    public final String getWifiProtocol() {
        return CarrierRules.getInstance().getMsisdnHeader();
    }

	@Override
    public final boolean isWifiCallActive() {
        return AppUtils.targetsMarshmallowOrLater() ; 
    }
}
