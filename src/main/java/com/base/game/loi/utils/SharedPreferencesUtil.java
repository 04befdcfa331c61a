/*
 * Static wrappers over one private SharedPreferences file, so every part of the plug-in reads and
 * writes the same store through any Context of the app. Getters return the default when the key is
 * missing. Setters use apply, which updates memory at once and writes to disk in the background,
 * so a read straight after a set sees the new value.
 */
package com.base.game.loi.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the plug-in's values in one preferences file.
 */
public class SharedPreferencesUtil {
    private static final String NAME = "game_loi";

    /**
     * Looked up on every call; the framework caches the instance per file name.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return get(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
