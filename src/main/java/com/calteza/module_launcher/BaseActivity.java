package com.calteza.module_launcher;

import android.app.Activity;

/**
 * The launcher's activity: the game screen extends it and the engine's native side receives it.
 */
public class BaseActivity extends Activity {
}
