package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ixvolia.ello.R;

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
    public void eachExtraShowsItsPage() {
        assertEquals(app.getString(R.string.service_activation_enduser_terms_and_condition), shown("display_t_and_c"));
        assertEquals(app.getString(R.string.service_activation_privacy_policy_on_terms_and_condition), shown("display_privacy_policy"));
        assertEquals(app.getString(R.string.service_activation_office_address), shown("display_about_addr"));
    }
}
