/*
 * Collects short strings describing the user's steps and uploads them as one comma-joined
 * analytics event when the home key is pressed. init registers GameDurationManager for update
 * events and registers this object as the listener on a receiver for system-dialog-close
 * broadcasts. On each press the game-time entries are appended first, then the list is sent, then
 * cleared, so each batch covers the stretch since the previous press.
 */
package com.base.game.loi.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.base.game.loi.notification.HomeKeyEventBroadCastReceiver;
import com.base.game.loi.notification.OnHomeKeyListener;
import com.base.game.loi.utils.Logger;
import com.base.game.loi.utils.SharedPreferencesUtil;
import com.base.game.loi.utils.StringJoiner;

import java.util.ArrayList;
import java.util.List;

public class PathManager implements OnHomeKeyListener {
    /**
     * Plain ArrayList with no synchronization, shared by additions and the clear on home key.
     */
    private final List<String> paths = new ArrayList<>();
    private static final String KEY_SEND_PATH = "send_path";
    private static final Logger log = Logger.logger(PathManager.class);
    private Context context;

    private PathManager() {
    }

    public void init(Context context) {
        this.context = context;
        // 游戏时长
        GameDurationManager.getInstance().init(context);
        LifecycleManager.getInstance().addLifecycleCallback(GameDurationManager.getInstance());
        HomeKeyEventBroadCastReceiver.getInstance().addOnHomeKeyListener(this);
        context.registerReceiver(HomeKeyEventBroadCastReceiver.getInstance(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void addCurrentPath(String path) {
        log.info("path:" + path);
        String lastPath = getLastPath();
        // Skips empty strings and repeats of the last entry, so "a","a","b","a" stores a, b, a.
        if (!TextUtils.isEmpty(path) && !lastPath.equals(path)) {
            paths.add(path);
        }
    }

    public String getLastPath() {
        String output;
        // An empty list yields "", which never equals a non-empty path, so the first entry is
        // always accepted.
        if (paths.size() > 0) {
            output = paths.get(paths.size() - 1);
        } else {
            output = "";
        }
        return output;
    }

    public String getPaths() {
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.joins(paths);
        return stringJoiner.toString();
    }

    public void sendPath(Context context) {
        // Sends only the first time ever, tracked by a persisted flag, unless the server's
        // old-user switch is on, in which case every call sends.
        if (!SharedPreferencesUtil.getBoolean(context, KEY_SEND_PATH, false) ||
                ServerParamManager.getInstance().getOldUserPathSwitch()) {
            SharedPreferencesUtil.setBoolean(context, KEY_SEND_PATH, true);
            StatisticsManager.getInstance().timelyLogEvent("user_analytics", "user_step_event", getPaths());
        }
    }


    @Override
    public void onHomeKey() {
        // 游戏时长
        GameDurationManager.getInstance().addActivityIntervalPath();
        // Uses the context from init, so init must run before the first home key event.
        sendPath(context);
        // Cleared even when nothing was sent, so paths from a press that does not send are
        // dropped.
        paths.clear();
    }

    public static PathManager getInstance() {
        return Holder.SIN;
    }

    private static class Holder {
        private static final PathManager SIN = new PathManager();
    }
}
