package com.ixvolia.ello.activation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selnevan.ello.ApplicationInitiateReceiver;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.NgnAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A restart of the phone brings Wi-Fi calling back once the activation is done, and not before. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {
    @Test
    public void bootStartsNativeServiceOnlyOnceTheActivationIsPersisted() {
        Application app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        while (shadowOf(app).getNextStartedService() != null) {
            // what the application's start asked for
        }
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new ApplicationInitiateReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        // The end of the activation, as its handler records it.
        ServiceActivationNumberVerification.updatePersistence();
        new ApplicationInitiateReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("boot_complete", false));
    }
}
