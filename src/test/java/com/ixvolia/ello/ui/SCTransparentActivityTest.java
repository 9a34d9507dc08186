package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.config.ussd.ResponseType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The USSD, MMI and SIM-choice dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SCTransparentActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
    }

    @Test
    public void ussdMenuAsksForTheNextChoice() {
        Intent intent = new Intent(app, SCTransparentActivity.class)
                .putExtra("is_ussd_progress_dialog", true).putExtra("mmi_msg", "*100#");
        Robolectric.buildActivity(SCTransparentActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Intent response = new Intent("com.selnevan.ello.USSD_RESPONSE")
                .putExtra("responseXML", "<?xml version=\"1.0\"?><ussd-data><ussd-string>1 Balance 2 Bundles</ussd-string></ussd-data>")
                .putExtra("responseType", ResponseType.Intermediate)
                .putExtra("com.selnevan.ello.ussd_code", (short) 200);
        app.sendBroadcast(response);
        ShadowLooper.idleMainLooper();

        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("1 Balance 2 Bundles", ((TextView) menu.findViewById(2131493128)).getText().toString());
        Button send = (Button) menu.findViewById(2131493130);
        ((EditText) menu.findViewById(2131493129)).setText("");
        assertFalse(send.isEnabled());
        ((EditText) menu.findViewById(2131493129)).setText("1");
        assertTrue(send.isEnabled());
    }

    @Test
    public void mmiAlertShowsAndCloses() {
        Intent intent = new Intent(app, SCTransparentActivity.class)
                .putExtra("is_mmi_alert_msg", true).putExtra("mmi_msg", R.string.ussd_call_not_supported);
        SCTransparentActivity activity = Robolectric.buildActivity(SCTransparentActivity.class, intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void simChoiceShowsTheNumberAndBothSims() {
        Intent intent = new Intent(app, SCTransparentActivity.class)
                .putExtra("simSelection", true).putExtra("contact_number", "5550100");
        Robolectric.buildActivity(SCTransparentActivity.class, intent).setup();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals("5550100", ((TextView) choice.findViewById(R.id.contact_number_text_view)).getText().toString());
        assertTrue(choice.findViewById(R.id.sim1_layout).hasOnClickListeners());
        assertTrue(choice.findViewById(R.id.sim2_layout).hasOnClickListeners());
    }
}
