/*
 * Notification listener service that does nothing when connected and overrides no other callback.
 */
package com.az.island;

import android.service.notification.NotificationListenerService;

public class AzNotifListener extends NotificationListenerService {
    @Override public void onListenerConnected() {
    }
}
