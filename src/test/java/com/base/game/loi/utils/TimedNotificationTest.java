/*
 * Checks that a configured timing notification appears twenty seconds after the application's
 * first start, and not before. The config is set before the lifecycle starts, and then the
 * Robolectric main looper is advanced in two steps. After each step the test waits on the task
 * timer and then reads what the activity shows.
 */
package com.base.game.loi.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.base.game.loi.Wait;
import com.base.game.loi.manager.LifecycleManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * The first start of the process loads the timing configs; this class has the JVM to itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedNotificationTest {
    @Test
    public void timingEntryShowsTwentySecondsAfterTheFirstStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaskTimerTest.params("timing_notification_configs", new JSONArray().put(TaskTimerTest.timingEntry("daily gift", 0, 2)));
        LifecycleManager.getInstance().onApplicationStart(activity);

        // Nineteen seconds is one short of the expected delay, so nothing should show yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        Wait.forTaskTimer();
        assertEquals(0, TaskTimerTest.shown(activity).size());

        // One more second brings the total to twenty, the point where the entry should appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Wait.forTaskTimer();
        assertEquals(List.of("daily gift"), TaskTimerTest.titles(activity));
    }
}
