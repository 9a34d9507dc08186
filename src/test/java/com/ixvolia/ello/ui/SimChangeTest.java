package com.ixvolia.ello.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.selnevan.ello.ngn.ImsTestHarness;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SIM taken out ends Wi-Fi calling, the activated one put back starts it again; its own JVM, as the engine keeps its state in statics. */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    private final ImsTestHarness harness = new ImsTestHarness();
    private final WifiCallingRun run = new WifiCallingRun();

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void aRemovedSimDeregistersAndTheActivatedOneRegistersAgain() throws Exception {
        harness.startAndRegister();
        Application app = RuntimeEnvironment.getApplication();
        sim(app, null);
        run.await(app, () -> !FeatureFlags.registered);

        sim(app, "310260123456789");
        run.await(app, () -> {
            RegistrationRulesUtil.updateRssi(-55);
            return FeatureFlags.registered;
        });
    }

    /** The phone's SIM slot: a SIM with this IMSI goes in (null: the SIM goes out), and SIM_STATE_CHANGED. */
    private static void sim(Application app, String imsi) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(
                imsi == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", imsi == null ? "ABSENT" : "LOADED"));
    }
}
