/*
 * Tests TaskTimer's two kinds of notification. Delay entries are scheduled when the app is left
 * and cancelled on comeback. Timing entries are shown inside a daily window, given by an hour,
 * minute and second trigger and a duration in minutes, subject to an install delay and an interval
 * between sends. Server params supply both entry lists as JSON arrays, shown notifications are
 * read back from Robolectric's NotificationManager, and Wait.forTaskTimer or polling keeps pace
 * with TaskTimer's thread. A final test checks how setInexactRepeatingTask picks its first delay.
 */
package com.base.game.loi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.base.game.loi.Wait;
import com.base.game.loi.example.JsonServerParams;
import com.base.game.loi.manager.LifecycleManager;
import com.base.game.loi.manager.ServerParamManager;
import com.norrodor.candy.blast.crash.game.notification.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskTimerTest {
    private Activity activity;
    private final TaskTimer timer = TaskTimer.getInstance();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifecycleManager.getInstance().onApplicationStart(activity);
        // Marks the app as installed just now, so an entry with a nonzero install delay has not
        // passed it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // An earlier test's timing tick lives on in the singleton: replace it with an empty one
        params("timing_notification_configs", new JSONArray());
        timer.setTimingNotificationTasks(activity, Activity.class.getCanonicalName());
    }

    @Test
    public void leaveShowsANotificationThatOpensTheGame() throws Exception {
        // With a delay of 0 the notification is shown as soon as the task runs, and code 7 comes
        // back in the tap intent.
        params("delay_notification_configs", new JSONArray().put(entry("Lives are full", 0).put("code", "7")));
        LifecycleManager.getInstance().onApplicationLeave(activity);
        Wait.forTaskTimer();

        List<Notification> shown = shown(activity);
        assertEquals(1, shown.size());
        assertEquals("Lives are full", text(activity, shown.get(0), R.id.tv_title));
        // The content is the title plus "!", as entry builds it.
        assertEquals("Lives are full!", text(activity, shown.get(0), R.id.tv_content));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        // The action is the same fixed string whatever the entry holds.
        assertEquals("TaskTimer.action_notification", tap.getAction());
        assertEquals("7", tap.getStringExtra("code"));
    }

    @Test
    public void leaveSkipsEntriesWithoutTitleOrContent() throws Exception {
        // The first entry has no content and the second has no title (its content is just "!");
        // only the third is complete.
        params("delay_notification_configs", new JSONArray()
                .put(entry("no content", 0).put("content", ""))
                .put(entry("", 0))
                .put(entry("complete", 0)));
        LifecycleManager.getInstance().onApplicationLeave(activity);
        Wait.forTaskTimer();

        assertEquals(List.of("complete"), titles(activity));
    }

    @Test
    public void comebackCancelsPendingSends() throws Exception {
        // Holds TaskTimer's thread, so the notifications queued by leave are still pending when
        // comeback cancels them.
        CountDownLatch hold = new CountDownLatch(1);
        timer.setDelayTask(0, () -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        params("delay_notification_configs", new JSONArray().put(entry("pending", 0)));
        LifecycleManager.getInstance().onApplicationLeave(activity);
        LifecycleManager.getInstance().onApplicationComeback(activity);
        // Releasing the hold only after comeback; forTaskTimer then shows that nothing cancelled
        // ran.
        hold.countDown();
        Wait.forTaskTimer();

        assertEquals(0, shown(activity).size());
    }

    @Test
    public void timingEntryShowsInsideItsWindowOnceTheInstallDelayHasPassed() throws Exception {
        // Only "now" falls inside its window: "ended" started 3 minutes ago and lasted 1, "later"
        // starts in 3 minutes, and "installed too recently" is in its window but the install time
        // is now.
        timing(timingEntry("now", 0, 1),
                timingEntry("ended", -3, 1),
                timingEntry("later", 3, 1),
                timingEntry("installed too recently", 0, 1).put("delay", 60));
        Wait.forTaskTimer();

        assertEquals(List.of("now"), titles(activity));
    }

    @Test
    public void timingEntryWaitsItsIntervalBetweenSends() throws Exception {
        // "every tick" shows on both ticks while "daily" shows only on the first, which makes
        // three notifications.
        timing(timingEntry("every tick", 0, 5), timingEntry("daily", 0, 5).put("interval", 1440));
        // The next tick comes 10 s later while BuildConfig.DEBUG
        Wait.until("a second tick", () -> titles(activity).size() == 3);

        List<String> titles = titles(activity);
        assertEquals(2, titles.stream().filter("every tick"::equals).count());
        assertEquals(1, titles.stream().filter("daily"::equals).count());
    }

    @Test
    public void malformedTriggerStopsAllTimingEntries() throws Exception {
        // The second entry's trigger has two fields instead of three, and then not even "fine" is
        // shown.
        timing(timingEntry("fine", 0, 1), timingEntry("two fields", 0, 1).put("trigger", new JSONArray().put(20).put(0)));
        Wait.forTaskTimer();

        assertEquals(0, shown(activity).size());
    }

    @Test
    public void inexactRepeatingTaskFirstRunsAtTheNextRepetitionOfItsTrigger() {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        // Worked case: a trigger 2 h in the past with a one-day period next falls 22 h from now,
        // and a trigger 1 h ahead falls in 1 h.
        ScheduledFuture<?> passed = timer.setInexactRepeatingTask(now - TimeUnit.HOURS.toMillis(2), day, () -> {
        });
        ScheduledFuture<?> coming = timer.setInexactRepeatingTask(now + TimeUnit.HOURS.toMillis(1), day, () -> {
        });
        // Cancelled so the empty tasks never run; getDelay still reports the time that was left.
        passed.cancel(false);
        coming.cancel(false);

        // The 2000 ms tolerance covers the time between reading now and scheduling.
        assertEquals(TimeUnit.HOURS.toMillis(22), passed.getDelay(TimeUnit.MILLISECONDS), 2000);
        assertEquals(TimeUnit.HOURS.toMillis(1), coming.getDelay(TimeUnit.MILLISECONDS), 2000);
    }

    /**
     * Replaces the whole param set with this one key, so every other key falls back to its
     * default.
     */
    static void params(String key, JSONArray configs) throws JSONException {
        ServerParamManager.getInstance().init(new JsonServerParams(new JSONObject().put(key, configs)));
    }

    static JSONObject entry(String title, int delay) throws JSONException {
        // Content is the title plus "!", so the two views can be told apart, and an empty title
        // still has content.
        return new JSONObject().put("delay", delay).put("title", title).put("content", title + "!");
    }

    /**
     * An entry whose daily window starts `fromNow` minutes from now and lasts `duration` minutes.
     */
    static JSONObject timingEntry(String title, int fromNow, int duration) throws JSONException {
        // Local time; adding minutes rolls over hours and midnight, so the trigger's fields stay
        // valid near the end of an hour or a day.
        Calendar trigger = Calendar.getInstance();
        trigger.add(Calendar.MINUTE, fromNow);
        JSONArray time = new JSONArray().put(trigger.get(Calendar.HOUR_OF_DAY)).put(trigger.get(Calendar.MINUTE))
                .put(trigger.get(Calendar.SECOND));
        return entry(title, 0).put("trigger", time).put("duration", duration);
    }

    private void timing(JSONObject... entries) throws JSONException {
        params("timing_notification_configs", new JSONArray(List.of(entries)));
        // Re-reads the params and schedules the timing entries again.
        timer.setTimingNotificationTasks(activity, Activity.class.getCanonicalName());
    }

    static List<Notification> shown(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Context context, Notification notification, int id) {
        TextView view = notification.contentView.apply(context, new FrameLayout(context)).findViewById(id);
        return view.getText().toString();
    }

    static List<String> titles(Context context) {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shown(context)) {
            titles.add(text(context, notification, R.id.tv_title));
        }
        return titles;
    }
}
