package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AppInterfaceImpl;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An update of the app pulls the configuration again, though the new process starts first. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeConfigPullTest {
    @Test
    public void anUpdatePullsTheConfigurationAgainAfterTheNewProcessStarts() {
        Context context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        CarrierRules.getInstance().disconnect();
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        NgnSettings settings = Engine.initMediaStack().getSettings();
        // The activation stored version 1; the re-pull goes to a port nothing listens on.
        com.ixvolia.ello.ui.AppUtils.storeAppVersion(context);
        settings.putString(ConfigKeys.ACCESS_CODE, "1234");
        settings.putString(ConfigKeys.ACTIVATION_URL, "http://127.0.0.1:9/");
        // The same version again pulls nothing.
        ConfigPullOnVersion.checkConfigPullOnUpgrade();
        assertEquals("1234", settings.getString(ConfigKeys.ACCESS_CODE, null));

        // Version 2 replaces the package; its process starts as SmartChatApplication starts it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(2);
        NgnAppInfo.saveAppVersion(2);
        // What GlobalBroadcastReceiver does with MY_PACKAGE_REPLACED.
        ConfigPullOnVersion.checkConfigPullOnUpgrade();

        // The upgrade pull begins: the access code is cleared for it.
        assertEquals("0", settings.getString(ConfigKeys.ACCESS_CODE, null));
    }
}
