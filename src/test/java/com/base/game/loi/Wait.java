/*
 * Polling helpers for tests whose effects happen on other threads. until checks a condition every
 * 20 ms and fails after 15 s. forTaskTimer queues a task with no delay on TaskTimer and blocks
 * until it runs.
 */
package com.base.game.loi;

import static org.junit.Assert.assertTrue;

import com.base.game.loi.utils.TaskTimer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Waits for the managers' background threads.
 */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Returns once TaskTimer's thread has run every task that is due now.
     */
    public static void forTaskTimer() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the tasks that are already due, so this task runs only after they have run
        // on TaskTimer's thread.
        TaskTimer.getInstance().setDelayTask(0, done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }
}
