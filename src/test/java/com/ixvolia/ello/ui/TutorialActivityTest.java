package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.widget.ImageView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.tutorial.AppIconFragment;
import com.ixvolia.ello.ui.tutorial.IntroFragment;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.ixvolia.ello.ui.tutorial.TutorialEndFragment;
import com.ixvolia.ello.ui.tutorial.WifiCallingFragment;
import com.ixvolia.ello.widget.StringResourceEvaluatingTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** The tutorial steps forward with Continue and back with Back. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Before
    public void setUp() {
        ShellTestSupport.app();
    }

    private static String top(TutorialActivity tutorial) {
        ShadowLooper.idleMainLooper();
        return tutorial.getFragmentManager().findFragmentById(R.id.tutorial_host_container).getClass().getName();
    }

    @Test
    public void continueWalksThroughTheSteps() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent("action_start_from_about_screen")).setup().get();
        assertEquals(WifiCallingFragment.class.getName(), top(tutorial));

        tutorial.findViewById(R.id.tutorial_continue).performClick();
        assertEquals(TutorialEndFragment.class.getName(), top(tutorial));

        tutorial.findViewById(R.id.tutorial_continue).performClick();
        assertEquals(IntroFragment.class.getName(), top(tutorial));

        tutorial.onBackPressed();
        assertEquals(TutorialEndFragment.class.getName(), top(tutorial));
    }

    @Test
    public void refusingTheDefaultSmsRoleShowsThePhonesMessagingApp() {
        // The phone's own messaging app, which it names as its default SMS app.
        ComponentName messaging = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("smsto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messaging, sendTo);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");

        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class,
                new Intent("action_start_from_about_screen")).setup();
        TutorialActivity tutorial = controller.get();
        for (int id : new int[] {R.id.tutorial_continue, R.id.tutorial_continue, R.id.next_button, R.id.tutorial_continue}) {
            tutorial.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The system's prompt opened; the user refused it and came back.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(tutorial).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals(AppIconFragment.class.getName(), top(tutorial));
        assertNotNull(((ImageView) tutorial.findViewById(R.id.tutorial_sms_icon)).getDrawable());
    }

    @Test
    public void theDefaultSmsAppWithNoOtherMessagingAppReachesTheAppIcons() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent("action_start_from_about_screen")).setup().get();
        for (int id : new int[] {R.id.tutorial_continue, R.id.tutorial_continue, R.id.next_button, R.id.tutorial_continue}) {
            tutorial.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AppIconFragment.class.getName(), top(tutorial));
    }

    @Test
    public void aHashtagThatNamesNoStringStaysAsWritten() {
        // The tutorial's text views expand #name to the string of that name.
        StringResourceEvaluatingTextView text = new StringResourceEvaluatingTextView(RuntimeEnvironment.getApplication());
        text.setText("#app_name on #ello");
        assertEquals("Ello on #ello", text.getText().toString());
    }
}
