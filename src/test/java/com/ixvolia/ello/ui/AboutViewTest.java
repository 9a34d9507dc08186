package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.Screens.ScreenEngMenu;
import com.selnevan.ello.debug.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About: version, the debug log toggle and the engineering-menu password. */
@RunWith(RobolectricTestRunner.class)
public class AboutViewTest {
    private Application app;
    private AboutView about;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        ShellTestSupport.startEngine();
        about = Robolectric.buildActivity(AboutView.class).setup().get();
    }

    @Test
    public void versionLongPressTogglesDebugLogging() {
        TextView version = (TextView) about.findViewById(R.id.version);
        assertTrue(version.getText().toString().startsWith(app.getString(R.string.opt_about)));
        DebugLog.setCurrentLevel(DebugLog.warnLevel);
        version.performLongClick();
        assertEquals(DebugLog.debugLevel, DebugLog.getCurrentLevel());
        assertEquals("Debug logging enabled", ShadowToast.getTextOfLatestToast());
        version.performLongClick();
        assertEquals(DebugLog.warnLevel, DebugLog.getCurrentLevel());
    }

    @Test
    public void rightPasswordOpensTheEngineeringMenu() {
        about.findViewById(R.id.txt_title).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(2131493126)).setText("wrong");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        about.findViewById(R.id.txt_title).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(2131493126)).setText("engmenu");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(ScreenEngMenu.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorCodeButtonOpensTheServiceStatus() {
        about.findViewById(R.id.btnFindErrorCode).performClick();
        assertEquals(com.ixvolia.ello.Screens.ServiceStatusView.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
