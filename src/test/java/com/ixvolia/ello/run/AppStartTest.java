package com.ixvolia.ello.run;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts from the launcher, as the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void activationAgainstTheStandInLeadsToTheConversationList() throws Exception {
        AppRun app = new AppRun();
        int port = app.stub("provisioning:0");
        app.start("com.ixvolia.ello.ui.MessagesLauncher", null, "");
        app.step("tap:action_btn");
        // Once the user grants what the permission screen asks for, activation opens.
        assertEquals("ServiceActivationStart", app.step("grant").getClass().getSimpleName());
        for (String step : ("tap:logoImageView;tap:logoImageView;tap:logoImageView;"
                + "tap:logoImageView;tap:logoImageView;type:hostInput=127.0.0.1:" + port + ";pick:mode_selectionPhase1=http;"
                + "pick:mode_selectionPhase2=http;tap:aoiRadio;back;"
                + "tap:termCheckBox;tap:serActFirstScreenNextButton").split(";")) {
            app.step(step);
        }
        // The trial code dialog stays in front of activation; the run goes on behind it.
        assertEquals("ServiceActivationStart", app.step("back").getClass().getSimpleName());
        app.step("start:com.ixvolia.ello.activation.ui.ServiceActivationNumberVerification");
        for (String step : ("tap:verify_number_continue;tap:android:button1;wait:1000;"
                + "type:serviceActivationActivateEditBox=@otp;tap:serviceActivationActivateSubmitButton;wait:1000;"
                + "tap:start_button;tap:tutorial_continue;tap:tutorial_continue;tap:next_button;"
                + "tap:tutorial_continue;grant;tap:tutorial_continue").split(";")) {
            app.step(step);
        }
        assertEquals("ConversationLists",
                app.step("start:com.ixvolia.ello.ui.MessagesLauncher").getClass().getSimpleName());
        assertEquals("WiFiCallingSettingsScreen",
                app.step("start:com.ixvolia.ello.ui.WiFiCallingLauncher").getClass().getSimpleName());
    }
}
