/*
 * Sends local notifications on one background scheduler thread, driven by app lifecycle callbacks
 * and JSON configs from ServerParamManager. On the first app start it waits 20 seconds on a
 * Handler. Then it parses the timing configs and checks them at a fixed rate, every minute or
 * every 10 seconds in debug builds, sending a notification when the current time falls inside a
 * config's daily window. When the app leaves, each delay config becomes a one-shot task, and
 * coming back cancels those pending tasks. Checks and one-shot tasks share the single executor, so
 * they run one at a time.
 */
package com.base.game.loi.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.base.game.loi.manager.LifecycleManager;
import com.base.game.loi.manager.ServerParamManager;
import com.base.game.loi.notification.ForegroundNotificationHelper;
import com.norrodor.candy.blast.crash.game.notification.BuildConfig;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskTimer extends LifecycleManager.LifecycleCallbackAdapter {

    private static final Logger log = Logger.logger(TaskTimer.class);
    private static final String ACTION_NOTIFICATION = "TaskTimer.action_notification";
    /**
     * Used only to render epoch milliseconds in log lines, down to the millisecond.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss-SSS", Locale.getDefault());

    /**
     * One thread, so a timing check and a one-shot notification never run at the same moment.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending one-shot notifications created in onApplicationLeave, cancelled and emptied by
     * cancelAll.
     */
    private final Set<ScheduledFuture<?>> scheduledFutures = new HashSet<>();
    /**
     * Flips once per process, so the startup scheduling runs only on the first onApplicationStart.
     */
    private final AtomicBoolean isInit = new AtomicBoolean(false);
    /**
     * Each config carries its own lastTime, so rebuilding this list resets every config's last
     * send to 0.
     */
    private final List<TimingNotificationConfig> configs = new ArrayList<>();
    /**
     * The single repeating check; null once cancelled.
     */
    private ScheduledFuture<?> timingScheduledFuture;
    /**
     * Created lazily by new Handler(), which binds to the calling thread's Looper.
     */
    private Handler unityMainHandler;

    @Override
    public void onApplicationStartService(Service service, String action) {
        super.onApplicationStartService(service, action);
    }

    /**
     * Class initialization builds the instance once, on the first getInstance call.
     */
    private static class Holder {
        private static final TaskTimer SIN = new TaskTimer();
    }

    public static TaskTimer getInstance() {
        return Holder.SIN;
    }

    /**
     * Parses the whole array before scheduling. If any entry lacks a valid trigger, its
     * constructor throws, the loop stops and no new check is scheduled. The old check is already
     * cancelled, and configs keeps only the entries parsed so far.
     */
    public void setTimingNotificationTasks(Context context, String intentClassPath) {
        String configs = ServerParamManager.getInstance().getTimingNotificationConfigs();
        try {
            log.info("定时任务:configs => " + intentClassPath + ":" + configs);
            JSONArray jsonArray = new JSONArray(configs);
            this.configs.clear();
            cancelTimingScheduledFuture();
            for (int i = 0, j = jsonArray.length(); i < j; i++) {
                TimingNotificationConfig config = new TimingNotificationConfig(jsonArray.optJSONObject(i));
                this.configs.add(config);
            }
            // Initial delay 0, so the first check runs as soon as the executor is free.
            timingScheduledFuture = executorService.scheduleAtFixedRate(() -> timingTasks(context, intentClassPath),
                    0,
                    BuildConfig.DEBUG ? TimeUnit.SECONDS.toMillis(10) : TimeUnit.MINUTES.toMillis(1),
                    TimeUnit.MILLISECONDS);
        } catch (JSONException e) {
            log.error("configs => " + configs, e);
        }
    }

    private void timingTasks(Context context, String intentClassPath) {
        for (TimingNotificationConfig config : configs) {
            timingTask(context, config, intentClassPath);
        }
    }

    /**
     * Three gates in order: time since first install, time since the last send, then today's
     * window. Example: trigger [20,0,0], duration 30, interval 1440. A check at 20:05 sends and
     * records today's 20:00, not 20:05. Tomorrow's 20:00 is then exactly 1440 minutes later and
     * passes the interval gate.
     */
    private void timingTask(Context context, TimingNotificationConfig config, String intentClassPath) {
        long currentTimeMillis = System.currentTimeMillis();
        long firstInstallTime = AppUtils.getFirstInstallTime(context);
        long delay = config.getDelay();
        // delay is in milliseconds, so a delay of 60 minutes holds notifications back for the
        // first hour after install.
        if (currentTimeMillis - firstInstallTime < delay) {
            log("timingTask:delay=" + delay, currentTimeMillis, firstInstallTime);
            return;
        }
        long interval = config.getInterval();
        long lastTime = config.getLastTime();
        // lastTime starts at 0, so the first check passes this gate. With interval 0 it never
        // blocks, and each check inside the window sends again.
        if (currentTimeMillis - lastTime < interval) {
            log("timingTask:interval=" + interval, currentTimeMillis, lastTime);
            return;
        }
        // Today's trigger time and the end of its window of `duration` minutes
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        // Only the time-of-day fields are copied, so the trigger's own date is ignored and the
        // window is always anchored to today.
        Calendar trigger = config.getTrigger();
        calendar.set(Calendar.HOUR_OF_DAY, trigger.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, trigger.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, trigger.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, trigger.get(Calendar.MILLISECOND));
        long triggerAtMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, config.getDuration());
        long endTimeMillis = calendar.getTimeInMillis();
        log("timingTask", triggerAtMillis, currentTimeMillis, endTimeMillis);
        // Both ends are inclusive. With duration 0 the window is the single millisecond
        // triggerAtMillis.
        if (triggerAtMillis <= currentTimeMillis && currentTimeMillis <= endTimeMillis) {
            ForegroundNotificationHelper.getInstance().sendNotification(intentClassPath, ACTION_NOTIFICATION, config.getTitle(), config.getContent(), config.getCode());
            config.setLastTime(triggerAtMillis);
        }
    }

    /**
     * Does nothing outside debug builds. Each value is printed as a date, comma-joined after the
     * text and "<|>".
     */
    private void log(String text, long... values) {
        if (BuildConfig.DEBUG) {
            StringJoiner strings = new StringJoiner(",");
            for (long time : values) {
                strings.join(SIMPLE_DATE_FORMAT.format(new Date(time)));
            }
            log.info(text + "<|>" + strings);
        }
    }

    /**
     * The finally block clears the field on every path. cancel(false) lets a check already running
     * finish.
     */
    private void cancelTimingScheduledFuture() {
        try {
            if (timingScheduledFuture == null) {
                return;
            }
            if (!timingScheduledFuture.isCancelled() && !timingScheduledFuture.isDone()) {
                timingScheduledFuture.cancel(false);
            }
        } finally {
            timingScheduledFuture = null;
        }
    }

    /**
     * When the trigger is in the past, the first run is moved to the next whole interval after it.
     * Example: trigger 08:00, interval 24 h, now 10:30. The diff is 2.5 h, the remainder 2.5 h, so
     * the delay is 21.5 h, landing on tomorrow's 08:00. intervalMillis must be positive: zero
     * makes the modulo throw ArithmeticException in that branch.
     */
    public ScheduledFuture<?> setInexactRepeatingTask(long triggerAtMillis, long intervalMillis, Runnable runnable) {
        log.info("setInexactRepeatingTask => triggerAtMillis:" + SIMPLE_DATE_FORMAT.format(new Date(triggerAtMillis))
                + ",intervalMillis:" + intervalMillis * 1.0f / TimeUnit.HOURS.toMillis(1) + "hour");
        long initialDelay = 0;
        long currentTimeMillis = System.currentTimeMillis();
        // If the trigger time has passed, wait until its next repetition
        if (currentTimeMillis > triggerAtMillis) {
            long diffTimeMillis = currentTimeMillis - triggerAtMillis;
            long remainder = diffTimeMillis % intervalMillis;
            initialDelay = intervalMillis - remainder;
        } else {
            initialDelay = triggerAtMillis - currentTimeMillis;
        }
        log.info("initialDelay:" + initialDelay + ",intervalMillis:" + intervalMillis);
        return executorService.scheduleAtFixedRate(runnable, initialDelay, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * One-shot task; the returned future lets the caller cancel it before it fires.
     */
    public ScheduledFuture<?> setDelayTask(long initialDelay, Runnable runnable) {
        log.info("setDelayTask => initialDelay:" + initialDelay * 1.0f / TimeUnit.HOURS.toMillis(1) + "hour");
        return executorService.schedule(runnable, initialDelay, TimeUnit.MILLISECONDS);
    }

    private void delayStartupTimingNotificationTasks(Context context, String classPath) {
        if (unityMainHandler == null) {
            unityMainHandler = new Handler();
        }
        // The config fetch is deferred 20 seconds, and the parse then runs on this Handler's
        // thread, not the executor.
        unityMainHandler.postDelayed(() -> setTimingNotificationTasks(context, classPath), TimeUnit.SECONDS.toMillis(20));
    }

    @Override
    public void onApplicationStart(Activity activity) {
        super.onApplicationStart(activity);
        // Runs on every start, unlike the guarded scheduling below.
        ForegroundNotificationHelper.getInstance().init(activity);
        if (isInit.compareAndSet(false, true)) {
            // The starting activity's canonical class name becomes the notification target for all
            // timing notifications.
            delayStartupTimingNotificationTasks(activity.getApplicationContext(), activity.getClass().getCanonicalName());
        }
    }

    @Override
    public void onApplicationComeback(Activity activity) {
        super.onApplicationComeback(activity);
        // Only the one-shot notifications are cancelled; the repeating timing check keeps running.
        cancelAll();
    }

    @Override
    public void onApplicationLeave(Activity activity) {
        super.onApplicationLeave(activity);
        // Each entry holds delay in minutes, title, content and code.
        String configs = ServerParamManager.getInstance().getDelayNotificationConfigs();
        final String intentClassPath = activity.getClass().getCanonicalName();
        try {
            // Clearing first keeps repeated leaves from stacking duplicate notifications.
            cancelAll();
            JSONArray jsonArray = new JSONArray(configs);
            for (int i = 0, j = jsonArray.length(); i < j; i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                int delay = json.optInt("delay", 0);
                String title = json.optString("title", "");
                String content = json.optString("content", "");
                String code = json.optString("code", "");
                // Entries with an empty title or content are skipped; code may be empty.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                    continue;
                }
                ScheduledFuture<?> scheduledFuture = setDelayTask(TimeUnit.MINUTES.toMillis(delay), () -> {
                    ForegroundNotificationHelper.getInstance()
                            .sendNotification(intentClassPath, ACTION_NOTIFICATION, title, content, code);
                    log.debug(intentClassPath + ":" + title + "=" + content);
                });
                // If parsing fails later in the array, tasks already added here stay scheduled.
                scheduledFutures.add(scheduledFuture);
            }
        } catch (JSONException e) {
            log.error("configs => " + configs, e);
        }
    }

    private void cancelAll() {
        // cancel(false) lets a notification already being sent complete.
        for (ScheduledFuture<?> future : scheduledFutures) {
            if (!future.isCancelled() && !future.isDone()) {
                future.cancel(false);
            }
        }
        scheduledFutures.clear();
        log.debug("取消任务");
    }

    /**
     * One daily timing rule, parsed from JSON; lastTime is its only mutable state.
     */
    private static class TimingNotificationConfig implements Serializable {
        private final Calendar trigger;
        private final long interval;
        private final String title;
        private final String content;
        private final String code;
        private final long delay;
        /**
         * Epoch millis of the last window start that sent a notification; 0 until the first send.
         */
        private long lastTime;
        private final int duration;

        public TimingNotificationConfig(JSONObject json) throws JSONException {
            JSONArray jsonArray = json.optJSONArray("trigger");
            // trigger must be a 3-element array [hour, minute, second]; anything else rejects the
            // config.
            if (jsonArray == null || jsonArray.length() != 3) {
                throw new JSONException("trigger:" + jsonArray);
            }
            // The date part, taken at construction, is irrelevant because timingTask copies only
            // time fields.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, jsonArray.optInt(0));
            calendar.set(Calendar.MINUTE, jsonArray.optInt(1));
            calendar.set(Calendar.SECOND, jsonArray.optInt(2));
            calendar.set(Calendar.MILLISECOND, 0);
            trigger = calendar;

            // interval and delay arrive in minutes and are stored in milliseconds.
            interval = TimeUnit.MINUTES.toMillis(json.optInt("interval", 0));
            title = json.optString("title", "");
            content = json.optString("content", "");
            code = json.optString("code", "");
            delay = TimeUnit.MINUTES.toMillis(json.optInt("delay", 0));
            // duration stays in minutes because timingTask adds it with Calendar.MINUTE.
            duration = json.optInt("duration", 0);
        }

        public long getDelay() {
            return delay;
        }

        public int getDuration() {
            return duration;
        }

        public long getInterval() {
            return interval;
        }

        public String getContent() {
            return content;
        }

        public String getCode() {
            return code;
        }

        public String getTitle() {
            return title;
        }

        public long getLastTime() {
            return lastTime;
        }

        public Calendar getTrigger() {
            return trigger;
        }

        public void setLastTime(long lastTime) {
            this.lastTime = lastTime;
        }
    }
}
