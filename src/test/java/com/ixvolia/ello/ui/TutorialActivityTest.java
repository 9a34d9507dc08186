package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.tutorial.IntroFragment;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.ixvolia.ello.ui.tutorial.TutorialEndFragment;
import com.ixvolia.ello.ui.tutorial.WifiCallingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
}
