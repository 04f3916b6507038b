/*
 * Keeps one process-wide receiver for ACTION_BATTERY_CHANGED and logs each battery level. Start
 * and stop are synchronized on the class, and a second start does nothing while the receiver is
 * registered.
 */
package com.fenvitix.core.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.fenvitix.foundation.INTLLog;

/** Follows the battery while the game runs; stopped when its last activity is destroyed. */
public class BatteryStatusReceiver extends BroadcastReceiver {
    private static BatteryStatusReceiver sReceiver;
    private static Context sContext;

    public static synchronized void startBatteryListener(Context context) {
        if (sReceiver == null) {
            sReceiver = new BatteryStatusReceiver();
            // The application context lets the registration outlive the activity that was passed
            // in.
            sContext = context.getApplicationContext();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
            // right after registering.
            sContext.registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public static synchronized void stopBatteryListener(Context context) {
        if (sReceiver != null) {
            // The receiver is unregistered from the stored context; the argument is not used.
            sContext.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs level over scale, for example "45/100"; a missing extra shows as -1.
        INTLLog.d("battery level " + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                + "/" + intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
    }
}
