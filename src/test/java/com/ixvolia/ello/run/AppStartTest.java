package com.ixvolia.ello.run;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The first start from the launcher, as the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstStartPassesThePermissionGateAndOpensActivation() throws Exception {
        AppRun app = new AppRun();
        assertEquals("AppPermissionsDozeModeRequestScreen",
                app.start("com.ixvolia.ello.ui.MessagesLauncher", null, "").getClass().getSimpleName());
        app.step("tap:action_btn");
        assertEquals("ServiceActivationStart", app.step("grant").getClass().getSimpleName());
    }
}
