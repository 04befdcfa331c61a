package com.base.game.loi.utils;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class that owns the logger.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger logger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void error(String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
