/*
 * Holds the display data for one posted notification: its id, source package, title, text,
 * formatted time, app icon and tap intent.
 */
package com.zenvavio.workspace.noti;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

public final class NotificationItem {
    public CharSequence text;
    public CharSequence time;
    public String packageName;
    public Drawable icon;
    public CharSequence title;
    public PendingIntent contentIntent;
    public int id;
}
