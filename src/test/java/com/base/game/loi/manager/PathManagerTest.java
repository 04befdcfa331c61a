/*
 * Tests how PathManager sends the player's path of steps as a user_analytics event when the home
 * key is pressed. Steps go in through addCurrentPath, game time through onApplicationUpdate, and a
 * home-key broadcast sends what has gathered. StatisticsManager runs with its last init argument
 * set to true, so each send is logged. sentPaths reads the user_step_event values back from those
 * logs once a marker event shows that earlier sends are done. The old_user_path_switch param
 * decides whether presses after the first still send.
 */
package com.base.game.loi.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.base.game.loi.Wait;
import com.base.game.loi.example.JsonServerParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathManagerTest {
    private Activity activity;
    private final PathManager paths = PathManager.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatisticsManager.getInstance().init(activity, "cid", "1.0", activity.getPackageName(), "ch", "sub", true);
        // init adds GameDurationManager again on each call; keep one so its time is counted once
        LifecycleManager.getInstance().removeLifecycleCallback(GameDurationManager.getInstance());
        paths.init(activity);
    }

    @Test
    public void homeKeySendsThePathWithGameAndWallTime() throws Exception {
        switchOldUserPath(1);
        paths.addCurrentPath("menu");
        // A repeat of the previous step and an empty step don't appear in the expected path.
        paths.addCurrentPath("menu");
        paths.addCurrentPath("");
        paths.addCurrentPath("level_1");
        LifecycleManager.getInstance().onApplicationUpdate(activity, 1.5f);
        LifecycleManager.getInstance().onApplicationUpdate(activity, 1.5f);
        paths.addCurrentPath("menu");
        // The first press sends the path so far. With the switch at 1, the second press sends only
        // what came after it.
        pressHome("homekey");
        paths.addCurrentPath("shop");
        LifecycleManager.getInstance().onApplicationUpdate(activity, 2f);
        pressHome("homekey");

        // The number after each first dash matches the game time from the updates: 1.5 + 1.5 gives
        // 3 for the first send, and 2 for the second.
        assertEquals(Arrays.asList("menu,level_1,menu,32-3", "shop,32-2,33-0"), sentPaths());
    }

    @Test
    public void onlyTheFirstHomeKeyPressSendsWhileTheSwitchIsOff() throws Exception {
        // With the switch at 0, the recentapps broadcast is ignored and only the first homekey
        // press sends, so the path with "shop" never goes out.
        switchOldUserPath(0);
        paths.addCurrentPath("menu");
        pressHome("recentapps");
        pressHome("homekey");
        paths.addCurrentPath("shop");
        pressHome("homekey");

        List<String> sent = sentPaths();
        assertEquals(1, sent.size());
        assertEquals("menu,32-0", sent.get(0));
    }

    private void switchOldUserPath(int value) throws JSONException {
        ServerParamManager.getInstance().init(new JsonServerParams(new JSONObject().put("old_user_path_switch", value)));
    }

    private void pressHome(String reason) {
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user_step_event values that debug mode has logged, once every send queued before now is done.
     */
    private List<String> sentPaths() throws Exception {
        // The marker is queued after every path send; once it shows in the log, the sends before
        // it have been logged too.
        StatisticsManager.getInstance().timelyLogEvent("marker", "k", "v");
        Wait.until("the marker event", () -> logged().contains("marker"));
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticsManager")) {
            // Each message is "events=>" followed by a JSON array, and only its first event is
            // read.
            JSONObject event = new JSONArray(item.msg.substring("events=>".length())).getJSONObject(0);
            if (event.getString("event_name").equals("user_analytics")) {
                // param is itself JSON text and has to be parsed a second time.
                sent.add(new JSONObject(event.getString("param")).getString("user_step_event"));
            }
        }
        return sent;
    }

    private String logged() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticsManager")) {
            text.append(item.msg);
        }
        return text.toString();
    }
}
