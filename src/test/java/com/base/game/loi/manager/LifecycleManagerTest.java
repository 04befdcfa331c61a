/*
 * Checks that LifecycleManager passes each lifecycle event to every registered callback in the
 * order they were registered, and stops calling a callback once it is removed. Two recorders add
 * "name event" strings to a shared list, and the whole list is compared with the expected
 * sequence.
 */
package com.base.game.loi.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void eachEventReachesEveryCallbackInOrder() {
        // Left uncreated, since the recorders only need an Activity to be passed along.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LifecycleManager lifecycle = LifecycleManager.getInstance();
        Recorder first = new Recorder("1");
        Recorder second = new Recorder("2");
        lifecycle.addLifecycleCallback(first);
        lifecycle.addLifecycleCallback(second);

        lifecycle.onApplicationStart(activity);
        lifecycle.onApplicationUpdate(activity, 0.5f);
        lifecycle.onApplicationLeave(activity);
        lifecycle.onApplicationComeback(activity);
        // A null Service is enough, because the recorders log only the action.
        lifecycle.onApplicationStartService(null, "sync");
        lifecycle.onApplicationExit();
        // After first is removed only second gets the next exit, which is where the final "2 exit"
        // comes from.
        lifecycle.removeLifecycleCallback(first);
        lifecycle.onApplicationExit();
        // Removing both takes these recorders off the singleton, so later tests in the same
        // process don't feed them.
        lifecycle.removeLifecycleCallback(second);

        assertEquals(Arrays.asList("1 start", "2 start", "1 update 0.5", "2 update 0.5", "1 leave", "2 leave",
                "1 comeback", "2 comeback", "1 service sync", "2 service sync", "1 exit", "2 exit", "2 exit"), calls);
    }

    /**
     * An inner class, so it can add to the test's calls list.
     */
    private class Recorder implements LifecycleManager.LifecycleCallback {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onApplicationStart(Activity activity) {
            calls.add(name + " start");
        }

        @Override
        public void onApplicationLeave(Activity activity) {
            calls.add(name + " leave");
        }

        @Override
        public void onApplicationComeback(Activity activity) {
            calls.add(name + " comeback");
        }

        @Override
        public void onApplicationUpdate(Activity activity, float deltaTime) {
            calls.add(name + " update " + deltaTime);
        }

        @Override
        public void onApplicationExit() {
            calls.add(name + " exit");
        }

        @Override
        public void onApplicationStartService(Service service, String action) {
            calls.add(name + " service " + action);
        }
    }
}
