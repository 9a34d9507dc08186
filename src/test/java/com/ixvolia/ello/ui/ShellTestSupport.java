package com.ixvolia.ello.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.PowerManager;

import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;

/** Wires the app the way SmartChatApplication does before a screen is driven. */
public final class ShellTestSupport {
    private ShellTestSupport() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        CarrierRules.getInstance().disconnect();
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        installPhone(app);
        // The application started before the test granted anything: drop what that start opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // A phone has been up for a while; Robolectric's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return app;
    }

    /** What every phone has and Robolectric lacks: a dialer, a browser, telephony and the platform permission groups. */
    public static void installPhone(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(dialer, dial);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        Resources system = Resources.getSystem();
        for (String group : new String[] {"CAMERA", "CONTACTS", "LOCATION", "MICROPHONE", "PHONE", "SMS", "STORAGE"}) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = "android.permission-group." + group;
            // The platform's own label and description of the group, as a phone shows them.
            info.nonLocalizedLabel = system.getString(system.getIdentifier("permgrouplab_" + group.toLowerCase(), "string", "android"));
            info.nonLocalizedDescription = system.getString(system.getIdentifier("permgroupdesc_" + group.toLowerCase(), "string", "android"));
            pm.addPermissionGroupInfo(info);
        }
        String[][] groups = {{"READ_PHONE_STATE", "PHONE"}, {"READ_CONTACTS", "CONTACTS"}, {"READ_SMS", "SMS"},
                {"SEND_SMS", "SMS"}, {"RECEIVE_SMS", "SMS"}, {"RECORD_AUDIO", "MICROPHONE"},
                {"ACCESS_FINE_LOCATION", "LOCATION"}, {"WRITE_EXTERNAL_STORAGE", "STORAGE"}, {"CAMERA", "CAMERA"}};
        for (String[] permission : groups) {
            PermissionInfo info = new PermissionInfo();
            info.name = "android.permission." + permission[0];
            info.group = "android.permission-group." + permission[1];
            pm.addPermissionInfo(info);
        }
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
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
