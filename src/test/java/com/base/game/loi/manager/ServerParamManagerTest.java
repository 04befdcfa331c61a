/*
 * Checks that ServerParamManager answers from the callback passed to init, and falls back to
 * defaults when there is no callback or the key is missing.
 */
package com.base.game.loi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.base.game.loi.example.JsonServerParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ServerParamManagerTest {
    @Test
    public void lookupsGoToTheCallbackElseTheDefaults() throws JSONException {
        ServerParamManager params = ServerParamManager.getInstance();
        // With a null callback, both configs read as "[]", the switch as false and getLong as the
        // caller's default.
        params.init(null);
        assertEquals("[]", params.getDelayNotificationConfigs());
        assertFalse(params.getOldUserPathSwitch());
        assertEquals(5L, params.getLong("retry", 5L));

        JSONArray delay = new JSONArray().put(new JSONObject().put("delay", 1).put("title", "t").put("content", "c"));
        params.init(new JsonServerParams(new JSONObject()
                .put("delay_notification_configs", delay)
                .put("old_user_path_switch", 2)
                .put("retry", 9)));
        // The nested array comes back as its JSON text through JsonServerParams.getString.
        assertEquals(delay.toString(), params.getDelayNotificationConfigs());
        assertEquals("[]", params.getTimingNotificationConfigs());
        assertTrue(params.getOldUserPathSwitch());
        assertEquals(9L, params.getLong("retry", 5L));
    }
}
