package com.base.game.loi.manager;

/**
 * Server parameters as the host game has them; each getter returns defValue when the key is absent.
 */
public interface ServerParamCallback {
    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);
}
