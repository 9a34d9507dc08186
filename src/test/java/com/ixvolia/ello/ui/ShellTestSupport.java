package com.ixvolia.ello.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Wires the app the way SmartChatApplication does before a screen is driven. */
final class ShellTestSupport {
    private ShellTestSupport() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        CarrierRules.getInstance().disconnect();
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        return app;
    }

    /** Grants what the launchers check: every runtime permission and the battery whitelist. */
    static void grantRequirements(Application app) {
        List<String> denied = com.selnevan.ello.ui.util.AppUtils.getRequiredPermissions();
        shadowOf(app).grantPermissions(denied.toArray(new String[0]));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    static Engine startEngine() {
        Engine engine = Engine.initMediaStack();
        if (!engine.isStarted()) {
            engine.start();
        }
        return engine;
    }
}
