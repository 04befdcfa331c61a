/*
 * Adds up in-game time from update callbacks and turns it into path entries on demand. A "32-"
 * entry holds the rounded update time since the last report, and a "33-" entry holds the
 * wall-clock seconds since the previous report, kept in shared preferences. Time is only counted
 * after a lifecycle manager registers this object, and init must supply a context before
 * addActivityIntervalPath runs.
 */
package com.base.game.loi.manager;

import android.app.Activity;
import android.content.Context;

import com.base.game.loi.utils.Logger;
import com.base.game.loi.utils.SharedPreferencesUtil;

import java.util.concurrent.TimeUnit;

public class GameDurationManager extends LifecycleManager.LifecycleCallbackAdapter {
    private static final Logger log = Logger.logger(GameDurationManager.class);
    /**
     * Running total of every deltaTime received. It is never reset, only compared with
     * lastSentGameTime.
     */
    private float gameTime;
    /**
     * Value of gameTime at the last report, so the gap between the two is the time not yet
     * reported.
     */
    private float lastSentGameTime;
    /**
     * Preference key holding the wall-clock millis of the last report.
     */
    public static String LAST_SENT_PATH_TIME = "last_sent_path_time";
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void onApplicationUpdate(Activity activity, float time) {
        gameTime += time;
    }

    public float getActivityInterval() {
        return gameTime - lastSentGameTime;
    }

    /**
     * Reading and marking in one call means each interval is reported once. For example, gameTime
     * 95.4 and last 60 return 35.4, and the next call starts from 95.4.
     */
    public float getAndUpdateActivityInterval() {
        float interval = getActivityInterval();
        lastSentGameTime = gameTime;
        return interval;
    }

    public void addActivityIntervalPath() {
        log.info(gameTime + "," + lastSentGameTime);
        // Rounded to a whole number, so 35.4 becomes "32-35".
        PathManager.getInstance().addCurrentPath("32-" + Math.round(getAndUpdateActivityInterval()));
        long curTime = System.currentTimeMillis();
        // On the first report ever no time is stored, so only the "32-" entry is added.
        if (SharedPreferencesUtil.contains(context, LAST_SENT_PATH_TIME)) {
            long lastSentTime = SharedPreferencesUtil.getLong(context, LAST_SENT_PATH_TIME, -1);
            // For example, a gap of 125000 ms yields "33-125".
            PathManager.getInstance().addCurrentPath("33-" + TimeUnit.MILLISECONDS.toSeconds(curTime - lastSentTime));
        }
        // Stored after the check so the next report measures from this one.
        SharedPreferencesUtil.setLong(context, LAST_SENT_PATH_TIME, curTime);
    }

    public static GameDurationManager getInstance() {
        return Holder.SIN;
    }

    private static class Holder {
        private static final GameDurationManager SIN = new GameDurationManager();
    }
}
