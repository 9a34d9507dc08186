package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Outgoing call routing: service codes are handled here, other calls go on over cellular. */
@RunWith(RobolectricTestRunner.class)
public class ProcessOutgoingCallTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
        ShellTestSupport.startEngine();
        RegistrationRulesUtil.RegFeatureTags.mmtel = false;
        AppUtils.cellularCallRouted = false;
    }

    /** Dials as the system does: an ordered broadcast whose final result data is the number to call. */
    private String dial(String number) {
        final String[] result = new String[1];
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        };
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, last, null, 0, number, null);
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void debugLogCodeIsConsumed() {
        DebugLog.setCurrentLevel(DebugLog.warnLevel);
        assertEquals(null, dial("##564**"));
        assertEquals(DebugLog.debugLevel, DebugLog.getCurrentLevel());
    }

    @Test
    public void callWithoutWifiRegistrationGoesOnOverCellular() {
        assertEquals("5550100", dial("5550100"));
        assertFalse(AppUtils.cellularCallRouted);
    }

    @Test
    public void mmiCodeWithoutWifiRegistrationIsDialledOnceOverCellular() {
        // The app dials the code itself, so the system's own dial of it is cancelled.
        assertEquals(null, dial("*123#"));
        assertTrue(AppUtils.cellularCallRouted);
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void mmiCodesFollowTheEngineeringMenusRouting() {
        // The engineering menu's USSD and supplementary-service routing, both set to cellular.
        NgnSettings settings = Engine.initMediaStack().getSettings();
        settings.putInt(ConfigKeys.USSD_CMD_ROUTING, 1);
        settings.putInt(ConfigKeys.SUPPSERV_CMD_ROUTING, 1);
        CellularStateMonitor.serviceAvailable = true;
        AppUtils.routeMmiCommand(app, "*123#", GsmMmiCodeParser.fromDialString("*123#"));
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        AppUtils.routeMmiCommand(app, "*21*5550100#", GsmMmiCodeParser.fromDialString("*21*5550100#"));
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
    }
}
