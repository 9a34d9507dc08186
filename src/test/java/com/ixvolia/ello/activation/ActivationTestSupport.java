package com.ixvolia.ello.activation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.selnevan.ello.Engine;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the activation and engineering screens need from the device before a test drives them. */
public final class ActivationTestSupport {
    private ActivationTestSupport() {
    }

    /**
     * Grants the manifest's permissions, whitelists the app from battery optimisation, turns
     * airplane mode off and starts the engine: the screens close or stay empty otherwise.
     */
    public static Application prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        // TelephonyInfo keeps the TelephonyManager of the first application the JVM made; each test has its own.
        Field telephony = TelephonyInfo.class.getDeclaredField("mInstance");
        telephony.setAccessible(true);
        telephony.set(null, null);
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        Engine.initMediaStack().start();
        // The app closes its screens when it starts without its permissions: those intents are not the test's.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return app;
    }

    /** Runs the main looper until cond holds; background tasks run on their own threads. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(20);
        }
    }
}
