package com.ixvolia.ello.ui;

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

import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone around an app that ImsTestHarness registered: its Wi-Fi signal, and it runs the
 * services the app starts and fires its due alarms.
 */
final class WifiCallingRun {
    private ServiceController<IxvoliaTimerService> timerService;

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

    /**
     * Runs the services the app starts and lets the clock go on, until the condition holds (for up
     * to two minutes: a SOC timer the rules armed holds their rove gate for 100 s of the phone).
     */
    void await(Application app, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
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
                } else if (NgnRegistrationService.class.getName().equals(started.getComponent().getClassName())) {
                    // The SOC timer's expiry, which opens the rules' rove gate again.
                    Robolectric.buildService(NgnRegistrationService.class, started).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            fireDueAlarms(app);
            // The phone's clock runs at twice the real pace, so the stack's own threads keep up.
            Thread.sleep(50);
        }
    }
}
