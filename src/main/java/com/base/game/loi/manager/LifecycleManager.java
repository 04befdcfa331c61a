/*
 * Delivers app lifecycle events (start, leave, comeback, per-frame update, exit and service start)
 * to the registered callbacks in the order they were registered. The first onApplicationStart
 * registers the task timer lazily, so callbacks added earlier run ahead of it. The list is
 * copy-on-write, so a callback may add or remove callbacks during delivery: the running loop keeps
 * its snapshot, and the change applies from the next event. Each method logs after dispatch, so a
 * callback that throws skips the later callbacks and the log.
 */
package com.base.game.loi.manager;

import android.app.Activity;
import android.app.Service;

import com.base.game.loi.utils.Logger;
import com.base.game.loi.utils.TaskTimer;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LifecycleManager {
    /**
     * Each add copies the array, which suits a short list that is written rarely and read on every
     * update.
     */
    private final CopyOnWriteArrayList<LifecycleCallback> lifecycleCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Guards init so it runs once even if start is reported repeatedly or from several threads.
     */
    private final AtomicBoolean isInit = new AtomicBoolean(false);
    private static final Logger log = Logger.logger(LifecycleManager.class);

    public static LifecycleManager getInstance() {
        return Holder.SIN;
    }

    private void init() {
        log.debug("初始化");
        // 底层框架事件的初始化放到这
        addLifecycleCallback(TaskTimer.getInstance());
    }

    /**
     * Nulls are ignored but duplicates are not, so a callback added twice receives each event
     * twice.
     */
    public void addLifecycleCallback(LifecycleCallback callback) {
        if (callback != null) {
            lifecycleCallbacks.add(callback);
        }
    }

    /**
     * Removes only the first matching entry, so a callback added twice keeps one registration.
     */
    public void removeLifecycleCallback(LifecycleCallback callback) {
        if (callback != null) {
            lifecycleCallbacks.remove(callback);
        }
    }

    public void onApplicationStart(Activity activity) {
        // compareAndSet flips false to true for exactly one caller. That caller runs init before
        // dispatch, so the timer also receives this start event.
        if (isInit.compareAndSet(false, true)) {
            init();
        }
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onApplicationStart(activity);
        }
        log.debug("onApplicationStart");
    }

    public void onApplicationLeave(Activity activity) {
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onApplicationLeave(activity);
        }
        log.debug("onApplicationLeave:" + Thread.currentThread().getName());
    }

    public void onApplicationComeback(Activity activity) {
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onApplicationComeback(activity);
        }
        log.debug("onApplicationComeback");
    }

    /**
     * Called on each update with the elapsed time since the previous one, passed through
     * unchanged.
     */
    public void onApplicationUpdate(Activity activity, float time) {
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onApplicationUpdate(activity, time);
        }
        // Formatted to two decimals with the device locale, so the decimal separator may be a
        // comma.
        log.debug("onApplicationUpdate:" + String.format(Locale.getDefault(), "%.2f", time));
    }

    public void onApplicationExit() {
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onApplicationExit();
        }
        log.debug("onApplicationExit");
    }

    public void onApplicationStartService(Service service, String action) {
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onApplicationStartService(service, action);
        }
        log.debug("onApplicationStartService");
    }

    public interface LifecycleCallback {
        void onApplicationStart(Activity activity);

        void onApplicationLeave(Activity activity);

        void onApplicationComeback(Activity activity);

        void onApplicationUpdate(Activity activity, float deltaTime);

        void onApplicationExit();

        void onApplicationStartService(Service service, String action);
    }

    /**
     * No-op implementation, so subclasses override only the events they need, as
     * GameDurationManager does with update.
     */
    public static class LifecycleCallbackAdapter implements LifecycleCallback {
        @Override
        public void onApplicationStart(Activity activity) {

        }

        @Override
        public void onApplicationLeave(Activity activity) {

        }

        @Override
        public void onApplicationComeback(Activity activity) {

        }

        @Override
        public void onApplicationUpdate(Activity activity, float deltaTime) {

        }

        @Override
        public void onApplicationExit() {

        }

        @Override
        public void onApplicationStartService(Service service, String action) {

        }
    }

    /**
     * The instance is created when getInstance first runs, and class initialization makes that
     * happen once.
     */
    private static class Holder {
        private static final LifecycleManager SIN = new LifecycleManager();
    }
}
