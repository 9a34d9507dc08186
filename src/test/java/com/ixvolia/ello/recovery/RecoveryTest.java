package com.ixvolia.ello.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ActivationTestSupport;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.run.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Crash recovery: too many starts offer recovery, and approving it wipes the app's data. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Test
    public void eleventhStartWithinThreeMinutesOffersRecoveryAndApprovalClearsData() throws Exception {
        Application app = ActivationTestSupport.prepareDevice();
        app.getSharedPreferences("probe", 0).edit().putString("k", "v").commit();
        File probe = new File(app.getApplicationInfo().dataDir, "shared_prefs/probe.xml");
        assertTrue(probe.exists());

        for (int i = 0; i < 10; i++) {
            assertFalse(RecoveryService.checkAndRecover());
        }
        assertTrue(RecoveryService.checkAndRecover());
        // pending until approved: the launchers show the prompt again instead of the app
        assertTrue(RecoveryOptionUI.isRecoveryPending);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(RecoveryOptionUI.class.getName(), prompt.getComponent().getClassName());

        RecoveryOptionUI ui = Robolectric.buildActivity(RecoveryOptionUI.class, prompt).setup().get();
        System.setSecurityManager(new AppRun.NoExit());
        try {
            ui.findViewById(R.id.layout_connection_progress_action_bar).performClick();
            fail("recovery ends the process");
        } catch (SecurityException expected) {
            // stopApplication reached System.exit after the data was deleted
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(probe.exists());
        assertTrue(ui.isFinishing());
    }
}
