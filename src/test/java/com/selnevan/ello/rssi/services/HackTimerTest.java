package com.selnevan.ello.rssi.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.selnevan.ello.ngn.NgnAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The doze "hack" timer: armed while the screen is off, the phone on battery and Wi-Fi connected. */
@RunWith(RobolectricTestRunner.class)
public class HackTimerTest {
    private Application app;

    @Test
    public void theScreenGoingOffOnBatteryArmsTheTimerAndTheChargerOrTheScreenStopsIt() {
        app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        Robolectric.setupService(IxvoliaTimerService.class);

        // Off and on again on the charger, then unplugged with the screen on: no timer.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(hackTimerSet());
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(hackTimerSet());
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(hackTimerSet());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(hackTimerSet());
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(hackTimerSet());
    }

    private void battery(int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean hackTimerSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.selnevan.ello.ALARM_HACK_TIMER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return true;
        }
        return false;
    }
}
