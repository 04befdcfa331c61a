package com.base.game.loi.example;

import com.base.game.loi.manager.ServerParamCallback;

import org.json.JSONObject;

/**
 * The host's server params: answers from a JSON object, as the game gets them from its server. A
 * nested array or object is handed on as its JSON text.
 */
public class JsonServerParams implements ServerParamCallback {
    private final JSONObject json;

    public JsonServerParams(JSONObject json) {
        this.json = json;
    }

    @Override
    public int getInt(String key, int defValue) {
        return json.optInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return json.optLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return json.has(key) ? json.opt(key).toString() : defValue;
    }
}
