/*
 * Registers one receiver for the sticky battery broadcast and turns level and scale into a
 * percentage for one listener. start and stop take a context, and stop unregisters from the
 * context it is given, so both calls use the same one.
 */
package com.zenvavio.workspace.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports the battery status and level in percent on every ACTION_BATTERY_CHANGED.
 */
public class BatteryMonitor {

    public interface BatteryListener {
        void onBatteryChanged(int status, int level);
    }

    private BatteryListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // A missing or non-positive scale falls back to 100, so the division below never
            // divides by zero.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (scale <= 0) {
                scale = 100;
            }
            // With no listener set, the update is dropped.
            if (listener != null) {
                // Integer percent, rounded down: level 37 of scale 50 gives 3700 / 50 = 74.
                listener.onBatteryChanged(status, level * 100 / scale);
            }
        }
    };

    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    /**
     * The battery broadcast is sticky, so the receiver also gets the current state right away.
     */
    public void start(Context context) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registered = true;
    }

    public void stop(Context context) {
        // The flag keeps a second stop from unregistering again, which would throw
        // IllegalArgumentException.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
