package com.selnevan.ello.ngn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A connectivity change reaches the engine through GlobalBroadcastReceiver: losing Wi-Fi stops the
 * SIP stack, and Wi-Fi coming back registers again; with calling over cellular data, Wi-Fi off
 * and LTE data, the app registers over the cellular data network and stays registered, also when
 * the LTE comes after the rove-out on EDGE and its hysteresis alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReRegisterTest {
    private final ImsTestHarness harness = new ImsTestHarness();

    @Before
    public void setUp() throws Exception {
        harness.startAndRegister();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void wifiLossStopsTheStackAndItsReturnRegistersAgain() {
        int registers = registers();

        setWifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        ImsTestHarness.waitFor("stack stopped",
                () -> NgnShimLayerService.getStackState() == SecureSipStack.StackState.STOPPED);

        setWifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        // The app takes the Wi-Fi back before the hysteresis alarm comes, as on a phone, where the
        // alarm comes seconds later.
        ImsTestHarness.waitFor("Wi-Fi taken back", () -> ReflectionHelpers.<Boolean>getStaticField(
                RegistrationRulesUtil.class, "wifiEstablished") && !FeatureFlags.registrationInProgress);
        // The rove-out hysteresis started on the loss holds the registration until its alarm
        // fires; the alarm reaches NgnRegistrationService through GlobalBroadcastReceiver.
        Robolectric.buildService(NgnRegistrationService.class,
                new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")).create().startCommand(0, 1);
        // The rove-in then waits for the Wi-Fi RSSI that the timer service polls through the
        // phone's hidden Wi-Fi channel: a good reading on each poll, as the service reports it.
        ImsTestHarness.waitFor("registered again", () -> {
            RegistrationRulesUtil.updateRssi(-50);
            return FeatureFlags.registered && registers() > registers;
        });
        assertTrue(NgnShimLayerService.isStackStarted());
    }

    @Test
    public void wifiOffOnLteRegistersOverCellularDataAndStays() {
        // Calling over cellular data in the Wi-Fi calling settings, calls over LTE in the
        // engineering menu.
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, true);
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.WIFI_CALLING_OVER_LTE, true);
        ((WifiManager) harness.context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        setWifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        ImsTestHarness.waitFor("stack stopped",
                () -> NgnShimLayerService.getStackState() == SecureSipStack.StackState.STOPPED);
        setMobileData(TelephonyManager.NETWORK_TYPE_LTE);
        // LTE registers as it comes, while the timer service polls the Wi-Fi signal, which reads
        // as none with Wi-Fi off.
        ImsTestHarness.waitFor("registered over cellular data", () -> {
            RegistrationRulesUtil.updateRssi(-127);
            return FeatureFlags.registered && FeatureFlags.cellularRegistered;
        });
        int registers = registers();
        for (int i = 0; i < 10; i++) {
            RegistrationRulesUtil.updateRssi(-127);
        }
        assertFalse("de-registering", FeatureFlags.deregistrationInProgress);
        assertTrue(FeatureFlags.registered && registers() == registers);
    }

    @Test
    public void lteArrivingAfterTheHysteresisAlarmRegistersOverCellularData() {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, true);
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.WIFI_CALLING_OVER_LTE, true);
        ((WifiManager) harness.context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi off on EDGE, where calls are not allowed: the rules rove out, and the hysteresis
        // alarm fires with no allowed network.
        setMobileData(TelephonyManager.NETWORK_TYPE_EDGE);
        ImsTestHarness.waitFor("deregistered", () -> !FeatureFlags.registered && !FeatureFlags.deregistrationInProgress);
        Robolectric.buildService(NgnRegistrationService.class,
                new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")).create().startCommand(0, 1);
        setMobileData(TelephonyManager.NETWORK_TYPE_LTE);
        ImsTestHarness.waitFor("registered over cellular data",
                () -> FeatureFlags.registered && FeatureFlags.cellularRegistered);
    }

    /** Wi-Fi gone and this cellular data network up, with the broadcast the phone sends. */
    private void setMobileData(int subtype) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) harness.context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE), mobile);
        connectivity.addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        connectivity.setActiveNetworkInfo(mobile);
        harness.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void setWifi(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        shadowOf((ConnectivityManager) harness.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0,
                        true, state));
        harness.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private int registers() {
        int n = 0;
        for (String line : harness.imsLog()) {
            if (line.contains("<- REGISTER")) {
                n++;
            }
        }
        return n;
    }
}
