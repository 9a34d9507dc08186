package com.ixvolia.ello.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selnevan.ello.NewDayEventService;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The application schedules the nightly analytics dispatch when it starts: the timer service
 * fires it at the next night, and the new-day service that posts the day's rows runs.
 */
@RunWith(RobolectricTestRunner.class)
public class NightlyAnalyticsAlarmTest {
    private ServiceController<IxvoliaTimerService> timerService;
    private boolean newDayStarted;

    @Test
    public void startSchedulesTheNewDayDispatchForTheNextNight() throws Exception {
        Application app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        // The application first started without its permissions and ended itself; the phone
        // starts it again in a new process, which has a new timer handler.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Field handler = IxvoliaTimerHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        handler.set(null, null);
        app.onCreate();
        runStartedServices(app);
        assertFalse("dispatched at start", newDayStarted);

        // A day later, whatever the hour the app started at.
        long end = System.currentTimeMillis() + 20000;
        for (int hour = 0; !newDayStarted; hour++) {
            if (System.currentTimeMillis() > end) {
                fail("no new-day dispatch after " + hour + " hours");
            }
            if (hour < 25) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices(app);
        }
    }

    /** The phone runs the services the app starts. */
    private void runStartedServices(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (IxvoliaTimerService.class.getName().equals(name)) {
                if (timerService == null) {
                    timerService = Robolectric.buildService(IxvoliaTimerService.class, started).create();
                }
                timerService.withIntent(started).startCommand(0, 1);
            } else if (NewDayEventService.class.getName().equals(name)
                    && "com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS".equals(started.getAction())) {
                Robolectric.buildService(NewDayEventService.class, started).create().startCommand(0, 1);
                newDayStarted = true;
            }
        }
    }
}
