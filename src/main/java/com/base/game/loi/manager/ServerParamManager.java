/*
 * Reads remote configuration values through a callback supplied by init and returns the caller's
 * default while no callback is set. It also names specific keys: two notification config strings
 * that default to an empty JSON array, and an old-user path switch read as an int.
 */
package com.base.game.loi.manager;

public class ServerParamManager implements ServerParamCallback {
    /**
     * Null until init. Every getter checks it, so reading before init is allowed and yields
     * defaults.
     */
    private ServerParamCallback serverParamCallback;

    private ServerParamManager() {
    }

    public void init(ServerParamCallback serverParamCallback) {
        this.serverParamCallback = serverParamCallback;
    }

    public static ServerParamManager getInstance() {
        return Holder.SIN;
    }

    @Override
    public int getInt(String key, int defValue) {
        // Once set, the callback alone decides the value; defValue is only passed along to it.
        return serverParamCallback != null ? serverParamCallback.getInt(key, defValue) : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        return serverParamCallback != null ? serverParamCallback.getLong(key, defValue) : defValue;
    }

    @Override
    public String getString(String key, String defValue) {
        return serverParamCallback != null ? serverParamCallback.getString(key, defValue) : defValue;
    }

    private static class Holder {
        private static final ServerParamManager SIN = new ServerParamManager();
    }


    private static final String DELAY_NOTIFICATION_CONFIGS = "delay_notification_configs";

    private static final String TIMING_NOTIFICATION_CONFIGS = "timing_notification_configs";


    private static final String OLD_USER_PATH_SWITCH = "old_user_path_switch";

    public String getDelayNotificationConfigs() {
        return getString(DELAY_NOTIFICATION_CONFIGS, "[]");
    }

    public String getTimingNotificationConfigs() {
        return getString(TIMING_NOTIFICATION_CONFIGS, "[]");
    }


    /**
     * Any non-zero value turns the switch on. A missing key or an unset callback gives 0, which is
     * off. PathManager uses the switch to send paths again after the first time.
     */
    public boolean getOldUserPathSwitch() {
        return getInt(OLD_USER_PATH_SWITCH, 0) != 0;
    }

}
