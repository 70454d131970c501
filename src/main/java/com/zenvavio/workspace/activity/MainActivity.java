/*
 * Runs once at launch: starts ScreenLockService, opens the notification access settings when
 * NotificationService has no instance yet, and finishes without showing any screen of its own.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.noti.NotificationSettings;
import com.zenvavio.workspace.service.ScreenLockService;

/**
 * Launcher: starts the lock service, asks for notification access if needed, and closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent(this, ScreenLockService.class);
        // From API 26 a service started from here must be started as a foreground service, which
        // then has to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // The listener service is running only once the user has granted notification access.
        if (NotificationService.getInstance() == null) {
            NotificationSettings.openSettings(this);
        }

        // Finishing at once leaves nothing of this activity on screen.
        finish();
    }
}
