package com.ixvolia.ello.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Switching Wi-Fi calling on in its settings screen registers to the IMS core once the timer
 * service's Wi-Fi RSSI polling says the signal is good enough.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingRegistrationTest {
    private final WifiCallingRun run = new WifiCallingRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void switchOnRegistersOverWifiFromThePolledSignal() throws Exception {
        run.registerFromTheSwitch();
    }
}
