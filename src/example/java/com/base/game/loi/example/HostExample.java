/*
 * Drives the library end to end the way the host game would: it reads server params from a JSON
 * file, starts the param, statistics and path managers, then plays a session through
 * LifecycleManager's start, update, leave, comeback and exit events, with a home-key broadcast in
 * between. Robolectric's main looper is idled by hand so posted work and the broadcast run, and
 * real sleeps give the managers' own threads time. Afterwards it prints each posted notification
 * with its title, its content and the activity, action and code its tap would open.
 */
package com.base.game.loi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.base.game.loi.manager.LifecycleManager;
import com.base.game.loi.manager.PathManager;
import com.base.game.loi.manager.ServerParamManager;
import com.base.game.loi.manager.StatisticsManager;
import com.norrodor.candy.blast.crash.game.notification.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Plays the Unity host's part under Robolectric, which stands in for the phone: hands in the server
 * params, starts the managers and reports a short session of the game. Run alone with
 * mvn test -Dtest=HostExample [-Dparams=file.json] [-Dsteps=a,b,c] [-Dstatistics.url=...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void playSession() throws Exception {
        ShadowLog.stream = System.out;
        String params = System.getProperty("params", "src/example/server_params.json");
        // Each step becomes one path entry followed by a 2.5 s update, so the default five steps
        // feed 12.5 s into onApplicationUpdate.
        String[] steps = System.getProperty("steps", "main_menu,level_1,level_1,level_2,shop").split(",");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The game was installed just now
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = System.currentTimeMillis();

        ServerParamManager.getInstance().init(new JsonServerParams(new JSONObject(Files.readString(Paths.get(params)))));
        // The last argument is false here, while PathManagerTest passes true to have each sent
        // event logged.
        StatisticsManager.getInstance().init(activity, "example-cid", "1.0.0", activity.getPackageName(), "example", "example", false);
        PathManager.getInstance().init(activity);

        LifecycleManager lifecycle = LifecycleManager.getInstance();
        lifecycle.onApplicationStart(activity);
        for (String step : steps) {
            PathManager.getInstance().addCurrentPath(step.trim());
            lifecycle.onApplicationUpdate(activity, 2.5f);
        }
        // The receiver passes this on only when the reason is homekey, and nothing is delivered
        // until the main looper is idled on the next line.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        lifecycle.onApplicationLeave(activity);
        // A real pause, because idling Robolectric's looper does not move work on the managers'
        // own threads.
        Thread.sleep(1000);
        lifecycle.onApplicationComeback(activity);
        // Advances Robolectric's clock by 20 s, so delayed main-looper work falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        lifecycle.onApplicationExit();
        Thread.sleep(2000);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("Notifications shown:");
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // getSavedIntent returns the Intent wrapped in the PendingIntent, so its target class,
            // action and code extra can be printed.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("  " + text(activity, notification, R.id.tv_title) + " | " + text(activity, notification, R.id.tv_content)
                    + " | opens " + tap.getComponent().getClassName() + " " + tap.getAction() + " code=" + tap.getStringExtra("code"));
        }
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway parent and reads back the text set
     * on the given view id.
     */
    private static String text(Context context, Notification notification, int id) {
        TextView view = notification.contentView.apply(context, new FrameLayout(context)).findViewById(id);
        return view.getText().toString();
    }
}
