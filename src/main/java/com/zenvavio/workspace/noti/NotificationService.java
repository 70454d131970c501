/*
 * Runs as the system notification listener, turns each posted notification into a NotificationItem
 * and passes it to one registered NotificationListener. onNotificationPosted drops notifications
 * from this app's own package prefix and from the system package, then builds an item through
 * buildItem only when a listener has been set. The service stores itself in a static field from
 * onCreate until onDestroy, so getInstance returns null before the service is created or after it
 * is destroyed. Callers reach the running service through getInstance and register with
 * setListener.
 */
package com.zenvavio.workspace.noti;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import com.zenvavio.workspace.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService {

    /**
     * Set in onCreate and cleared in onDestroy; at most one live service is visible through it.
     */
    private static NotificationService instance;
    private ArrayList<NotificationItem> notifications;
    private Calendar calendar;
    private NotificationListener listener;

    public NotificationService() {
        notifications = new ArrayList<>();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification addedNotification) {
        try {
            Notification notification = addedNotification.getNotification();

            String packageName = addedNotification.getPackageName();

            // Any package starting with the app's own prefix, and the system package itself, is
            // returned early and never reaches the listener.
            if(packageName.startsWith("com.zenvavio.workspace") ||
               "android".equals(packageName)) {
                return;
            }

            Bundle extras = notification.extras;
            // Without a listener no item is built. Any exception from buildItem or the listener is
            // caught below, where its trace is printed and that notification is skipped.
            if(listener != null) {
                NotificationItem item = buildItem(extras, addedNotification);
                listener.onNotification(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification removedNotification) {

    }

    private NotificationItem buildItem(Bundle extras, StatusBarNotification notification) {
        NotificationItem item = new NotificationItem();
        if(this.calendar == null) {
            this.calendar = Calendar.getInstance();
        }

        this.calendar.setTimeInMillis(System.currentTimeMillis());
        item.id = notification.getId();
        item.packageName = notification.getPackageName();
        // The time comes from the notification's own when timestamp. The default h:mm pattern
        // gives 12-hour time without AM or PM, and AppUtils.TIME_FORMAT_24H replaces it when the
        // device uses 24-hour time.
        String timeFormat = "h:mm";
        if(AppUtils.isTwentyFourHour(this)) {
            timeFormat = AppUtils.TIME_FORMAT_24H;
        }

        item.time = DateFormat.format(timeFormat, notification.getNotification().when).toString();
        item.contentIntent = notification.getNotification().contentIntent;
        item.icon = AppIconLoader.getInstance().loadIcon(this, notification.getPackageName());
        // Objects.toString with a null default keeps a missing title null rather than the text
        // "null", so the fallback below can detect it.
        item.title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
        // With no title in the extras, the posting app's label from PackageManager is used
        // instead. If that lookup throws, the title stays null.
        if(item.title == null) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(notification.getPackageName(),
                        PackageManager.GET_META_DATA);
                item.title = packageManager.getApplicationLabel(appInfo).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        item.text = extras.getCharSequence(Notification.EXTRA_TEXT);
        return item;
    }

    public final void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notifications.clear();
        // After this, getInstance returns null until the service is created again.
        instance = null;
    }

    public final void clearAll() {
        this.notifications.clear();
    }

}
