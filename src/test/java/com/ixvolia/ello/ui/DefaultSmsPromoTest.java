package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

/** The default-SMS promo: its text follows the stored state, and yes leads on. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSmsPromoTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
    }

    @Test
    public void notYetDefaultLeadsToTheConversationList() {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_SMS_APP_SET, false);
        DefaultSMSAppPromoScreenActivity promo =
                Robolectric.buildActivity(DefaultSMSAppPromoScreenActivity.class).setup().get();
        TextView message = (TextView) promo.findViewById(R.id.drawerTitle);
        assertTrue(message.getText().length() > 0);
        promo.findViewById(R.id.yes_button).performClick();
        assertEquals(ConversationLists.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(promo.isFinishing());
    }

    @Test
    public void alreadyDefaultSaysSoAndOpensWifiCallingSettings() {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_SMS_APP_SET, true);
        DefaultSMSAppPromoScreenActivity promo =
                Robolectric.buildActivity(DefaultSMSAppPromoScreenActivity.class).setup().get();
        assertEquals(app.getString(R.string.default_sms_app_done),
                ((TextView) promo.findViewById(R.id.drawerTitle)).getText().toString());
        promo.findViewById(R.id.yes_button).performClick();
        assertEquals(WiFiCallingSettingsScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void makeDefaultAsksTheSystemAndLeadsOnOnceAccepted() throws Exception {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_SMS_APP_SET, false);
        ActivityController<DefaultSMSAppPromoScreenActivity> controller =
                Robolectric.buildActivity(DefaultSMSAppPromoScreenActivity.class).setup();
        DefaultSMSAppPromoScreenActivity promo = controller.get();
        TextView makeDefault = (TextView) promo.findViewById(R.id.no_thankYou);
        assertEquals(app.getString(R.string.make_default), makeDefault.getText().toString());
        makeDefault.performClick();
        Intent prompt = next();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());

        // The user accepts in the system's dialog, which closes over the promo.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        controller.pause().resume();
        assertEquals(ConversationLists.class.getName(), next().getComponent().getClassName());
        // The thread finishes the promo just after it starts the list.
        for (long end = System.currentTimeMillis() + 10000; !promo.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(promo.isFinishing());
    }

    /** The next activity started, waiting for the promo's background thread to start it. */
    private Intent next() throws InterruptedException {
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        return started;
    }
}
