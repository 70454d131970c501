/*
 * Callback that receives each notification item built by NotificationService.
 */
package com.zenvavio.workspace.noti;

public interface NotificationListener {
    public void onNotification(NotificationItem notificationItem);
}
