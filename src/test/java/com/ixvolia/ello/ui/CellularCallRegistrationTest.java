package com.ixvolia.ello.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.selnevan.ello.ngn.ImsTestHarness;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A cellular call (an emergency number the app leaves to the phone) holds Wi-Fi calling off until it ends; its own JVM, as the engine keeps its state in statics. */
@RunWith(RobolectricTestRunner.class)
public class CellularCallRegistrationTest {
    private final ImsTestHarness harness = new ImsTestHarness();
    private final WifiCallingRun run = new WifiCallingRun();

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void aCellularCallKeepsTheAppDeregisteredUntilItEnds() throws Exception {
        harness.startAndRegister();
        Application app = RuntimeEnvironment.getApplication();
        // The phone's dialer places an emergency call, which the app leaves to the cellular network.
        phoneState(app, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        run.await(app, () -> !FeatureFlags.registered);

        // The signal stays good through the call: the polls that rove in find the cellular call.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            RegistrationRulesUtil.updateRssi(-55);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            assertFalse(FeatureFlags.registered);
        }

        phoneState(app, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        run.await(app, () -> {
            RegistrationRulesUtil.updateRssi(-55);
            return FeatureFlags.registered;
        });
    }

    private static void phoneState(Application app, int state, String extra) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, state == TelephonyManager.CALL_STATE_IDLE ? null : "911");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
    }
}
