package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ActivationTestSupport;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Terms, privacy and address pages, chosen by the extra the caller sets. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
    }

    private String shown(String extra) {
        Intent intent = new Intent(app, TermsAndConditionsActivity.class).putExtra(extra, true);
        TermsAndConditionsActivity page = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
        return ((TextView) page.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void thePrivacyAndAddressExtrasShowTheirPages() {
        assertEquals(app.getString(R.string.service_activation_privacy_policy_on_terms_and_condition), shown("display_privacy_policy"));
        assertEquals(app.getString(R.string.service_activation_office_address), shown("display_about_addr"));
    }

    @Test
    public void theStartScreensTermsTextOpensTheTerms() throws Exception {
        ActivationTestSupport.prepareDevice();
        ServiceActivationStart start = Robolectric.buildActivity(ServiceActivationStart.class).setup().get();
        start.findViewById(R.id.termTextView).performClick();
        Intent terms = shadowOf(start).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
        TermsAndConditionsActivity page = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        assertEquals(app.getString(R.string.service_activation_enduser_terms_and_condition),
                ((TextView) page.findViewById(R.id.content)).getText().toString());
    }
}
