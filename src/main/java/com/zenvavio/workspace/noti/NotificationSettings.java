/*
 * Opens the system screen where the user grants notification-listener access; any failure to start
 * it, such as no matching activity, is only printed.
 */
package com.zenvavio.workspace.noti;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public final class NotificationSettings {
    private static final Intent SETTINGS_INTENT = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

    public static void openSettings(Activity activity) {
        try {
            activity.startActivity(SETTINGS_INTENT);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
