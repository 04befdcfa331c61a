/*
 * Callback that HomeKeyEventBroadCastReceiver invokes when a home-key broadcast arrives.
 */
package com.base.game.loi.notification;

public interface OnHomeKeyListener {
    void onHomeKey();
}
