package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixvolia.ello.provider.KinetoAppProvider;
import com.ixvolia.ello.ui.AppInterfaceImpl;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The engine's service: it starts the engine, the first cell report its phone-state listener gets
 * reaches the network service, and it writes the Wi-Fi calls to the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest {
    private Application app;
    private ServiceController<NativeService> service;

    @Before
    public void setUp() {
        SmartChatDatabaseHelper.resetInstance();
        app = RuntimeEnvironment.getApplication();
        // Wired as SmartChatApplication wires the app.
        NgnAppInfo.setContext(app);
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        Robolectric.buildContentProvider(KinetoAppProvider.class).create(SmartChatContract.authority);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (Engine.initMediaStack().isStarted()) {
            Engine.initMediaStack().stop();
        }
        SmartChatDatabaseHelper.resetInstance();
    }

    @Test
    public void startCommandStartsTheEngineOnlyOnceThePhoneAllowsIt() {
        service = Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("started without the runtime permissions", Engine.initMediaStack().isStarted());

        shadowOf(app).grantPermissions(AppUtils.getRequiredPermissions().toArray(new String[0]));
        shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        service.startCommand(0, 2);
        long end = System.currentTimeMillis() + 10000;
        boolean announced = false;
        // The engine's thread announces the start just after it has started.
        while (!Engine.initMediaStack().isStarted() || !announced) {
            if (System.currentTimeMillis() > end) {
                assertTrue("engine not started", Engine.initMediaStack().isStarted());
                fail("engine start not announced");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                announced |= NativeService.stateEventAction.equals(intent.getAction())
                        && intent.getBooleanExtra("started", false);
            }
        }

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, GlobalBroadcastReceiver.class)));
    }

    @Test
    public void theCellReportRightAfterTheNetworkServiceStartsIsHandled() {
        // The engine starts its network service first; the phone-state listener that NativeService
        // registers later gets the phone's first cell report at once.
        assertTrue(Engine.initMediaStack().getNetworkService().startService());
        CellularStateMonitor.getInstance().onCellLocationChanged(null);
        long end = System.currentTimeMillis() + 10000;
        while (NetworkService.getCurrentNetworkInfo() == null) {
            if (System.currentTimeMillis() > end) {
                fail("the network state was dropped");
            }
            Thread.yield();
        }
    }

    @Test
    public void aCellReportOnANetworkCodeStartingWithZeroKeepsItsThreeDigits() throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setNetworkOperator("310030");
        // TelephonyInfo keeps the TelephonyManager of the first application the JVM made.
        Field telephony = TelephonyInfo.class.getDeclaredField("mInstance");
        telephony.setAccessible(true);
        telephony.set(null, null);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 22136);
        String header = CarrierRules.currentCellId(cell, null);
        assertTrue(header, header.startsWith("3GPP-GERAN;cgi-3gpp=310030"));
    }

    @Test
    public void connectedAndMissedCallsAreWrittenToTheCallLog() {
        // A connected incoming call of 65 s, then an incoming call that was missed.
        NativeService.insertCallEvent(65000L, 4, "+15551230000", true, 2);
        NativeService.insertCallEvent(0L, 1, "+15551230001", true, 2);

        long start = System.currentTimeMillis() - 65000L;
        assertEquals(1, calls("call_type = ? AND call_duration = ? AND call_path = ? AND call_id > 0"
                + " AND call_start_timestamp BETWEEN ? AND ?", "1", "65", "2", "" + (start - 60000), "" + start));
        assertEquals(1, calls("call_type = ? AND call_duration = ?", "3", "0"));
        // The missed Wi-Fi call posts the missed-call notification with the caller's number.
        android.app.Notification missed = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2002);
        assertEquals("1 missed Wi-Fi call / +15551230001", missed.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                + " / " + missed.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    private int calls(String selection, String... args) {
        Cursor c = app.getContentResolver().query(SmartChatContract.CallContract.uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
