package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The permission and battery-whitelist screens. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
    }

    @Test
    public void missingPermissionsAreAskedFor() {
        AppPermissionsDozeModeRequestScreen screen =
                Robolectric.buildActivity(AppPermissionsDozeModeRequestScreen.class).setup().get();
        assertEquals(app.getString(R.string.appPermissionsMissingMsg),
                ((TextView) screen.findViewById(R.id.msgTitle)).getText().toString());
        screen.findViewById(R.id.action_btn).performClick();
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test
    public void batteryWhitelistIsAskedForOncePermissionsAreGranted() {
        ShellTestSupport.grantRequirements(app);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        AppPermissionsDozeModeRequestScreen screen =
                Robolectric.buildActivity(AppPermissionsDozeModeRequestScreen.class).setup().get();
        assertEquals(app.getString(R.string.addToAppWhitelistTitle),
                ((TextView) screen.findViewById(R.id.msgTitle)).getText().toString());
        screen.findViewById(R.id.action_btn).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deniedScreenListsWhatIsMissingAndLinksThePrivacyPolicy() {
        AppPermissionsDeniedScreen screen = Robolectric.buildActivity(AppPermissionsDeniedScreen.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.PermissionsDeniedList);
        assertTrue(list.getAdapter().getCount() > 0);
        // Each group by the label and description the phone gives it.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.permission_denied_label)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.permission_denied_description)).getText());
        }
        assertTrue(rows.toString(), rows.contains("Contacts: access your contacts"));
        screen.findViewById(R.id.privacypolicy).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("display_privacy_policy", false));
    }
}
