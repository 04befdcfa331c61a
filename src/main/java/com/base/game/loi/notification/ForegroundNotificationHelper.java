/*
 * Posts a custom-layout notification whose tap starts a named activity with a given action and a
 * "code" extra. One shared instance holds the application context set by init, which must run
 * before sendNotification, and a counter that gives each notification its own id. On Android 8 and
 * later a high-importance channel is created before the notification is built; earlier versions
 * build without one.
 */
package com.base.game.loi.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.base.game.loi.utils.Logger;
import com.norrodor.candy.blast.crash.game.notification.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows layout_notification; a tap opens the game's activity with the action and the code.
 */
public class ForegroundNotificationHelper {
    private static final Logger log = Logger.logger(ForegroundNotificationHelper.class);
    private static final String CHANNEL_ID = "game_notification";
    private static final String CHANNEL_NAME = "Game";
    private static final String EXTRA_CODE = "code";
    /**
     * Incremented before use, so ids start at 1. The same id is the PendingIntent request code, so
     * each notification keeps its own intent instead of FLAG_UPDATE_CURRENT overwriting the extras
     * of an earlier one.
     */
    private final AtomicInteger notificationId = new AtomicInteger();
    private Context context;

    public static ForegroundNotificationHelper getInstance() {
        return Holder.SIN;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public void sendNotification(String intentClassPath, String action, String title, String content, String code) {
        int id = notificationId.incrementAndGet();
        Intent intent = new Intent(action).setClassName(context, intentClassPath).putExtra(EXTRA_CODE, code);
        // NEW_TASK is needed to start an activity from a notification; CLEAR_TOP brings a running
        // instance of the target forward and clears what is above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        remoteViews.setTextViewText(R.id.tv_title, title);
        remoteViews.setTextViewText(R.id.tv_content, content);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing harmful, so it is done on every
            // send.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.icon_notice)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(id, builder.build());
        log.debug("notification " + id + ":" + title);
    }

    /**
     * Built the first time getInstance is called, and the JVM's class initialisation makes that
     * thread-safe.
     */
    private static class Holder {
        private static final ForegroundNotificationHelper SIN = new ForegroundNotificationHelper();
    }
}
