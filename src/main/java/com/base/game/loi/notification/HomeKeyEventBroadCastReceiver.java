/*
 * Passes home-key presses on to its listeners. onReceive acts only on ACTION_CLOSE_SYSTEM_DIALOGS
 * broadcasts whose "reason" extra is "homekey" and ignores other reasons, such as recent apps.
 * Listeners are kept in a copy-on-write set, so a listener added twice is called once, and adding
 * one during dispatch does not disturb the loop. getInstance returns the one shared receiver.
 */
package com.base.game.loi.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells each listener when the system closes its dialogs because the home key was pressed.
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private final CopyOnWriteArraySet<OnHomeKeyListener> listeners = new CopyOnWriteArraySet<>();

    public static HomeKeyEventBroadCastReceiver getInstance() {
        return Holder.SIN;
    }

    public void addOnHomeKeyListener(OnHomeKeyListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
            for (OnHomeKeyListener listener : listeners) {
                listener.onHomeKey();
            }
        }
    }

    private static class Holder {
        private static final HomeKeyEventBroadCastReceiver SIN = new HomeKeyEventBroadCastReceiver();
    }
}
