package com.base.game.loi.example;

import android.app.Activity;

/**
 * Stand-in for the Unity game's activity, which is not rebuilt here: an empty activity that the
 * notifications' taps open.
 */
public class GameActivity extends Activity {
}
