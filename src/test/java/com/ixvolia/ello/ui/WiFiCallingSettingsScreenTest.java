package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.provider.ProviderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Wi-Fi calling settings: remembered networks and asking before enabling. */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingSettingsScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        ShellTestSupport.startEngine();
    }

    @Test
    public void rememberedNetworkCanBeSwitchedOff() {
        ProviderUtil.addNewApToDatabase(app, "HomeNet", 1);
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.rememberedList);
        // Position 0 is the tips header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.rememberednetwork_title)).getText().toString());
        TextView summary = (TextView) row.findViewById(R.id.rememberednetwork_summary);
        assertEquals(app.getString(R.string.remembered_network_enabled), summary.getText().toString());

        ((CheckBox) row.findViewById(R.id.rememberednetwork_enable)).setChecked(false);

        assertEquals(app.getString(R.string.remembered_network_disabled), summary.getText().toString());
        assertFalse(ProviderUtil.getApListFromDb(app).get(0).getEnabled());
    }

    @Test
    public void askBeforeEnablingIsStored() {
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        CheckBox ask = (CheckBox) screen.findViewById(R.id.cb_ask_to_enable);
        assertTrue(ask.isChecked());
        ask.performClick();
        assertFalse(Engine.initMediaStack().getSettings().getBoolean("ask_to_enable", true));
    }

    @Test
    public void closedScreenOpensTheLauncherWhenTheEngineIsDown() {
        Engine.initMediaStack().resetVariables();
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(WiFiCallingLauncher.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNetworkThePhoneForgotIsGoneWhenTheScreenOpensAgain() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.addNetwork(saved("HomeNet"));
        int cafe = wifi.addNetwork(saved("Cafe"));
        ProviderUtil.addNewApToDatabase(app, "HomeNet", 1);
        ProviderUtil.addNewApToDatabase(app, "Cafe", 1);
        Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().pause().stop().destroy();

        // The user forgets the network in the phone's Wi-Fi settings, then opens the screen again.
        wifi.removeNetwork(cafe);
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.rememberedList);
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.rememberednetwork_title)).getText().toString());
        }
        assertEquals("[HomeNet]", shown.toString());
    }

    private static WifiConfiguration saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return config;
    }
}
