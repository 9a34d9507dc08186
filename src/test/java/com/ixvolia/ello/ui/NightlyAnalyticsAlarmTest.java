package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
    private int newDayStarted;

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
        assertEquals("dispatched at start", 0, newDayStarted);

        // A day later, whatever the hour the app started at, and once again each night after.
        long end = System.currentTimeMillis() + 60000;
        int first = -1;
        int hour = 0;
        for (; newDayStarted < 2; hour++) {
            if (System.currentTimeMillis() > end) {
                fail(newDayStarted + " new-day dispatches after " + hour + " hours");
            }
            if (first < 0 && newDayStarted == 1) {
                first = hour;
            }
            if (hour < 49) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices(app);
        }
        assertTrue("the second night came " + first + " hours after the first", first >= 0 && hour >= first + 23);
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
                newDayStarted++;
            }
        }
    }
}
