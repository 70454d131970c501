/*
 * Starts ScreenLockService with the quick-lock extra whenever this receiver gets a broadcast,
 * unless the active-locker preference has been turned off; the preference defaults to on.
 */
package com.zenvavio.workspace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenvavio.workspace.controlcenter.PreferenceStore;
import com.zenvavio.workspace.service.ScreenLockService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceStore.getBoolean(context, "key_active_locker", true)) {
            Intent lockIntent = new Intent(context, ScreenLockService.class);
            // With this extra, onStartCommand locks at once and also promotes the service to the
            // foreground. Android 8.0+ requires that promotion after startForegroundService.
            lockIntent.putExtra("extra_quick_lock", true);
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Android 8.0+ requires a foreground service to be started from the background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(lockIntent);
            } else {
                context.startService(lockIntent);
            }
        }
    }
}
