package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ixvolia.stubs.ims.ImsCore;
import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigXmlParser;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * A phone on Wi-Fi with the IMS core and provisioning stand-ins on loopback, where the user
 * activates and switches Wi-Fi calling on; the phone runs the services the app starts and fires its
 * due alarms.
 */
final class WifiCallingRun {
    private final ImsCore ims = new ImsCore();
    private ProvisioningServer provisioning;
    private ServiceController<IxvoliaTimerService> timerService;

    void stop() {
        Engine.initMediaStack().stop();
        ims.stop();
        provisioning.stop();
    }

    Application registerFromTheSwitch() throws Exception {
        Application app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        phoneOnWifi(app, -55);
        ims.start(0);
        Properties settings = ProvisioningServer.defaultSettings();
        settings.setProperty("pcscf.port", String.valueOf(ims.getPort()));
        provisioning = new ProvisioningServer(settings);
        String url = "http://127.0.0.1:" + provisioning.start(0) + "/";
        // The activation's configuration pull, as the activation screens run it.
        HttpUtil.sendOtpRequest(app, url, "15551234567", "model", "1", null);
        ConfigurationDetails details = ConfigXmlParser.parseConfiguration(new ByteArrayInputStream(EntityUtils.toByteArray(
                HttpUtil.sendConfigurationRequest(app, url, provisioning.otpFor("15551234567"), null).getEntity())));
        // As the activation does, the SIM's IMSI is kept with the configuration.
        details.contactRegistrationId = "310260123456789";
        ConfigurationDetails.saveReceivedParamsForCPull(Engine.initMediaStack().getSettings(), details);
        ShellTestSupport.startEngine();
        // The phone tells of its Wi-Fi connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.wifiCallingToggle.setChecked(true);

        // The status follows the registration on the main thread.
        await(app, () -> FeatureFlags.registered
                && RegistrationRulesUtil.getCurrentRegStatus() == RegistrationRulesUtil.RegStatus.STATUS_REGISTERED);
        assertTrue(FeatureFlags.wifiRegistered);
        assertEquals(RegistrationRulesUtil.RegStatus.STATUS_REGISTERED, RegistrationRulesUtil.getCurrentRegStatus());
        return app;
    }

    /** The phone: a SIM, the app as the default SMS app, Wi-Fi connected at this signal. */
    static void phoneOnWifi(Application app, int rssi) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260123456789");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The phone's alarm manager: a due alarm sends its intent. */
    private static void fireDueAlarms(Application app) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the services the app starts and lets the clock go on, until the condition holds. */
    void await(Application app, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (IxvoliaTimerService.class.getName().equals(started.getComponent().getClassName())) {
                    if (timerService == null) {
                        timerService = Robolectric.buildService(IxvoliaTimerService.class, started).create();
                    }
                    timerService.withIntent(started).startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            fireDueAlarms(app);
            // The phone's clock runs at twice the real pace, so the stack's own threads keep up.
            Thread.sleep(50);
        }
    }
}
